/*
 * Runs as an Android service that keeps a map from remote links to cache items and lets other
 * parts of the app drive it through start-command actions, binding, and the CacheStore methods.
 * Downloads go to the FileDownloader service, and the map is written and read by the
 * AudioCacheSaver and AudioCacheLoader services. Three receivers registered in onCreate turn those
 * services' broadcasts into map updates and AudioCache broadcasts. The saving, loading and pending
 * fields make a load asked for during a save wait for that save to finish. onDestroy saves the
 * last loaded map and then sets the map to null, after which the CacheStore methods return
 * defaults.
 */
package com.mivorio.dev137436.app344456;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method passes the call on to the current map in cache, so callers keep this
 * service as their store even when a load swaps the map.
 */
public class AudioCacheService extends Service implements CacheStore {
    private final Handler handler = new Handler();
    /**
     * Outside listener that gets every status change after the matching STATUS_CHANGE broadcast.
     * It is forwarded by the map listeners set in onCreate and after a load, so it can be set
     * before or after either.
     */
    private CacheStore.CacheListener listener;
    /**
     * Name of the file behind the map currently in use, set only when a LOADED broadcast matches
     * loadingFile. onDestroy saves to it, and startSave ignores an empty name, so nothing is
     * written if no load finished.
     */
    String loadedFile = "";
    /**
     * A load request parked while a save runs; an empty string means none. The latest request
     * replaces any earlier one, so only one load waits.
     */
    String pendingFile = "";
    /**
     * Starts as a fresh map. A finished load replaces it, and onDestroy sets it to null, so every
     * use checks for null first.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Acts only on links the map already contains; broadcasts about unknown or empty links are
     * dropped without any status change.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // DOWNLOADING marks the item and passes the link and target path on under this
            // service's own action, so listeners need only watch AudioCache broadcasts.
            if ("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileLink = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
                if (null != fileLink && fileLink.length() > 0) {
                    if (cache.contains(fileLink)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.TO_PATH");
                        cache.setStatus(fileLink, CacheItem.ItemStatus.DOWNLOADING);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fileLink);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", toPath);
                        sendBroadcast(broadcast);
                    }
                }
            }
            // This is a separate if rather than an else-if, but an action can equal only one of
            // these strings, so at most one branch runs per broadcast.
            if ("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileLink = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
                if (null != fileLink && fileLink.length() > 0) {
                    if (cache.contains(fileLink)) {
                        String toPath = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.TO_PATH");
                        cache.setDownloaded(fileLink, true);
                        cache.setStatus(fileLink, CacheItem.ItemStatus.DOWNLOADED);
                        // AUTOPLAY is read from the downloader's broadcast, defaulting to false,
                        // and sent on with DOWNLOADED so receivers can tell whether playback was
                        // asked for in download().
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", false);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.DOWNLOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fileLink);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", toPath);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", autoplay);
                        sendBroadcast(broadcast);
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileLink = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
                if (null != fileLink && fileLink.length() > 0) {
                    if (cache.contains(fileLink)) {
                        // A cancelled download only changes the item's status and sends no
                        // AudioCache broadcast of its own, apart from what the map listener sends.
                        cache.setStatus(fileLink, CacheItem.ItemStatus.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileLink = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
                if (null != fileLink && fileLink.length() > 0) {
                    if (cache.contains(fileLink)) {
                        cache.setStatus(fileLink, CacheItem.ItemStatus.ERROR);
                        String message = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE");
                        // With a non-empty message the error names the link. Otherwise the generic
                        // broadcastError goes out, and its FILE extra is empty.
                        if (null != message && message.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE", message);
                            broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FILE", fileLink);
                            sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }
                }
            }
        }
    }



    private FileDownloaderReceiver downloaderReceiver;
    /**
     * True from startSave until the saver reports SAVED, CANCELLED or ERROR for savingFile. While
     * it is true, startLoad parks its request in pendingFile.
     */
    private boolean saving;
    private String savingFile;
    /**
     * Matches outcomes against savingFile only, so broadcasts for other files are ignored. Every
     * outcome clears the save state and then runs any parked load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    // savingFile is reset to an empty string once a save ends, so a later
                    // broadcast for the same non-empty name no longer matches.
                    if (file.equals(savingFile)) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.SAVED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
                        sendBroadcast(broadcast);
                        // saving must be false before startLoad runs below; if it were still true,
                        // startLoad would just park the same file in pendingFile again and no load
                        // would start.
                        saving = false;
                        savingFile = "";
                        // a load requested while saving runs now
                        if (null != pendingFile && pendingFile.length() > 0) {
                            startLoad(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    if (file.equals(savingFile)) {
                        // The CANCELLED broadcast uses the same AudioCache action as a cancelled
                        // load, so receivers can tell them apart only by the FILENAME extra.
                        broadcastCancelled(file);
                        saving = false;
                        savingFile = "";
                        if (null != pendingFile && pendingFile.length() > 0) {
                            startLoad(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    if (file.equals(savingFile)) {
                        // This save error goes out through the generic broadcastError, so it
                        // carries neither the file name nor a message.
                        broadcastError();
                        saving = false;
                        savingFile = "";
                        if (null != pendingFile && pendingFile.length() > 0) {
                            startLoad(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    private String loadingFile;
    /**
     * Matches outcomes against loadingFile. Unlike the saver receiver, it never starts a parked
     * load, because startLoad parks requests only while a save runs.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    if (file.equals(loadingFile)) {
                        loadedFile = file;
                        // The whole map is replaced by the parcelable extra. If the extra is
                        // absent, cache becomes null and the CacheStore methods return their
                        // defaults from then on.
                        cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app344456.extra.AUDIO_CACHE");
                        // The parked request is already met by this load, so it is cleared and not
                        // run again after a later save.
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        if (null != cache) {
                            // A map read from a parcel has no listener, so the same forwarder used
                            // in onCreate is attached again: it broadcasts STATUS_CHANGE first and
                            // then calls the outside listener.
                            cache.setListener(new CacheStore.CacheListener() {
                                @Override
                                public void onStatusChanged(String link, CacheItem.ItemStatus status) {
                                    broadcastStatusChanged(link, status);
                                    if (null != listener) {
                                        listener.onStatusChanged(link, status);
                                    }
                                }
                            });
                        }
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
                        sendBroadcast(broadcast);
                        // The loading state is cleared only after the LOADED broadcast, so a
                        // startLoad for this file made from a LOADED receiver would still be
                        // dropped as a duplicate.
                        loading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    if (file.equals(loadingFile)) {
                        // A cancelled load keeps the current map and loadedFile unchanged; only
                        // the loading state is reset.
                        broadcastCancelled(file);
                        loading = false;
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
                if (null != file) {
                    if (file.equals(loadingFile)) {
                        // A failed load also keeps the map in use and reports through the generic
                        // error broadcast, which has an empty FILE.
                        broadcastError();
                        loading = false;
                        loadingFile = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    // *************************************
    // CacheStore interface
    // *************************************

    @Override
    public final CacheItem getItem(String link) {
        // With no map (after onDestroy or a load that carried no map), this returns
        // CacheItem.empty() rather than null.
        if (null != cache) {
            return cache.getItem(link);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getCacheDirectory() {
        if (null != cache) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        // Only stores the reference; the map listeners read this field each time a status changes,
        // so replacing it takes effect at once.
        this.listener = listener;
    }

    @Override
    public final void setPosition(String link, int position) {
        // These setters do nothing when cache is null, so updates made after onDestroy are lost
        // without any error.
        if (null != cache) {
            cache.setPosition(link, position);
        }
    }

    @Override
    public final void setStatus(String link, int position, CacheItem.ItemStatus status) {
        if (null != cache) {
            cache.setStatus(link, position, status);
        }
    }

    @Override
    public final void setStatus(String link, CacheItem.ItemStatus status) {
        if (null != cache) {
            cache.setStatus(link, status);
        }
    }

    @Override
    public final void setPath(String link, String path) {
        if (null != cache) {
            cache.setPath(link, path);
        }
    }

    @Override
    public final void setDownloaded(String link, boolean downloaded) {
        if (null != cache) {
            cache.setDownloaded(link, downloaded);
        }
    }

    @Override
    public final boolean contains(String link) {
        // A null map counts as empty: contains and isCached return false, so download and delete
        // both return false early.
        if (null != cache) {
            return cache.contains(link);
        }
        return false;
    }

    @Override
    public final boolean isCached(String link) {
        if (null != cache) {
            return cache.isCached(link);
        }
        return false;
    }

    @Override
    public final CacheItem.ItemStatus getStatus(String link) {
        // NONE is what callers see for any link when there is no map.
        if (null != cache) {
            return cache.getStatus(link);
        }
        return CacheItem.ItemStatus.NONE;
    }

    @Override
    public final String getFilePath(String link) {
        if (null != cache) {
            return cache.getFilePath(link);
        }
        return "";
    }

    @Override
    public final String getLocalName(String link) {
        if (null != cache) {
            return cache.getLocalName(link);
        }
        return "";
    }

    @Override
    public final String makePath(String link) {
        // makePath only computes a path; download stores it with setPath before reading it back
        // through getFilePath.
        if (null != cache) {
            return cache.makePath(link);
        }
        return "";
    }

    // *************************************
    // Download and delete
    // *************************************

    public final boolean download(final String fileLink, boolean overwrite, boolean autoplay) {
        // Returns false for a null map, a null or empty link, or no connectivity. True means the
        // file was already present or a download was handed off. For example, with overwrite
        // false, a cached link whose file still exists is set to READY, ALREADY_IN_CACHE is sent,
        // and no download starts.
        if (null == cache) {
            return false;
        }
        if ((null != fileLink) && (fileLink.length() > 0)) {
            if (!overwrite && cache.isCached(fileLink)) {
                String toPath = cache.getFilePath(fileLink);
                File f = new File(toPath);
                // A link that is marked cached but whose file is gone falls through and is
                // downloaded again.
                if (f.exists()) {
                    cache.setStatus(fileLink, CacheItem.ItemStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fileLink);
                    intent.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", toPath);
                    intent.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }
            // When offline, this returns false without changing the item's status.
            if (ConnectivityChecker.isConnected()) {
                // QUEUED is set before the downloader starts; FileDownloaderReceiver later moves
                // the item on to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
                cache.setStatus(fileLink, CacheItem.ItemStatus.QUEUED);
                // create the cache directory
                // The result is ignored. mkdirs also returns false when the directory already
                // exists.
                new File(cache.getCacheDirectory()).mkdirs();
                String toPath = cache.makePath(fileLink);
                cache.setPath(fileLink, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fileLink);
                // TO_PATH is read back from the map after setPath, so the downloader writes to
                // exactly the path the map will report later.
                intent.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", cache.getFilePath(fileLink));
                intent.putExtra("com.mivorio.dev137436.app344456.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", autoplay);
                intent.putExtra("com.mivorio.dev137436.app344456.extra.OVERWRITE", overwrite);
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app344456.extra.UNACCEPTABLE_MIME_TYPES",
                        mimeTypes);
                startService(intent);
                // True only means the FileDownloader service was started; the result arrives later
                // as a broadcast.
                return true;
            }
        }
        return false;
    }

    final void broadcastError() {
        Intent intent = new Intent();
        // Used when there is no message. FILE is set to an empty string, so receivers cannot tell
        // which item failed.
        intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILE", "");
        sendBroadcast(intent);
    }

    final void broadcastStatusChanged(final String link, final CacheItem.ItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, so a receiver can rebuild it with
        // ItemStatus.valueOf.
        intent.putExtra("com.mivorio.dev137436.app344456.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILE", link);
        sendBroadcast(intent);
    }

    /**
     * Ignores a null or empty name, a null map, or a name equal to the save already running.
     * Otherwise it sends the whole map as a parcelable extra and records the save before starting
     * the saver.
     */
    final void startSave(final String file) {
        if (null != file) {
            if (file.length() > 0) {
                if (null != cache) {
                    if (!file.equals(savingFile)) {
                        Intent intent = new Intent(this, AudioCacheSaver.class);
                        // The cast assumes cache holds an AudioCacheMap, which holds for both
                        // values ever assigned: the new maps and the loaded extra.
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.AUDIO_CACHE", (AudioCacheMap) cache);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
                        saving = true;
                        savingFile = file;
                        startService(intent);
                    }
                }
            }
        }
    }

