/*
 * Maps the RingtoneManager type from the intent to a display name, a shared directory and a
 * media-store flag column. It then rejects a bad type, a missing item field or a live stream with
 * an ERROR broadcast. From Android 10 on, a store entry is inserted first and the audio is written
 * through its content URI; before that, a file is written first and then inserted with its path.
 * After the copy, uri and written together decide whether the default changes and RINGTONE_SET
 * goes out.
 */
package com.mivorio.dev137436.app344456;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Copies an item's audio (a bundled asset under its playlist folder, or a remote file) into the
 * shared folder for the sound type, adds it to the media store as that kind of sound and makes it
 * the default for the type; answers RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra("com.mivorio.dev137436.app344456.SetRingtoneService.AUDIO_ITEM");
		String folder = intent.getStringExtra("com.mivorio.dev137436.app344456.SetRingtoneService.AUDIO_FOLDER");
		// A missing type reads as -1, which matches no case and ends in the invalid-parameters
		// error.
		int type = intent.getIntExtra("com.mivorio.dev137436.app344456.SetRingtoneService.RINGTONE_TYPE", -1);
		String typeName;
		String directory;
		String kindColumn;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				directory = Environment.DIRECTORY_RINGTONES;
				kindColumn = MediaStore.Audio.AudioColumns.IS_RINGTONE;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				kindColumn = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				directory = Environment.DIRECTORY_ALARMS;
				kindColumn = MediaStore.Audio.AudioColumns.IS_ALARM;
				break;
			default:
				sendErrorBroadcast(getString(R.string.error_invalid_parameters));
				return;
		}
		// This check runs after the type switch, so typeName is already set for the live-stream
		// message.
		if (item == null || item.uri == null || item.mediaType == null) {
			sendErrorBroadcast(getString(R.string.error_invalid_parameters));
			return;
		}
		if (item.mediaType.isLiveStream()) {
			sendErrorBroadcast(getString(R.string.unable_to_set_live_stream, typeName));
			return;
		}
		// For a bundled item, uri is a path relative to folder, and its last segment is the file
		// and display name; for example, songs/bell.mp3 gives bell.mp3.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// The MIME type is guessed from the name's extension; when none is known, audio/mpeg is
		// stored.
		String mimeType = URLConnection.guessContentTypeFromName(name);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		// All four kind flags are written false first, so the entry is flagged only as the chosen
		// kind.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, false);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, false);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		values.put(kindColumn, true);
		ContentResolver resolver = getContentResolver();
		// Both are read after the try: written stays 0 unless bytes were copied, and a caught
		// failure resets it to 0.
		Uri uri = null;
		long written = 0;
		try (InputStream in = item.isRemote()
				? DownloadHelper.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream()
				: getAssets().open(folder + "/" + item.uri)) {
			File file = null;
			OutputStream out;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store places the file in the shared folder of the kind
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// If the insert gives no URI, nothing is copied and written stays 0, which leads
				// to the error broadcast.
				out = uri != null ? resolver.openOutputStream(uri) : null;
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(directory);
				// The result of mkdirs is not checked; a missing directory makes the
				// FileOutputStream throw, which the catch below handles.
				dir.mkdirs();
				file = new File(dir, name);
				out = new FileOutputStream(file);
			}
			if (out != null) {
				try {
					byte[] buffer = new byte[4096];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						written += n;
					}
				} finally {
					out.close();
				}
			}
			// Before Android 10, the store entry is made only once bytes are on disk, with DATA
			// pointing at the file.
			if (file != null && written > 0) {
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			if (uri != null && written > 0) {
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			}
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			// Any IO or permission failure, including one from setActualDefaultRingtoneUri, leads
			// to the error path below.
			written = 0;
		}
		if (uri == null || written == 0) {
			if (uri != null) {
				// Drop the entry that got no audio
				resolver.delete(uri, null, null);
			}
			sendErrorBroadcast(getString(R.string.unable_to_set_sound, typeName));
			return;
		}
		Intent set = new Intent("com.mivorio.dev137436.app344456.SetRingtoneService.RINGTONE_SET");
		set.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(set);
	}

	private void sendErrorBroadcast(String message) {
		Intent intent = new Intent("com.mivorio.dev137436.app344456.SetRingtoneService.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev137436.app344456.extra.ERROR_MESSAGE", message);
		sendBroadcast(intent);
	}
}
