/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each outcome is reported
 * by a broadcast and by a status name stored in private SharedPreferences, which other components
 * poll through readStatus and the isX helpers. LOAD reads a file through PlaylistStore and, if the
 * playlist is fresh enough, publishes it in the static currentPlaylist. EXPAND combines
 * currentPlaylist with string-array resources through PlaylistExpander and replaces it with the
 * result, optionally saving it. SAVE writes currentPlaylist to a file. A CANCEL intent is caught
 * in onStartCommand and flags the running store and expander, and the handlers check those flags
 * once the work returns.
 */
package com.mivorio.dev137436.app344456;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev137436.app344456.Playlist.PlaylistExpander;
import com.mivorio.dev137436.app344456.Playlist.PlaylistExpander.ExpanderState;
import com.mivorio.dev137436.app344456.Playlist.PlaylistStore;
import com.mivorio.dev137436.app344456.Playlist.PlaylistStore.StoreState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio61480_PlaylistManager extends IntentService {

    /**
     * These are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStore playlistStore;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only a CANCEL intent sets this, and nothing here clears it, so it stays true for the rest of
     * this service instance's life.
     */
    private volatile boolean cancelled;

    public Radio61480_PlaylistManager() {
        super("Radio61480_PlaylistManager");
    }

    /**
     * Static, so a playlist published by one service instance outlives it; LOAD and EXPAND replace
     * it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only when the store loaded without being cancelled or failing and the
     * data is young enough; otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves the caller's LOADING status when the store is cancelled or FAILED without
     * throwing. A maxPlaylistAgeMS of zero or less turns the age check off. Example: with a
     * one-day limit of 86,400,000 ms and a timestamp 90,000,000 ms old, the difference exceeds the
     * limit, so the result is STALE and null. A timestamp in the future gives a negative
     * difference and also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMS) {
        Playlist playlist = null;
        playlistStore = new PlaylistStore();
        if (playlistStore != null) {
            try {
                // Age is measured from before the load starts, so time spent reading the file does
                // not add to it.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !(playlistStore.state == StoreState.FAILED)) {
                    long playlistAgeDiff = now - playlistStore.timestamp;
                    if (maxPlaylistAgeMS > 0 && (playlistAgeDiff < 0 || playlistAgeDiff > maxPlaylistAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the same preferences file and key that setStatus writes and returns UNKNOWN when no
     * status has been stored. Enum valueOf throws IllegalArgumentException for a string that is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                "com.mivorio.dev137436.app344456.Radio61480.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(preferences.getString(
                        "STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to the ERROR_SAVING tail. On
     * success it reports SAVED with a PLAYLIST_SAVED broadcast carrying the filename and returns.
     * An IOException from opening, writing, flushing or closing the file ends in ERROR_SAVING and
     * an ERROR broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new PlaylistStore(playlist);
            try {
                if (playlistStore != null) {
                    PlaylistStore store = playlistStore;
                    // The store is marked RUNNING for the whole write and DONE or FAILED
                    // afterwards; onDestroy leaves the store alone while status is SAVING.
                    store.state = StoreState.RUNNING;
                    DataOutputStream stream = null;
                    try {
                        stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        store.write(stream);
                        store.state = StoreState.DONE;
                    } catch (IOException e) {
                        store.state = StoreState.FAILED;
                        // Rethrowing sends control to the outer catch, so a failed write reaches
                        // ERROR_SAVING instead of reporting SAVED.
                        throw e;
                    } finally {
                        // The flush happens before close, and close sits in an inner finally so
                        // the file is released even when flush throws.
                        if (stream != null) {
                            try {
                                stream.flush();
                            } finally {
                                stream.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                }
                // Returning skips the shared error tail, which is reached only through invalid
                // arguments or a caught IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        SharedPreferences preferences = getSharedPreferences(
                "com.mivorio.dev137436.app344456.Radio61480.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("STATUS", value.name());
                preferencesEditor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller calls setStatus first. The filename and
     * playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * All three helpers decide from the persisted status, not from a running instance, so they
     * work from any component holding a ContextWrapper.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus currentStatus = readStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A store already under way is marked CANCELLED unless a save is in progress, so a write is
     * not interrupted by the service shutting down. A pending or running expander is cancelled in
     * every case.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null) {
                if (playlistStore.state == StoreState.PENDING ||
                        playlistStore.state == StoreState.RUNNING) {
                    playlistStore.state = StoreState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == ExpanderState.PENDING ||
                    playlistExpander.state == ExpanderState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * IntentService delivers intents here one at a time on its worker thread, so a LOAD, EXPAND
     * and SAVE queued in that order run in that order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is set first, so isLoadingOrExpanding reports true for the whole read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME");
                // The default max age is one day.
                long maxPlaylistAgeMS = intent.getLongExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMS);
                    // Even a successfully loaded playlist is thrown away if a cancel arrived
                    // during the load, whether through the service flag, the store or a leftover
                    // expander; the result is then CANCELLED_LOADING.
                    if (!cancelled && (playlistStore == null || !playlistStore.isCancelled()) &&
                            (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(broadcast);
                            }
                        } else {
                            // The STATUS extra carries the reason loadPlaylist left behind, such
                            // as STALE, NOT_FOUND or ERROR_LOADING, or LOADING when the store
                            // reported FAILED without throwing.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // This branch covers a missing or empty filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Works on a local snapshot, so a setCurrentPlaylist call from elsewhere cannot
                // swap the playlist part-way through.
                final Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four ids must name string-array resources; 0 is the default for a
                    // missing extra, and Resources.getStringArray throws NotFoundException for an
                    // id that does not exist.
                    final int filesResId = intent.getIntExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME");
                    boolean doSave = false;
                    // A null filename also passes this test, because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        doSave = intent.getBooleanExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }

                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before the expansion starts is reported here, and no
                    // expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            playlistExpander = new PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The expander is seeded with the current playlist's tracks before
                                // expand receives the resource arrays.
                                playlistExpander.files = playlist.files;
                                playlistExpander.titles = playlist.titles;
                                playlistExpander.descriptions = playlist.descriptions;
                                playlistExpander.trackTypes = playlist.trackTypes;
                                expandedPlaylist = playlistExpander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a cancelled expansion reports
                    // CANCELLED_EXPANDING even if it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before the broadcast goes out, so
                            // receivers that call getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so status then moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (doSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no LOAD has published a playlist yet, so there is nothing to
                    // expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.SAVE".equals(action)) {
                // SAVING is set before savePlaylist checks its arguments, so a bad filename still
                // moves SAVING to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.CANCEL".equals(action)) {
                // cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before super queues it, so a CANCEL can flag
     * work that onHandleIntent is still busy with. stopSelf ends the service after the queue
     * drains, and super still queues the CANCEL intent, which onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state = StoreState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
