/*
 * Tests of the playlist manager service and of Playlist navigation. Intents for LOAD, SAVE, EXPAND
 * and CANCEL are handed straight to onHandleIntent, so each one runs to completion on the test
 * thread; results are read from the broadcasts Robolectric records for the application, from
 * readStatus and from the static current playlist. setUp clears that static playlist, because it
 * would otherwise carry over between tests. Broadcast indexes in the tests count every broadcast
 * since the test began, so each index depends on the exact number of broadcasts sent by the steps
 * before it.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Action and broadcast names are built on this prefix, while extras use the different EXTRA
	 * prefix below.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app344456.Radio61480.PlaylistManager.";
	private static final String EXTRA = "com.mivorio.dev137436.app344456.PlaylistManager.extra.";
	private static final String FILE = "Radio61480_playlist.json";

	private Application app;
	private Radio61480_PlaylistManager manager;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Radio61480_PlaylistManager.setCurrentPlaylist(null);
		// Creating the service through Robolectric lets the tests call onHandleIntent directly.
		manager = Robolectric.buildService(Radio61480_PlaylistManager.class).create().get();
	}

	private Intent intent(String action, String filename) {
		Intent intent = new Intent(PREFIX + "action." + action, null, app, Radio61480_PlaylistManager.class);
		// A null filename leaves the extra out, which the save test uses to send a request with no
		// filename.
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	private List<String> broadcasts() {
		List<String> actions = new ArrayList<String>();
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			// The broadcast prefix is stripped, so the lists compare short names such as
			// "PLAYLIST_SAVED".
			actions.add(intent.getAction().replace(PREFIX + "broadcast.", ""));
		}
		return actions;
	}

	private String lastStatusExtra() {
		List<Intent> intents = shadowOf(app).getBroadcastIntents();
		// The status extra of the most recent broadcast is read.
		return intents.get(intents.size() - 1).getStringExtra(EXTRA + "STATUS");
	}

	private static List<String> uris(Playlist playlist) {
		List<String> uris = new ArrayList<String>();
		for (int i = 0; i < playlist.size(); i++) {
			uris.add(playlist.getUri(i));
		}
		return uris;
	}

	/** As Radio61480.expandPlaylist: a skeleton playlist, then EXPAND with the station arrays. */
	private void expandAndSave() {
		// The skeleton has a path and modes but no items; the EXPAND intent fills it from the four
		// resource arrays.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
		builder.path = "Radio61480/radio_playlist_344456_137436_61480";
		builder.expandMode = Playlist.PlaylistExpandMode.AUTOMATIC;
		builder.order = Playlist.PlaylistOrder.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		Radio61480_PlaylistManager.setCurrentPlaylist(builder.build());
		Intent intent = intent("EXPAND", FILE);
		intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio61480_track_files);
		intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio61480_track_titles);
		intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio61480_track_descriptions);
		intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio61480_track_types);
		// Saving after expanding writes the file and adds a second broadcast, so expandAndSave
		// always sends PLAYLIST_EXPANDED then PLAYLIST_SAVED.
		intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		manager.onHandleIntent(intent);
	}

	@Test
	public void expandBuildsTheStationsAndSavesThem() throws Exception {
		expandAndSave();
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		assertEquals(PlaylistStatus.SAVED, Radio61480_PlaylistManager.readStatus(app));
		Playlist playlist = Radio61480_PlaylistManager.getCurrentPlaylist();
		// The expanded items come in order: live stream, remote file, bundled asset.
		assertEquals(Arrays.asList("http://localhost:8000/stream", "http://localhost:8000/station.mp3", "station.mp3"),
				uris(playlist));
		assertTrue(playlist.getItem(0).mediaType.isLiveStream());
		assertFalse(playlist.getItem(0).isDownloadable());
		assertTrue(playlist.getItem(1).isDownloadable());
		assertFalse(playlist.getItem(1).mediaType.isLiveStream());
		assertTrue(playlist.getItem(2).isAsset());
		assertFalse(playlist.getItem(2).isRemote());
		assertEquals(0, playlist.getCurrentIndex());
		// The bundled station is found under the playlist's folder.
		InputStream asset = app.getAssets().open(playlist.folder + "/" + playlist.getItem(2).uri);
		assertTrue(asset.read() >= 0);
		asset.close();
		// The playlist was written to a non-empty file in the app's private storage.
		assertTrue(app.getFileStreamPath(FILE).length() > 0);
	}

	@Test
	public void loadGivesBackWhatWasSaved() {
		expandAndSave();
		Playlist saved = Radio61480_PlaylistManager.getCurrentPlaylist();
		// The index, repeat mode and an item's album are changed before SAVE, so LOAD must give
		// back saved values rather than expanded ones.
		saved.setCurrentIndex(2);
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.getItem(0).album = "Album";
		manager.onHandleIntent(intent("SAVE", FILE));
		// Clearing the static playlist makes LOAD build a new one from the file.
		Radio61480_PlaylistManager.setCurrentPlaylist(null);

		manager.onHandleIntent(intent("LOAD", FILE));
		// Index 3 follows the expand and save broadcasts at 0 and 1 and the SAVE broadcast at 2.
		assertEquals("PLAYLIST_LOADED", broadcasts().get(3));
		// A playlist just loaded has status FRESH.
		assertEquals(PlaylistStatus.FRESH, Radio61480_PlaylistManager.readStatus(app));
		Playlist loaded = Radio61480_PlaylistManager.getCurrentPlaylist();
		assertTrue(loaded.isSameAs(saved));
		assertEquals(saved.items, loaded.items);
		assertEquals("Album", loaded.getItem(0).album);
		assertEquals(saved.trackTypes, loaded.trackTypes);
		assertEquals(Arrays.asList(saved.id, saved.name, saved.folder, saved.createdTime, saved.order,
						saved.repeatMode, saved.expandMode, 2),
				Arrays.asList(loaded.id, loaded.name, loaded.folder, loaded.createdTime, loaded.order,
						loaded.repeatMode, loaded.expandMode, loaded.getCurrentIndex()));
		assertEquals("Radio61480", loaded.folder);
	}

	@Test
	public void loadReportsStaleMissingBrokenAndUnnamedFiles() throws Exception {
		expandAndSave();
		// Sleeping 20 ms makes the file older than the 1 ms maximum age passed below.
		Thread.sleep(20);
		Intent load = intent("LOAD", FILE);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
		manager.onHandleIntent(load);
		// Index 2 is the first broadcast after the two that expandAndSave sent.
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(2));
		assertEquals("STALE", lastStatusExtra());

		manager.onHandleIntent(intent("LOAD", "missing.json"));
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(3));
		assertEquals("NOT_FOUND", lastStatusExtra());

		FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE);
		// The file holds JSON cut off after an opening bracket, so parsing it fails.
		out.write("{\"items\": [".getBytes("UTF-8"));
		out.close();
		manager.onHandleIntent(intent("LOAD", "broken.json"));
		assertEquals("PLAYLIST_NOT_LOADED", broadcasts().get(4));
		assertEquals("ERROR_LOADING", lastStatusExtra());

		// An empty filename gets a plain ERROR broadcast rather than PLAYLIST_NOT_LOADED, with the
		// same ERROR_LOADING status.
		manager.onHandleIntent(intent("LOAD", ""));
		assertEquals("ERROR", broadcasts().get(5));
		assertEquals("ERROR_LOADING", lastStatusExtra());
	}

	@Test
	public void saveWithoutPlaylistOrFilenameIsAnError() {
		// No current playlist exists at this point, because setUp cleared it.
		manager.onHandleIntent(intent("SAVE", FILE));
		assertEquals("ERROR", broadcasts().get(0));
		assertEquals("ERROR_SAVING", lastStatusExtra());

		Radio61480_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(app).build());
		manager.onHandleIntent(intent("SAVE", null));
		assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts());
		assertEquals("ERROR_SAVING", lastStatusExtra());
		// Neither failed save wrote the file.
		assertFalse(app.getFileStreamPath(FILE).exists());
	}

	@Test
	public void cancelStopsLoadingAndExpanding() {
		expandAndSave();
		// CANCEL goes through onStartCommand, and its effect lasts: both the LOAD here and the
		// next expand fail.
		manager.onStartCommand(intent("CANCEL", null), 0, 1);
		manager.onHandleIntent(intent("LOAD", FILE));
		assertEquals("ERROR", broadcasts().get(2));
		assertEquals("CANCELLED_LOADING", lastStatusExtra());

		expandAndSave();
		// Index 3 follows the two expand broadcasts and this test's first ERROR; the cancelled
		// expand sends only the error.
		assertEquals("ERROR", broadcasts().get(3));
		assertEquals("CANCELLED_EXPANDING", lastStatusExtra());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio61480_PlaylistManager.readStatus(app));
	}

	@Test
	public void nextAndPreviousFollowRepeatModeAndOrder() {
		expandAndSave();
		Playlist playlist = Radio61480_PlaylistManager.getCurrentPlaylist();
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// Sequential with repeat off over three items from index 0: next goes to 1, then 2, and
		// returns false at the end, staying at 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		// Previous goes 2 to 1 to 0, then returns false at the start.
		assertTrue(playlist.previous());
		assertTrue(playlist.previous());
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// With one track repeating, a track end returns true but stays at 0, while a manual next
		// still advances to 1.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		// With all tracks repeating, next wraps from 2 to 0 and previous wraps from 0 back to 2.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(2, playlist.getCurrentIndex());

		// Shuffled, every station plays once from the current one, then the list ends.
		playlist.order = Playlist.PlaylistOrder.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		playlist.setCurrentIndex(1);
		// Index 1 is counted as already played; every later next must give an index not seen
		// before, and three are seen in all.
		HashSet<Integer> played = new HashSet<Integer>(Arrays.asList(1));
		while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
			assertTrue(played.add(playlist.getCurrentIndex()));
		}
		assertEquals(3, played.size());
		// A playlist built with no items has no current item.
		assertNull(new Playlist.PlaylistExpander(app).build().getCurrentItem());
	}
}
