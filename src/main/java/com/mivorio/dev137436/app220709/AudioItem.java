package com.mivorio.dev137436.app220709;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist. Its kind comes from the track type string of the
 * playlist's resource arrays: "live" (a stream), "local" (an asset under the playlist's folder)
 * or anything else (a file at a url).
 */
public class AudioItem implements Parcelable {

	public enum StreamInfo {
		LIVE, LOCAL, REMOTE;

		public boolean isLive() {
			return this == LIVE;
		}

		static StreamInfo fromType(String type) {
			if ("live".equalsIgnoreCase(type)) {
				return LIVE;
			}
			return "local".equalsIgnoreCase(type) ? LOCAL : REMOTE;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamInfo.REMOTE);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String url;
	public String description;
	public StreamInfo streamInfo;

	public AudioItem(String title, String url, String description, StreamInfo streamInfo) {
		this.title = title;
		this.url = url;
		this.description = description;
		this.streamInfo = streamInfo;
	}

	public static AudioItem emptyItem() {
		return EMPTY;
	}

	/** A web address (not an asset name). */
	public boolean hasUrl() {
		return url != null && url.contains("://");
	}

	public boolean isLocal() {
		return streamInfo == StreamInfo.LOCAL;
	}

	/** A file at a url: not a live stream and not an asset. */
	public boolean isDownloadable() {
		return streamInfo == StreamInfo.REMOTE && hasUrl();
	}

	/** Trimmed, without trailing slashes, so "http://a/b/ " and "http://a/b" match. */
	public static String normalizeUrl(String url) {
		String result = url.trim();
		while (result.endsWith("/")) {
			result = result.substring(0, result.length() - 1);
		}
		return result;
	}

	/** The same track: the same object, or both with urls that match once normalized. */
	public static boolean isSameItem(AudioItem a, AudioItem b) {
		if (a == b) {
			return true;
		}
		return a != null && b != null && a.url != null && b.url != null
				&& normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem other = (AudioItem) o;
		return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(artist, other.artist)
				&& ObjectUtils.equal(album, other.album) && ObjectUtils.equal(year, other.year)
				&& ObjectUtils.equal(url, other.url)
				&& ObjectUtils.equal(description, other.description)
				&& streamInfo == other.streamInfo;
	}

	@Override
	public int hashCode() {
		return url != null ? url.hashCode() : 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(url);
		out.writeString(description);
		out.writeString(streamInfo.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			String title = in.readString();
			String artist = in.readString();
			String album = in.readString();
			String year = in.readString();
			AudioItem item = new AudioItem(title, in.readString(), in.readString(),
					StreamInfo.valueOf(in.readString()));
			item.artist = artist;
			item.album = album;
			item.year = year;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
