/*
 * Holds a track's descriptive fields and cannot be changed once built; a builder assembles it.
 * Fields the builder never set stay null. Year and duration are plain strings, so nothing is
 * parsed or checked here.
 */
package com.mivorio.dev137436.app220709;

/**
 * What a track's file tells of it; absent values are null.
 */
public final class MediaMetadata {

	/**
	 * Built from a fresh builder, so every field is null; empty() hands out this one shared
	 * instance.
	 */
	private static final MediaMetadata EMPTY = new MediaMetadataBuilder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	private MediaMetadata(MediaMetadataBuilder b) {
		title = b.title;
		artist = b.artist;
		album = b.album;
		year = b.year;
		duration = b.duration;
		genre = b.genre;
	}

	public static MediaMetadata empty() {
		return EMPTY;
	}

	/**
	 * Setters return the builder for chaining. build() copies the current values, so one builder
	 * can produce several independent instances.
	 */
	public static final class MediaMetadataBuilder {
		private String title;
		private String artist;
		private String album;
		private String year;
		private String duration;
		private String genre;

		public MediaMetadataBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public MediaMetadataBuilder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public MediaMetadataBuilder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public MediaMetadataBuilder setYear(String year) {
			this.year = year;
			return this;
		}

		public MediaMetadataBuilder setDuration(String duration) {
			this.duration = duration;
			return this;
		}

		public MediaMetadataBuilder setGenre(String genre) {
			this.genre = genre;
			return this;
		}

		public MediaMetadata build() {
			return new MediaMetadata(this);
		}
	}
}
