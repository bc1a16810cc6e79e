/*
 * An Android activity that lists the tracks of one radio playlist, drives a bound audio playback
 * service and a bound audio cache service, and mirrors the playback state in a control bar. At
 * creation it either asks the playlist manager service to load a saved playlist file or builds the
 * playlist directly. Loaded or expanded lists come back as broadcasts to PlaylistManagerReceiver,
 * which hands them to the audio service through mergePlaylist and shows them through refreshList.
 * onStart binds both services and registers three broadcast receivers, and onStop undoes all of
 * that and may save the playlist. Track details are fetched by a background task that
 * onPrepareDialog starts for the working dialog and are shown through showTrackInfo. Setting a
 * track as a ringtone, notification or alarm sound passes through the write-settings and storage
 * permission steps, tracked by pendingType and pendingItemIndex, before SetRingtoneService gets
 * the item.
 */
package com.mivorio.dev137436.app220709;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons and the adapter's listener
 * for track clicks and context menus, so every row action comes back into onTrackClicked,
 * onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio12224 extends MivorioActivity implements View.OnClickListener,
		TrackListAdapter.OnTrackClickListener,
		TrackListAdapter.OnTrackContextMenuListener {
	private static boolean firstLaunch = true;
	/**
	 * Shared by every instance of this activity; isParentReachable asks it with the key
	 * "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Index of this activity in the activity class list, or -1 if it is not
	 * in the list.
	 */
	int activityIndex = -1;

	/**
	 * These values serve as context menu group ids, where the group says which action was picked
	 * and the item id carries the list position. The three tone values also serve as permission
	 * request codes, so onRequestPermissionsResult can tell which tone type the storage grant was
	 * for.
	 */
	private static final int MENU_CONTEXT_RINGTONE = 1;
	private static final int MENU_CONTEXT_NOTIFICATION_SOUND = 2;
	private static final int MENU_CONTEXT_ALARM_SOUND = 3;
	private static final int MENU_CONTEXT_SHARE = 4;
	private static final int MENU_CONTEXT_TRACK_INFO = 6;
	private static final int MENU_CONTEXT_DOWNLOAD = 11;
	private static final int MENU_CONTEXT_DOWNLOAD_NO_PLAY = 12;
	private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int MENU_CONTEXT_PLAY_STREAM = 14;
	private static final int MENU_CONTEXT_PLAY_STREAM_NO_CACHE = 15;
	private static final int MENU_CONTEXT_PAUSE = 16;
	private static final int MENU_CONTEXT_STOP = 17;
	private static final int MENU_CONTEXT_RESET = 18;
	private static final int MENU_CONTEXT_DELETE_FILE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult only reacts to this
	 * code.
	 */
	private static final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * Key in the activity's own preferences (getPreferences) for the first fully visible row,
	 * written by saveListState and read back by refreshList to restore the scroll position.
	 */
	private static final String LIST_INDEX = "listIndex";

	private static final String CURRENT_TRACK = "currentTrack";
	private static final String PLAYER_STATE = "playerState";
	/**
	 * PLAYLIST_MODE and REPEAT_MODE are stored as enum names in the shared preferences file named
	 * after AudioActivity, not in the per-activity preferences used for LIST_INDEX.
	 */
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog each time
	 * showDialog is called.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_WORKING = 3;

	private Playlist playlist;
	private int toolbarColor;
	private String statusText;
	protected RecyclerView recyclerView;
	/**
	 * The tone request waiting on a permission step; -1 in either field means nothing is pending.
	 * The pair has to survive the confirm dialog, the settings screen and the permission prompt,
	 * and every path that ends or refuses the request resets both to -1.
	 */
	private int pendingType = -1;
	private int pendingItemIndex = -1;
	private PlayMode playMode = PlayMode.STREAM;
	private Toast toast = null;
	/**
	 * Start values, opaque-ish white (alpha 0xdf); applyToolbarColor replaces them from the theme
	 * or from the toolbar palette.
	 */
	private int toolbarThemeColor = 0xdfffffff;
	private int toolbarTintColor = 0xdfffffff;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * bindRequested turns true as soon as bindService is called, serviceBound only once
	 * onServiceConnected runs, so killPlayer unbinds in both the pending and the connected case.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private CacheStore cacheHandle;
	/**
	 * The background fetch that will end in showTrackInfo; it is cancelled by killTrackInfoFetcher
	 * and by cancelling the working dialog, and it is cleared when the results are shown.
	 */
	PlayerCallbacks trackInfoTask;
	private CacheStatusTask cacheStatusTask;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * The track-info fields are filled by showTrackInfo, read by onPrepareDialog to fill the
	 * dialog, and written to the saved state so the dialog text can be rebuilt after the activity
	 * is recreated.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private View trackInfoView;
	int trackInfoScrollY;
	/**
	 * The item whose details are being fetched; it must be set before showDialog(DIALOG_WORKING),
	 * because onPrepareDialog reads it to choose and start the fetcher.
	 */
	AudioItem pendingTrackItem;
	/**
	 * When set, refreshList or the audio service connection starts playback at track 0 and then
	 * clears the flag.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	private boolean showShareAction = false;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh animation is asked for before the options menu exists;
	 * onCreateOptionsMenu starts the animation once refreshMenuItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; it is only needed for playlists the
	 * playlist manager can expand.
	 */
	private boolean needRefreshAction;

	/**
	 * Display rotation recorded at creation, or -1 if no display was returned.
	 */
	private int lastRotation = -1;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Builds "title (artist, album, year)" with empty parts left out, then a space and the url
	 * when the item has one. With no title the url alone is used. For example, title "Jazz", no
	 * artist, album "Live", year "1999" gives "Jazz (Live, 1999)" before the url.
	 */
	private String formatTrackTitle(AudioItem item) {
		String text = "";
		String title = item != null ? item.title : null;
		if (title != null && title.length() > 0) {
			String artist = item.artist;
			String album = item.album;
			String year = item.year;
			boolean hasArtist = artist != null && artist.length() > 0;
			boolean hasAlbum = album != null && album.length() > 0;
			boolean hasYear = year != null && year.length() > 0;

			text = title;
			if (hasArtist || hasAlbum || hasYear) {
				text += " (";

				// Start with the artist, optionally followed by album and year
				if (hasArtist) {
					text += artist;
					if (hasAlbum) {
						text += ", " + album;
					}
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasAlbum) {
					// No artist, start with album and optionally follow by year
					text += album;
					if (hasYear) {
						text += ", " + year;
					}
				} else if (hasYear) {
					// We know that this will be last
					text += year;
				}

				// Add it all up
				text += ")";
			}
			if (item.hasUrl()) {
				if (text.length() > 0) {
					text += " ";
				}
				text += item.url;
			}
		} else if (item != null && item.url != null && item.url.length() > 0) {
			// No title, so the url alone stands for the track; a null item or empty url leaves the
			// text empty.
			text = item.url;
		}
		// Every path passes through the listening_to format, including an empty text.
		text = getString(R.string.listening_to, text);
		return text;
	}

	/**
	 * Stores the request as pending, then checks WRITE_EXTERNAL_STORAGE. If it is already granted
	 * the tone is set at once; otherwise the request is asked for, with the tone type as request
	 * code, and onRequestPermissionsResult finishes the job with the stored item index.
	 */
	private void requestStorageAndSetTone(int toneType, int itemIndex) {
		// Confirm permission and maybe get it
		pendingType = toneType;
		pendingItemIndex = itemIndex;
		String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		int result = android.support.v4.content.ContextCompat.checkSelfPermission(this, permission);
		// Without the grant, either a rationale dialog is shown first (its OK button asks for the
		// permission) or the permission is requested directly.
		if (result != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat
					.shouldShowRequestPermissionRationale(this, permission)) {
				// Explain why the permission is needed, then ask
				DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingType is the request code so that onRequestPermissionsResult
							// can map the grant back to MENU_CONTEXT_RINGTONE, NOTIFICATION_SOUND
							// or ALARM_SOUND.
							ActivityCompat
									.requestPermissions(
											Radio12224.this,
											new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
											pendingType);
							break;
						// showConfirmDialog routes the cancel button to this same listener, so
						// anything but the positive button drops the pending request.
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingItemIndex = -1;
					}
				};

				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						positive, cancel);
			} else {
				// Request the permission directly
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						toneType);
			}
		} else {
			// We already have the permission, just continue with setting the
			// tone
			switch (toneType) {
			// Maps the menu constant to the RingtoneManager type; any other value sets nothing but
			// still clears the pending fields below.
			case MENU_CONTEXT_RINGTONE:
				setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case MENU_CONTEXT_NOTIFICATION_SOUND:
				setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case MENU_CONTEXT_ALARM_SOUND:
				setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Cleared after this direct use so a later permission result cannot act on a stale
			// index.
			pendingType = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON file; maxAgeMillisecs is
	 * passed to it as a maximum age. The answer comes back as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.LOAD", null, this,
				Radio12224_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.FILENAME",
				"Radio12224_playlist.json");
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillisecs);
		startService(intent);
	}

	/**
	 * Final step of every track-info fetch. The running task and pending item are dropped, and the
	 * dialog work is posted to the handler, which was created with the activity, so the working
	 * dialog is removed and the info dialog shown on the activity's thread.
	 */
	void showTrackInfo(final AudioItem item,
			final StreamResult status) {
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_WORKING);
					// A null status or the shared StreamResult.empty() instance (compared by
					// reference) means no server details, so only the item's own title is used.
					if (status != null && status != StreamResult.empty()) {
						String newLine = System.getProperty("line.separator");
						String streamTitle = status.getSongTitle();
						// A non-empty stream song title goes under the station title, separated by
						// one blank line.
						if (streamTitle.length() > 0) {
							trackInfoTitle = item.title + newLine + newLine
									+ streamTitle;
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// The server block lists online state, current and unique listeners, peak,
						// maximum listeners and bitrate, one per line.
						sb.append(status.online != 0 ? getString(R.string.metadata_status_online)
								: getString(R.string.metadata_status_offline));
						sb.append(newLine);
						sb.append(getString(
								R.string.metadata_current_listeners,
								status.currentListeners,
								status.uniqueListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners,
								status.peakListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_max_listeners,
								status.maxListeners));
						sb.append(newLine);
						sb.append(getString(R.string.metadata_bitrate,
								status.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						// We didn't get any detail info, but show what we have
						// as a fallback
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					// Artist, album and year are always blank for these items, so onPrepareDialog
					// hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// The managed dialog may be reused; onPrepareDialog refills its views from the
					// fields set above.
					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(item.url);
				}
			};
			handler.post(r);
		}
	}

	/**
	 * Set the playback order to shuffle or sequential order.
	 * 
	 * @param order
	 *            the playlist order, either SEQUENTIAL or SHUFFLE
	 * @param toastText
	 *            the text to display in a toast, may be null or empty
	 */
	private void setPlaybackMode(Playlist.PlaylistOrder order, String toastText) {
		// The order is set on both the activity's playlist and the service's playlist, since these
		// can be separate objects, and is then stored by name where getPlaylistMode reads it back.
		if (playlist != null) {
			playlist.playOrder = order;
		}
		Playlist servicePlaylist = audioService != null ? audioService
				.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = order;
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app220709.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, order.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Sets the repeat mode and saves the value as shared preference.
	 * 
	 * @param mode
	 *            the repeat mode, OFF, ONE_TRACK, or ALL_TRACKS
	 * @param toastText
	 *            the text to show in a toast, may be null or empty
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Repeat mode reaches the service through its setter, while the activity's playlist field
		// is set directly; the mode name is then stored under REPEAT_MODE.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev137436.app220709.AudioActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Both buttons share onConfirm, so the listener must switch on the button id; a back press or
	 * outside touch goes to onCancel instead.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onConfirm,
			DialogInterface.OnCancelListener onCancel) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message).setPositiveButton(android.R.string.ok, onConfirm);
		// Cancel button uses the same listener as the confirm button
		builder.setNegativeButton(android.R.string.cancel, onConfirm);
		// Cancel listener is attached before create so dismissals that are not button presses
		// reach onCancel.
		builder.setOnCancelListener(onCancel).create().show();
	}

	/**
	 * Exactly one of play or pause is visible; "playing" counts only when the service is playing
	 * this activity's playlist, so another list playing shows the play button. Buttons are looked
	 * up lazily because the control layout comes from an inflated stub.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Asks the cache service for the stored string under the url and checks that a file exists at
	 * that path; called from CacheStatusTask to detect completed downloads whose file has gone.
	 */
	private boolean isCachedFileAvailable(String url) {
		return audioCacheService != null && url != null && url.length() > 0
				&& new File(audioCacheService.getStringValue(url)).exists();
	}

	/**
	 * False for a null url or one equal to lastBadHtml; onPrepareDialog only starts a server
	 * status fetch for a live stream when this is true.
	 */
	private boolean isNewStatus(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Stores the request and asks the user to open the system write-settings screen for this
	 * package. The result arrives in onActivityResult with REQUEST_WRITE_SETTINGS, which continues
	 * with requestStorageAndSetTone if writing is now allowed.
	 */
	private void requestWriteSettingsPermission(int toneType, int itemIndex) {
		// Confirm permission and maybe get it
		pendingType = toneType;
		pendingItemIndex = itemIndex;
		DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri
							.parse("package:com.mivorio.dev137436.app220709"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		};
		DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingItemIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				positive, cancel);
	}

	/**
	 * One Toast is reused, so quick successive messages replace the text instead of queueing
	 * several toasts; null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyToolbarColor(int themeColor) {
		// -1 means no palette colour was given, so the primary colour of the toolbar_theme
		// attribute is used; if that attribute does not resolve, the earlier colour stays.
		if (themeColor == -1) {
			int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (attr != 0) {
				toolbarThemeColor = ThemeUtils.getPrimaryColor(ThemeUtils
						.getThemeData(this, attr));
			}
		} else {
			toolbarThemeColor = themeColor;
		}
		// The tint starts equal to the theme colour and is replaced by the theme's tint for it
		// when the attribute resolves.
		toolbarTintColor = toolbarThemeColor;
		int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (attr != 0) {
			toolbarTintColor = ThemeUtils.getTintColor(
					ThemeUtils.getThemeData(this, attr), toolbarThemeColor);
		}

		// The colour is applied to the play, pause and stop icons and to the title and time texts,
		// skipping any that are not in the layout.
		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(toolbarThemeColor);
		}
		imageView = (ImageView) findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarThemeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks, in order, that external storage is mounted, that a playlist exists, that the index
	 * is valid, that the item is not a live stream and that a ringtone is only set on a device
	 * with telephony; each failure shows a toast. Otherwise SetRingtoneService gets the item, the
	 * playlist folder and the tone type.
	 */
	private void setItemAsTone(int itemIndex, int toneType) {
		// Is there an SD card?
		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
				.getExternalStorageState())) {
			Playlist p = playlist;
			if (p != null) {
				AudioItem item = null;
				if (p.isValidIndex(itemIndex)) {
					item = p.getItem(itemIndex);
				}
				if (item != null) {
					if (item.streamInfo.isLive()) {
						// Live streams can't be set as a tone
						String toneTypeName = getToneTypeName(toneType);
						String msg = getString(
								R.string.unable_to_set_live_stream,
								toneTypeName);
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony()
							&& toneType == RingtoneManager.TYPE_RINGTONE) {
						// Can't set ringtone without telephony
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this,
								SetRingtoneService.class);
						intent.putExtra(
								"com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_ITEM",
								item);
						intent.putExtra(
								"com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_FOLDER",
								p.folder);
						intent.putExtra(
								"com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_TYPE",
								toneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			// No external storage mounted
			String toneTypeName = getToneTypeName(toneType);
			String s = getString(R.string.unable_to_set_no_external_storage,
					toneTypeName);
			Toast.makeText(this, s, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The time view is looked up lazily and kept; onStop does not clear it.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * Marks the position as current, takes the item from the adapter's playlist and, if an item
	 * and a service are both present, hands the playlist to the service and sends a play action
	 * with TRACK_INDEX. Nothing happens when the service reference is still null.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// recyclerView is set in onCreate, so this must not run before it.
		TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
		AudioItem playItem = adapter != null ? (adapter.playlist != null ? adapter.playlist
				.getItem(position) : null) : null;
		if (playItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra(
					"com.mivorio.dev137436.app220709.extra.TRACK_INDEX",
					position);
			startService(intent);
			// Clearing the view reference makes updateNowPlaying fetch the new track title, since
			// it only sets the title when this reference is null.
			trackTitleView = null;
			// The service object can be known while unbound, as after onServiceDisconnected, so a
			// new bind is made and onServiceConnected refreshes the display.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * statusText keeps the shown text for the saved state and for the Stopped and now-playing
	 * checks in AudioServiceReceiver.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Gives the user-facing name used in the storage and live-stream error toasts.
	 */
	private String getToneTypeName(int toneType) {
		String toneTypeName;
		switch (toneType) {
		case RingtoneManager.TYPE_RINGTONE:
			toneTypeName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			toneTypeName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			toneTypeName = getString(R.string.alarm_sound);
			break;
		default:
			// Only the three RingtoneManager types used by setItemAsTone are accepted.
			throw new IllegalArgumentException("Invalid type: " + toneType);
		}
		return toneTypeName;
	}

	/**
	 * Registers an empty playlist description with the manager as its current playlist, then sends
	 * EXPAND with the resource arrays for files, titles, descriptions and track types. The manager
	 * saves after expanding and answers with PLAYLIST_EXPANDED or ERROR, both of which stop the
	 * refresh animation started here.
	 */
	private void reloadPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio12224_PlaylistManager.class);
		// The name, modes and owner class are set exactly as in the non-expandable branch of
		// onCreate, so both ways of building the playlist describe the same list.
		Playlist.Builder builder = new Playlist.Builder(this);
		builder.name = "Radio12224/radio_playlist_220709_137436_12224";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.order = getPlaylistMode();
		builder.defaultRepeat = Playlist.RepeatMode.OFF;
		builder.ownerClass = this.getClass().getName();

		Radio12224_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio12224_track_files);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio12224_track_titles);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio12224_track_descriptions);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio12224_track_types);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.FILENAME",
				"Radio12224_playlist.json");
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter the first time, with this activity as all three listeners, and otherwise
	 * swaps the playlist into the existing adapter. It then restores the saved scroll row, may
	 * start playback, and refreshes cache states.
	 */
	private void refreshList() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new TrackListAdapter(
						this, this, this, playlist));
			} else {
				TrackListAdapter adapter = (TrackListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Scroll to saved position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Row 0 is the default when no position was saved.
			if (prefs != null) {
				int listIndex = prefs.getInt(LIST_INDEX, 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (needsPlaylistRefresh) {
				if (playlist != null && audioService != null) {
					Playlist targetPlaylist = playlist;
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean isSamePlaylist = targetPlaylist
							.isSameAs(servicePlaylist);
					boolean idle = audioService.isIdle();
					// Playback starts at track 0 only if the service is idle, or paused on a
					// different playlist; a paused session of this same list is left alone.
					if (idle || (audioService.isPaused() && !isSamePlaylist)) {
						// Start playing from the first track
						playTrackAt(0);
					}
					needsPlaylistRefresh = false;
				}
			}
			// Started last so the task scans the playlist that was just set.
			runCacheStatusTask();
		}
	}

	/**
	 * Reconciles the list's cache entries once both the list and the cache service are there.
	 */
	private void runCacheStatusTask() {
		// Runs only when both the playlist and the cache service exist; it is called from
		// refreshList and from the cache service connection, whichever comes second. An older task
		// is cancelled so only the newest scan reports changes.
		if (playlist != null && audioCacheService != null) {
			if (cacheStatusTask != null) {
				cacheStatusTask.cancel(true);
			}
			// The activity field must be set before execute, because doInBackground reads its
			// playlist and services through it.
			cacheStatusTask = new CacheStatusTask();
			cacheStatusTask.activity = this;
			cacheStatusTask.execute();
		}
	}

	/**
	 * The stored preference wins, then the activity's playlist, then the service's order, then
	 * SEQUENTIAL.
	 */
	private Playlist.PlaylistOrder getPlaylistMode() {
		Playlist.PlaylistOrder order;

		// The order setPlaybackMode saved, else the list's or the service's.
		String saved = getSharedPreferences("com.mivorio.dev137436.app220709.AudioActivity",
				Context.MODE_PRIVATE).getString(PLAYLIST_MODE, null);
		// A stored name that is not a PlaylistOrder constant makes valueOf throw
		// IllegalArgumentException.
		order = saved != null ? Playlist.PlaylistOrder.valueOf(saved) : null;
		if (order == null) {
			if (playlist != null) {
				order = playlist.playOrder;
			} else if (audioService != null) {
				order = audioService.getPlaylistOrder();
			} else {
				order = Playlist.PlaylistOrder.SEQUENTIAL;
			}
		}
		return order;
	}

	private void saveListState() {
		if (layoutManager != null) {
			// -1 means no row is fully visible, which is stored as row 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1)
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						editor.putString(PLAYER_STATE,
								playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the player
	 * state and the current track where possible.
	 */
	private void mergePlaylist(Playlist newPlaylist) {
		// Gives the audio service a newly loaded playlist while keeping its playback. If the
		// activity's old playlist matches the service's one field by field, the new list goes in
		// as is. Otherwise, when the service list isSameAs the new one, the playing track is
		// located in the new list; when it is not, the method returns without handing anything
		// over.
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.init();
				Playlist other = playlist;
				boolean same;
				// The activity's list and the service's list count as the same when they are one
				// object or agree on every field checked here.
				if (other == current) {
					same = true;
				} else if (other != null) {
					same = ObjectUtils.equal(current.expandMode, other.expandMode)
							&& ObjectUtils.equal(current.name, other.name)
							&& ObjectUtils.equal(current.defaultRepeat, other.defaultRepeat)
							&& ObjectUtils.equal(current.folder, other.folder)
							&& ObjectUtils.equal(current.playOrder, other.playOrder)
							&& ObjectUtils.equal(current.shuffleOrder, other.shuffleOrder)
							&& ObjectUtils.equal(current.repeatMode, other.repeatMode)
							&& ObjectUtils.equal(current.currentIndex, other.currentIndex)
							&& ObjectUtils.equal(current.items, other.items)
							&& ObjectUtils.equal(current.ownerClass, other.ownerClass);
				} else {
					same = false;
				}
				if (!same) {
					// The service is busy with an unrelated playlist, so it is left untouched.
					if (!current.isSameAs(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when the item there is still the
					// one it is playing; otherwise the new list is searched.
					int index = current.getCurrentIndex();
					if (index == -1
							|| !AudioItem.isSameItem(current.getItem(index),
									audioService.getCurrentItem())) {
						index = -1;
						AudioItem playing = audioService.getCurrentItem();
						// Search by item equality first, then by url ignoring case. For example,
						// if the playing item moved from row 4 to row 2 in the new list, the
						// equality search gives index 2.
						if (playing != null) {
							// Look for the playing item itself
							if (newPlaylist.items != null) {
								int size = newPlaylist.items.size();
								for (int n = 0; n < size; n++) {
									if (playing.equals(newPlaylist.items.get(n))) {
										index = n;
										break;
									}
								}
							}
							// Fall back to matching the url
							if (index == -1) {
								String url = playing.url;
								if (newPlaylist.items != null && url != null) {
									int size = newPlaylist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(newPlaylist.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}
					// An index that is still -1, or out of range, leaves the new list's current
					// index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes the service's playback state, so the service still reports
				// playing or paused after the swap.
				newPlaylist.playerState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Removes the pending tick and forces the time view visible, so stopping cannot leave it
	 * hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.handler.removeCallbacks(blinkTimer.tick);
			blinkTimer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The running flag keeps the tick from being posted twice when several paused notices arrive.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			if (!blinkTimer.running) {
				blinkTimer.handler.postDelayed(blinkTimer.tick,
						blinkTimer.intervalMillis);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * The share item is kept as an always-shown action when showShareAction is set and removed
	 * otherwise. The refresh item is kept only when needRefreshAction is set, and a refresh
	 * requested earlier is started now that the item exists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Handled items set found; anything left unhandled goes to the superclass. The shuffle cases
	 * never set found, so the superclass sees those items as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean found = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.share: {
			String titleToShare = "";
			// With a track in the service, the share text is its title (skipping the no_track
			// placeholder) plus the item's url.
			if (audioService != null && audioService.hasTrack()) {
				// Get the title from the currently playing track
				String trackTitle = audioService.getTrackTitle();
				if (trackTitle != null && trackTitle.length() > 0
						&& !trackTitle.equals(getString(R.string.no_track))) {
					titleToShare = getString(R.string.listening_to, trackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasUrl()) {
					if (titleToShare.length() > 0) {
						titleToShare += " ";
					}
					titleToShare += currentItem.url;
				}
			} else {
				// Playback hasn't started, but maybe something is selected
				Playlist p = playlist;
				// Nothing in the service, so the selected playlist item is formatted the same way
				// as in the context menu share.
				if (p != null && p.getCurrentIndex() != -1) {
					titleToShare = formatTrackTitle(p.getCurrentItem());
				}
			}
			// Last fallback names the activity label found through activityIndex.
			if (titleToShare.length() == 0) {
				titleToShare = getString(R.string.listening_to,
						ActivityLabels.getLabel(this, activityIndex));
			}

			Intent sharingIntent = new Intent(Intent.ACTION_SEND);
			sharingIntent.setType("text/plain");
			sharingIntent.putExtra(Intent.EXTRA_TEXT, titleToShare);
			startActivity(sharingIntent);

			found = true;
			break;
		}
		case R.id.stop:
			if (audioService != null) {
				Intent ni = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(ni);
			}
			found = true;
			break;
		case R.id.refresh: {
			// The scroll position is stored first, since the reload replaces the adapter's
			// playlist.
			saveListState();
			reloadPlaylist();
			found = true;
			break;
		}

		case R.id.shuffle_mode_on:
			setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE, null);
			break;

		case R.id.shuffle_mode_off:
			setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL, null);
			break;

		// Repeat changes need a playlist; without one the item goes on to the superclass.
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				found = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				found = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				found = true;
			}
			break;

		// This entry only reports that there is no current track.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
					.show();
			found = true;
			break;
		}
		if (!found) {
			found = super.onOptionsItemSelected(item);
		}
		return found;
	}

	/**
	 * DIALOG_TRACK_INFO inflates its content into trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads for the scroll offset. Both OK and cancel clear showingTrackInfo
	 * so the dialog is not marked as open in the saved state.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		ProgressDialog progressDialog;

		switch (id) {
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case DIALOG_WORKING:
			progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the wait cancels the fetch and drops the pending item, so showTrackInfo
			// is not reached.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						pendingTrackItem = null;
						removeDialog(DIALOG_WORKING);
					}
				}
			});
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog it shows each of the five sections (title,
	 * artist, album, year, server status, description) only when its text is non-empty. For the
	 * working dialog it starts the fetch that will end in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		View view;
		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && trackInfoView != null) {
				view = trackInfoView.findViewById(R.id.title_text);
				TextView titleTextView = (TextView) view;
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					} else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// A section's heading, divider line and text are shown or hidden together; the
				// artist, album, year, server and description blocks all follow the same pattern.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll offset is applied in a posted runnable because the scroll
						// view can only scroll once the new text has been laid out.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_WORKING) {
			// A live stream asks its server for status, a local item reads tags from the bundled
			// asset, and any other item is fetched by url. Every branch ends in showTrackInfo,
			// which removes the working dialog.
			final AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.streamInfo.isLive()) {
					// Live stream: load info from the shoutcast server
					String urlStr = item.url;
					// Skips the server query when this url matches lastBadHtml and shows the
					// dialog with StreamResult.empty() instead, which showTrackInfo treats as
					// having no server details.
					if (isNewStatus(urlStr)) {
						pendingTrackItem = item;

						// Start shoutcast metadata loader
						ShoutcastStatusTask statusTask = new ShoutcastStatusTask(
								new PlayerCallbacks.ProgressListener() {
									@Override
									public void onPublish(StreamResult status) {
										// Ignore
									}

									@Override
									public void onPostExecute(StreamResult status) {
										// Show dialog (even if status is
										// unusable)
										showTrackInfo(item, status);
									}

									// The bad reply is kept in lastBadHtml, and the dialog still
									// opens with the item's own title.
									@Override
									public void onBadHTML(String html) {
										lastBadHtml = html;
										// Show dialog with whatever we have
										showTrackInfo(item, null);
									}

									@Override
									public void onFinish(boolean cancelled) {
										// Ignore
									}
								});
						// Stored so the working dialog's cancel listener can stop the task.
						trackInfoTask = statusTask;
						statusTask.execute(new String[] { urlStr });
					} else {
						// Show dialog with whatever we have
						showTrackInfo(item, StreamResult.empty());
					}
				} else {
					// For non-live items the loaded metadata bundle is not used; the dialog shows
					// only the item's title and description.
					pendingTrackItem = item;
					PublishCallbacks callbacks = new PublishCallbacks() {
						@Override
						public void onPublish(Bundle info) {
							// Ignore
						}

						@Override
						public void onPostExecute(Bundle info) {
							showTrackInfo(item, null);
						}
					};

					if (item.isLocal()) {
						MetadataLoader loader = new MetadataLoader(callbacks);
						trackInfoTask = loader;
						try {
							// Get the file name from the selected entry
							String url = item.url;
							// The asset path is built from the playlist folder and the item url;
							// this needs a non-null playlist.
							String fileName = Playlist.assetPath(playlist.folder, url);

							// Open file descriptor and start worker
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							loader.execute(new AssetFileDescriptor[] { afd });
						} catch (IOException e) {
							// On a missing or unreadable asset the dialog is still shown, through
							// a posted runnable, with what the item itself holds.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;

							// Queue a runnable on the UI thread
							if (handler != null) {
								Runnable r = new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, null);
									}
								};
								handler.post(r);
							}
						}
					} else {
						UrlInfoTask loader = new UrlInfoTask(callbacks);
						trackInfoTask = loader;
						loader.execute(new String[] { item.url });
					}
				}
			} else {
				// Queue a runnable on the UI thread
				if (handler != null) {
					// No pending item, for example after a recreation without a fetch in progress,
					// so the working dialog is simply removed.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							// There is no track to load information about. Just
							// remove the dialog.
							removeDialog(DIALOG_WORKING);
						}
					};
					handler.post(r);
				}
			}
		}
	}

	/**
	 * Does nothing unless the service is playing this activity's playlist. The title is only
	 * rewritten when the title view reference has been cleared (by playTrackAt or onStop), and a
	 * 1-second progress update starts while playing.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getTrackTitle());
				}
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormat.format(pos));
				} else {
					setTimeText("0:00");
				}
				// The first progress tick is posted here; progressRunnable reposts itself for as
				// long as the service keeps playing.
				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressRunnable, 1000);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.SAVE", null, this,
				Radio12224_PlaylistManager.class);
		intent.putExtra(
				"com.mivorio.dev137436.app220709.PlaylistManager.extra.FILENAME",
				"Radio12224_playlist.json");
		// The manager takes the playlist through a static slot, so it must be set before the SAVE
		// intent is sent.
		Radio12224_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item the request is remembered and onCreateOptionsMenu starts the animation
	 * later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Clears the remembered request as well, so a menu built later does not start the animation.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * True only when the service exists and its playlist isSameAs the activity's playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 the system setting is always writable, so the settings screen is never
	 * opened.
	 */
	private boolean canWriteSettings() {
		boolean ok = false;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			ok = Settings.System.canWrite(this);
		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE rules out
	 * ringtones.
	 */
	private boolean hasTelephony() {
		TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return manager == null
				|| manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * The same class-name array that onCreate searches for activityIndex.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Sets up the views, finds activityIndex, restores the track-info and refresh state, and then
	 * starts or waits for the playlist. Services and receivers are only connected later, in
	 * onStart, so the playlist broadcasts asked for here are received after onStart has registered
	 * the receiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set title
		setToolbarTitle(R.string.Radio12224_activity_title);

		// Replace audio controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The radio_controls layout replaces the default controls held by the stub.
			stub.setLayoutResource(R.layout.radio_controls);
			// The inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				// Inflation failed: hide the stub
				stub.setVisibility(View.GONE);
			}
		}

		// Connect buttons to controls
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		// The recycler must be in the layout; later code calls it without null checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// Set some recyclerview parameters
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (activityIndex == -1) {
			String[] parentClassNames = getResources().getStringArray(
					R.array.activity_000_classes);
			String thisClassName = this.getClass().getName();
			String prefix = getPackageName() + ".";
			activityIndex = -1;
			for (int i = 0, n = parentClassNames.length; i < n; i++) {
				// A match needs the full class name to equal the application package name plus a
				// dot plus the array entry, so entries are stored without that prefix.
				if (thisClassName.equals(prefix + parentClassNames[i])) {
					activityIndex = i;
					break;
				}
			}
		}

		// Reconnect to saved state
		boolean needGetInfo = false;
		// Every key read here is written by onSaveInstanceState under the same spelling, including
		// "LastBad7Html".
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				needGetInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState
					.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is shown at once, before any service connection can update it.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;
		// With no load in progress, an expandable playlist is loaded from the saved file and
		// anything else is built in place. While the manager is busy, its result will arrive as a
		// broadcast, so only the refresh state is set up here.
		if (!Radio12224_PlaylistManager.isLoadingOrExpanding(this)) {
			// Nothing is loading: either load the saved playlist or build a
			// new one
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable) {
				// The saved file may be up to one day old; while an info dialog or fetch is being
				// restored, 0 is passed instead.
				needRefreshAction = true;
				// While a track info dialog is open or a fetch was running when the state was
				// saved, 0 is passed instead.
				loadPlaylist(!showingTrackInfo && !needGetInfo ? DateUtils.DAY_IN_MILLIS
						: 0L);
			} else {
				// Playlist built locally when it cannot be expanded, then shown straight away with
				// refreshList.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.name = "Radio12224/radio_playlist_220709_137436_12224";
				builder = builder.setContext(this);
				builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				builder.order = getPlaylistMode();
				builder.defaultRepeat = Playlist.RepeatMode.OFF;
				builder.ownerClass = this.getClass().getName();
				playlist = builder.build();
				refreshList();
			}
		} else {
			// Something is loading or expanding
			if (savedInstanceState == null) {
				// On a fresh start with a load in progress there is no saved state to take these
				// flags from, so they are computed again.
				playlistExpandable = Playlist.isExpandable(this);
				needRefreshAction = playlistExpandable;
			}
			// An ongoing expand shows the refresh animation until PLAYLIST_EXPANDED or ERROR
			// arrives.
			if (Radio12224_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Find the content ad holder
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

		// Load the ads
		AdManager.loadAds(this, contentAdLayout);

		// Remember the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// -1 asks applyToolbarColor for the theme colour; onToolbarSwatchReady may later pass a
		// palette colour.
		applyToolbarColor(-1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS:
			// Coming back from the system write-settings screen, the tone request goes on to the
			// storage permission step if writing is now allowed; otherwise it is dropped.
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingItemIndex != -1) {
					requestStorageAndSetTone(pendingType, pendingItemIndex);
				}
			} else {
				pendingType = -1;
				pendingItemIndex = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the activity's
	 * playlist with the manager's current one, NOT_LOADED falls back to expanding from resources,
	 * and ERROR stops the refresh animation for expand errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// A saved playlist was loaded
				boolean playNow = true;
				// Evaluated as "no service, or (service has a playlist that is not the same as
				// ours)", against the old playlist before it is replaced; playNow is true when the
				// service has no list or already holds this one.
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					playNow = false;
				}

				// Repeat is reset to OFF on every load, while the order comes from the stored
				// preference.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				// Keep a reference to this playlist
				Playlist newPlaylist = Radio12224_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = order;

					// Connect to the audio player (keeping player state, pos)
					mergePlaylist(playlist);

					// refreshList runs after mergePlaylist so that a track-0 start decided there
					// sees the service's merged state.
					refreshList();
					// The loaded list is written back at once.
					savePlaylist();

					// Hand the new list to the audio service
					if (playNow) {
						// Handing the list over again here covers the case where mergePlaylist
						// returned early.
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updateNowPlaying();
					// A paused service resumes the blinking time display after the list is
					// replaced.
					if (audioService != null && isPlayingThisPlaylist()) {
						if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
							startBlinking();
						}
					}
				}
			} else if ("com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// Expand into a new playlist
				reloadPlaylist();
			} else if ("com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// A playlist was expanded
				boolean playNow = true;
				if (audioService == null
						|| audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSameAs(playlist)) {
					playNow = false;
				}

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.PlaylistOrder order = getPlaylistMode();

				// Keep a reference to this playlist
				Playlist newPlaylist = Radio12224_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = order;

					// Connect to the audio player (keeping player state, pos)
					mergePlaylist(playlist);

					refreshList();

					// Hand the new list to the audio service
					if (playNow) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// Runs even when the manager had no playlist to hand over.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
				// Nothing to do
			} else if ("com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String statusStr = intent
						.getStringExtra("com.mivorio.dev137436.app220709.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// The status string must name a LoadState constant, otherwise valueOf throws;
					// only ERROR_EXPANDING changes anything here.
					LoadState loadState = LoadState.valueOf(statusStr);
					switch (loadState) {
					default:
						break;

					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev137436.app220709.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Reflects the audio service's broadcasts in the control bar, but only while the service is
	 * playing this activity's playlist; broadcasts about another playlist are ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		// State change and error broadcasts
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingThisPlaylist()) {
				if ("com.mivorio.dev137436.app220709.broadcast.STATE_CHANGED".equals(action)) {
					String stateStr = intent
							.getStringExtra("com.mivorio.dev137436.app220709.extra.STATE");
					int playerType = intent
							.getIntExtra(
									"com.mivorio.dev137436.app220709.extra.PLAYER_TYPE",
									0);
					// The STATE extra must hold a PlaybackState name; a missing or unknown value
					// makes valueOf throw.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
					switch (state) {
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					// The seek bar is only looked up here; the Preparing case and position updates
					// use it only when it has already been found.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// The title is blanked on stop unless it is the no_track placeholder,
						// which stays visible.
						if (statusText != null
								&& !statusText
										.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					// Paused shows the play button and starts the blinking time display.
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// Rows are redrawn after every state change so they can reflect the new state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev137436.app220709.broadcast.POSITION_CHANGED".equals(action)) {
					// The seek bar and time text follow the service's position; the time text is
					// updated even without a seek bar.
					if (seekBar != null) {
						int position = intent
								.getIntExtra("com.mivorio.dev137436.app220709.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setTimeText(TimeFormat.format(position));
					} else {
						final int pos = intent
								.getIntExtra("com.mivorio.dev137436.app220709.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormat.format(pos));
					}
				} else if ("com.mivorio.dev137436.app220709.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
					String text = intent
							.getStringExtra("com.mivorio.dev137436.app220709.extra.NOW_PLAYING_TEXT");
					// Empty text shows the placeholder; once playback has stopped, a new text
					// blanks the title unless the placeholder is already shown.
					if (text == null || text.length() == 0) {
						text = getString(R.string.no_track);
					} else if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
					setTrackTitle(text);
				} else if ("com.mivorio.dev137436.app220709.broadcast.TRACK_CHANGED".equals(action)) {
				} else if ("com.mivorio.dev137436.app220709.broadcast.ERROR".equals(action)) {
					// An error message from the service replaces the track title.
					String errorStr = intent
							.getStringExtra("com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE");
					if (errorStr != null) {
						setTrackTitle(errorStr);
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Reconciles the cache service's per-url entries with the playlist and player on a background
	 * thread, and redraws the list afterwards if anything changed. The activity field must be set
	 * before execute.
	 */
	final class CacheStatusTask extends AsyncTask {
		Radio12224 activity;

		/**
		 * Each loop checks isCancelled, so cancel(true) from runCacheStatusTask or onStop ends the
		 * scan early.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			final Playlist p = activity.playlist;
			AudioCacheService audioCache = activity.audioCacheService;
			AudioService audioService = activity.audioService;
			if (p != null && audioCache != null) {
				// Mounted read-only storage also counts as usable, so completed files there are
				// not marked as missing.
				String state = Environment.getExternalStorageState();
				// Read-only media counts as usable too, so it does not mark completed
				// files as missing.
				boolean canWriteToCache = Environment.MEDIA_MOUNTED
						.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				// Queued downloads are only started when NetworkChecker reports the network as
				// available.
				boolean canDownload = NetworkChecker.isAvailable();
				if (audioService != null) {
					// See if current item is part of active playlist
					boolean isPlaylistPlaying = p.isSameAs(audioService
							.getPlaylist());
					// When another playlist is playing, an empty item stands for the playing item
					// so that no row matches; the match compares normalised urls ignoring case.
					AudioItem playingItem = isPlaylistPlaying ? audioService
							.getCurrentItem() : AudioItem.emptyItem();
					int count = p.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String itemUrl = item.url;
							boolean isThisItemPlaying = playingItem != null && item.url != null
									&& playingItem.url != null
									&& AudioItem
											.normalizeUrl(item.url)
											.equalsIgnoreCase(
													AudioItem
															.normalizeUrl(playingItem.url));

							// See if item is cached
							if (audioCache.contains(itemUrl)) {
								// A completed entry whose file cannot be reached is marked not
								// completed through putBoolean, so its row no longer shows a
								// cached copy.
								CacheItem cacheItem = audioCache.getItem(itemUrl);
								if (cacheItem.completed) {
									if (!canWriteToCache
											|| !activity.isCachedFileAvailable(itemUrl)) {
										// File is cached but not accessible
										audioCache.putBoolean(itemUrl, false);
										changed = true;
									}
								}
								// Queued, downloadable, non-live items start downloading; entries
								// left marked playing or streaming for an item that is not
								// actually playing are reset to STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (canDownload
										&& cacheState == CacheItem.CacheState.QUEUED) {
									// Item was queued and downloading is
									// possible now: start the download
									if (item.isDownloadable()
											&& !item.streamInfo.isLive()) {
										audioCache.download(item.url, false,
												false);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
										&& !(isPlaylistPlaying && isThisItemPlaying)) {
									// Item is zombie-playing or zombie-streaming
									// Change back to stopped
									audioCache.putItem(itemUrl,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The item the service is on gets STREAMING, PLAYING or PAUSED from
							// the live service state; a service that is neither playing nor paused
							// leaves the entry as it is.
							if (isPlaylistPlaying && isThisItemPlaying) {
								// This item is the one the audio service has
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										// We are streaming it now
										audioCache.putItem(itemUrl,
												CacheItem.CacheState.STREAMING);
										changed = true;
									} else {
										// We are playing it now
										audioCache.putItem(itemUrl,
												CacheItem.CacheState.PLAYING);
										changed = true;
									}
								} else if (audioService.isPaused()) {
									// Paused this item.
									audioCache.putItem(itemUrl,
											CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the completed-but-missing check applies.
					int count = p.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = p.getItem(i);
						if (item != null) {
							String itemUrl = item.url;

							// See if item is cached
							if (audioCache.contains(itemUrl)
									&& audioCache.getItem(itemUrl).completed
									&& (!canWriteToCache
											|| !activity.isCachedFileAvailable(itemUrl))) {
								// File is cached but not accessible
								audioCache.putBoolean(itemUrl, false);
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean result tells onPostExecute whether any entry was rewritten.
			return Boolean.valueOf(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only for a scan that finished uncancelled and changed something.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changedResult = (Boolean) result;
			if (!this.isCancelled() && changedResult
					&& activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Created when the activity is constructed, so posted runnables run on the activity's thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Written from the server fetch callback and read by isNewStatus; it is kept in the saved
	 * state as well.
	 */
	volatile String lastBadHtml;
	/**
	 * Updates the seek bar, when present, and the time text from the service position, and reposts
	 * itself after 1000 ms while the service is still playing. A position of -1 shows "0:00".
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			final AudioService s = audioService;
			if (s != null) {
				if (seekBar != null) {
					int pos = s.getPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormat.format(pos));
					} else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					if (s.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				} else {
					int pos = s.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormat.format(pos));
					} else {
						setTimeText("0:00");
					}
					if (s.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	/**
	 * The binder carries a reference to the service object. On connect the display is refreshed,
	 * then the service either receives this playlist (when it has none or an empty one) or, if it
	 * already holds the same list, the activity and adapter switch to the service's own object so
	 * both share one state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			final AudioService s = (AudioService) binder.serviceRef.get();
			audioService = s;
			serviceBound = true;
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
					startBlinking();
				}
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// An empty or missing service playlist takes ours without autoplay; a service
				// holding another playlist is left alone.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Audio service has no list: give it ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else {
					// Reconnect to current list
					if (playlist.isSameAs(servicePlaylist)) {
						// Sync state
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						TrackListAdapter adapter = (TrackListAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				// A pending first-track start waits for the connection, because playTrackAt needs
				// the service.
				if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}
		}

		// Only the flag is cleared; audioService still points at the old object, which playTrackAt
		// uses to decide whether to rebind.
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Gives the cache service this activity's cache file and then runs the cache scan. If the
	 * service has a different file open, the new name goes into pendingFile and the open file is
	 * saved first; the same file clears pendingFile; with no file open the new one is loaded at
	 * once.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			final AudioCacheService s = (AudioCacheService) binder.serviceRef.get();
			audioCacheService = s;
			cacheBound = true;
			String cacheFile = "Radio12224_cache.dat";
			if (cacheFile.length() > 0) {
				if (s.cacheFileName != null && s.cacheFileName.length() != 0) {
					if (!cacheFile.equals(s.cacheFileName)) {
						// Switch caches once the current one is closed
						s.pendingFile = cacheFile;
						s.saveCache(s.cacheFileName);
					} else {
						s.pendingFile = "";
					}
				} else {
					s.loadCache(cacheFile);
				}
			}
			runCacheStatusTask();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheHandle = null;
		}
	};

	private boolean blinkVisible = false;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private SeekBar seekBar;
	/**
	 * Each tick flips the time view between visible and invisible; INVISIBLE keeps its space so
	 * the layout does not shift. Tick scheduling is handled by startBlinking and stopBlinking.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Play, pause and stop go to the service as intents. Previous and next use the service only
	 * while it plays this playlist, and otherwise just move the selection in the local list and
	 * redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent ni = new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					// The current index is sent, or 0 when there is no playlist; player type 3
					// matches the playerType set everywhere else in this activity.
					ni.putExtra(
							"com.mivorio.dev137436.app220709.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					ni.putExtra(
							"com.mivorio.dev137436.app220709.extra.PLAYER_TYPE",
							3);
					startService(ni);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent ni = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(ni);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent ni = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(ni);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent ni = new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass());
					startService(ni);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No playlist
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent ni = new Intent(audioService.getNextAction(), null,
							this, audioService.getClass());
					startService(ni);
				} else {
					Playlist p = playlist;
					if (p != null) {
						p.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						// No playlist
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles the order against getPlaylistMode, so a stored preference decides the
				// current state even before the playlist loads.
				if (getPlaylistMode() == Playlist.PlaylistOrder.SEQUENTIAL) {
					setPlaybackMode(Playlist.PlaylistOrder.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaybackMode(Playlist.PlaylistOrder.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
				// as OFF.
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	@Override
	public void onTrackClicked(int position) {
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	/**
	 * Each entry is added with its action as group id and the row position as item id, which
	 * onContextItemSelected decodes. Tone and share entries appear only when their flags are set,
	 * and the ringtone entry also needs telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem item = playlist.getItem(position);
				if (item != null) {
					menu.setHeaderTitle(item.title);
					menu.add(MENU_CONTEXT_TRACK_INFO, position, 0,
							R.string.audio_context_menu_track_info);
				} else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && hasTelephony()) {
					menu.add(MENU_CONTEXT_RINGTONE, position, 0,
							R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(MENU_CONTEXT_NOTIFICATION_SOUND, position, 0,
							R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(MENU_CONTEXT_ALARM_SOUND, position, 0,
							R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(MENU_CONTEXT_SHARE, position, 0,
							R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean found = true;
		// The item id is the row position; -1 means it did not come from the track menu and goes
		// to the superclass.
		int position = aItem.getItemId();
		if (position != -1) {
			AudioItem item;
			switch (aItem.getGroupId()) {
			case MENU_CONTEXT_RINGTONE: {
				if (ringtoneEnabled) {
					// Tone requests go through the write-settings check first, then the storage
					// permission, before setItemAsTone runs.
					if (canWriteSettings()) {
						requestStorageAndSetTone(MENU_CONTEXT_RINGTONE,
								position);
					} else {
						requestWriteSettingsPermission(MENU_CONTEXT_RINGTONE,
								position);
					}
				}
				break;
			}
			case MENU_CONTEXT_NOTIFICATION_SOUND: {
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetTone(
								MENU_CONTEXT_NOTIFICATION_SOUND, position);
					} else {
						requestWriteSettingsPermission(
								MENU_CONTEXT_NOTIFICATION_SOUND, position);
					}
				}
				break;
			}
			case MENU_CONTEXT_ALARM_SOUND: {
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestStorageAndSetTone(MENU_CONTEXT_ALARM_SOUND,
								position);
					} else {
						requestWriteSettingsPermission(
								MENU_CONTEXT_ALARM_SOUND, position);
					}
				}
				break;
			}
			case MENU_CONTEXT_SHARE: {
				Intent sharingIntent = null;
				if (shareEnabled) {
					Playlist p = playlist;
					if (p != null) {
						item = p.getItem(position);
						if (item != null) {
							String titleToShare = formatTrackTitle(item);
							// Share text follows formatTrackTitle, with the activity label as the
							// fallback.
							if (titleToShare.length() == 0) {
								titleToShare = getString(
										R.string.listening_to,
										ActivityLabels.getLabel(this,
												activityIndex));
							}

							sharingIntent = new Intent(Intent.ACTION_SEND);
							sharingIntent.setType("text/plain");
							sharingIntent.putExtra(Intent.EXTRA_TEXT,
									titleToShare);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
				if (sharingIntent != null) {
					startActivity(sharingIntent);
				}
				break;
			}
			// Only the item is recorded here; onPrepareDialog starts the fetch when the working
			// dialog is shown.
			case MENU_CONTEXT_TRACK_INFO: {
				Playlist p = playlist;
				if (p != null) {
					item = p.getItem(position);
					if (item != null) {
						// Pass information on to worker
						pendingTrackItem = item;

						// The worker is started when the dialog is prepared
						showDialog(DIALOG_WORKING);
					}
				}
				break;
			}
			case MENU_CONTEXT_DOWNLOAD: {
				Playlist p = playlist;
				if (p != null) {
					item = p.getItem(position);
					if (item != null) {
						if (item.isDownloadable() && !item.streamInfo.isLive()) {
							String downloadUrl = item.url;
							// With the cache service bound it downloads directly; otherwise the
							// service is started with a DOWNLOAD intent. This menu entry asks for
							// autoplay, the next one does not.
							if (audioCacheService != null) {
								audioCacheService.download(downloadUrl, false,
										true);
							} else {
								// Cache service not bound: start it with a
								// download request
								Intent intent = new Intent(
										"com.mivorio.dev137436.app220709.AudioCache.action.DOWNLOAD",
										null, this.getApplicationContext(),
										AudioCacheService.class);
								intent.putExtra(
										"com.mivorio.dev137436.app220709.extra.FROM_URI",
										downloadUrl);
								intent.putExtra(
										"com.mivorio.dev137436.app220709.extra.AUTOPLAY",
										true);
								startService(intent);
							}
						}
					}
				}
				break;
			}
			case MENU_CONTEXT_DOWNLOAD_NO_PLAY: {
				Playlist p = playlist;
				if (p != null) {
					item = p.getItem(position);
					if (item != null && item.isDownloadable()
							&& !item.streamInfo.isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(item.url, false, false);
						} else {
							// Cache service not bound: start it with a
							// download request
							Intent intent = new Intent(
									"com.mivorio.dev137436.app220709.AudioCache.action.DOWNLOAD",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev137436.app220709.extra.FROM_URI",
									item.url);
							intent.putExtra(
									"com.mivorio.dev137436.app220709.extra.AUTOPLAY",
									false);
							startService(intent);
						}
					}
				}
				break;
			}
			case MENU_CONTEXT_CANCEL_DOWNLOAD: {
				Playlist p = playlist;
				AudioCacheService s = audioCacheService;
				if (p != null && s != null) {
					item = p.getItem(position);
					if (item != null) {
						String url = item.url;
						if (s.cache != null && url != null
								&& url.length() > 0) {
							// A cancel request goes to FileDownloader only when the cache reports
							// the url as downloading.
							CacheItem.CacheState state = s.cache.getItemType(url);
							if (state != CacheItem.CacheState.QUEUED
									&& state == CacheItem.CacheState.DOWNLOADING) {
								Intent intent = new Intent(
										"com.mivorio.dev137436.app220709.FileDownloader.action.CANCEL",
										null, s.getApplicationContext(),
										FileDownloader.class);
								intent.putExtra(
										"com.mivorio.dev137436.app220709.extra.FROM_URI",
										url);
								s.startService(intent);
							}
						}
					}
				}
				break;
			}
			case MENU_CONTEXT_PLAY_STREAM: {
				playTrackAt(position);
				break;
			}
			case MENU_CONTEXT_PLAY_STREAM_NO_CACHE: {
				playTrackAt(position);
				break;
			}
			// Pause and stop act only when the service is playing this playlist and the row is
			// playable; the action goes to the service, not to the row itself.
			case MENU_CONTEXT_PAUSE: {
				Playlist p = playlist;
				if (audioService != null && p != null && isPlayingThisPlaylist() && p.isPlayableAt(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String actionStr = audioService.getPauseAction();
					Intent ni = new Intent(actionStr, null, this,
							audioService.getClass());
					startService(ni);
				}
				break;
			}
			case MENU_CONTEXT_STOP: {
				Playlist p = playlist;
				if (audioService != null && p != null && isPlayingThisPlaylist() && p.isPlayableAt(position)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					String actionStr = audioService.getStopAction();
					Intent ni = new Intent(actionStr, null, this,
							audioService.getClass());
					startService(ni);
				}
				break;
			}
			case MENU_CONTEXT_RESET: {
				Playlist p = playlist;
				if (audioService != null && p != null) {
					boolean changed;
					// Reset rewinds the service's current track only when it plays this list, and
					// clears the url's stored int in the cache whenever the cache service is
					// bound; the rows are redrawn when either happened.
					if (isPlayingThisPlaylist() && p.isPlayableAt(position)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.resetCurrent();
						if (audioCacheService != null) {
							audioCacheService.putInt(p.getItemUrl(position), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.putInt(p.getItemUrl(position), 0);
						changed = true;
					} else {
						changed = false;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached file through the bound service, or by starting the cache service
			// with a DELETE intent.
			case MENU_CONTEXT_DELETE_FILE: {
				Playlist p = playlist;
				if (p != null) {
					item = p.getItem(position);
					if (item != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(item.url);
						} else {
							// Delete cached file
							Intent intent = new Intent(
									"com.mivorio.dev137436.app220709.AudioCache.action.DELETE",
									null, this.getApplicationContext(),
									AudioCacheService.class);
							intent.putExtra(
									"com.mivorio.dev137436.app220709.extra.FROM_URI",
									item.url);
							startService(intent);
						}
					}
				}
				break;
			}
			default:
				found = false;
			}
		} else {
			found = false;
		}
		if (!found) {
			found = super.onContextItemSelected(aItem);
		}
		return found;
	}

	/**
	 * Cancels the fetch without touching the dialogs.
	 */
	void killTrackInfoFetcher() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
	}

	/**
	 * Binds the media player service, starting it if needed.
	 */
	void initPlayer() {
		// Guarded by both flags so repeated onStart calls make a single bind; BIND_AUTO_CREATE
		// creates the service without startService.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent ni = new Intent(
					"com.mivorio.dev137436.app220709.audio.action.START", null, this,
					AudioService.class);
			ni.putExtra("com.mivorio.dev137436.app220709.extra.PLAYER_TYPE",
					3);
			bindService(ni, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * Unbinds for both a pending and a connected bind, which keeps the flags in step with
	 * bindService calls.
	 */
	void killPlayer() {
		if (serviceBound || bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The fetch is cancelled after super.onDestroy so no late result posts a dialog for this
		// instance.
		killTrackInfoFetcher();
		pendingTrackItem = null;

		audioService = null;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Stored in playMode on each start.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Start the media player service
		initPlayer();
		// The cache service is bound here and unbound in onStop; cacheBindRequested lets onStop
		// unbind even before the connection arrives.
		if (!cacheBound) {
			cacheBindRequested = true;
			bindService(new Intent(this, AudioCacheService.class),
					audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up the receiver to receive broadcasts from the audio player
		// service
		IntentFilter filter;
		// Each receiver is created only when its field is null, so it is registered once per
		// start, and it is registered with the app's broadcast permission so only senders holding
		// it reach it.
		if (audioServiceReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev137436.app220709.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev137436.app220709.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev137436.app220709.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev137436.app220709.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev137436.app220709.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
			}
		}

		if (setRingtoneReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev137436.app220709.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
			}
		}

		// The playlist manager's results for loads started in onCreate arrive here, so this
		// registration must happen before they are sent.
		if (playlistManagerReceiver == null) {
			filter = new IntentFilter(
					"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
					"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
					"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
					"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
					"com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
			}
		}
		// Refreshes the display for a service that was already bound.
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves only expandable playlists and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Radio12224_PlaylistManager.isSavingOrExpanding(this)) {
			// Activity is unloading. Try to save the playlist.
			savePlaylist();
		}
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinding here pairs with the binds made in onStart.
		killPlayer();
		// Unbinds also when the connection has not arrived yet or was lost.
		if (cacheBound || cacheBindRequested) {
			unbindService(audioCacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Clearing these references makes updateNowPlaying set the title again after the next
		// start.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onPause() {
		// The scroll row is saved on every pause, so refreshList can restore it later.
		super.onPause();

		// Save the current ListState
		saveListState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// After a restart, an expanded state from the manager triggers a fresh expand, and a saved
		// state a load of a file up to one day old.
		if (playlistExpandable) {
			AdManager.onActivityRestart();

			LoadState loadState = Radio12224_PlaylistManager.readStatus(this);
			if (loadState == LoadState.EXPANDED) {
				reloadPlaylist();
			} else if (loadState == LoadState.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Call super implementation
		super.onSaveInstanceState(outState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live view only while the info dialog is open;
		// otherwise the last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks that a configuration change is retaining an instance; onPause clears the mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onToolbarSwatchReady(int overlayColor, int palette) {
		// -1 means no overlay colour, which leaves the controls background unchanged; the palette
		// is passed on, where -1 falls back to the theme colour.
		if (overlayColor != -1) {
			toolbarColor = overlayColor;

			LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(palette);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Call super implementation
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Uses the shared checker with the key "material".
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio12224_activity_title);
	}

	/**
	 * Request codes are the tone menu constants set by requestStorageAndSetTone. The tone is set
	 * only for a granted first result, and the pending request is cleared in every case, granted
	 * or not.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case MENU_CONTEXT_RINGTONE: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		}
		case MENU_CONTEXT_NOTIFICATION_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsTone(pendingItemIndex,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		}
		case MENU_CONTEXT_ALARM_SOUND: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setItemAsTone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// Reached for every request code, including those passed to the superclass.
		pendingType = -1;
		pendingItemIndex = -1;
	}
}
