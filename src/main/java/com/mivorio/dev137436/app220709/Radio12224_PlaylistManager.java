/*
 * Runs playlist load, expand and save jobs one intent at a time on an IntentService worker thread.
 * Each finished job replaces the static current playlist and announces its result by broadcast.
 * Every status change is stored both in a volatile field and in SharedPreferences under "STATUS",
 * so other components can poll it through the static helpers while the service runs or after it
 * stops. Cancel intents are seen first in onStartCommand on the main thread, which sets flags that
 * the worker checks after each step. An expand needs a base playlist from an earlier load or from
 * setCurrentPlaylist, and it can go on to save.
 */
package com.mivorio.dev137436.app220709;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio12224_PlaylistManager extends IntentService {

    /**
     * Written on the main thread by a cancel intent and read by the worker, so it must stay
     * volatile. Once set, it stays set for the life of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * File object of the load or save in progress. Each job replaces it, and it is kept in a field
     * so onStartCommand and onDestroy can mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the current expand job, kept so a cancel intent can call cancel() on it while the
     * worker is building.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Last status passed to setStatus. Broadcasts copy its name into EXTRA_STATUS, so a status
     * must be set before a broadcast is sent.
     */
    private volatile LoadState status = LoadState.UNKNOWN;

    /**
     * Static, so it is shared by every instance of the service and by callers in the same process.
     * A successful load or expand replaces it, and ACTION_SAVE and ACTION_EXPAND read it.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Name of the SharedPreferences file that holds the persisted status.
     */
    final static String prefsKey = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager";

    // Actions
    final static String ACTION_LOAD = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.LOAD";
    final static String ACTION_SAVE = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.SAVE";
    final static String ACTION_EXPAND = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.EXPAND";
    final static String ACTION_CANCEL = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.action.CANCEL";

    // Broadcasts
    final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final static String BROADCAST_ERROR = "com.mivorio.dev137436.app220709.Radio12224.PlaylistManager.broadcast.ERROR";

    // Parameters
    final static String EXTRA_STATUS = "com.mivorio.dev137436.app220709.PlaylistManager.extra.STATUS";
    final static String EXTRA_FILENAME = "com.mivorio.dev137436.app220709.PlaylistManager.extra.FILENAME";
    final static String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app220709.PlaylistManager.extra.FILES_RES_ID";
    final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app220709.PlaylistManager.extra.TITLES_RES_ID";
    final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app220709.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app220709.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app220709.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app220709.PlaylistManager.extra.PLAYLIST_ID";

    final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app220709.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Radio12224_PlaylistManager() {
        super("Radio12224_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works when no service instance
     * exists. It returns UNKNOWN when there is no "STATUS" entry. A stored string that is not a
     * LoadState constant name makes Enum.valueOf throw IllegalArgumentException.
     */
    static LoadState readStatus(ContextWrapper context) {
        LoadState result = LoadState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * EXPANDING counts in both this helper and isSavingOrExpanding, because an expand job may
     * finish by saving.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return (status == LoadState.LOADING) || (status == LoadState.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return (status == LoadState.SAVING) || (status == LoadState.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        return (status == LoadState.EXPANDING);
    }

    /**
     * Lets a caller supply the playlist that a later ACTION_EXPAND or ACTION_SAVE works on,
     * without loading one from a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A job whose status is SAVING is left alone, so its write is not marked cancelled.
        // Otherwise an open or save still in progress is marked CANCELLED when the service is
        // destroyed.
        if (status != LoadState.SAVING) {
            if (playlistFile != null && (playlistFile.state == Playlist.PlaylistFile.FileState.OPENING || playlistFile.state == Playlist.PlaylistFile.FileState.SAVING)) {
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.phase == Playlist.PlaylistBuilder.ExpandPhase.PENDING || expander.phase == Playlist.PlaylistBuilder.ExpandPhase.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before anything else, so pollers see the job start even if
                // the filename turns out to be invalid.
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (86,400,000 ms). A value of zero or less turns the age check
                // in loadPlaylist off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips file access entirely and reports
                // ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                    // The loaded playlist is used only if no cancel arrived and neither the file
                    // nor the builder reports cancellation. A cancelled load leaves the status at
                    // LOADING inside loadPlaylist, and the else branch then turns it into
                    // CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced before the broadcast, so receivers
                            // that read getCurrentPlaylist see the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        } else {
                            // loadPlaylist has already set the status (STALE, NOT_FOUND or
                            // ERROR_LOADING), and EXTRA_STATUS carries it to listeners.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        setStatus(LoadState.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                // A local snapshot, so a setCurrentPlaylist call made during the build does not
                // change which playlist this run expands or reports.
                final Playlist basePlaylist = currentPlaylist;
                if (basePlaylist != null) {
                    final String basePlaylistId = basePlaylist.id;
                    // All four resource ids must be supplied. A missing extra leaves 0, which
                    // matches no resource, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag to be true and a filename that is not empty. A null
                    // filename still passes this test, but savePlaylist rejects it, so the run
                    // ends with ERROR_SAVING and an error broadcast.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before building starts skips the build and reports
                    // CANCELLED_EXPANDING at once.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is stored in the field before the build, so a cancel
                            // intent arriving during addTracks or build can reach it.
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The header fields are copied from the base playlist. The tracks
                                // come only from the four resource arrays, which addTracks
                                // combines before build creates the new playlist.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = basePlaylist.description;
                                builder.author = basePlaylist.author;
                                builder.imageUrl = basePlaylist.imageUrl;
                                builder.category = basePlaylist.category;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Builder cancellation takes priority: a playlist built after cancel() was
                    // called is discarded and never becomes current.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(LoadState.EXPANDED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // The save runs in the same worker call, so the status moves from EXPANDED
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // With no base playlist, the error broadcast carries neither a filename nor a
                    // playlist id.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current. A null playlist or filename ends in
                // ERROR_SAVING inside savePlaylist.
                setStatus(LoadState.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // This action is handled by onStartCommand().
            }
        }
    }

    /**
     * Returns a playlist only when the file loads, is neither cancelled nor failed, and is young
     * enough. Every other outcome returns null after setting STALE, NOT_FOUND or ERROR_LOADING,
     * except a cancelled load, which sets no status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist result = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // The time is taken before load, so the time spent reading the file does not count
                // toward the playlist's age.
                final long now = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                if (!this.playlistFile.isCancelled() && this.playlistFile.state != Playlist.PlaylistFile.FileState.FAILED) {
                    final long age = (now - this.playlistFile.timestamp);
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age is 90,000,000, which exceeds maxAge, so the result is STALE and
                    // null. A timestamp in the future gives a negative age and is also STALE,
                    // unless maxAge is 0 or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        result = new Playlist(this.playlistFile, this);
                        setStatus(LoadState.FRESH);
                    } else {
                        setStatus(LoadState.STALE);
                    }
                } else if (this.playlistFile.state == Playlist.PlaylistFile.FileState.FAILED) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadState.SAVING);
            // The file object wraps the playlist and is stored in the field so onStartCommand and
            // onDestroy can see the save.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            final Playlist.PlaylistFile file = this.playlistFile;
            try {
                if (file != null) {
                    file.state = Playlist.PlaylistFile.FileState.SAVING;
                    DataOutputStream out = null;
                    try {
                        // openFileOutput with MODE_PRIVATE writes to the app's private files
                        // directory and replaces any existing file of that name.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        file.write(out);
                        file.state = Playlist.PlaylistFile.FileState.COMPLETE;
                    } catch (IOException e) {
                        // The file is marked FAILED and the exception rethrown, so the outer catch
                        // leads to ERROR_SAVING and an error broadcast.
                        file.state = Playlist.PlaylistFile.FileState.FAILED;
                        throw e;
                    } finally {
                        // close sits in a nested finally so the stream is closed even if flush
                        // throws. An exception from either call reaches the outer catch.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }
                    // SAVED is set only after the stream has been flushed and closed without
                    // error.
                    setStatus(LoadState.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                // Returning here skips the error tail below, so that tail runs only for bad
                // arguments or a caught IOException.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadState.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set first, then the value is persisted with commit(), which writes
     * synchronously. A readStatus call in another component therefore sees the new status as soon
     * as this method returns.
     */
    private void setStatus(LoadState status) {

        this.status = status;

        SharedPreferences prefs = getSharedPreferences(prefsKey, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the current status field, so callers set the failure status before
     * calling this. The filename and playlist id are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }
}
