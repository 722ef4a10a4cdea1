/*
 * Robolectric tests of AudioService, SoundboardService and InterstitialHelperBase. Each service is
 * bound the way the app binds it, handed a three-item playlist, and driven by intents passed to
 * onStartCommand, after which the main looper is run so posted work and broadcasts complete before
 * the checks. The fake media player gives every source a 1000 ms length and records it, so idling
 * the looper past 1000 ms ends a track. A receiver registered in setUp collects the service's
 * broadcasts into `received`; `take` filters that list without clearing it, while `states` also
 * clears it, so tests clear or read it in a set order.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	/**
	 * Action names are appended to this prefix, for example AUDIO + "REWIND".
	 */
	private static final String AUDIO = "com.mivorio.dev137436.app344456.audio.action.";
	/**
	 * Extra keys are appended to this prefix, for example EXTRA + "TRACK_INDEX".
	 */
	private static final String EXTRA = "com.mivorio.dev137436.app344456.extra.";
	private final Context app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private final List<DataSource> sources = new ArrayList<>();

	@Before
	public void setUp() {
		// every source plays for one second and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Every data source the player is given is kept, so the URL test can check the last
			// one.
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		IntentFilter filter = new IntentFilter();
		// Only these five broadcast actions reach the test receiver.
		for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction("com.mivorio.dev137436.app344456.broadcast." + name);
		}
		// The category is added because an intent that carries a category matches only filters
		// that list it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() {
		// This runs after every test and undoes the static registration the interstitial receiver
		// test makes.
		InterstitialHelperBase.unregisterStateReceiver(app);
	}

	/** The bundled station, a remote file and a live stream, in the bundled playlist folder. */
	private static Playlist playlist(Playlist.RepeatMode mode, String firstFile) {
		// Items live in the folder "Radio61480/stations" and the playlist is named "Stations".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio61480/stations", "Stations");
		expander.repeatMode = mode;
		// The four arrays run in parallel: uris, titles, descriptions and track types; firstFile
		// lets a test swap in an asset that does not exist.
		return expander.expand(new String[] {firstFile, "http://localhost/second.mp3", "http://localhost/live"},
				new String[] {"Bundled", "Second", "Live"}, new String[] {"", "", ""},
				new String[] {"ASSET_FILE", "REMOTE_FILE", "LIVE_STREAM"}).build();
	}

	/** Binds the service as Radio61480 does and hands it the playlist. */
	private <T extends AudioService> T bind(Class<T> type, Playlist playlist) {
		T created = Robolectric.buildService(type).create().get();
		// The start intent carries player type 3, and states broadcast later are expected to echo
		// it.
		Intent start = new Intent(AUDIO + "START", null, app, AudioService.class).putExtra(EXTRA + "PLAYER_TYPE", 3);
		@SuppressWarnings("unchecked")
		T service = (T) ((ServiceBinder<?>) created.onBind(start)).serviceReference.get();
		service.setPlaylist(playlist);
		service.playerType = 3;
		return service;
	}

	private void send(AudioService service, Intent intent) {
		// Flags 0 and start id 1 are passed, and idling the main looper lets preparation and
		// broadcasts finish before the caller asserts.
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(AudioService service, String action) {
		send(service, new Intent(action, null, app, service.getClass()));
	}

	private void play(AudioService service, String action, int index) {
		send(service, new Intent(action, null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	/**
	 * For STATE_CHANGED this collects each broadcast's state name; for any other name it collects
	 * the name once per matching broadcast.
	 */
	private List<String> take(String broadcast) {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			if (intent.getAction().endsWith("." + broadcast)) {
				// Matching on "." plus the name keeps one broadcast name from matching another
				// that merely ends with the same letters.
				states.add(broadcast.equals("STATE_CHANGED") ? intent.getStringExtra(EXTRA + "STATE") : broadcast);
			}
		}
		return states;
	}

	private List<String> states() {
		List<String> states = take("STATE_CHANGED");
		received.clear();
		return states;
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	@Test
	public void playPauseResumeRewindAndStopTheSecondItem() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "station.mp3");
		AudioService service = bind(AudioService.class, playlist);
		// Index 1 is the remote file "Second".
		play(service, service.getPlayAction(), 1);
		assertEquals(Arrays.asList("Preparing", "Playing"), take("STATE_CHANGED"));
		// The last broadcast is the Playing state change, which carries the player type and the
		// current item.
		Intent state = received.get(received.size() - 1);
		assertEquals(3, state.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
		assertEquals(playlist.getItem(1), state.getParcelableExtra(EXTRA + "CURRENT_ITEM"));
		assertEquals(AudioService.PlaybackState.Playing, playlist.state);
		// The remote item counts as streaming, unlike the bundled asset checked in the next test.
		assertTrue(service.isStreaming());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Second (playing)", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Clearing here makes each states() call below see only the broadcasts of the one action
		// before it.
		received.clear();

		send(service, service.getPauseAction());
		assertEquals(Arrays.asList("Paused"), states());
		send(service, AUDIO + "PLAY_IF_PAUSED");
		assertEquals(Arrays.asList("Playing"), states());
		// Running the looper for 400 ms advances the fake player, so the position must be at least
		// 400.
		idleFor(400);
		assertTrue(service.getPosition() >= 400);
		send(service, AUDIO + "REWIND");
		assertTrue(service.getPosition() < 400);
		// The first broadcast after the rewind carries seek position 0; the default −1 makes a
		// missing extra fail.
		assertEquals(0, received.get(0).getIntExtra(EXTRA + "SEEK_POSITION", -1));
		send(service, service.getStopAction());
		// Stopping sends one position broadcast besides the Stopped state, and afterwards the
		// position reads −1 with no current track.
		assertEquals(Arrays.asList("POSITION_CHANGED"), take("POSITION_CHANGED"));
		assertEquals(Arrays.asList("Stopped"), states());
		assertEquals(-1, service.getPosition());
		assertFalse(service.hasCurrentTrack());
	}

	@Test
	public void nextPreviousSkipAndUrlChangeTheTrack() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "station.mp3");
		AudioService service = bind(AudioService.class, playlist);
		// Index 0 is the bundled asset, which does not count as streaming.
		play(service, service.getPlayAction(), 0);
		assertEquals("Playing", service.getState().name());
		assertFalse(service.isStreaming());
		received.clear();
		// Next moves to 1, previous back to 0 and skip to 1 again, so three track changes are
		// broadcast.
		send(service, service.getNextAction());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		send(service, service.getPreviousAction());
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		send(service, service.getSkipAction());
		assertEquals(playlist.getItem(1), service.getCurrentItem());
		assertEquals(3, take("TRACK_CHANGED").size());
		assertEquals("Second", service.getNowPlayingText());

		// The URL action plays the intent's data uri, so it is the last source the fake player
		// received.
		send(service, new Intent(AUDIO + "URL", Uri.parse("http://localhost/other.mp3"), app, AudioService.class));
		assertEquals(DataSource.toDataSource("http://localhost/other.mp3"), sources.get(sources.size() - 1));
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackEndFollowsTheRepeatMode() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "station.mp3");
		AudioService service = bind(AudioService.class, playlist);
		play(service, service.getPlayAction(), 1);
		// 1100 ms is past the 1000 ms track length, so item 1 ends and the service moves on to
		// index 2 with repeat off.
		idleFor(1100);
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		// The live stream at the last index ends too, and with repeat off there is no next item,
		// so playback stops.
		idleFor(1100);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());

		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		play(service, service.getPlayAction(), 2);
		// With all tracks repeating, the end of the last item at index 2 wraps to item 0.
		idleFor(1100);
		assertEquals(playlist.getItem(0), service.getCurrentItem());
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		received.clear();
		// With one track repeating, the end of item 0 prepares and plays item 0 again.
		idleFor(1100);
		assertEquals(Arrays.asList("Preparing", "Playing"), states());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void aMissingAssetSendsAnErrorAndStops() {
		// "missing.mp3" is not in the playlist folder, so preparing the bundled item fails.
		AudioService service = bind(AudioService.class, playlist(Playlist.RepeatMode.OFF, "missing.mp3"));
		play(service, service.getPlayAction(), 0);
		assertEquals(Arrays.asList("ERROR"), take("ERROR"));
		// the error comes last, after the Stopped state
		assertEquals("Unable to play Bundled", received.get(received.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertEquals(Arrays.asList("Stopped"), states());
	}

	@Test
	public void soundboardPlayRestartsAPlayingSoundFromZero() {
		SoundboardService service = bind(SoundboardService.class, playlist(Playlist.RepeatMode.OFF, "station.mp3"));
		// The soundboard uses its own action prefix rather than AUDIO.
		String play = "com.mivorio.dev137436.app344456.soundboard.action.PLAY";
		play(service, play, 0);
		idleFor(500);
		assertTrue(service.getPosition() >= 500);
		received.clear();
		play(service, play, 0);
		// Playing the index that is already playing restarts it, so after 500 ms the position is
		// back under 500.
		assertTrue(service.getPosition() < 500);
		assertTrue(service.isPlaying());
		// The service's foreground notification uses id 1.
		assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
	}

	/**
	 * The test helper's state and whether it can show are set by the test; it always reports
	 * itself ready.
	 */
	static class Helper extends InterstitialHelperBase {
		int state;
		boolean shown = true;

		@Override
		protected int getState() {
			return state;
		}

		@Override
		protected boolean isReady() {
			return true;
		}

		@Override
		protected boolean canShowIn(Activity activity) {
			return shown;
		}

		@Override
		protected boolean canShow(Activity activity) {
			return shown;
		}
	}

	@Test
	public void interstitialRunsTheActionAsItsStateSays() {
		AtomicInteger runs = new AtomicInteger();
		Helper helper = new Helper();
		helper.state = InterstitialState.BEFORE_SHOW;
		// In BEFORE_SHOW, show returns true, and by the time finishState returns the action has
		// run once.
		assertTrue(helper.show(null, runs::incrementAndGet));
		helper.finishState();
		assertEquals(1, runs.get());
		// In AFTER_SHOW the action runs during show itself, with no finishState needed.
		helper.state = InterstitialState.AFTER_SHOW;
		helper.show(null, runs::incrementAndGet);
		assertEquals(2, runs.get());
		helper.state = InterstitialState.ON_FINISH;
		// In ON_FINISH, onStateDone alone does not run the action; finishState does, taking the
		// count to 3.
		helper.show(null, runs::incrementAndGet);
		helper.onStateDone();
		assertEquals(2, runs.get());
		helper.finishState();
		assertEquals(3, runs.get());
		helper.state = InterstitialState.ON_FINISH_OR_DONE;
		// In ON_FINISH_OR_DONE the action runs once, taking the count to 4, even though both
		// onStateDone and finishState are called.
		helper.show(null, runs::incrementAndGet);
		helper.onStateDone();
		helper.finishState();
		assertEquals(4, runs.get());
		helper.shown = false;
		helper.state = InterstitialState.ON_FINISH;
		// When the helper cannot show, show returns false and the action runs at once, taking the
		// count to 5.
		assertFalse(helper.show(null, runs::incrementAndGet));
		assertEquals(5, runs.get());
	}

	@Test
	public void interstitialReceiverKeepsTheItemOfTheFirstPauseAfterPendingResume() {
		Playlist playlist = playlist(Playlist.RepeatMode.OFF, "station.mp3");
		AudioService service = bind(AudioService.class, playlist);
		InterstitialHelperBase.registerStateReceiver(app);
		// pendingItem is static and outlives each test, so it is reset before it is checked.
		InterstitialHelperBase.pendingItem = null;
		play(service, service.getPlayAction(), 1);
		InterstitialHelperBase.pendingResume = true;
		send(service, AUDIO + "PAUSE_IF_PLAYING");
		// With pendingResume set, the first pause stores the item playing then and clears the
		// flag.
		assertEquals(playlist.getItem(1), InterstitialHelperBase.pendingItem);
		assertFalse(InterstitialHelperBase.pendingResume);
		// The later pause on item 2 comes with pendingResume false, so the stored item stays item
		// 1.
		send(service, AUDIO + "PLAY_IF_PAUSED");
		send(service, service.getNextAction());
		send(service, AUDIO + "PAUSE_IF_PLAYING");
		assertTrue(service.isPaused());
		assertEquals(playlist.getItem(1), InterstitialHelperBase.pendingItem);

		// a state change without a state, or with one that is no PlaybackState, is passed over
		InterstitialHelperBase.pendingResume = true;
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		app.sendBroadcast(new Intent("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "STATE", "Unknown"));
		// Idling delivers both broadcasts; pendingResume staying true shows neither was handled as
		// a pause.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(InterstitialHelperBase.pendingResume);
	}
}
