package com.mivorio.dev137436.app220709;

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
import java.util.List;
import java.util.Random;

/**
 * A list of stations or tracks with its current index, play order and repeat mode.
 */
public class Playlist {

	public enum ExpandMode { AUTOMATIC }

	public enum PlaylistOrder { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** MANUAL is a press of next; COMPLETED is the end of the current track. */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static Random random;

	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String category;
	public String name;
	public String folder;
	public String ownerClass;
	public ExpandMode expandMode;
	public RepeatMode defaultRepeat = RepeatMode.OFF;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public PlaylistOrder playOrder = PlaylistOrder.SEQUENTIAL;
	/** The item indexes in shuffled play order; made when first needed. */
	public List<Integer> shuffleOrder;
	public int currentIndex = -1;
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/** When the list was first saved; kept when a loaded list is saved again. */
	long timestamp;

	Playlist() {
	}

	Playlist(PlaylistFile file, Context context) {
		JSONObject json = file.json;
		id = string(json, "id");
		title = string(json, "title");
		description = string(json, "description");
		author = string(json, "author");
		imageUrl = string(json, "imageUrl");
		category = string(json, "category");
		name = string(json, "name");
		folder = string(json, "folder");
		ownerClass = string(json, "ownerClass");
		timestamp = file.timestamp;
		JSONArray array = json.optJSONArray("items");
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject o = array.optJSONObject(i);
			AudioItem item = new AudioItem(string(o, "title"), string(o, "url"),
					string(o, "description"), AudioItem.StreamInfo.valueOf(o.optString("kind")));
			item.artist = string(o, "artist");
			item.album = string(o, "album");
			item.year = string(o, "year");
			items.add(item);
		}
		int index = json.optInt("currentIndex", -1);
		currentIndex = isValidIndex(index) ? index : (items.isEmpty() ? -1 : 0);
	}

	private static String string(JSONObject json, String key) {
		return json.isNull(key) ? null : json.optString(key);
	}

	private static String folderOf(String name) {
		int slash = name != null ? name.lastIndexOf('/') : -1;
		return slash > 0 ? name.substring(0, slash) : "";
	}

	/**
	 * The asset path of a local item: its url under the folder, or the url alone without one.
	 */
	static String assetPath(String folder, String url) {
		return folder != null && !"".equals(folder) ? folder + "/" + url : url;
	}

	/** Makes the random source of the shuffle order. */
	static void init() {
		if (random == null) {
			random = new Random();
		}
	}

