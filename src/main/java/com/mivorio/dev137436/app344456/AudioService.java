/*
 * Service, both started and bound, that plays one AudioItem at a time through a single
 * MediaPlayer, choosing items from an attached Playlist. Intents in onStartCommand and calls from
 * bound clients end in playItem, which releases the old player, announces the new track, takes
 * audio focus and prepares a new player asynchronously; onPrepared then starts it and puts the
 * service in the foreground. Every state change goes through setState, which copies it to the
 * playlist and broadcasts it, and the empty protected hooks let subclasses react. PLAY, START,
 * SKIP and PREVIOUS do nothing until a playlist is set.
 */
package com.mivorio.dev137436.app344456;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * The app's player: plays the items of a playlist with a MediaPlayer, driven by intents (the
 * actions below) and by bound clients, and tells its state, track and position by broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Stopped is both the starting state and
     * what stop and fail leave.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    public enum AudioFocus { NoFocus, Focused }

    /**
     * Prefixes that a name such as PLAY or STATE_CHANGED is appended to, giving the full action or
     * extra key.
     */
    static final String ACTION = "com.mivorio.dev137436.app344456.audio.action.";
    static final String BROADCAST = "com.mivorio.dev137436.app344456.broadcast.";
    static final String EXTRA = "com.mivorio.dev137436.app344456.extra.";
    /**
     * Id of the foreground notification's channel; on Android O and later the channel is created
     * under it on each update.
     */
    private static final String CHANNEL_ID = "playback";

    /** Sent out as the PLAYER_TYPE extra of every state broadcast; clients set it. */
    public int playerType;
    /**
     * Written by requestAudioFocus and by the focus listener; only Focused keeps requestAudioFocus
     * from asking again.
     */
    AudioFocus focusState = AudioFocus.NoFocus;
    FocusRequest focusRequest;
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current item as the service drives it; null while nothing is loaded. */
    PlaybackControls playbackSource;
    /**
     * Recreated for every item by playItem and released by releasePlayer, which clears
     * playbackSource with it so the two stay in step.
     */
    private MediaPlayer mediaPlayer;
    private Playlist playlist;
    /**
     * Kept after stop, so getTrackTitle and the ERROR message still name the item that failed.
     */
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Set by clients through setAutoStart and read only for the START action.
     */
    private boolean autoStart;

    /** The player as the service drives it: a live stream cannot seek. */
    public static class PlaybackControls {
        public enum Action { SEEK_TO }

        private final MediaPlayer player;
        private final boolean live;

        /**
         * live is fixed per item from its mediaType when playItem builds the controls.
         */
        PlaybackControls(MediaPlayer player, boolean live) {
            this.player = player;
            this.live = live;
        }

        public boolean supports(Action action) {
            // Only SEEK_TO exists, so this is true exactly for items that are not live streams.
            return action == Action.SEEK_TO && !live;
        }

        public void seekTo(int position) {
            player.seekTo(position);
        }
    }

    /** Audio focus for the player; losing it pauses playback. */
    class FocusRequest implements AudioManager.OnAudioFocusChangeListener {
        private final AudioManager audioManager;

        FocusRequest(AudioManager audioManager) {
            this.audioManager = audioManager;
        }

        /** Whether focus was granted for the stream type. */
        boolean requestFocus(int streamType) {
            // The result is only returned; the caller records Focused.
            return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            audioManager.abandonAudioFocus(this);
            // Clearing the state lets the next requestAudioFocus ask again.
            focusState = AudioFocus.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int change) {
            // Transient and permanent losses are treated alike: playback pauses but the
            // notification stays, because pauseIfPlaying passes false. Other changes, such as
            // ducking, are ignored.
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = AudioFocus.Focused;
            } else if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                focusState = AudioFocus.NoFocus;
                pauseIfPlaying();
            }
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getSkipAction() {
        return ACTION + "SKIP";
    }

    public String getRewindAction() {
        return ACTION + "REWIND";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * A fixed id, so each updateNotification replaces the one foreground notification instead of
     * adding another.
     */
    int getNotificationId() {
        return 2;
    }

    /** The kind of player: 1 for the radio, 2 for the soundboard. */
    int getSessionType() {
        return 1;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made once here; onDestroy uses it without a null check.
        focusRequest = new FocusRequest((AudioManager) getSystemService(AUDIO_SERVICE));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored; returning START_NOT_STICKY means a killed service is not
        // recreated just to receive one.
        if (intent != null) {
            final String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action) || getNextAction().equals(action)) {
                skip();
            } else if (getPreviousAction().equals(action)) {
                previous();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ((ACTION + "URL").equals(action)) {
                playFromUrl(intent);
            } else if ((ACTION + "PAUSE_IF_PLAYING").equals(action)) {
                pauseIfPlaying();
            } else if ((ACTION + "PLAY_IF_PAUSED").equals(action)) {
                playIfPaused(intent);
            } else if ((ACTION + "START").equals(action)) {
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
                // START only records the player type unless autoStart is on and nothing is loaded;
                // then it acts as PLAY, with TRACK_INDEX or the playlist's current index.
                if (autoStart && playbackState == PlaybackState.Stopped) {
                    startPlayback(intent);
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        focusRequest.abandonFocus();
        super.onDestroy();
    }

    /** Takes audio focus, if it is not held, before the player starts. */
    void requestAudioFocus() {
        // A refused request leaves NoFocus, and playback still goes ahead.
        if (this.focusState != AudioFocus.Focused && this.focusRequest != null) {
            if (this.focusRequest.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.focusState = AudioFocus.Focused;
            }
        }
    }

    /**
     * Plays the item at TRACK_INDEX (the current one without it). The item already playing goes
     * on, a paused one resumes.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playlist == null) {
            return;
        }
        // Without TRACK_INDEX the playlist's current index is used, so a plain PLAY continues or
        // restarts the current item.
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex());
        if (!playlist.isValidIndex(index)) {
            return;
        }
        // Choosing the loaded item again does not reload it: while Paused it resumes, while
        // Playing or Preparing it is left alone. Only a Stopped player or a different item reaches
        // playItem.
        if (playlist.isCurrentIndex(index) && playbackState != PlaybackState.Stopped
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        playlist.setCurrentIndex(index);
        playItem(playlist.getCurrentItem());
    }

    /** Plays the URL in the intent's data on its own, outside the playlist. */
    void playFromUrl(Intent intent) {
        // The item has no mediaType, so it is neither an asset nor live and can seek; the
        // playlist's current index does not move.
        AudioItem item = new AudioItem();
        item.uri = intent.getDataString();
        item.title = item.uri;
        playItem(item);
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            // false keeps the service in the foreground, so a pause from focus loss or this action
            // leaves the notification up.
            pause(false);
        }
    }

    void playIfPaused(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    /** Pauses a playing item; leaveForeground lets the system stop the paused service. */
    void pause(boolean leaveForeground) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        mediaPlayer.pause();
        setState(PlaybackState.Paused);
        if (leaveForeground) {
            // The notification stays but is no longer foreground, so the system may stop the
            // paused service.
            stopForeground(false);
        }
        onPlaybackPaused();
    }

    private void resume() {
        // Focus is asked for again because a focus loss may have cleared it; the notification text
        // matches the one onPrepared shows.
        requestAudioFocus();
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
    }

    void stop() {
        // The player is released, focus dropped, the notification removed, Stopped broadcast and
        // the hook run before the service ends; currentItem is kept.
        releasePlayer();
        if (focusRequest != null) {
            focusRequest.abandonFocus();
        }
        stopForeground(true);
        setState(PlaybackState.Stopped);
        onPlaybackStopped();
        stopSelf();
    }

    /** Goes on to the next item of the playlist. */
    void skip() {
        // When next reports nothing to move to, nothing changes and the current item keeps
        // playing.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
            playItem(playlist.getCurrentItem());
        }
    }

    void previous() {
        if (playlist != null && playlist.previous()) {
            playItem(playlist.getCurrentItem());
        }
    }

    void rewind() {
        resetPosition();
    }

    /** Moves the current item back to its start. */
    public void resetPosition() {
        // Only while Playing or Paused and only for items that are not live; otherwise nothing
        // happens and no POSITION_CHANGED is sent.
        if (playbackSource != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)
                && playbackSource.supports(PlaybackControls.Action.SEEK_TO)) {
            playbackSource.seekTo(0);
            sendBroadcast(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", 0));
            onPlaybackReset();
        }
    }

    /** Loads the item into a new player, from the assets under the playlist's folder or its URI. */
    private void playItem(AudioItem item) {
        // Releasing first means only one player exists at a time.
        releasePlayer();
        currentItem = item;
        // The new title is broadcast before the source is set, so clients see it even when loading
        // then fails.
        sendBroadcast(broadcast("TRACK_CHANGED"));
        nowPlayingText = getTrackTitle();
        sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        requestAudioFocus();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            // Assets are opened under the playlist's folder, e.g. folder radio and uri a.mp3 give
            // radio/a.mp3; without a playlist the uri goes straight to setDataSource.
            if (item.isAsset() && playlist != null) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference to the data, so the descriptor is closed
                // right after setDataSource.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.uri);
            }
        } catch (IOException | IllegalArgumentException e) {
            // A source that cannot be set ends in fail, which stops the service and reports ERROR;
            // prepareAsync is never reached.
            fail();
            return;
        }
        playbackSource = new PlaybackControls(mediaPlayer, item.mediaType != null && item.mediaType.isLiveStream());
        onSourceChanged(item.uri);
        // Preparing is broadcast before prepareAsync, so the Playing sent from onPrepared always
        // follows it.
        setState(PlaybackState.Preparing);
        mediaPlayer.prepareAsync();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // playbackSource wraps the released player, so it is cleared along with it.
            playbackSource = null;
        }
    }

    /** Stops, then sends ERROR, so the message comes after the Stopped state that blanks the title. */
    private void fail() {
        stop();
        sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.audio_error, getTrackTitle())));
    }

    void startMediaPlayer() {
        // The isPlaying check avoids a second start on a player that is already running.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playing is broadcast and the foreground notification shown before the player starts; the
        // duration passed to the hook comes from the prepared player.
        setState(PlaybackState.Playing);
        updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startMediaPlayer();
        onTrackChanged(getTrackTitle(), mp.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With a next item, onPlaybackCompleted calls playItem, the state becomes Preparing and
        // stop is skipped; with none the state is still Playing, so the service stops.
        onPlaybackCompleted();
        if (playbackState == PlaybackState.Playing) {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    /** Follows a playlist item that ended with the next one, as the order and repeat mode say. */
    protected void onPlaybackCompleted() {
        // An item from playFromUrl differs from the playlist's current item, so it does not
        // advance the playlist and just stops at its end.
        if (playlist != null && AudioItem.isSame(currentItem, playlist.getCurrentItem())
                && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playItem(playlist.getCurrentItem());
        }
    }

    /**
     * Empty hooks for subclasses, called by stop, pause, resetPosition, onPrepared and playItem.
     */
    protected void onPlaybackStopped() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onPlaybackReset() {
    }

    protected void onTrackChanged(String title, long duration) {
    }

    protected void onSourceChanged(String newSource) {
    }

    void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            // The playlist keeps a copy of the state, so code holding only the playlist can read
            // it.
            playlist.state = state;
        }
        // Each broadcast carries playerType and the current item, which is null before the first
        // item is loaded.
        sendBroadcast(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    /** Shows the text in the service's foreground notification. */
    void updateNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist from Android O on; the same id is created again on every update.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
        }
        // Tapping the notification opens this package's launcher activity.
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
        startForeground(getNotificationId(), new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    private Intent broadcast(String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public PlaybackState getState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** Whether the current item plays from the network. */
    public boolean isStreaming() {
        // isAsset is checked first because an asset's uri is a file name under the playlist's
        // folder, not a network address.
        return currentItem != null && !currentItem.isAsset() && currentItem.isRemote();
    }

    public boolean hasCurrentTrack() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    /** The item the player has (or last had) loaded. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public String getTrackTitle() {
        if (currentItem == null) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when there is no title.
        return currentItem.title != null ? currentItem.title : currentItem.uri;
    }

    /** The position in the current item in ms, -1 when there is none. */
    public int getPosition() {
        // -1 also while Preparing or Stopped.
        if (mediaPlayer != null && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused)) {
            return mediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether the START action plays the playlist's current item at once. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // With no playlist the mode is dropped, not kept for a later playlist.
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistOrder getPlaylistOrder() {
        // Without a playlist SEQUENTIAL is reported.
        return playlist != null ? playlist.order : Playlist.PlaylistOrder.SEQUENTIAL;
    }
}
