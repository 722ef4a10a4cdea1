/*
 * Runs a radio screen that lists a playlist's tracks in a RecyclerView and drives playback through
 * a bound AudioService, sending it action intents and listening for its state, position, text and
 * error broadcasts. The activity and the service share one Playlist object whenever
 * Playlist.isSameAs says they hold the same list, and most controls act through the service only
 * then. Playlists either come from Radio61480_PlaylistManager through load, expand and save
 * intents answered by broadcasts, or are built directly from four string arrays. A bound
 * AudioCacheService tracks downloads, and a background task re-syncs its flags each time it
 * connects. onStart binds services and registers receivers, onStop undoes both, and the track-info
 * flow chains dialog 3 (progress) to dialog 2 (results) through the trackInfo fields.
 */
package com.mivorio.dev137436.app344456;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click target for the play, pause and stop buttons, and as the track click and track
 * context-menu listener that PlaylistAdapter calls back; refreshPlaylistView passes this activity
 * to the adapter for those roles.
 */
public class Radio61480 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {
    // Views
    // ..........................................................................................

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText" and re-applied in onCreate, and compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	private SeekBar seekBar;

    /**
     * Is user defined text used for the toolbar logo
     */
    private static boolean useToolbarText = true;

    // ..........................................................................................

    // Member variables
    // ..........................................................................................
    private Playlist playlist;
	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop, so the null checks there keep a receiver from being registered
	 * twice.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Started on every cache-service connection and cancelled in onStop; its loop checks
     * isCancelled, so cancelling stops it between playlist items.
     */
    private CacheSyncTask syncTask;
	/**
	 * Set true when a configuration-change instance is retained and reset to false in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * True when the playlist comes from the playlist manager rather than being built in onCreate;
	 * it gates the save in onStop and the status check in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is saved and restored with
	 * the instance state.
	 */
	private boolean needRefreshAction;
	/**
	 * When true, the next service connection or playlist refresh plays track 0 and then clears the
	 * flag; onCreate resets it to false.
	 */
	private boolean reloadOnResume;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu honours it once refreshMenuItem is found.
	 */
	private boolean startProgressWhenReady;
	private View trackInfoView;
	/**
	 * True from the moment showTrackInfo opens dialog 2 until the user presses OK or cancels it;
	 * onPrepareDialog only fills the dialog while this is set.
	 */
	boolean showingTrackInfo;
	/**
	 * -1 means the theme color has not been resolved yet; onCreate fills it from AppInfo, and the
	 * share fallback passes it to AppInfo.getAppName.
	 */
	int themeColor = -1;
	/**
	 * Uri of the last stream whose lookup produced no information; isNewUri compares against it so
	 * that stream is not queried again. It is volatile because it is written inside a posted
	 * runnable and read when the next lookup starts, and it survives rotation through the saved
	 * state.
	 */
	volatile String lastBadUri;
	/**
	 * Running track-info lookup, held so the progress dialog's cancel can stop it; showTrackInfo
	 * and onTrackInfoLookupDone clear it when the lookup ends.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Item whose information is being fetched; onPrepareDialog for dialog 3 reads it to start the
	 * lookup, so it must be set before showDialog(3). It is parceled into the saved state so
	 * onCreate can tell a lookup was under way.
	 */
	AudioItem trackInfoItem;
	/**
	 * Vertical scroll of the info dialog, captured in onSaveInstanceState only while the dialog
	 * shows and re-applied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown by dialog 2; a null or empty value hides that row's heading, divider and text in
	 * onPrepareDialog.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	// Set by ShowTrackInfoCallback, TrackInfoDialogCallback and ItemInfoDialogTask: the lookup's error, the track's own title, the item's link
	String trackInfoError, infoTrackTitle, infoItemLink;
	/**
	 * Display rotation recorded at creation time.
	 */
	private int lastRotation = -1;
	private int toolbarColor = -536870913;
	private int toolbarColorAccent = -536870913;
    /**
     * Swatch color reported by onToolbarSwatchReady and painted behind the music controls.
     */
    private int toolbarSwatchColor;
	// Two things link a Ringtone/Notification sound permission request to information
	// we need when we get the sound type to set:
	// 1) the request code 2) the index of the sound to set the ringtone to
	private int pendingPermissionRequest = -1;
	/**
	 * -1 in both pending fields means no ringtone request is waiting; the request field holds 1, 2
	 * or 3 (ringtone, notification, alarm) and this one holds the playlist index of the track.
	 */
	private int pendingPermissionValue = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayMode defaultPlayMode = PlayMode.STREAM;
	// ..........................................................................................

    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper(); // Theme selection helper

	/**
	 * One Toast reused by showToast, so a new message replaces the text of the previous one
	 * instead of queuing a second toast.
	 */
	private Toast toast = null;

	/**
	 * serviceStarted turns true as soon as bindService is called, serviceBound only when
	 * onServiceConnected runs; onStop unbinds based on serviceStarted so a bind still in flight is
	 * also released.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	/**
	 * The four allowed flags gate which context-menu entries onCreateTrackMenu adds and whether
	 * onContextItemSelected acts on them; all start false.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	private boolean shareInMenu = false;
	/**
	 * Visibility the elapsed-time view takes on the next blink tick; each tick applies it and then
	 * inverts it.
	 */
	private boolean blinkOn = false;
    /**
     * Created during construction, so it posts to the main thread's looper; track-info results and
     * error paths use it to reach the UI thread and to run dialog changes after onPrepareDialog
     * returns.
     */
    private final Handler handler = new Handler();
	/**
	 * Filled from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
	 * action checks it for null and silently does nothing without it.
	 */
	private AudioService audioService;
	private boolean cacheBound;
	/**
	 * Bound cache service, used directly for downloads, deletes and position resets; when it is
	 * null those actions fall back to start intents.
	 */
	private AudioCacheService audioCacheService;
	private CacheStore.CacheListener cacheObserver;
	// ..........................................................................................

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // On connection the activity either adopts the service's playlist, if it is the same list,
        // or hands the service its own, so both sides end up working on one Playlist object.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference; get() can yield null, which
            // later null checks on audioService allow for.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