	/** A list can be expanded when the app has stations to expand it from. */
	static boolean isExpandable(Context context) {
		return context.getResources().getStringArray(R.array.Radio12224_track_files).length > 0;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUrl(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public boolean isPlayableAt(int index) {
		String url = getItemUrl(index);
		return url != null && url.length() > 0;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The same list from the same owner. */
	public boolean isSameAs(Playlist other) {
		return other != null && ObjectUtils.equal(id, other.id)
				&& ObjectUtils.equal(ownerClass, other.ownerClass);
	}

	/** The item index at a position of the play order. */
	private int indexAt(int position) {
		return playOrder == PlaylistOrder.SHUFFLE ? shuffled().get(position) : position;
	}

	private int positionOf(int index) {
		return playOrder == PlaylistOrder.SHUFFLE ? shuffled().indexOf(index) : index;
	}

	private List<Integer> shuffled() {
		if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
			init();
			shuffleOrder = new ArrayList<Integer>();
			for (int i = 0; i < items.size(); i++) {
				shuffleOrder.add(i);
			}
			Collections.shuffle(shuffleOrder, random);
		}
		return shuffleOrder;
	}

	/**
	 * Moves to the previous item of the play order, from the first to the last.
	 */
	public boolean previous() {
		if (items.isEmpty()) {
			return false;
		}
		int position = positionOf(currentIndex) - 1;
		currentIndex = indexAt(position < 0 ? items.size() - 1 : position);
		return true;
	}

	/**
	 * Moves to the next item of the play order. A completed track is played again under
	 * ONE_TRACK; past the end the list wraps under ALL_TRACKS or on a manual move, and otherwise
	 * stays and returns false.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK
				&& isValidIndex(currentIndex)) {
			return true;
		}
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size()) {
			if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
				return false;
			}
			position = 0;
		}
		currentIndex = indexAt(position);
		return true;
	}

	public static class Builder {
		private Context context;
		public String name;
		public ExpandMode expandMode;
		public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
		public RepeatMode defaultRepeat = RepeatMode.OFF;
		public String ownerClass;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setContext(Context context) {
			this.context = context;
			return this;
		}

		/** The base list: named, titled with the app's label, with no items yet. */
		public Playlist build() {
			Playlist p = new Playlist();
			p.id = name;
			p.name = name;
			p.folder = folderOf(name);
			p.title = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			p.expandMode = expandMode;
			p.playOrder = order;
			p.defaultRepeat = defaultRepeat;
			p.repeatMode = defaultRepeat;
			p.ownerClass = ownerClass;
			return p;
		}
	}

	/**
	 * Builds the items of a list from the playlist resource arrays.
	 */
	public static class PlaylistBuilder {
		public enum ExpandPhase { PENDING, RUNNING, FINISHED }

		public volatile ExpandPhase phase = ExpandPhase.PENDING;
		private volatile boolean cancelled;
		private final Playlist playlist = new Playlist();
		public String description;
		public String author;
		public String imageUrl;
		public String category;

		public PlaylistBuilder(String id, String title) {
			playlist.id = id;
			playlist.name = id;
			playlist.folder = folderOf(id);
			playlist.title = title;
		}

		private static String at(String[] array, int i) {
			return i < array.length ? array[i] : "";
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			phase = ExpandPhase.RUNNING;
			for (int i = 0; i < files.length && !cancelled; i++) {
				playlist.items.add(new AudioItem(at(titles, i), files[i], at(descriptions, i),
						AudioItem.StreamInfo.fromType(at(trackTypes, i))));
			}
			return this;
		}

		public Playlist build() {
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.currentIndex = playlist.items.isEmpty() ? -1 : 0;
			phase = ExpandPhase.FINISHED;
			return playlist;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * A list as JSON in the app's files, with the time it was saved.
	 */
	public static class PlaylistFile {
		public enum FileState { OPENING, SAVING, CANCELLED, FAILED, COMPLETE }

		public volatile FileState state;
		public long timestamp;
		JSONObject json;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist p) {
			timestamp = p.timestamp != 0 ? p.timestamp : System.currentTimeMillis();
			json = new JSONObject();
			try {
				json.put("id", p.id).put("title", p.title).put("description", p.description)
						.put("author", p.author).put("imageUrl", p.imageUrl)
						.put("category", p.category).put("name", p.name).put("folder", p.folder)
						.put("ownerClass", p.ownerClass).put("currentIndex", p.currentIndex)
						.put("timestamp", timestamp);
				JSONArray array = new JSONArray();
				for (AudioItem item : p.items) {
					array.put(new JSONObject().put("title", item.title).put("url", item.url)
							.put("description", item.description).put("artist", item.artist)
							.put("album", item.album).put("year", item.year)
							.put("kind", item.streamInfo.name()));
				}
				json.put("items", array);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * @throws java.io.FileNotFoundException when the app has no such file
		 */
		public void load(Context context, String filename) throws IOException {
			state = FileState.OPENING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				timestamp = json.getLong("timestamp");
				if (!isCancelled()) {
					state = FileState.COMPLETE;
				}
			} catch (JSONException e) {
				if (!isCancelled()) {
					state = FileState.FAILED;
				}
			}
		}

		public void write(DataOutputStream out) throws IOException {
			out.write(json.toString().getBytes("UTF-8"));
		}

		public boolean isCancelled() {
			return state == FileState.CANCELLED;
		}
	}
}
