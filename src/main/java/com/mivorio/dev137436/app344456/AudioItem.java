/*
 * Parcelable value object for one playable track plus its metadata, with helpers that classify
 * where it plays from. isRemote looks only at the uri scheme, isAsset only at mediaType, and
 * isDownloadable needs both a remote uri and a type that is not live. equals compares all eight
 * fields while hashCode uses four of them, so equal items still hash alike. The builder fills only
 * the first four fields.
 */
package com.mivorio.dev137436.app344456;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.util.Objects;

/**
 * One track of a playlist: a live stream, a remote audio file, or a file bundled in the assets
 * under the playlist's folder (its uri is then the plain file name).
 */
public class AudioItem implements Parcelable {

	public enum MediaType {
		LIVE_STREAM,
		REMOTE_FILE,
		ASSET_FILE;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	public String uri;
	public String title;
	public String description;
	public MediaType mediaType;
	public String link;
	public String album;
	public String year;
	public String shoutcast;

	public AudioItem() {
	}

	public static AudioItem empty() {
		return new AudioItem();
	}

	public boolean isRemote() {
		String lower = uri == null ? "" : uri.toLowerCase();
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	public boolean isAsset() {
		return mediaType == MediaType.ASSET_FILE;
	}

	public boolean isDownloadable() {
		// A null mediaType is not downloadable even with an http uri.
		return isRemote() && mediaType != null && !mediaType.isLiveStream();
	}

	/** Trims, resolves "." and ".." segments and drops trailing slashes, so "http://h/a/./b/" is "http://h/a/b". */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return null;
		}
		String result = uri.trim();
		try {
			result = new URI(result).normalize().toString();
		} catch (Exception e) {
			// not a valid URI: keep the trimmed text
		}
		// Repeated, so "x//" ends as "x"; a uri made only of slashes ends empty.
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	public static boolean isSame(AudioItem a, AudioItem b) {
		// Two nulls count as the same item, a null and an item do not.
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
				&& Objects.equals(description, other.description) && mediaType == other.mediaType
				&& Objects.equals(link, other.link) && Objects.equals(album, other.album)
				&& Objects.equals(year, other.year) && Objects.equals(shoutcast, other.shoutcast);
	}

	@Override
	public int hashCode() {
		return Objects.hash(uri, title, description, mediaType);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// The enum goes by name and may be null; createFromParcel reads field for field in the
		// same order, so a new field must be added to both at the same place.
		out.writeString(mediaType == null ? null : mediaType.name());
		out.writeString(link);
		out.writeString(album);
		out.writeString(year);
		out.writeString(shoutcast);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.uri = in.readString();
			item.title = in.readString();
			item.description = in.readString();
			String type = in.readString();
			item.mediaType = type == null ? null : MediaType.valueOf(type);
			item.link = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.shoutcast = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	public static class AudioItemBuilder {
		public String uri;
		public String title;
		public String description;
		public MediaType mediaType;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.mediaType = mediaType;
			return item;
		}
	}
}