			// Runs after audioService is assigned because updatePlaybackUi reads the service's
			// state, position and current track.
			updatePlaybackUi();
			// Flash the elapsed time if playback is paused
			if (audioService != null && isPlaybackActive()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service playlist with items counts as already loaded; a null or empty one is
				// replaced with this activity's playlist in the else branch.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSameAs(servicePlaylist)) {
						// Adopting the service's instance means index and state changes the
						// service makes are seen directly by the adapter without copying.
						playlist = servicePlaylist;
						// The service is tagged with player type 3, the same value the start and
						// play intents carry.
						audioService.playerType = 3;
						audioService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// If the playlist was not provided to the service, attach it now
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoStart(false);
				}
				// A pending reload plays from the first track once the service holds the playlist.
				if (reloadOnResume) {
					playTrack(0);
					reloadOnResume = false;
				}
			}
		}

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared; audioService still points at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

	/**
	 * On connection the cache service is switched to this activity's index file and then a
	 * CacheSyncTask reconciles the cache flags with storage and with the audio service.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			// Switch the cache index to this activity's index file
			AudioCacheService cacheService = audioCacheService;
			String fileName = "Radio61480_cache.dat";
			if (fileName.length() > 0) {
				// If another index is loaded, this file is recorded as pending and the loaded one
				// is saved first; if this same file is already loaded, any pending switch is
				// cleared; with nothing loaded, this file is loaded directly.
				if (cacheService.loadedFile != null && cacheService.loadedFile.length() != 0) {
					if (!fileName.equals(cacheService.loadedFile)) {
						cacheService.pendingFile = fileName;
						cacheService.startSave(cacheService.loadedFile);
					} else {
						cacheService.pendingFile = "";
					}
				} else {
					cacheService.startLoad(fileName);
				}
			}
			// Bring the cache flags in line with storage and the audio service
			syncTask = new CacheSyncTask();
			syncTask.host = Radio61480.this;
			syncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			cacheObserver = null;
		}
	};

	// Toggles the visibility of the elapsed time while playback is paused
	private RepeatingTask blinkTimer = new RepeatingTask(new Runnable() {
		// Each tick flips the elapsed-time view between visible and invisible; startBlinking and
		// stopBlinking schedule and unschedule this runnable through the RepeatingTask's handler.
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates the seek bar and elapsed time from the service position, then re-posts itself one
	 * second later only while the service reports playing, so it stops on its own once playback
	 * halts.
	 */
	private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// NO_POSITION (-1) stands for no known position, in which case the time reads
					// 0:00.
					if (position != RecyclerView.NO_POSITION) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					int position = audioService.getPosition();
					if (position != RecyclerView.NO_POSITION) {
						setCurrentTime(TimeFormatter.format(position));
					} else {
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						// Without a seek bar the time view is used as the host for the next
						// one-second tick.
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
    };

    // Overrides
    // ..........................................................................................
    @Override
    protected String getActivityTitleForAnalytics() {
		// Title and type strings are reported to the base class for analytics.
		return getString(R.string.Radio61480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is offered only when the current theme matches "material".
        return themeHelper.matchesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by requestWriteSettingsAndSet.
		switch (requestCode) {
			case 50:
				// Access is judged by checking again rather than by resultCode; with access, the
				// remembered request continues to the storage-permission step, otherwise both
				// pending values are dropped.
				if (canWriteSettings()) {
					// Finish pending permission request if we have one
					if (pendingPermissionRequest != -1 && pendingPermissionValue != -1) {
						requestPermissionAndSet(pendingPermissionRequest, pendingPermissionValue);
					}
				} else {
					// The user must have canceled the request so we can clear any pending permission request
					pendingPermissionRequest = -1;
					pendingPermissionValue = -1;
				}
				break;
		}
		// The base class still sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			// Play hands the activity's playlist to the service before sending the play action, so
			// the service always plays this list from its current index, or from 0 when there is
			// no playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int selection = 0;
					if (playlist != null) {
						selection = playlist.getCurrentIndex();
					}
					serviceIntent.putExtra("com.mivorio.dev137436.app344456.extra.TRACK_INDEX", selection);
					serviceIntent.putExtra("com.mivorio.dev137436.app344456.extra.PLAYER_TYPE", 3);
					// Playback commands go to the service as started intents carrying its own
					// action strings rather than as direct method calls.
					startService(serviceIntent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			} else if (id == R.id.prev) {
				// While the service plays this playlist, previous and next are sent to the
				// service; otherwise only the playlist cursor moves and the rows are redrawn, with
				// no playback started.
				if (isPlaybackActive()) {
					Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlaybackActive()) {
					Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with any other order treated as
				// sequential and switched to shuffle.
				Playlist.PlaylistOrder order = getPlaylistOrder();
				if (order == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
				// repeat mode counts as OFF, so the first press sets ONE_TRACK.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The menu item id carries the playlist index of the pressed row and the group id picks the
	 * action; onCreateTrackMenu adds groups 1 to 4 and 6, while groups 11 to 19 are handled here
	 * as well.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int i = item.getItemId();
		// An id of NO_POSITION means the item is not tied to a track, so the base class handles
		// it.
		if (i != RecyclerView.NO_POSITION) {
			Intent intent;
			switch (item.getGroupId()) {
				// The group numbers 1, 2 and 3 double as the permission request codes that
				// onRequestPermissionsResult maps back to ringtone, notification and alarm sound
				// types.
				case 1:			// Set ringtone
					if (ringtoneAllowed) {
						// Write-settings access is checked first; without it the user is asked to
						// grant it and the storage-permission step resumes from onActivityResult.
						if (canWriteSettings()) {
							requestPermissionAndSet(1, i);
						} else {
							requestWriteSettingsAndSet(1, i);
						}
					}
					break;
				case 2:			// Set notification sound
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestPermissionAndSet(2, i);
						} else {
							requestWriteSettingsAndSet(2, i);
						}
					}
					break;
				case 3:			// Set alarm sound
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestPermissionAndSet(3, i);
						} else {
							requestWriteSettingsAndSet(3, i);
						}
					}
					break;
				case 4:			// Share this track
					if (shareAllowed) {
						intent = null;
						// Get the item that was clicked (if possible)
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(i);
							if (audioItem != null) {
								String message = getListeningText(audioItem);
								if (message.length() == 0) {
									// An item with no title or uri yields an empty message, so the
									// share text falls back to the app name.
									String appName = AppInfo.getAppName(this, themeColor);
									message = getString(R.string.listening_to, appName);
								}
								intent = new Intent("android.intent.action.SEND");
								intent.setType("text/plain");
								intent.putExtra("android.intent.extra.TEXT", message);
							} else {
								// Couldn't get the selected item
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							// No playlist loaded
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:			// Get track info
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							audioItem.mediaType.isLiveStream();
							// trackInfoItem must be set before showDialog(3) because
							// onPrepareDialog for that id reads it to start the lookup.
							trackInfoItem = audioItem;
							showDialog(3);
						}
					}
					break;
				// Group 11 downloads with autoplay and group 12 only queues; both skip live
				// streams and items that are not downloadable, and both use an intent when the
				// cache service is not bound.
				case 11:		// Download selected track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true);
							} else {
								// Use a service intent if service not bound
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app344456.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					break;
				case 12:		// Queue selected track for download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.mediaType.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, false);
							} else {
								// Use a service intent if service not bound
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app344456.AudioCache.action.DOWNLOAD", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", audioItem.uri);
								cacheIntent.putExtra("com.mivorio.dev137436.app344456.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				// A cancel is sent to FileDownloader only when the cache reports DOWNLOADING;
				// queued or finished items are left as they are.
				case 13:		// Cancel download of selected track
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							AudioCacheService cacheService = audioCacheService;
							String uri = audioItem.uri;
							if (cacheService.cache != null && uri != null && uri.length() > 0) {
								CacheItem.ItemStatus status = cacheService.cache.getStatus(uri);
								if (status != CacheItem.ItemStatus.QUEUED && status == CacheItem.ItemStatus.DOWNLOADING) {
									Intent cancelIntent = new Intent("com.mivorio.dev137436.app344456.FileDownloader.action.CANCEL",
											null, cacheService.getApplicationContext(), FileDownloader.class);
									cancelIntent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", uri);
									cacheService.startService(cancelIntent);
								}
							}
						}
					}
					break;
				// Groups 14 and 15 both play the chosen track through playTrack.
				case 14:		// Play selected track
					{
						playTrack(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case 15:		// Play selected track
					{
						playTrack(i);
						getEventName();
						getActivityTitleForAnalytics();
					}
					break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; any other row is ignored.
                case 16:		// Pause selected track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
					break;
                case 17:		// Stop selected track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
					break;
                // For the service's current track the live position and the cached position are
                // both reset to 0; for any other track only the cached position is reset, which
                // needs the cache service. The rows are redrawn only when something was reset.
                case 18:		// Rewind selected track to the beginning
                {
					boolean refresh = false;
                    if (audioService != null && playlist != null) {
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.resetPosition();
							if (audioCacheService != null) {
								// Remember this position
								audioCacheService.setPosition(playlist.getUri(i), 0);
							}
							refresh = true;
                        } else if (audioCacheService != null) {
                        	// Remember this position
							audioCacheService.setPosition(playlist.getUri(i), 0);
                            refresh = true;
                        }
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
                    }
                }
					break;
				// Deleting removes the cached copy through the cache service, or through a DELETE
				// intent when it is not bound.
				case 19:		// Delete selected track from storage
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null) {
							// Use the local service if bound
							if (audioCacheService != null) {
								audioCacheService.delete(audioItem.uri);
							} else {
								// Use a service intent if service not bound
								Intent cacheIntent = new Intent("com.mivorio.dev137436.app344456.AudioCache.action.DELETE", null,
										this.getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev137436.app344456.extra.FROM_URI", audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;
				// Unknown groups return the base result directly and skip the handled flag below.
				default:
					return super.onContextItemSelected(item);
			}
			// Every recognized group counts as handled even when its guards prevented any action.
			handled = true;
		} else {
			// Nothing to process here
			handled = super.onContextItemSelected(item);
		}
		return handled;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Radio61480_activity_title);

		// The radio_controls layout replaces the music_controls stub; with NO_ID as inflated id
		// the inflated root keeps the id from its layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View inflatedView = stub.inflate();
			if (inflatedView == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up after the stub is inflated because they live in the inflated
		// controls.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size for better performance
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Make sure themeColor is valid
		if (themeColor == -1) {
			themeColor = AppInfo.getThemeColor(this);
		}

		boolean haveTrackInfo = false;
        // Restores the track-info dialog state, the last status text and the refresh flags;
        // haveTrackInfo becomes true when the dialog was showing or a lookup was in progress.
        if (savedInstanceState != null) {
        	haveTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUri = savedInstanceState.getString("LastBad7Html");
        	trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
        	if (trackInfoItem != null) {
        		haveTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		reloadOnResume = false;
		// When the manager is idle the playlist is loaded or built now; when it is already loading
		// or expanding only the flags are set and the refresh progress is shown for an expansion.
		if (!Radio61480_PlaylistManager.isLoadingOrExpanding(this)) {
			boolean expandable = Playlist.isExpandable(this);
			playlistExpandable = expandable;
			// An expandable playlist is loaded from the saved file: with track info to restore it
			// is reloaded whatever its age (max age 0), otherwise only if it is older than a day.
			if (expandable) {
				needRefreshAction = true;
				if (showingTrackInfo || haveTrackInfo) {
					// Reload the file regardless of its age
					loadPlaylist(0);
				} else {
					// Only reload the file if it is older than a day
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			} else {
				// A non-expandable playlist is built at once from four parallel string arrays,
				// entry i of each describing track i.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = "Radio61480/radio_playlist_344456_137436_61480";
				builder.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
				Resources resources = getResources();
				String[] filenames = resources.getStringArray(R.array.Radio61480_track_files);
				String[] trackTitles = resources.getStringArray(R.array.Radio61480_track_titles);
				String[] trackDescriptions = resources.getStringArray(R.array.Radio61480_track_descriptions);
				String[] mediaTypes = resources.getStringArray(R.array.Radio61480_track_types);
				builder.items = null;
				builder.state = Playlist.PlaylistExpander.ExpanderState.EXPANDING;
				// Breaking out of this labeled block skips the timestamp and the COMPLETE state.
				expand: {
					// All four arrays must exist and have equal lengths; with, say, 5 files and 4
					// titles no items are built and the playlist ends up COMPLETE with null items.
					if (filenames != null && trackTitles != null && trackDescriptions != null && mediaTypes != null
							&& filenames.length == trackTitles.length && filenames.length == trackDescriptions.length
							&& filenames.length == mediaTypes.length) {
						builder.items = new ArrayList<AudioItem>(filenames.length);
						for (int i = 0, n = filenames.length; i < n; i++) {
							// Leave without finishing if expanding was cancelled
							if (builder.state == Playlist.PlaylistExpander.ExpanderState.CANCELLED) {
								break expand;
							}
							String filename = filenames[i];
							// MediaType.valueOf throws IllegalArgumentException for a type string
							// that names no MediaType, and nothing here catches it.
							AudioItem.MediaType mediaType = AudioItem.MediaType.valueOf(mediaTypes[i]);
							AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
							itemBuilder.uri = filename;
							itemBuilder.title = trackTitles[i];
							itemBuilder.description = trackDescriptions[i];
							itemBuilder.mediaType = mediaType;
							AudioItem item = itemBuilder.build();
							builder.items.add(item);
						}
					}
					builder.timestamp = System.currentTimeMillis();
					builder.state = Playlist.PlaylistExpander.ExpanderState.COMPLETE;
				}
				builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
				builder.order = getPlaylistOrder();
				// We don't want to repeat the playlist
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.activityClassName = getClass().getName();
				playlist = builder.build();
				// We aren't showing a progress bar because expanding the playlist is instantaneous
				refreshPlaylistView();
			}
		} else {
			// With no saved state the flags are derived afresh; with saved state they were already
			// restored above.
			if (savedInstanceState == null) {
				needRefreshAction = Playlist.isExpandable(this);
				playlistExpandable = needRefreshAction;
			}
			if (Radio61480_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Volume keys on this screen adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add banner ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.addBanner(this, adLayout);

		// The current rotation is stored in lastRotation.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColor to take the control color from the toolbar theme.
		applyToolbarColor(-1);
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Dialog 2 shows the fetched track information; its view is kept in trackInfoView so
			// onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
			case 2:
			{
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
			}
			break;
			// Dialog 3 is the indeterminate progress shown while a lookup runs; cancelling it
			// stops the task and removes the dialog so the next request builds a fresh one.
			case 3:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
			}
			break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Get a reference to the MenuInflater
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		// If sharing is allowed, always show the share action
		if (shareInMenu) {
			// The share action is pinned to the toolbar with its own icon only when shareInMenu is
			// set; otherwise it is removed.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when the playlist can be refreshed; keeping a reference
		// lets showRefreshAction expand it, and a progress request made before the menu existed is
		// honoured now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Menu building finishes in the base class through its three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The lookup is cancelled so its callback cannot reopen a dialog after the activity is
		// gone.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		// The blink timer and the progress updater hold this activity, so they end with it
		stopBlinking();
		// The blink timer and the progress updater are unscheduled, and audioService is dropped so
		// no later callback reaches the old service.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		audioService = null;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
			// Sharing prefers the service's now-playing text, skipped when it equals no_track,
			// with the uri appended for remote items; otherwise the playlist's current item; and
			// finally the app name.
			case R.id.share:
			{
				String message = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote()) {
						if (message.length() > 0) {
							message = message + " ";
						}
						message = message + audioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
					message = getListeningText(playlist.getCurrentItem());
				}
				if (message.length() == 0) {
					String appName = AppInfo.getAppName(this, themeColor);
					message = getString(R.string.listening_to, appName);
				}
				Intent intent = new Intent("android.intent.action.SEND");
				intent.setType("text/plain");
				intent.putExtra("android.intent.extra.TEXT", message);
				startActivity(intent);
				handled = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
				handled = true;
				break;
			// The visible list position is saved before the playlist is expanded again, so
			// refreshPlaylistView can scroll back to it.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			// Shuffle and repeat choices reuse the same setters as the on-screen toggles, passing
			// null text so no toast is shown.
			case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.PlaylistOrder.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.PlaylistOrder.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			// This item always answers with the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

		// The list position, player state and current track are written to preferences each time
		// the activity pauses.
		savePosition();
		retainingInstance = false;
    }

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		// For dialog 2 each info row is shown only when its value is non-empty, so a track with
		// only a title and description shows just those two sections.
		if (id == 2) {
			// If the dialog is still open, update the contents
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							titleText.setText(trackInfoTitle);
						} else {
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					// Artist, album, year, shoutcast and description follow the same pattern: a
					// value makes the heading, divider and text visible, an empty one hides all
					// three.
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoArtist);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoAlbum);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoYear);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoShoutcast);
							valueText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (valueText != null) {
							valueText.setText(trackInfoDescription);
							valueText.setVisibility(View.VISIBLE);
							// Restore the scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the dialog has laid out its
							// text.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (valueText != null) {
							valueText.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Now create a new request to get info on this track
			final AudioItem item = trackInfoItem;
			// For dialog 3 the lookup task is chosen by item kind: streams use the remote task
			// unless the uri is lastBadUri, assets read an asset file descriptor, and everything
			// else uses the fallback task on the uri.
			if (item != null) {
				// If this is a stream, try to get any other information that's available
				if (item.mediaType.isLiveStream()) {
					// A stream is queried again only when its uri differs from lastBadUri.
					// Otherwise the dialog is built from the item alone.
					if (isNewUri(item.uri)) {
						// A stream equal to lastBadUri skips the query and shows the dialog from
						// the item alone.
						trackInfoItem = item;
						// Save a reference to the task so we can check if it's in progress
						TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public void onResult(StreamInfo info) {
								showTrackInfo(item, info);
							}
						};
						RemoteTrackInfoTask requestTask = new RemoteTrackInfoTask(callback);
						trackInfoTask = requestTask;
						requestTask.execute(item.uri);
					} else {
						// Show track info without getting it again
						showTrackInfo(item, StreamInfo.none());
					}
				} else {
					// Save a reference to the task so we can check if it's in progress
					trackInfoItem = item;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onResult(StreamInfo info) {
							showTrackInfo(item, info);
						}
					};
					if (item.isAsset()) {
						LocalTrackInfoTask requestTask = new LocalTrackInfoTask(callback);
						trackInfoTask = requestTask;
						try
						{
							// Prefix the filename with the playlist folder, if there is one
							String filename = item.uri;
							// Asset paths get the playlist folder as prefix, so folder "music" and
							// uri "a.mp3" open "music/a.mp3"; an empty folder leaves the uri as it
							// is.
							String folderName = playlist.folder;
							if (folderName != null && !"".equals(folderName)) {
								filename = folderName + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							requestTask.execute(afd);
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamInfo.none());
									}
								});
							}
						}
					} else {
						FallbackTrackInfoTask requestTask = new FallbackTrackInfoTask(callback);
						trackInfoTask = requestTask;
						requestTask.execute(item.uri);
					}
				}
			} else {
				// Without an item, such as after a cancelled lookup, the progress dialog is
				// removed in a posted runnable rather than during its own prepare.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1, 2 and 3 are the storage-permission requests for ringtone, notification and alarm; a
	 * grant sets the remembered track as that sound type and a denial does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionValue, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				// Default to handling other permissions
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// All cases end up here so reset the pending values
		pendingPermissionRequest = -1;
		// Both pending values are cleared after every result, including those passed to the base
		// class.
		pendingPermissionValue = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart an expandable playlist checks the manager's status: EXPANDED triggers a
		// new expansion and SAVED reloads the file if it is older than a day.
		if (playlistExpandable) {
			AdManager.refresh();
			// Check to see if anything needs to be done now
			PlaylistStatus status = Radio61480_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    protected void onResume() {
        super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is retaining an instance; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// The item is saved only while a lookup is pending, and its presence makes onCreate reload
		// the playlist at any age.
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll is stored only while it is showing; otherwise onCreate reads the
		// default 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

	@Override
    protected void onStart() {
        super.onStart();
		// The default play mode is read again on each start so preference changes made elsewhere
		// apply.
		defaultPlayMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is bound with a START action and player type 3; BIND_AUTO_CREATE
		// creates it if needed, and serviceStarted is set before the bind so onStop unbinds even
		// if the connection never arrives.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.mivorio.dev137436.app344456.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.mivorio.dev137436.app344456.extra.PLAYER_TYPE", 3);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is bound beside it; onStop unbinds it
		if (!cacheBound) {
			// cacheBound takes bindService's result, so a failed bind is retried on the next
			// start.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The service receiver listens for state, now-playing text, position, track and error
		// broadcasts, matching the branches in AudioServiceReceiver.
		if (audioServiceReceiver == null) {
			// Register our change receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app344456.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app344456.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app344456.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app344456.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			// Register our change receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344456.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app344456.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			// Register our change receiver
			IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// Refreshes the controls at once when the service is already bound from an earlier start.
		updatePlaybackUi();
    }

	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is already busy with it
		if (playlistExpandable && !Radio61480_PlaylistManager.isSavingOrExpanding(this)) {
			// The playlist is saved unless the manager is already saving or expanding it.
			savePlaylist();
		}

		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}

        // bindService was called even when its connection has not arrived yet
        if (serviceStarted) {
            // Unbinding here matches the bind in onStart or playTrack; both flags are reset so the
            // next onStart binds again.
            unbindService(audioServiceConnection);
            serviceBound = false;
			serviceStarted = false;
        }
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropping the cached views makes the setters look them up again, and a null
		// trackTitleView makes updatePlaybackUi re-apply the now-playing text.
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        // Color the controls background using the swatch color
        if (swatchColor != -1) {
            // -1 means no swatch, in which case the controls background is left alone while the
            // accent color still reaches applyToolbarColor.
            toolbarSwatchColor = swatchColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarColor(accentColor);
    }

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies the screen layout; the recycler and ad container in onCreate are looked up in
		// it.
		setContentView(R.layout.audio_main);
	}

	@Override
	public final void onTrackClick(int position) {
		// Negative positions are ignored, so only real rows start playback.
		if (position < 0) return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackMenu(ContextMenu menu, int itemId) {
		if (playlist == null) return;
		// Create the context menu
		if (playlist.isValidIndex(itemId)) {
			// Each context-menu item uses the row index as its item id and the action number as
			// its group id, which onContextItemSelected reads back.
			AudioItem item = playlist.getItem(itemId);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, itemId, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check setAsSound repeats.
			if (ringtoneAllowed && hasCellRadio()) {
				menu.add(1, itemId, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, itemId, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, itemId, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, itemId, 0, R.string.audio_context_menu_share);
			}
		}
	}
	// ..........................................................................................

    // Inner classes
    // ..........................................................................................
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean audioServicePlaylist = true;
				// audioServicePlaylist is false when there is no service or the service holds a
				// different playlist; a service with no playlist, or an equivalent one, counts as
				// sharing it.
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					audioServicePlaylist = false;
				}

				// A loaded playlist always has repeat switched off and keeps the order the
				// activity was using.
				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist playlist = Radio61480_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio61480.this.playlist = playlist;
					Radio61480.this.playlist.repeatMode = repeat;
					Radio61480.this.playlist.order = order;
					// syncServicePlaylist may already hand the new list to the service; the later
					// setPlaylist covers the case where the service held an equivalent list before
					// the swap.
					syncServicePlaylist(Radio61480.this.playlist);

					refreshPlaylistView();
					// The freshly loaded playlist is written back through the manager.
					savePlaylist();
					if (audioServicePlaylist) {
						audioService.setPlaylist(Radio61480.this.playlist);
						audioService.playerType = 3;
					}

					updatePlaybackUi();
					// Flash the elapsed time if we're paused
					if (audioService != null && isPlaybackActive()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Start expanding the playlist
				expandPlaylist();
			} else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// An expanded playlist is installed like a loaded one but not saved here, since
				// expandPlaylist asks the manager to save after expanding; the refresh progress is
				// hidden afterwards.
				boolean audioServicePlaylist = true;
				if (audioService == null || audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					audioServicePlaylist = false;
				}

				Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistOrder();
				Playlist playlist = Radio61480_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					Radio61480.this.playlist = playlist;
					Radio61480.this.playlist.repeatMode = repeat;
					Radio61480.this.playlist.order = order;
					syncServicePlaylist(Radio61480.this.playlist);

					refreshPlaylistView();
					if (audioServicePlaylist) {
						audioService.setPlaylist(Radio61480.this.playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only an ERROR_EXPANDING status is handled, by hiding the refresh progress;
				// PlaylistStatus.valueOf throws for a name it does not know.
				String statusName = intent.getStringExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs off the UI thread and corrects cache entries for the playlist's tracks: it clears
	 * download flags whose files are gone, restarts queued downloads when online and mirrors the
	 * audio service's state onto the playing track; the result says whether the rows need a
	 * redraw.
	 */
	final class CacheSyncTask extends AsyncTask {

		Radio61480 host;

		@Override
		protected final Object doInBackground(final Object[] params) {
			// Make sure the cache flags reflect what actually exists
			boolean changed = false;
			// Nothing is checked without both a playlist and a bound cache service, and the result
			// is then false.
			if (host.playlist != null && host.audioCacheService != null) {
				// Storage counts as available when mounted read-write or read-only, since only
				// file existence is tested.
				String state = Environment.getExternalStorageState();
				boolean storageAvailable = (Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
				boolean networkAvailable = ConnectivityChecker.isConnected();
				if (host.audioService != null) {
					boolean isServicePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
					AudioItem audioItem;
					// When the service is not playing this playlist an empty item stands in, so no
					// row matches as the service's track.
					if (isServicePlaylist) {
						audioItem = host.audioService.getCurrentItem();
					} else {
						audioItem = AudioItem.empty();
					}
					int count = host.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isServiceItem = false;
							// Uris are compared after normalizing and ignoring case, so two
							// spellings of the same address match.
							if (audioItem != null && item.uri != null && audioItem.uri != null) {
								isServiceItem = AudioItem.normalizeUri(item.uri).equalsIgnoreCase(
										AudioItem.normalizeUri(audioItem.uri));
							}
							// See what the cache says about this
							if (host.audioCacheService.contains(uri)) {
								CacheItem actual = host.audioCacheService.getItem(uri);
								// If there's no file, remove the downloaded flag
								if (actual.downloaded && !(storageAvailable && host.cachedFileExists(uri))) {
									host.audioCacheService.setDownloaded(uri, false);
									changed = true;
								}
								CacheItem.ItemStatus status = actual.status;
								// A queued item is re-sent to the downloader when the network is
								// up; this does not count as a change.
								if (networkAvailable && status == CacheItem.ItemStatus.QUEUED) {
									// Restart the queued download
									if (item.isDownloadable() && !item.mediaType.isLiveStream()) {
										host.audioCacheService.download(item.uri, false, false);
									}
								} else if ((status == CacheItem.ItemStatus.PLAYING
										|| status == CacheItem.ItemStatus.STREAMING)
										&& (!isServicePlaylist || !isServiceItem)) {
									// The service is playing something else, so set this to stopped
									host.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STOPPED);
									changed = true;
								}
							}
							// The service's current track takes STREAMING or PLAYING while playing
							// and PAUSED while paused; other service states leave its status
							// unchanged.
							if (isServicePlaylist && isServiceItem) {
								// Set the state to match the one in the service
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setStatus(uri, CacheItem.ItemStatus.STREAMING);
										changed = true;
									} else {
										host.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PLAYING);
										changed = true;
									}
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setStatus(uri, CacheItem.ItemStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Inactive service so we can just check the downloaded flags for all the items
					int count = host.playlist.size();
					// Without an audio service only the downloaded flags are checked.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.contains(uri) && host.audioCacheService.getItem(uri).downloaded
									&& !(storageAvailable && host.cachedFileExists(uri))) {
								host.audioCacheService.setDownloaded(uri, false);
								changed = true;
							}
						}
					}
				}
			} else if (host.playlist != null) {
				AudioCacheService cacheService = host.audioCacheService;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			Boolean changed = (Boolean) result;
			// onPostExecute runs on the UI thread, and the rows are redrawn only if the task was
			// not cancelled and something changed.
			if (!isCancelled() && changed && host.recyclerView != null) {
				// Something changed, so refresh the view
				RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
			// Registered in onStart for the ringtone service's success and error broadcasts;
			// neither branch changes the screen.
			if ("com.mivorio.dev137436.app344456.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev137436.app344456.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored unless the service is playing this activity's playlist.
			String action = intent.getAction();

			// If the playlist isn't for this activity, ignore the message
			if (!isPlaybackActive()) {
				return;
			}

			if ("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev137436.app344456.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state;
				// A missing STATE extra or one that names no PlaybackState ends handling here.
				try {
					state = AudioService.PlaybackState.valueOf(stateStr);
				} catch (IllegalArgumentException | NullPointerException e) {
					// A missing state extra or one that names no PlaybackState is ignored
					return;
				}
				switch (state) {
					// Preparing shows the new title, shows the pause button, stops blinking and
					// resets progress to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null) {
							// Reset the player progress
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					// Stopped resets progress and blanks the title unless it already reads
					// no_track.
					case Stopped:
						resetProgress();
						updatePlayButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							// Clear the existing text
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts flashing the elapsed time.
					case Paused:
						updatePlayButtons(false);
						startBlinking();
						break;
				}

				// Every state change redraws the rows so per-track indicators follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev137436.app344456.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The broadcast position sets the seek bar, when present, and the formatted
					// elapsed time.
					int position = intent.getIntExtra("com.mivorio.dev137436.app344456.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev137436.app344456.extra.SEEK_POSITION", 0);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev137436.app344456.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.NOW_PLAYING_TEXT");
				// Handle an empty string by displaying "no track"
				if (status == null || status.length() == 0) {
					// Empty text becomes no_track; text arriving after a stop is blanked unless
					// the title already reads no_track.
					status = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					// Make sure we don't show anything if this update occurs after the player has stopped
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						status = "";
					}
				}
				setTrackTitle(status);
			} else if ("com.mivorio.dev137436.app344456.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev137436.app344456.broadcast.ERROR".equals(action)) {
				// Error messages are shown in the title line.
				String error = intent.getStringExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
            }
        }
    }

    // Private methods
    // ..........................................................................................
	private String getListeningText(AudioItem item) {
		// The text is built as title, then "(album, year, shoutcast)" with only the parts present,
		// then the uri for remote items; for title "Song", album "Best" and year "1999" it yields
		// "Song (Best, 1999)". Without a title the uri alone is used, and the result is wrapped in
		// the listening_to string or left empty.
		String titleString = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				titleString = title;
				String album = item.album;
				String year = item.year;
				String shoutcast = item.shoutcast;
				boolean haveAlbum = false;
				boolean haveYear = false;
				boolean haveShoutcast = false;
				if (album != null && album.length() > 0) {
					haveAlbum = true;
				}
				if (year != null && year.length() > 0) {
					haveYear = true;
				}
				if (shoutcast != null && shoutcast.length() > 0) {
					haveShoutcast = true;
				}
				if (haveAlbum || haveYear || haveShoutcast) {
					titleString += " (";
					if (haveAlbum) {
						titleString += album;
						if (haveYear) {
							titleString += ", " + year;
						}
						if (haveShoutcast) {
							titleString += ", " + shoutcast;
						}
					} else if (haveYear) {
						titleString += year;
						if (haveShoutcast) {
							titleString += ", " + shoutcast;
						}
					} else if (haveShoutcast) {
						titleString += shoutcast;
					}
					titleString += ")";
				}
				if (item.isRemote()) {
					if (titleString.length() > 0) {
						titleString += " ";
					}
					titleString += item.uri;
				}
			} else {
				// If there's no title, see if we can display a filename
				String filename = item.uri;
				if (filename != null && filename.length() > 0) {
					titleString = item.uri;
				}
			}
		}
		// Empty with nothing to name, so callers can fall back to the app name
		return titleString.length() > 0 ? getString(R.string.listening_to, titleString) : "";
	}

	/**
	 * A null uri is never new, so a stream without a uri is not queried.
	 */
	private boolean isNewUri(String uri) {
		if (uri != null) {
			if (!uri.equals(lastBadUri)) {
				return true;
			}
		}
		return false;
	}

	private boolean cachedFileExists(String uri) {
		// A file counts as cached only when the cache service is bound, the uri is non-empty and
		// the path it maps to exists.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	// Hands the new playlist to the audio service, keeping the current track where possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service holds a playlist, the new one is first aligned with the service's
		// current track and playback state; with no service playlist it is handed over directly.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.getComparator();
				Playlist current = playlist;
				boolean unchanged;
				// The activity's playlist counts as unchanged when it is the service's object or
				// matches it field by field.
				if (current == servicePlaylist) {
					unchanged = true;
				} else if (current instanceof Playlist) {
					unchanged = ObjectUtils.areEqual(servicePlaylist.name, current.name)
							&& ObjectUtils.areEqual(servicePlaylist.activityClassName, current.activityClassName)
							&& ObjectUtils.areEqual(servicePlaylist.expandMode, current.expandMode)
							&& ObjectUtils.areEqual(servicePlaylist.folder, current.folder)
							&& ObjectUtils.areEqual(servicePlaylist.order, current.order)
							&& ObjectUtils.areEqual(servicePlaylist.createdTime, current.createdTime)
							&& ObjectUtils.areEqual(servicePlaylist.repeatMode, current.repeatMode)
							&& ObjectUtils.areEqual(servicePlaylist.description, current.description)
							&& ObjectUtils.areEqual(servicePlaylist.items, current.items)
							&& ObjectUtils.areEqual(servicePlaylist.path, current.path);
				} else {
					unchanged = false;
				}
				if (!unchanged) {
					// If the lists differ and the service's playlist is not the same as the new
					// one, the service keeps its own and nothing is handed over.
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					// If the service's index no longer points at the item it is playing, the track
					// is searched for in the new list, first by item equality and then by uri
					// ignoring case.
					if (trackIndex == RecyclerView.NO_POSITION
							|| !AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						trackIndex = RecyclerView.NO_POSITION;
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							// First look for the same track
							if (newPlaylist.items != null) {
								int count = newPlaylist.items.size();
								for (int i = 0; i < count; i++) {
									if (audioItem.equals(newPlaylist.items.get(i))) {
										trackIndex = i;
										break;
									}
								}
							}
							// Then look for the same file
							if (trackIndex == RecyclerView.NO_POSITION) {
								String filename = audioItem.uri;
								if (newPlaylist.items != null && filename != null) {
									int count = newPlaylist.items.size();
									for (int i = 0; i < count; i++) {
										if (filename.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
											trackIndex = i;
											break;
										}
									}
								}
							}
						}
					}
					// A track not found leaves the new playlist's index as it was.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// Make it look the same as the one in the service
				newPlaylist.state = audioService.getState();
			}
			// Both paths end by giving the service the new playlist and player type 3.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	private void expandPlaylist() {
		// Create an intent to expand the current playlist
		Intent intent = new Intent("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio61480_PlaylistManager.class);

		// The manager gets an empty playlist skeleton with path, order, repeat and owner class,
		// then builds the items from the resource array ids passed below.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = "Radio61480/radio_playlist_344456_137436_61480";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.order = getPlaylistOrder();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.activityClassName = getClass().getName();
		Radio61480_PlaylistManager.setCurrentPlaylist(builder.build());

		// Add the minimum information needed to describe the playlist
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILES_RES_ID", R.array.Radio61480_track_files);
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio61480_track_titles);
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio61480_track_descriptions);
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio61480_track_types);
		// The file to save the playlist to
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", "Radio61480_playlist.json");
		// The manager is asked to save the expanded result to the same JSON file that loadPlaylist
		// and savePlaylist use.
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Shows refresh progress, or records the request if the menu is not built yet.
		showRefreshAction();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED broadcasts for this file.
		Intent intent = new Intent("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.LOAD", null, this,
				Radio61480_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", "Radio61480_playlist.json");
		// A max age of 0 reloads the file regardless of age. DateUtils.DAY_IN_MILLIS reloads it only after a day.
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView != null) {
			// The adapter is created once with this activity as context and both listeners; later
			// calls only swap its playlist.
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the position in the list
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				// Scrolls back to the first fully visible row saved by savePosition, or the top by
				// default.
				int listIndex = preferences.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (reloadOnResume) {
				if (playlist != null && audioService != null) {
					boolean audioServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
					// A pending reload plays track 0 only when the service is stopped, or paused
					// on another playlist.
					if (audioService.isStopped() || (audioService.isPaused() && !audioServicePlaylist)) {
						playTrack(0);
					}
					reloadOnResume = false;
				}
			}
		}
	}

	private void savePlaylist() {
		// Save the playlist
		Intent intent = new Intent("com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.action.SAVE", null, this,
				Radio61480_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev137436.app344456.PlaylistManager.extra.FILENAME", "Radio61480_playlist.json");
		// The playlist is passed to the manager through its static current-playlist slot, and the
		// intent only names the file.
		Radio61480_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void savePosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved; with none visible, row 0 is stored.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == RecyclerView.NO_POSITION) position = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state and current index are stored next to the scroll row,
						// committed synchronously.
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void applyToolbarColor(int color) {
		// -1 means no accent was supplied, so the control color comes from the toolbar theme; a
		// theme that does not resolve (0) keeps the previous color.
		if (color == -1) {
			// If there's no accent color, use the toolbar color for the toolbar controls instead
			int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				toolbarColor = ThemeUtils.getControlColor(ThemeUtils.obtainStyle(this, toolbarTheme));
			}
		} else {
			toolbarColor = color;
		}
		toolbarColorAccent = toolbarColor;
		int toolbarTheme = ThemeUtils.resolveThemeResource(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			toolbarColorAccent = ThemeUtils.getControlColor(ThemeUtils.obtainStyle(this, toolbarTheme), toolbarColor);
		}

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			// SRC_IN tints the icon shapes in the toolbar color, and the title and time text take
			// the same color.
			playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackView = (TextView) findViewById(R.id.track_title);
		if (trackView != null) {
			trackView.setTextColor(toolbarColor);
		}
		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(toolbarColor);
		}
		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private boolean isPlaybackActive() {
		boolean active = false;
		if (audioService != null && playlist != null) {
			// Playback counts as active only when the service's playlist is the same as this one.
			if (playlist.isSameAs(audioService.getPlaylist())) {
				active = true;
			}
		}
		return active;
	}

	void updatePlaybackUi() {
		// Restore the UI elements that depend on the current playback state
		if (audioService != null && isPlaybackActive()) {
			if (audioService.hasCurrentTrack()) {
				// The title is re-applied only when the view reference was dropped by onStop or
				// playTrack.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				int position = audioService.getPosition();
				if (position != RecyclerView.NO_POSITION) {
					setCurrentTime(TimeFormatter.format(position));
				} else {
					setCurrentTime("0:00");
				}

				// Start the progress timer if we are playing
				if (audioService.isPlaying()) {
					// The progress updater is started here and then re-posts itself while playing.
					if (timeCurrentView != null) {
						timeCurrentView.postDelayed(progressUpdater, 1000L);
					}
				}
			} else {
				setCurrentTime("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Exactly one of play and pause is visible, and pause only while playing this activity's
		// playlist.
		boolean showPause = playing && isPlaybackActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			RepeatingTask timer = blinkTimer;
			// The running flag keeps the tick from being scheduled twice; the first tick comes
			// after one interval.
			if (!timer.running) {
				timer.handler.postDelayed(timer.tickRunnable, timer.intervalMs);
				timer.running = true;
			}
		}
	}

	// Stops the flashing and makes sure the elapsed time is visible
	private void stopBlinking() {
		// Does nothing while the time view has not been looked up; otherwise it unschedules the
		// tick and leaves the time visible.
		if (blinkTimer != null && timeCurrentView != null) {
			RepeatingTask timer = blinkTimer;
			timer.handler.removeCallbacks(timer.tickRunnable);
			timer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Zeroes the seek bar, looking it up if needed, and the elapsed time.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * The index is set on the activity's playlist and the item is read from the adapter's
	 * playlist; without an item or a service nothing is played.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			Playlist playlist = adapter.playlist;
			if (playlist != null) {
				item = playlist.getItem(position);
			}
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoStart(false);
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev137436.app344456.extra.TRACK_INDEX", position);
				startService(serviceIntent);
				// Clearing the title view makes updatePlaybackUi show the new track's text.
				trackTitleView = null;
				// Without a binding the play intent is also used to bind, so the UI is refreshed
				// once the connection arrives.
				if (!serviceBound) {
					serviceStarted = true;
					bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updatePlaybackUi();
				}
			}
		}
	}

	/**
	 * The time view is looked up lazily, so calls before it exists are dropped.
	 */
	private void setCurrentTime(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}

		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * The text is kept in statusText even when no title view exists yet.
	 */
	private void setTrackTitle(String title) {
		// Update the title if we can
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	// Playlist methods

	private void setPlaylistOrder(Playlist.PlaylistOrder order, String text) {
		// The order is set on both the activity's and the service's playlists and stored under
		// PLAYLIST_MODE; a toast appears only when text is given.
		if (playlist != null) {
			playlist.order = order;
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.order = order;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app344456.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			// Repeat goes to the service through its setter, to the local playlist directly, and
			// is stored under REPEAT_MODE.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev137436.app344456.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

    private Playlist.PlaylistOrder getPlaylistOrder() {
		Playlist.PlaylistOrder order = null;
		if (order == null) {
			// The order comes from the activity's playlist, then the service, and is SEQUENTIAL
			// when neither exists.
			if (playlist != null) {
				order = playlist.order;
			} else {
				if (audioService != null) {
					order = audioService.getPlaylistOrder();
				} else {
					order = Playlist.PlaylistOrder.SEQUENTIAL;
				}
			}
		}
		return order;
	}

	private static String getEventName() {
		// Yields "radio_event".
		return "Radio".toLowerCase() + "_event";
	}

	private boolean canWriteSettings() {
		boolean hasAccess = false;
		// Before API 23 there is no per-app write-settings switch, so access is assumed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// canWrite requires API level 23
			hasAccess = Settings.System.canWrite(this);
		} else {
			hasAccess = true;
		}
		return hasAccess;
	}

	private String getSoundTypeName(int soundType) {
		String typeName = "";
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				// Only the three RingtoneManager types have names; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return typeName;
	}

	private void requestWriteSettingsAndSet(final int permissionRequest, final int itemIndex) {
		// Remember what to restart
		pendingPermissionRequest = permissionRequest;
		// The request is remembered before the dialog opens so onActivityResult can resume it
		// after the settings screen.
		pendingPermissionValue = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Clear any pending request values
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// The positive button opens the system write-settings screen for this
						// package with request code 50.
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev137436.app344456"));
						startActivityForResult(intent, 50);
						break;
					default:
						// Clear any pending request values
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
						break;
				}
			}
		};
		showPermissionDialog(getString(R.string.write_settings_permission_request), listener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear any pending request values
						pendingPermissionRequest = -1;
						pendingPermissionValue = -1;
					}
				});
	}

	private void requestPermissionAndSet(final int permissionRequest, final int itemIndex) {
		// Get pending values ready, even if they aren't used
		pendingPermissionRequest = permissionRequest;
		// The storage permission is then checked: when granted the sound is set at once, otherwise
		// a rationale dialog or a direct request is used with the request number as code.
		pendingPermissionValue = itemIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// If we need to show a rationale, do so now
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Clear any pending request values
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								// The remembered request number is used as the permission request
								// code.
								ActivityCompat.requestPermissions(Radio61480.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingPermissionRequest);
								break;
							default:
								// Clear any pending request values
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
								break;
						}
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request), listener,
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear any pending request values
								pendingPermissionRequest = -1;
								pendingPermissionValue = -1;
							}
						});
			} else {
				// Request permission
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						permissionRequest);
			}
		} else {
			// Permission already granted
			switch (permissionRequest) {
				case 1:
					setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The pending values are cleared once the sound has been set directly.
			pendingPermissionRequest = -1;
			pendingPermissionValue = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
									  DialogInterface.OnCancelListener cancelListener) {
		// The same listener serves both buttons and tells them apart by whichButton.
		Dialog dialog = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create();
		dialog.show();
	}

	private void setAsSound(int itemIndex, int soundType) {
		// Only supported if there is writable external storage available
		String state = Environment.getExternalStorageState();
		// Needs writable external storage; read-only storage counts as unavailable here.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			AudioItem item = null;
			// Get the item that was clicked (if possible)
			if (playlist != null) {
				if (playlist.isValidIndex(itemIndex)) {
					item = playlist.getItem(itemIndex);
				}
				if (item != null) {
					// If it's a live stream, we can't do this, let the user know about this
					if (item.mediaType.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
					} else {
						// Ringtones can't be set on a device without a phone radio
						if (!hasCellRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
							// Live streams are refused, and a ringtone is refused on devices
							// without a phone radio.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// The service gets the item, the playlist folder for asset paths and
							// the sound type.
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.mivorio.dev137436.app344456.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.mivorio.dev137436.app344456.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.mivorio.dev137436.app344456.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(serviceIntent);
						}
					}
				} else {
					// Couldn't get the selected item
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist loaded
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage, so this is not available
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
		}
	}

	private boolean hasCellRadio() {
		// A device with no TelephonyManager is treated as having a radio.
		boolean hasRadio = true;
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null) {
			if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				hasRadio = true;
			} else {
				hasRadio = false;
			}
		}
		return hasRadio;
	}

	private void showToast(String message) {
		// Display the message if we have text
		if (message != null && message.length() > 0) {
			// The toast is created once with empty text and reused for later messages.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void showRefreshAction() {
		// Without a menu item the request is stored in startProgressWhenReady for
		// onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The stored request is cleared even when no menu item exists.
		startProgressWhenReady = false;
	}

	void showTrackInfo(final AudioItem item, final StreamInfo info) {
		// The lookup is marked finished before posting, so a cancel of the progress dialog no
		// longer finds a task.
		trackInfoTask = null;
		trackInfoItem = null;

		// The dialog work is posted because the callback may not run on the UI thread; it closes
		// dialog 3 and opens dialog 2.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String separator = System.getProperty("line.separator");

					// With real info the summary is appended under the title after a blank line,
					// and the shoutcast row lists status, listeners, peak, maximum and bitrate,
					// one per line.
					if (info != null && info != StreamInfo.none()) {
						if (info.getSummary().length() > 0) {
							trackInfoTitle = item.title + separator + separator + info.getSummary();
						} else {
							trackInfoTitle = item.title;
						}
						// A nonzero status reads as online and zero as offline.
						trackInfoShoutcast = ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
								+ separator
								+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
								+ separator
								+ getString(R.string.metadata_peak_listeners, info.peakListeners)
								+ separator
								+ getString(R.string.metadata_max_listeners, info.maxListeners)
								+ separator
								+ getString(R.string.metadata_bitrate, info.bitrate);
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are left empty, so those rows are hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// showDialog() triggers onPrepareDialog(), which displays the values we just set
					showingTrackInfo = true;
					showDialog(2);
					// A lookup with no data makes the uri the last bad one, not to be queried again
					if (info == null || info == StreamInfo.none()) {
						// A stream that returned nothing is remembered so isNewUri skips querying
						// it again.
						lastBadUri = item.uri;
					}
				}
			});
		}
	}

	// The lookup is finished, so a later cancel of the progress dialog has nothing to stop
	void onTrackInfoLookupDone() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	// Clears the info dialog's values that the track-info callbacks do not set
	void prepareInfoDialog() {
		// Scroll is reset so the dialog opens at the top.
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoScrollY = 0;
	}
    // ..........................................................................................
}
