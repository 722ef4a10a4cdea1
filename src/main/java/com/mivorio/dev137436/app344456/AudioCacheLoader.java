/*
 * IntentService that restores the audio cache from an app-private file written with Java
 * serialization, then reports the outcome by broadcast. Each intent names the file. The worker
 * thread copies the stored HashMap into a new AudioCacheMap and sends one broadcast whose action
 * suffix tells the outcome. onDestroy sets the cancelled flag on the main thread while the worker
 * reads it, so it is volatile.
 */
package com.mivorio.dev137436.app344456;

import android.app.IntentService;
import android.content.Intent;

import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the map from the app-private file FILENAME and answers LOADED (with AUDIO_CACHE),
 * CANCELLED (service stopped while reading) or ERROR (a file that can't be read), each with
 * FILENAME. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
        AudioCacheMap map = null;
        // A file that does not exist yet is not a failure: it gives an empty map and so LOADED.
        if (file != null && !getFileStreamPath(file).exists()) {
            map = new AudioCacheMap();
        } else if (file != null) {
            try (ObjectInputStream in = new ObjectInputStream(openFileInput(file))) {
                @SuppressWarnings("unchecked")
                HashMap<String, CacheItem> items = (HashMap<String, CacheItem>) in.readObject();
                map = new AudioCacheMap();
                map.items.putAll(items);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev137436.app344456.AudioCacheLoader.broadcast."
                + (cancelled ? "CANCELLED" : map != null ? "LOADED" : "ERROR"));
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.AUDIO_CACHE", map);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
