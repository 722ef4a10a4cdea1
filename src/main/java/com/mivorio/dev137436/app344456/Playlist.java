package com.mivorio.dev137436.app344456;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A list of AudioItems with a current track, an order and a repeat mode. Its path is
 * "folder/name"; bundled items live in the assets under the folder. PlaylistExpander builds one
 * from the station arrays, PlaylistStore keeps one as JSON in an app-private file.
 */
public class Playlist {

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistExpandMode { AUTOMATIC, MANUAL }

	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	public String id;
	public String title;
	public String name;
	public String description;
	public String path;
	public String folder;
	public String activityClassName;
	public long createdTime;
	public PlaylistExpandMode expandMode;
	public PlaylistOrder order;
	public RepeatMode repeatMode;
	public List<AudioItem> items;
	public List<String> files;
	public List<String> titles;
	public List<String> descriptions;
	public List<String> trackTypes;
	private int currentIndex = -1;
	/** The play order while shuffling, made when first needed. */
	private List<Integer> shuffled;

	Playlist() {
	}

	/** Reads the playlist that the store has loaded. */
	public Playlist(PlaylistStore store, Context context) {
		JSONObject o = store.json;
		id = string(o, "id");
		title = string(o, "title");
		name = string(o, "name");
		description = string(o, "description");
		path = string(o, "path");
		folder = string(o, "folder");
		activityClassName = string(o, "activityClassName");
		createdTime = o.optLong("createdTime");
		expandMode = constant(PlaylistExpandMode.class, o, "expandMode");
		order = constant(PlaylistOrder.class, o, "order");
		repeatMode = constant(RepeatMode.class, o, "repeatMode");
		currentIndex = o.optInt("currentIndex", -1);
		files = strings(o.optJSONArray("files"));
		titles = strings(o.optJSONArray("titles"));
		descriptions = strings(o.optJSONArray("descriptions"));
		trackTypes = strings(o.optJSONArray("trackTypes"));
		items = new ArrayList<AudioItem>();
		JSONArray array = o.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject j = array.optJSONObject(i);
			AudioItem item = new AudioItem();
			item.uri = string(j, "uri");
			item.title = string(j, "title");
			item.description = string(j, "description");
			item.mediaType = constant(AudioItem.MediaType.class, j, "mediaType");
			item.link = string(j, "link");
			item.album = string(j, "album");
			item.year = string(j, "year");
			item.shoutcast = string(j, "shoutcast");
			items.add(item);
		}
	}

	JSONObject toJson() throws JSONException {
		JSONObject o = new JSONObject();
		o.put("id", id).put("title", title).put("name", name).put("description", description)
				.put("path", path).put("folder", folder).put("activityClassName", activityClassName)
				.put("createdTime", createdTime).put("expandMode", nameOf(expandMode)).put("order", nameOf(order))
				.put("repeatMode", nameOf(repeatMode)).put("currentIndex", currentIndex);
		o.put("files", files == null ? null : new JSONArray(files));
		o.put("titles", titles == null ? null : new JSONArray(titles));
		o.put("descriptions", descriptions == null ? null : new JSONArray(descriptions));
		o.put("trackTypes", trackTypes == null ? null : new JSONArray(trackTypes));
		JSONArray array = new JSONArray();
		for (int i = 0; i < size(); i++) {
			AudioItem item = items.get(i);
			array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("mediaType", nameOf(item.mediaType))
					.put("link", item.link).put("album", item.album).put("year", item.year)
					.put("shoutcast", item.shoutcast));
		}
		return o.put("items", array);
	}

	private static String string(JSONObject o, String key) {
		return o.isNull(key) ? null : o.optString(key);
	}

	private static <E extends Enum<E>> E constant(Class<E> type, JSONObject o, String key) {
		return o.isNull(key) ? null : Enum.valueOf(type, o.optString(key));
	}

	private static String nameOf(Enum<?> value) {
		return value == null ? null : value.name();
	}

	private static List<String> strings(JSONArray array) {
		if (array == null) {
			return null;
		}
		List<String> list = new ArrayList<String>(array.length());
		for (int i = 0; i < array.length(); i++) {
			list.add(array.isNull(i) ? null : array.optString(i));
		}
		return list;
	}

	/** Whether the app's playlist is expanded and kept through Radio61480_PlaylistManager. */
	public static boolean isExpandable(Context context) {
		return context.getResources().getBoolean(R.bool.playlist_expandable);
	}

	public static Comparator<Playlist> getComparator() {
		return new Comparator<Playlist>() {
			@Override
			public int compare(Playlist a, Playlist b) {
				int result = compareText(a.title, b.title);
				return result != 0 ? result : compareText(a.id, b.id);
			}
		};
	}

	private static int compareText(String a, String b) {
		return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareToIgnoreCase(b));
	}

	/** The same playlist of the same activity, whatever its contents. */
	public boolean isSameAs(Playlist other) {
		return other != null && Objects.equals(id, other.id) && Objects.equals(activityClassName, other.activityClassName);
	}

	public int size() {
		return items == null ? 0 : items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index) {
		return index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Moves to the next track in the playlist's order. ONE_TRACK stays on the track when it ended,
	 * ALL_TRACKS wraps after the last, and otherwise there is no track after the last: false, and
	 * the current index stays.
	 */
	public boolean next(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		return move(1);
	}

	/** Moves to the track before, wrapping to the last under ALL_TRACKS; false at the first otherwise. */
	public boolean previous() {
		return move(-1);
	}

	private boolean move(int step) {
		int count = size();
		if (count == 0) {
			return false;
		}
		List<Integer> sequence = new ArrayList<Integer>(count);
		for (int i = 0; i < count; i++) {
			sequence.add(i);
		}
		if (order == PlaylistOrder.SHUFFLE) {
			if (shuffled == null || shuffled.size() != count) {
				Collections.shuffle(sequence);
				// Shuffling starts from the current track, so every other one plays before the end.
				if (sequence.remove((Integer) currentIndex)) {
					sequence.add(0, currentIndex);
				}
				shuffled = sequence;
			}
			sequence = shuffled;
		}
		int position = sequence.indexOf(currentIndex);
		if (position < 0) {
			position = step > 0 ? 0 : count - 1;
		} else {
			position += step;
			if (position < 0 || position >= count) {
				if (repeatMode != RepeatMode.ALL_TRACKS) {
					return false;
				}
				position = (position + count) % count;
			}
		}
		currentIndex = sequence.get(position);
		return true;
	}

	/**
	 * Builds a playlist from its four source lists (file, title, description and MediaType name
	 * per track), or from items where they are set.
	 */
	public static class PlaylistExpander {

		public enum ExpanderState { PENDING, RUNNING, EXPANDING, COMPLETE, CANCELLED }

		public String id;
		public String title;
		public String path;
		public String activityClassName;
		public List<AudioItem> items;
		public long timestamp = System.currentTimeMillis();
		public volatile ExpanderState state = ExpanderState.PENDING;
		public PlaylistExpandMode expandMode;
		public PlaylistOrder order;
		public RepeatMode repeatMode;
		public List<String> files;
		public List<String> titles;
		public List<String> descriptions;
		public List<String> trackTypes;

		public PlaylistExpander(Context context) {
			activityClassName = context.getClass().getName();
		}

		/** The id is the playlist's path. */
		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
			this.path = id;
		}

		/** Appends the arrays, which must be of equal length, to the source lists. */
		public PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions, String[] newTypes) {
			if (!setState(ExpanderState.RUNNING)) {
				return this;
			}
			List<String> f = copy(files), t = copy(titles), d = copy(descriptions), y = copy(trackTypes);
			if (newFiles != null && newTitles != null && newDescriptions != null && newTypes != null
					&& newFiles.length == newTitles.length && newFiles.length == newDescriptions.length
					&& newFiles.length == newTypes.length) {
				for (int i = 0; i < newFiles.length; i++) {
					if (isCancelled()) {
						return this;
					}
					f.add(newFiles[i]);
					t.add(newTitles[i]);
					d.add(newDescriptions[i]);
					y.add(newTypes[i]);
				}
			}
			files = f;
			titles = t;
			descriptions = d;
			trackTypes = y;
			timestamp = System.currentTimeMillis();
			setState(ExpanderState.COMPLETE);
			return this;
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id != null ? id : path;
			playlist.title = title;
			playlist.path = path;
			if (path != null) {
				int slash = path.indexOf('/');
				playlist.folder = slash < 0 ? "" : path.substring(0, slash);
				playlist.name = path.substring(path.lastIndexOf('/') + 1);
			}
			playlist.activityClassName = activityClassName;
			playlist.createdTime = timestamp;
			playlist.expandMode = expandMode;
			playlist.order = order;
			playlist.repeatMode = repeatMode;
			playlist.files = copy(files);
			playlist.titles = copy(titles);
			playlist.descriptions = copy(descriptions);
			playlist.trackTypes = copy(trackTypes);
			if (items != null) {
				playlist.items = new ArrayList<AudioItem>(items);
			} else {
				playlist.items = new ArrayList<AudioItem>();
				for (int i = 0; i < playlist.files.size(); i++) {
					AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
					builder.uri = playlist.files.get(i);
					builder.title = playlist.titles.get(i);
					builder.description = playlist.descriptions.get(i);
					builder.mediaType = AudioItem.MediaType.valueOf(playlist.trackTypes.get(i));
					playlist.items.add(builder.build());
				}
			}
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			return playlist;
		}

		private static List<String> copy(List<String> list) {
			return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
		}

		private synchronized boolean setState(ExpanderState value) {
			if (state == ExpanderState.CANCELLED) {
				return false;
			}
			state = value;
			return true;
		}

		public synchronized void cancel() {
			state = ExpanderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}
	}

	/** Keeps a playlist as JSON in an app-private file; timestamp is when it was written. */
	public static class PlaylistStore {

		public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.PENDING;
		public long timestamp;
		private Playlist playlist;
		JSONObject json;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String filename) throws IOException {
			state = StoreState.RUNNING;
			try {
				InputStream in = context.openFileInput(filename);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
						bytes.write(buffer, 0, n);
					}
				} finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.optLong("timestamp");
				state = StoreState.DONE;
			} catch (IOException e) {
				state = StoreState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = StoreState.FAILED;
				throw new IOException(e);
			}
		}

		public void write(DataOutputStream stream) throws IOException {
			timestamp = System.currentTimeMillis();
			try {
				stream.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}
	}
}
