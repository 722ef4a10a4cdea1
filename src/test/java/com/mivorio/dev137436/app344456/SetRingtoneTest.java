/*
 * Runs SetRingtoneService directly under Robolectric and judges it by its effects: the one
 * broadcast it answers with, the default sound RingtoneManager reports afterwards, and the
 * MediaStore audio rows it leaves. setUp registers a receiver for both answer actions and loads
 * the bundled station.mp3 so stored files can be compared byte for byte. setAsSound runs one
 * request, and assertDefaultHoldsStation follows the resulting default to its row and file.
 */
package com.mivorio.dev137436.app344456;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import station.StationServer;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
	/**
	 * Action and extra names are this prefix plus a suffix; if the service's names change and
	 * these do not, the receiver hears nothing and setAsSound fails its count.
	 */
	private static final String PREFIX = "com.mivorio.dev137436.app344456.SetRingtoneService.";
	/**
	 * Filled by the receiver on the main thread; setAsSound removes each answer, so the list is
	 * empty between requests.
	 */
	private final List<Intent> received = new ArrayList<>();
	private Application app;
	private byte[] station;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Registered as Radio61480 registers its SetRingtoneReceiver
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		// An answer carrying CATEGORY_DEFAULT matches only a filter that lists it; answers with no
		// category match either way.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		try (InputStream in = app.getAssets().open("Radio61480/station.mp3")) {
			// available() is taken as the full asset length, and the check below fails setup if
			// one read returns fewer bytes.
			station = new byte[in.available()];
			assertEquals(station.length, in.read(station));
		}
	}

	private static AudioItem item(String uri, AudioItem.MediaType type) {
		AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
		builder.uri = uri;
		builder.title = "Station";
		builder.mediaType = type;
		return builder.build();
	}

	// Starts the service with the intent Radio61480.setAsSound builds and returns its one answer
	private Intent setAsSound(AudioItem item, int soundType) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(PREFIX + "AUDIO_FOLDER", "Radio61480");
		intent.putExtra(PREFIX + "RINGTONE_TYPE", soundType);
		// onHandleIntent runs on the test thread, so the work is done when it returns; idling the
		// main looper then delivers the broadcast, and exactly one answer must have arrived.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		ShadowLooper.idleMainLooper();
		assertEquals(1, received.size());
		return received.remove(0);
	}

	// The default for the type is a media entry of that kind holding the station's audio in the kind's shared folder
	private Uri assertDefaultHoldsStation(int soundType, String kindColumn, String directory) throws Exception {
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, soundType);
		assertNotNull(uri);
		try (Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, kindColumn,
				MediaStore.Audio.AudioColumns.IS_MUSIC}, null, null, null)) {
			// moveToFirst fails on an empty result; the file's parent folder name must equal
			// directory exactly, and the kind flag must be 1 while IS_MUSIC is 0.
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			assertEquals(directory, file.getParentFile().getName());
			assertArrayEquals(station, Files.readAllBytes(file.toPath()));
			assertEquals(1, row.getInt(1));
			assertEquals(0, row.getInt(2));
		}
		return uri;
	}

	private int mediaEntries() {
		try (Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return all.getCount();
		}
	}

	@Test
	public void bundledStationBecomesRingtoneNotificationAndAlarm() throws Exception {
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		String[] kinds = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		String[] directories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
		Set<Uri> defaults = new HashSet<>();
		for (int i = 0; i < types.length; i++) {
			assertEquals(PREFIX + "RINGTONE_SET", setAsSound(item("station.mp3", AudioItem.MediaType.ASSET_FILE), types[i]).getAction());
			// Set.add returns false on a repeat, so the three types must get three distinct
			// default URIs, and the table must hold exactly three entries, one per request.
			assertTrue(defaults.add(assertDefaultHoldsStation(types[i], kinds[i], directories[i])));
		}
		assertEquals(3, mediaEntries());
	}

	@Test
	public void remoteFileIsFetchedAndSet() throws Exception {
		// Port 0 picks a free port; the assertion below needs the stored file to equal what the
		// server sends for /station.mp3.
		StationServer server = new StationServer(0, "Title", 50, 128, "assets/Radio61480/station.mp3");
		try {
			String uri = "http://localhost:" + server.getPort() + "/station.mp3";
			assertEquals(PREFIX + "RINGTONE_SET", setAsSound(item(uri, AudioItem.MediaType.REMOTE_FILE),
					RingtoneManager.TYPE_NOTIFICATION).getAction());
			assertDefaultHoldsStation(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
					Environment.DIRECTORY_NOTIFICATIONS);
		} finally {
			server.stop();
		}
	}

	@Test
	public void liveStreamOrMissingAudioGivesErrorAndNoDefault() {
		Intent error = setAsSound(item("http://localhost:1/stream", AudioItem.MediaType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
				error.getStringExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE"));

		error = setAsSound(item("missing.mp3", AudioItem.MediaType.ASSET_FILE), RingtoneManager.TYPE_ALARM);
		assertEquals(PREFIX + "ERROR", error.getAction());
		assertNotNull(error.getStringExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE"));

		// Neither failed request, the live stream nor the missing asset, may leave a default or a
		// media row behind.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
		assertEquals(0, mediaEntries());
	}
}
