/*
 * Soundboard audio service built on AudioService. It overrides the getters for action strings,
 * notification id and session type, and maps incoming start intents to playback calls. Pressing
 * play while a sound is already playing rewinds it to the start before the base playback runs.
 * When the media player reports it is prepared, the state becomes Playing, the notification is
 * refreshed and playback starts. Most playback-event hooks are left empty.
 */
package com.mivorio.dev137436.app344456;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev137436.app344456.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev137436.app344456.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev137436.app344456.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev137436.app344456.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev137436.app344456.soundboard.action.REWIND";
    }

    @Override
    final int getNotificationId() {
        return 1;
    }

    @Override
    final int getSessionType() {
        return 2;
    }

    @Override
    final void requestAudioFocus() {
        // No request is made when focus is already held or when there is no focusRequest.
        // focusState changes only if the request succeeds, so a refused request leaves it as it
        // was.
        if (this.focusState != AudioService.AudioFocus.Focused && this.focusRequest != null) {
            if (this.focusRequest.requestFocus(AudioManager.STREAM_MUSIC)) {
                this.focusState = AudioService.AudioFocus.Focused;
            }
        }
    }

    @Override
    protected final void onPlaybackStopped() {
    }

    @Override
    protected final void onPlaybackPaused() {
    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final void startPlayback(Intent intent) {
        // Restart the current sound from the beginning if it is already playing
        if (this.playbackState == AudioService.PlaybackState.Playing && this.playbackSource != null) {
            // Seeks only when the source supports SEEK_TO; otherwise the base startPlayback runs
            // without a rewind.
            if (this.playbackSource.supports(PlaybackControls.Action.SEEK_TO)) {
                this.playbackSource.seekTo(0);
            }
        }
        // Runs in every case, after any rewind.
        super.startPlayback(intent);
    }

    @Override
    protected final void onPlaybackReset() {

    }

    @Override
    protected final void onTrackChanged(String title, long duration) {
    }

    @Override
    protected final void onSourceChanged(String newSource) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            // For the five shared actions, these literals match the getters, while URL,
            // PAUSE_IF_PLAYING and PLAY_IF_PAUSED are accepted only here. PAUSE passes true to
            // pause, and an unknown action does nothing.
            if ("com.mivorio.dev137436.app344456.soundboard.action.PLAY".equals(action)) {
                this.startPlayback(intent);
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.PAUSE".equals(action)) {
                this.pause(true);
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.SKIP".equals(action)) {
                this.skip();
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.STOP".equals(action)) {
                this.stop();
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.REWIND".equals(action)) {
                this.rewind();
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.URL".equals(action)) {
                this.playFromUrl(intent);
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                this.pauseIfPlaying();
            } else if ("com.mivorio.dev137436.app344456.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                this.playIfPaused(intent);
            }
        }

        // START_NOT_STICKY: if the system kills the service, it is not recreated until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The state is set to Playing before the notification is updated and the player starts.
        this.setState(AudioService.PlaybackState.Playing);
        // The notification text is the track title followed by the localised playing string in
        // parentheses.
        this.updateNotification(this.getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        this.startMediaPlayer();
    }
}
