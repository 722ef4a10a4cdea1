/*
 * IntentService that writes an AudioCacheMap, received as a parcelable extra, to an app-private
 * file with Java serialization, then reports SAVED, CANCELLED or ERROR by broadcast with the file
 * name. Only the items HashMap is written, which is the shape AudioCacheLoader casts back. The
 * volatile flag lets onDestroy on the main thread mark the worker as cancelled.
 */
package com.mivorio.dev137436.app344456;

import android.app.IntentService;
import android.content.Intent;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map in AUDIO_CACHE to the app-private file FILENAME and answers SAVED, CANCELLED
 * (service stopped before writing) or ERROR, each with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String file = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev137436.app344456.extra.AUDIO_CACHE");
        // Starting at ERROR means a missing file name, a missing map or a failed write all report
        // ERROR.
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else if (file != null && map != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(openFileOutput(file, MODE_PRIVATE))) {
                out.writeObject(map.items);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.mivorio.dev137436.app344456.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app344456.extra.FILENAME", file);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}
