/*
 * Keeps one cache record per url (path, int value, completion flag, state) in insertion order.
 * Each put creates the record if it is missing, then reports the key and its current state to the
 * registered CacheListener. Reads never create records: an unknown key yields the shared empty
 * CacheItem, so callers see "", 0, false and NONE. The same length-prefixed binary form is used
 * for the app file, written by AudioCacheSaver and read by AudioCacheLoader, and for passing the
 * map inside a Parcel.
 */
package com.mivorio.dev137436.app220709;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: an entry per url, its files in a folder on external storage. Each change is
 * told to the listener.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

	/**
	 * One shared instance: a put on it changes it for every holder.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * LinkedHashMap keeps first-insertion order, so write() emits entries in that order and read()
	 * recreates it.
	 */
	private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
	private CacheListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Get-or-create; a new item starts with the CacheItem defaults before the caller sets a field.
	 */
	private CacheItem entry(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * Called after every put; the key always exists by then because entry() created it, so
	 * items.get cannot return null here.
	 */
	private void changed(String key) {
		if (listener != null) {
			listener.onItemChanged(key, items.get(key).state);
		}
	}

	@Override
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		// Returns the shared empty item instead of null, so callers must only read what they get.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public String getDirectory() {
		// A fixed folder under the external storage root; nothing here creates it.
		return new File(Environment.getExternalStorageDirectory(),
				"com.mivorio.dev137436.app220709/audio").getPath();
	}

	@Override
	public void setListener(CacheListener listener) {
		this.listener = listener;
	}

	@Override
	public void putInt(String key, int value) {
		entry(key).value = value;
		changed(key);
	}

	@Override
	public void putIntWithType(String key, int value, CacheItem.CacheState type) {
		CacheItem item = entry(key);
		item.value = value;
		item.state = type;
		changed(key);
	}

	@Override
	public void putItem(String key, CacheItem.CacheState type) {
		entry(key).state = type;
		changed(key);
	}

	@Override
	public void putString(String key, String path) {
		entry(key).path = path;
		changed(key);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		entry(key).completed = value;
		changed(key);
	}

	@Override
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	/** The url's file is complete. */
	@Override
	public boolean isValid(String key) {
		return getItem(key).completed;
	}

	@Override
	public CacheItem.CacheState getItemType(String key) {
		return getItem(key).state;
	}

	@Override
	public String getStringValue(String key) {
		return getItem(key).path;
	}

	/** The stored path of the url's file, else where a download of it goes. */
	@Override
	public String getPath(String key) {
		String path = getStringValue(key);
		// An empty stored path (the default for new items and for the empty item) means none was
		// recorded, so the computed default is returned.
		return path.length() > 0 ? path : getDefaultValue(key);
	}

	/** Where a download of the url goes: a name made from the url, in the cache folder. */
	@Override
	public String getDefaultValue(String key) {
		// Example: a url whose hashCode is 255 and whose guessed name is "song.mp3" maps to
		// "<dir>/ff_song.mp3". The hash prefix separates same-named files from different urls;
		// toHexString prints negative hashes as eight unsigned digits.
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_"
				+ URLUtil.guessFileName(key, null, null)).getPath();
	}

	/**
	 * Format: the entry count, then for each entry its key, path, value, completed flag and state
	 * name, and read() must consume them in exactly this order. writeUTF cannot encode null, so
	 * keys and paths must be non-null.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			out.writeUTF(e.getKey());
			out.writeUTF(item.path);
			out.writeInt(item.value);
			out.writeBoolean(item.completed);
			out.writeUTF(item.state.name());
		}
	}

	/**
	 * Merges into the current contents: a key already present is overwritten field by field, and
	 * no listener is told. A count of zero or less reads nothing. An unknown state name makes
	 * valueOf throw IllegalArgumentException.
	 */
	void read(DataInputStream in) throws IOException {
		for (int n = in.readInt(); n > 0; n--) {
			CacheItem item = entry(in.readUTF());
			item.path = in.readUTF();
			item.value = in.readInt();
			item.completed = in.readBoolean();
			item.state = CacheItem.CacheState.valueOf(in.readUTF());
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Travels as the bytes that write() gives. */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes));
		} catch (IOException e) {
			// A ByteArrayOutputStream does no real I/O, and writeToParcel cannot throw checked
			// exceptions, so the exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
		out.writeByteArray(bytes.toByteArray());
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR =
			new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			AudioCacheMap map = new AudioCacheMap();
			try {
				// Reads back the byte array written by writeToParcel; the listener does not travel
				// with the map.
				map.read(new DataInputStream(new ByteArrayInputStream(in.createByteArray())));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return map;
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