    /**
     * Either parks the file while a save runs or starts the loader and records it in loadingFile.
     * A name equal to loadingFile while not saving does nothing.
     */
    final void startLoad(final String file) {
        if (null != file) {
            if (file.length() > 0) {
                if (null != cache) {
                    // A load asked for while saving waits for the save's outcome. A second
                    // request for the file already being loaded is dropped until that load
                    // reports back.
                    if (saving) {
                        pendingFile = file;
                    } else if (!file.equals(loadingFile)) {
                        Intent intent = new Intent(this, AudioCacheLoader.class);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
                        loading = true;
                        loadingFile = file;
                        startService(intent);
                        // A load started for the parked file, whether directly or from a saver
                        // outcome, empties the parking slot so it does not run twice.
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false for a null map, an empty link, no connectivity, or a link that is not cached.
     * It returns true when no path is recorded, when the file was already gone, or once deletion
     * is scheduled.
     */
    public final boolean delete(final String fileLink) {
        if (null == cache) {
            return false;
        }
        if ((null == fileLink) || (fileLink.length() <= 0)) {
            return false;
        }
        if (!ConnectivityChecker.isConnected()) {
            return false;
        }
        if (!cache.isCached(fileLink)) {
            return false;
        }
        final String fileToDelete = cache.getFilePath(fileLink);
        // A cached link with no recorded path reports success but changes nothing.
        if ((null == fileToDelete) || (fileToDelete.length() <= 0)) {
            return true;
        }
        File f = new File(fileToDelete);
        if (f.exists()) {
            // The outcome of DeleteTask arrives in onComplete: on success DELETED is sent with the
            // link and path, and on failure an ERROR with a message naming the path.
            new DeleteTask(new DeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        // The service's own setters, as the cache is gone once it is destroyed
                        setDownloaded(fileLink, false);
                        setStatus(fileLink, CacheItem.ItemStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.DELETED");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", fileLink);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.TO_PATH", fileToDelete);
                        sendBroadcast(intent);
                    } else {
                        // The message is built from a string resource with the file path filled
                        // in, and is sent as ERROR_MESSAGE together with the link.
                        String message = getString(R.string.unable_to_delete_file, fileToDelete);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE", message);
                        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILE", fileLink);
                        sendBroadcast(intent);
                    }
                }
            }).execute(fileToDelete);
        } else {
            // When the file is already gone, the map is updated at once and no DELETED broadcast
            // is sent; only the map listener's status broadcast goes out.
            cache.setDownloaded(fileLink, false);
            cache.setStatus(fileLink, CacheItem.ItemStatus.READY);
        }
        return true;
    }

    final void broadcastCancelled(final String file) {
        Intent intent = new Intent();
        // Shared by cancelled saves and cancelled loads; only FILENAME tells the two apart.
        intent.setAction("com.mivorio.dev137436.app344456.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    // *************************************
    // Service override methods
    // *************************************

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, through which clients
        // reach its public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // the shared placeholder map is never used directly
        if (null == cache) {
            cache = new AudioCacheMap();
        } else if (cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Status changes are broadcast first and then passed to the outside listener, if one is
        // set.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public void onStatusChanged(String link, CacheItem.ItemStatus status) {
                broadcastStatusChanged(link, status);
                if (null != listener) {
                    listener.onStatusChanged(link, status);
                }
            }
        });
        // setup FileDownloaderReciever
        if (null == downloaderReceiver) {
            // The filter takes the four FileDownloader actions with the default category. This
            // service likewise adds CATEGORY_DEFAULT to every broadcast it sends.
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, intentFilter);
            }
        }
        // setup AudioCacheSaverReceiver
        if (null == saverReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, intentFilter);
                saving = false;
                savingFile = "";
            }
        }
        // setup AudioCacheLoaderReceiver
        if (null == loaderReceiver) {
            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, intentFilter);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * On API 33 and newer the receivers are registered as not exported, so broadcasts from other
     * apps are not delivered to them; older versions use the plain two-argument call.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so outcomes of saves, loads and downloads still
        // running are not heard after this point.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means the startSave call below is never blocked by a save
            // still in progress.
            saving = false;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // This must run before cache is set to null, because startSave returns early on a null
        // map. No receiver remains to hear whether this save succeeds.
        startSave(loadedFile);
        if (null != cache) {
            // Detaching the listener stops the map from calling back into the destroyed service if
            // it is still used elsewhere, for example by the saver.
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The action chooses the work. START and SET_ITEM only make sure the service is running,
        // and unknown actions are ignored.
        String action = intent.getAction();
        String file;
        if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.SAVE_CACHE")) {
            file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
            if (null == file || file.length() == 0) {
                // Save and load fall back to the same default file name when FILENAME is missing
                // or empty, so a plain SAVE_CACHE followed by LOAD_CACHE uses the same file.
                file = "com.mivorio.dev137436.app344456_cache.dat";
            }
            startSave(file);
        } else if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.LOAD_CACHE")) {
            file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
            if (null == file || file.length() == 0) {
                file = "com.mivorio.dev137436.app344456_cache.dat";
            }
            startLoad(file);
        } else if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.DOWNLOAD")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev137436.app344456.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", false);
            // The return value is not used here; callers learn the result only from the broadcasts
            // sent during or after download.
            download(fileUri, overwrite, autoplay);
        } else if (action.equals("com.mivorio.dev137436.app344456.AudioCache.action.DELETE")) {
            String fileUri = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI");
            // As with download, a false result from delete, such as when offline, gives no
            // broadcast.
            delete(fileUri);
        }
        // START_NOT_STICKY tells the system not to re-create the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;
    }
}
