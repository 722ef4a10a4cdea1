/*
 * In-memory audio cache keyed by link, implementing CacheStore and Parcelable so it can travel
 * between services in intents. Setters create an entry on demand through item(), while readers go
 * through getItem(), so reading never adds an entry. Status changes are the only writes reported
 * to the optional listener. The items map is package-visible because the saver serializes it
 * directly and the loader fills it.
 */
package com.mivorio.dev137436.app344456;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The CacheStore that holds the items by link. It is parcelled to the saver and back from the
 * loader; the saver writes its items to the cache file.
 */
public class AudioCacheMap implements CacheStore, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * The HashMap type matters: the saver writes this object with ObjectOutputStream and the
     * loader casts what it reads back to HashMap<String, CacheItem>.
     */
    final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create, and the only path that adds entries; all setters but setDownloaded and the
     * parcel creator use it.
     */
    private CacheItem item(String link) {
        CacheItem item = items.get(link);
        if (item == null) {
            item = new CacheItem();
            items.put(link, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String link) {
        CacheItem item = items.get(link);
        // The empty item is new on each call and never stored, so changing its fields has no
        // effect; for an unknown link isCached, getStatus and getFilePath give false, NONE and an
        // empty path.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirectory() {
        return new File(MivorioApplication.getAppContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void setPosition(String link, int position) {
        item(link).position = position;
    }

    @Override
    public void setStatus(String link, int position, CacheItem.ItemStatus status) {
        // Position is stored before the status, so a listener that looks the item up already sees
        // the new position.
        setPosition(link, position);
        setStatus(link, status);
    }

    @Override
    public void setStatus(String link, CacheItem.ItemStatus status) {
        item(link).status = status;
        if (listener != null) {
            listener.onStatusChanged(link, status);
        }
    }

    @Override
    public void setPath(String link, String path) {
        item(link).path = path;
    }

    @Override
    public void setDownloaded(String link, boolean downloaded) {
        // Unlike the other setters this never creates an entry; a link not yet known stays
        // unknown.
        if (items.containsKey(link)) {
            items.get(link).downloaded = downloaded;
        }
    }

    @Override
    public boolean contains(String link) {
        return items.containsKey(link);
    }

    @Override
    public boolean isCached(String link) {
        return getItem(link).downloaded;
    }

    @Override
    public CacheItem.ItemStatus getStatus(String link) {
        return getItem(link).status;
    }

    @Override
    public String getFilePath(String link) {
        return getItem(link).path;
    }

    @Override
    public String getLocalName(String link) {
        return URLUtil.guessFileName(link, null, null);
    }

    /**
     * The name is the hex of link.hashCode(), an underscore and the name URLUtil guesses from the
     * link, e.g. a.mp3, placed in the audio_cache folder of the files directory.
     */
    @Override
    public String makePath(String link) {
        // the hash keeps links that end in the same name apart
        return new File(getCacheDirectory(), Integer.toHexString(link.hashCode()) + "_" + getLocalName(link)).getAbsolutePath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the count, then for each entry the key, path, position, downloaded as 0 or 1 and
        // the status name; createFromParcel reads in exactly this order. The listener is not
        // written, so a map rebuilt from a parcel has none.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.position);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The loop runs as many times as the count says, so a count of zero gives an empty
            // map.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.position = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.status = CacheItem.ItemStatus.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
