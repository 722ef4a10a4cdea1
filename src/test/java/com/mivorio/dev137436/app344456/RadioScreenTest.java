/*
 * End-to-end tests of the Radio61480 screen under Robolectric. AppHost launches the activity and
 * hands out its services, and each action is followed by host.run before the checks, so the work
 * it started has finished. Helpers read views, click rows and buttons, pick options and context
 * items, and open the track-info dialog; tests change an item's uri through the adapter's playlist
 * before acting on it. A local StationServer, started only by tests that need one and stopped
 * afterwards, serves the live stream's metadata and an audio file, and the fake media player gives
 * every station a 60 s length.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class RadioScreenTest {
	private final AppHost host = new AppHost();
	private ActivityController<Radio61480> controller;
	private Radio61480 activity;
	private StationServer station;

	@Before
	public void launch() {
		// every station plays for a minute and is prepared at once
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		controller = host.launch();
		activity = controller.get();
	}

	@After
	public void stopStation() {
		// Only some tests start a station, so there may be nothing to stop.
		if (station != null) {
			station.stop();
		}
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean shows(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private View row(int position) {
		// findViewByPosition gives null for a row that is not laid out; the tests use rows 0 to 2
		// only.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getLayoutManager().findViewByPosition(position);
	}

	private AudioItem item(int position) {
		// This reaches the adapter's own playlist, so changing an item here changes what the
		// screen and services act on.
		return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist.getItem(position);
	}

	private AudioService audio() {
		return host.service(AudioService.class);
	}

	private void click(View view) {
		view.performClick();
		host.run();
	}

	private MenuItem menuItem(int id) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	private void menu(int id) {
		activity.onOptionsItemSelected(menuItem(id));
		host.run();
	}

	private void context(int group, int position) {
		// The item id carries the row position and the group id selects the action, as the context
		// handler expects.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		// A true result shows the activity handled the chosen action.
		assertTrue(activity.onContextItemSelected(item));
	}

	private String audioPreference(String key) {
		// This shared preferences file keeps the order and repeat mode chosen from the menu.
		return activity.getSharedPreferences("com.mivorio.dev137436.app344456.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
	}

	private String startStation() throws Exception {
		station = new StationServer(0, "Live Title, Live Artist", 50, 128, "assets/Radio61480/station.mp3");
		// The returned base url uses the port the server reports; its 50 and 128 come back as max
		// listeners and bitrate in the track-info test.
		return "http://localhost:" + station.getPort();
	}

	private static void idleFor(long millis) {
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
	}

	@Test
	public void startShowsTheStationsExpandedAndSavedThenLoadsTheSavedFile() throws Exception {
		// With nothing playing, the screen lists the three stations in playlist order and offers
		// Play and Stop.
		assertEquals("[Radio]\n  Live Stream - Live stream from the station server\n"
				+ "  Remote Station - Audio file from the station server\n"
				+ "  Bundled Station - Audio file bundled with the app\nControls: Play Stop", RadioStart.screen(activity));
		File saved = new File(activity.getFilesDir(), "Radio61480_playlist.json");
		String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
		assertTrue(json.contains("Bundled Station"));

		// The activity is torn down fully, the saved file is edited, and the next launch must show
		// the edited title, proving it loaded the file.
		controller.pause().stop().destroy();
		host.run();
		Files.write(saved.toPath(), json.replace("Bundled Station", "Saved Station").getBytes("UTF-8"));
		activity = host.<Radio61480>launch().get();
		assertEquals("Saved Station", ((TextView) row(2).findViewById(R.id.row_title)).getText().toString());
	}

	@Test
	public void tapPlaysAndTheButtonsActOnTheService() {
		// Row 2 is the bundled station.
		click(row(2));
		assertTrue(audio().isPlaying());
		assertEquals(2, audio().getPlaylist().getCurrentIndex());
		assertFalse(shows(R.id.play));
		assertTrue(shows(R.id.pause));
		assertEquals(audio().getNowPlayingText(), text(R.id.track_title));
		assertTrue(text(R.id.track_title).contains("Bundled Station"));
		idleFor(2500);
		// 2500 ms shows as "0:02", so part seconds are dropped from the time.
		assertEquals("0:02", text(R.id.time_current));

		click(activity.findViewById(R.id.pause));
		assertTrue(audio().isPaused());
		assertTrue(shows(R.id.play));
		// While paused the current time blinks every 500 ms: hidden, shown, hidden.
		idleFor(500);
		assertFalse(shows(R.id.time_current));
		idleFor(500);
		assertTrue(shows(R.id.time_current));
		idleFor(500);
		assertFalse(shows(R.id.time_current));

		click(activity.findViewById(R.id.play));
		assertTrue(audio().isPlaying());
		// a state change without a state leaves the screen as it is
		activity.sendBroadcast(new Intent("com.mivorio.dev137436.app344456.broadcast.STATE_CHANGED").addCategory(Intent.CATEGORY_DEFAULT));
		host.run();
		assertTrue(shows(R.id.pause));
		assertTrue(shows(R.id.time_current));
		// Once playback resumes the time no longer blinks, so it is still shown after a full
		// second.
		idleFor(1000);
		assertTrue(shows(R.id.time_current));
		click(activity.findViewById(R.id.stop));
		assertTrue(audio().isStopped());
		assertTrue(shows(R.id.play));
	}

	@Test
	public void anItemThatCannotPlayLeavesItsErrorAsTheTitle() {
		// The uri is changed before the tap, so the bundled item has no asset to play.
		item(2).uri = "missing.mp3";
		click(row(2));
		assertTrue(audio().isStopped());
		assertEquals("Unable to play Bundled Station", text(R.id.track_title));
		assertTrue(shows(R.id.play));
	}

	@Test
	public void menuStopsRefreshesSetsModesAndOpensPreferences() {
		click(row(1));
		menu(R.id.stop);
		assertTrue(audio().isStopped());

		MenuItem refresh = menuItem(R.id.refresh);
		activity.onOptionsItemSelected(refresh);
		// Refresh expands its action view while it works, and it collapses once host.run lets the
		// work finish.
		assertTrue(refresh.isActionViewExpanded());
		host.run();
		assertFalse(refresh.isActionViewExpanded());

		menu(R.id.shuffle_mode_on);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio().getPlaylist().order);
		assertEquals("SHUFFLE", audioPreference("PLAYLIST_MODE"));
		// the playlist expanded again keeps its order
		menu(R.id.refresh);
		assertEquals(Playlist.PlaylistOrder.SHUFFLE, audio().getPlaylist().order);
		menu(R.id.shuffle_mode_off);
		assertEquals(Playlist.PlaylistOrder.SEQUENTIAL, audio().getPlaylist().order);
		assertEquals("SEQUENTIAL", audioPreference("PLAYLIST_MODE"));
		// Each repeat choice is stored under REPEAT_MODE with the same name the playlist's repeat
		// mode has.
		for (int id : new int[] {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off}) {
			menu(id);
			assertEquals(audioPreference("REPEAT_MODE"), audio().getPlaylist().repeatMode.name());
		}
		assertEquals("OFF", audioPreference("REPEAT_MODE"));

		menu(R.id.goto_current_track);
		// After the earlier stop there is no current track, so going to it shows a toast.
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		menu(R.id.options_menu_preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/** Long-presses the row and picks Track info: the progress dialog shows, then the info dialog. */
	private Dialog trackInfo(int position) {
		row(position).performLongClick();
		// The long-press opens the context list, and item 0 is Track info.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// A progress dialog shows first while the info is gathered; host.run finishes the work and
		// the info dialog follows.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		host.run();
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id) {
		TextView view = (TextView) dialog.findViewById(id);
		// A hidden view gives null, so a test can check that a section is absent.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void trackInfoShowsTheItemAndTheLiveStationsListenersAndBitrate() throws Exception {
		// The live item is pointed at the local station's stream.
		item(0).uri = startStation() + "/stream";
		Dialog info = trackInfo(0);
		// The title joins the item's title and, after a blank line, the station's current song.
		assertEquals("Live Stream\n\nLive Title, Live Artist", text(info, R.id.title_text));
		assertEquals("Live stream from the station server", text(info, R.id.description_text));
		assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMax listeners: 50\nBitrate: 128 kbit/s",
				text(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStationWhoseServerDoesNotAnswerShowsTheItemAlone() throws Exception {
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// Closing the socket leaves a local port with nothing listening, so contacting it fails.
		closed.close();
		item(0).uri = "http://localhost:" + closed.getLocalPort() + "/stream";
		Dialog info = trackInfo(0);
		assertEquals("Live Stream", text(info, R.id.title_text));
		assertEquals("Live stream from the station server", text(info, R.id.description_text));
		// With no answer from the server, the station section stays hidden.
		assertEquals(null, text(info, R.id.shoutcast_text));
	}

	@Test
	public void contextActionsWorkThroughTheServicesForTheChosenRow() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = startStation() + "/station.mp3";
		item(1).uri = uri;
		// Group 11 stores the file in the cache, 19 removes it, and 12 stores it again, each
		// checked through the file on disk.
		context(11, 1);
		host.run();
		assertTrue(new File(cache.getFilePath(uri)).exists());
		context(19, 1);
		host.run();
		assertFalse(new File(cache.getFilePath(uri)).exists());
		context(12, 1);
		host.run();
		assertTrue(new File(cache.getFilePath(uri)).exists());
		// Forcing the DOWNLOADING status makes group 13 start the file downloader with a CANCEL
		// intent for this uri.
		cache.setStatus(uri, CacheItem.ItemStatus.DOWNLOADING);
		context(13, 1);
		Intent cancel = shadowOf(activity.getApplication()).peekNextStartedService();
		assertEquals("com.mivorio.dev137436.app344456.FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(uri, cancel.getStringExtra("com.mivorio.dev137436.app344456.extra.FROM_URI"));
		host.run();

		// Group 14 plays row 2; group 16 leaves playback alone on row 1 but pauses it on row 2,
		// the current one; 15 resumes it.
		context(14, 2);
		host.run();
		assertTrue(audio().isPlaying());
		assertEquals(2, audio().getPlaylist().getCurrentIndex());
		context(16, 1);
		host.run();
		assertTrue(audio().isPlaying());
		context(16, 2);
		host.run();
		assertTrue(audio().isPaused());
		context(15, 2);
		host.run();
		assertTrue(audio().isPlaying());
		idleFor(3000);
		context(18, 2);
		host.run();
		// After 3 s of play, group 18 brings the position back under 1000 ms, and group 17 then
		// stops playback.
		assertTrue(audio().getPosition() < 1000);
		context(17, 2);
		host.run();
		assertTrue(audio().isStopped());
	}

	@Test
	public void turningTheDeviceKeepsTheScreensState() {
		click(row(2));
		trackInfo(2);
		String screen = RadioStart.screen(activity);
		String title = text(R.id.track_title);
		// Recreating the activity, as on a rotation, must keep the screen summary, the playing
		// controls and the track title.
		controller.recreate();
		host.run();
		activity = controller.get();
		assertEquals(screen, RadioStart.screen(activity));
		assertTrue(screen.endsWith("Controls: Pause Stop"));
		assertEquals(title, text(R.id.track_title));
	}

	@Test
	public void aDownloadIsStillCachedWhenTheAppStartsAgain() throws Exception {
		String uri = startStation() + "/station.mp3";
		item(1).uri = uri;
		context(11, 1);
		host.run();
		controller.pause().stop().destroy();
		// Destroying both services as well writes the cache file, which the next start reads back.
		host.service(AudioService.class).onDestroy();
		host.service(AudioCacheService.class).onDestroy();
		host.run();
		assertTrue(new File(activity.getFilesDir(), "Radio61480_cache.dat").exists());

		// A new AppHost is a fresh start of the app; the uri is set again because the new activity
		// has its own playlist.
		AppHost next = new AppHost();
		activity = next.<Radio61480>launch().get();
		assertTrue(next.service(AudioCacheService.class).isCached(uri));
		item(1).uri = uri;
		// Clearing the recorded broadcasts leaves only those from the second request to check.
		shadowOf(activity.getApplication()).clearBroadcastIntents();
		context(11, 1);
		next.run();
		List<String> sent = new ArrayList<>();
		for (Intent intent : shadowOf(activity.getApplication()).getBroadcastIntents()) {
			sent.add(intent.getAction());
		}
		assertTrue(sent.contains("com.mivorio.dev137436.app344456.AudioCache.broadcast.ALREADY_IN_CACHE"));
	}

	@Test
	public void aLaterStartClearsTheDownloadedFlagOfAFileGoneFromStorage() throws Exception {
		AudioCacheService cache = host.service(AudioCacheService.class);
		String uri = startStation() + "/station.mp3";
		item(1).uri = uri;
		// Group 12 stores the file, and the cache item is marked downloaded.
		context(12, 1);
		host.run();
		assertTrue(cache.getItem(uri).downloaded);
		// Only stopping keeps the same cache service, so deleting the file and restarting shows
		// the start checking storage and clearing the flag.
		controller.pause().stop();
		host.run();
		assertTrue(new File(cache.getFilePath(uri)).delete());
		controller.restart().resume();
		host.run();
		assertFalse(cache.getItem(uri).downloaded);
	}
}
