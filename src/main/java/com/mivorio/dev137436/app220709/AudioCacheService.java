/*
 * Keeps an in-memory map of audio cache entries keyed by source URI and offers it both to bound
 * clients, through CacheStore methods that forward to the map, and to callers that start the
 * service with action intents. Downloading, saving and loading are handed to the FileDownloader,
 * AudioCacheSaver and AudioCacheLoader services through startService, and their results come back
 * as permission-protected broadcasts that three inner receivers turn into item state changes and
 * AudioCache broadcasts. Each item change in the map passes through a relay listener that
 * broadcasts STATUS_CHANGE and then notifies the bound client's listener. The savingFile and
 * loadingFile fields hold the latest save and load requests, so a repeat request for the same file
 * is dropped and result broadcasts for other files are ignored, and pendingFile is loaded once a
 * save ends.
 */
package com.mivorio.dev137436.app220709;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each CacheStore method forwards to the wrapped cache, so a bound client uses the same interface
 * as the map itself and gets neutral defaults once the map has been released.
 */
public class AudioCacheService extends Service implements CacheStore {
    /**
     * Name of the cache file whose contents were last loaded successfully; onDestroy saves back to
     * it, and while it is still empty the length check in saveCache makes that save do nothing.
     */
    String cacheFileName = "";
    /**
     * File to load once the current save ends; it is cleared when loadCache starts it or when a
     * LOADED broadcast for it arrives.
     */
    String pendingFile = "";


    /**
     * Backing map; it is replaced whole by the loader's LOADED result and set to null in
     * onDestroy, which is why every forwarding method checks it for null first.
     */
    CacheStore cache = new AudioCacheMap();
    /**
     * Bound client's listener, called after the STATUS_CHANGE broadcast for each item change; it
     * may be null.
     */
    private CacheListener listener;
    private final Handler handler = new Handler();

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * True from the moment a save is handed to AudioCacheSaver until a SAVED, CANCELLED or ERROR
     * broadcast for savingFile arrives.
     */
    private boolean saving;
    private String savingFile;
    /**
     * Same pairing as saving and savingFile, but for the latest load handed to AudioCacheLoader.
     */
    private boolean loading;
    private String loadingFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Gives clients a binder built around this service, so they call the CacheStore methods
        // below directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again after all have
        // unbound.
        return true;    // notify on rebind
    }

    @Override
    public void onCreate() {
        // Stored ahead of any download, since download asks NetworkChecker.isAvailable before
        // starting a transfer.
        NetworkChecker.context = getApplicationContext();
        // A null map or the shared EMPTY instance is swapped for a fresh map, so the relay is
        // never attached to the shared sentinel.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap();
        }
		// The relay broadcasts first and then notifies the bound client; the loader receiver
		// installs the same relay on a freshly loaded map, because that map replaces this one.
		this.cache.setListener(new CacheListener() {
            @Override
            public void onItemChanged(final String fileName, final CacheItem.CacheState state) {
                sendStatusChange(fileName, state);
                if (listener != null)
                    listener.onItemChanged(fileName, state);
            }
        });
        // The null checks keep a receiver from being registered twice; the permission argument
        // means only senders holding that permission reach the receiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
                // Save tracking starts clear, so the first saveCache call for any file passes its
                // duplicate check.
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter, "com.mivorio.dev137436.app220709.permission.BROADCAST", null);
                loading = false;
                loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is released, so a late result broadcast can no
        // longer touch a null cache.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Runs after savingFile has been reset, so the duplicate check cannot block this save, and
        // before the map is set to null, which saveCache requires; if no cache file was ever
        // loaded the name is empty and nothing is saved.
        saveCache(cacheFileName);

        if (this.cache != null) {
            // Detaches the relay so later changes to this map no longer broadcast through a
            // destroyed service.
            this.cache.setListener(null);
        }
        this.cache = null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        // Dispatches on the intent action; START only brings the service up, and SET_ITEM is
        // accepted but does nothing.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.START")) {
            // empty. Just to start service.
        } else if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
            // An absent or empty FILENAME extra falls back to the default file, so a SAVE_CACHE
            // intent without extras saves to com.mivorio.dev137436.app220709_cache.dat.
            saveCache((filename == null || filename.length() == 0) ? "com.mivorio.dev137436.app220709_cache.dat" : filename);
        } else if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
            loadCache((filename == null || filename.length() == 0) ? "com.mivorio.dev137436.app220709_cache.dat" : filename);
        } else if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.DOWNLOAD")) {
            // The OVERWRITE and AUTOPLAY extras default to false when absent; a missing FROM_URI
            // gives null, which download rejects.
            download(intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev137436.app220709.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev137436.app220709.extra.AUTOPLAY", false));
        } else if (action.equals("com.mivorio.dev137436.app220709.AudioCache.action.DELETE")) {
            delete(intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI"));
        }
        // START_NOT_STICKY keeps the system from recreating the service after it is killed just to
        // deliver a null intent.
        return Service.START_NOT_STICKY;
    }

    // Binding method
    @Override
    public final CacheItem getItem(final String path) {
        // After onDestroy the map is null, so lookups return CacheItem.empty() rather than
        // throwing.
        return (this.cache != null) ? this.cache.getItem(path) : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return (this.cache != null) ? this.cache.getDirectory() : "";
    }

    @Override
    public final void setListener(final CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void putInt(final String path, final int value) {
        if (this.cache != null) {
            this.cache.putInt(path, value);
        }
    }

    @Override
    public final void putIntWithType(final String path, final int value, final CacheItem.CacheState type) {
        if (this.cache != null) {
            this.cache.putIntWithType(path, value, type);
        }
    }

    @Override
    public final void putItem(final String path, final CacheItem.CacheState state) {
        if (this.cache != null) {
            this.cache.putItem(path, state);
        }
    }

    @Override
    public final void putString(final String path, final String value) {
        if (this.cache != null) {
            this.cache.putString(path, value);
        }
    }

    @Override
    public final void putBoolean(final String path, final boolean value) {
        if (this.cache != null) {
            this.cache.putBoolean(path, value);
        }
    }

    /**
     * Returns true when the file is already cached or a download was started, and false for a null
     * or empty URI, a released map, or no network. Example: overwrite false, entry valid, file on
     * disk: the item is marked READY and ALREADY_IN_CACHE is broadcast with no network use. If
     * that file has been removed from disk, control falls through to a new download.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite true the cache check is skipped and the file is always fetched again
            // when the network is up.
            if (!overwrite && this.cache.isValid(fromUri)) {
                String path = this.cache.getStringValue(fromUri);
                File f = new File(path);
                if (f.exists()) {
                    this.cache.putItem(fromUri, CacheItem.CacheState.READY);

                    final Intent intent = new Intent();
                    intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI", fromUri);
                    intent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH", path);
                    intent.putExtra("com.mivorio.dev137436.app220709.extra.AUTOPLAY", autoplay);
                    sendBroadcast(intent);
                    return true;
                }
            }

            if (NetworkChecker.isAvailable()) {
                // Marked QUEUED before the downloader is started, so the item already exists when
                // the downloader's DOWNLOADING broadcast is checked with contains.
                this.cache.putItem(fromUri, CacheItem.CacheState.QUEUED);

                // make cache directory if it doesn't exist
                File directory = new File(this.cache.getDirectory());
                // The result of mkdirs is not checked; it only makes sure the directory exists
                // before a file is written into it.
                directory.mkdirs();

                // The map supplies the target path for this URI and records it, and the TO_PATH
                // extra reads it back from the map, so the downloader and later lookups share one
                // path.
                final String path = this.cache.getDefaultValue(fromUri);
                this.cache.putString(fromUri, path);

                // start the file download service.
                final Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH", this.cache.getStringValue(fromUri));
                downloadIntent.putExtra("com.mivorio.dev137436.app220709.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev137436.app220709.extra.AUTOPLAY", autoplay);
                downloadIntent.putExtra("com.mivorio.dev137436.app220709.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev137436.app220709.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(downloadIntent);
                return true;
            }
        }
        return false;
    }

    /**
     * Variant with an empty FILE extra, used when a failure carries no URI-specific message:
     * downloader errors without a message, and save or load errors.
     */
    final void sendError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILE", "");
        this.sendBroadcast(intent);
    }

    /**
     * The state goes out as its enum constant name, so receivers get a plain string in the STATUS
     * extra.
     */
    final void sendStatusChange(final String file, final CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.STATUS", state.name());
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    private void sendError(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    /**
     * Adds ERROR_MESSAGE; used for delete failures and for downloader errors that carry a message.
     */
    private void sendError(final String file, final String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILE", file);
        this.sendBroadcast(intent);
    }

    private void sendDeleted(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    private void sendDownloading(final String fromUri, final String toPath) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH", toPath);
        this.sendBroadcast(intent);
    }

    private void sendDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH", toPath);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.AUTOPLAY", autoplay);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast once AudioCacheSaver reports a save of the tracked file.
     */
    private void sendSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * Broadcast after a loaded map has replaced the current one.
     */
    private void sendLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    @Override
    public final boolean contains(final String path) {
        // False after the map has been released.
        return (this.cache != null) ? this.cache.contains(path) : false;
    }

    @Override
    public final boolean isValid(final String path) {
        return (this.cache != null) ? this.cache.isValid(path) : false;
    }

    @Override
    public final CacheItem.CacheState getItemType(final String path) {
        return (this.cache != null) ? this.cache.getItemType(path) : CacheItem.CacheState.NONE;
    }

    @Override
    public final String getStringValue(final String path) {
        return (this.cache != null) ? this.cache.getStringValue(path) : "";
    }

    @Override
    public final String getPath(final String toUri) {
        return (this.cache != null) ? this.cache.getPath(toUri) : "";
    }

    @Override
    public final String getDefaultValue(final String path) {
        return (this.cache != null) ? this.cache.getDefaultValue(path) : "";
    }

    /**
     * Skips a null or empty name, a released map, and a repeat request for the file already being
     * saved. The map travels as a parcelable extra, so the cast requires the cache to be an
     * AudioCacheMap; another CacheStore type would throw ClassCastException here.
     */
    final void saveCache(final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && this.cache != null && !cacheFileName.equals(savingFile)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            intent.putExtra("com.mivorio.dev137436.app220709.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
            intent.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", cacheFileName);
            saving = true;
            savingFile = cacheFileName;

            startService(intent);
        }
    }

    /**
     * Same guards as saveCache, but checked against loadingFile; the current map is left in place
     * until the loader's LOADED broadcast delivers a replacement.
     */
    final void loadCache(final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && this.cache != null && !cacheFileName.equals(loadingFile)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", cacheFileName);
            loading = true;
            loadingFile = cacheFileName;

            startService(intent);

            // A pending load for this file is now under way, so it is cleared to keep the saver
            // receiver from starting it again.
            if (cacheFileName.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Returns true whenever the entry is valid, even if its path is empty and nothing is done, and
     * false otherwise. The file is removed in the background; only a successful removal broadcasts
     * DELETED, and a failure leaves the entry unchanged and broadcasts an error.
     */
    public final boolean delete(final String fromUri) {
        if (this.cache != null && fromUri != null && fromUri.length() > 0) {
            if (this.cache.isValid(fromUri)) {
                final String path = this.cache.getStringValue(fromUri);
                if (path != null && path.length() > 0) {
                    final File f = new File(path);
                    if (f.exists()) {
                        // The callback updates the entry only after the task reports success, so a
                        // failed removal keeps the entry pointing at the file still on disk.
                        DeleteFileTask task = new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onResult(final boolean result) {
                                if (result) {
                                    cache.putBoolean(fromUri, false);
                                    cache.putItem(fromUri, CacheItem.CacheState.READY);
                                    sendDeleted(fromUri, path);
                                } else {
                                    // The error text comes from a string resource formatted with
                                    // the file path.
                                    final String message = getString(R.string.unable_to_delete_file, path);
                                    sendError(fromUri, message);
                                }
                            }
                        });
                        task.execute(path);
                    } else {
                        // The file is already gone from disk, so the entry is reset straight away
                        // and no DELETED broadcast is sent.
                        cache.putBoolean(fromUri, false);
                        cache.putItem(fromUri, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on URIs already in the map, so downloads that were not started through this cache
     * are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.TO_PATH");
                        cache.putItem(fromUri, CacheItem.CacheState.DOWNLOADING);
                        sendDownloading(fromUri, toPath);
                    }
                }
            }

            // Checked with a separate if rather than else if, but because the action can match
            // only one branch, no intent is handled twice.
            if ("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.TO_PATH");
                        // The boolean is set before the DOWNLOADED state, so a listener reacting
                        // to that state already sees the updated value.
                        cache.putBoolean(fromUri, true);
                        cache.putItem(fromUri, CacheItem.CacheState.DOWNLOADED);
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev137436.app220709.extra.AUTOPLAY", false);
                        sendDownloaded(fromUri, toPath, autoplay);
                    }
                }
            } else if ("com.mivorio.dev137436.app220709.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        // A cancelled download only changes the item state; no AudioCache
                        // broadcast is sent.
                        cache.putItem(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.mivorio.dev137436.app220709.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.contains(fromUri)) {
                        cache.putItem(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE");
                        // A non-empty message selects the overload that carries the URI and
                        // message; otherwise the generic ERROR with an empty FILE is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            sendError(fromUri, errorMessage);
                        } else {
                            sendError();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the saver and loader receivers when the tracked file's save or load is cancelled.
     */
    final void sendCancelled(final String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app220709.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev137436.app220709.extra.FILENAME", filename);
        this.sendBroadcast(intent);
    }

    /**
     * All three outcomes clear the save tracking and then start any pending load, so a queued load
     * begins only after the save has ended, whatever its result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                // A broadcast for a file other than savingFile is stale, because a newer save
                // replaced it, and is ignored.
                if (filename != null && filename.equals(savingFile)) {
                    sendSaved(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // load pending file
                        loadCache(pendingFile);
                        // Cleared here as well, because loadCache leaves pendingFile set when its
                        // guard skips the request, for example when that file is already loading.
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendCancelled(filename);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // load pending file
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app220709.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    sendError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // load pending file
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED replaces the whole map with the parceled one from the loader; CANCELLED and ERROR
     * only clear the load tracking and keep the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    // Recorded so that onDestroy saves the map back to the file it was loaded
                    // from.
                    cacheFileName = filename;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev137436.app220709.extra.AUDIO_CACHE");
                    if (filename.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The new map arrives without the relay, so it is attached again here; without
                    // it, item changes would produce no STATUS_CHANGE broadcasts and no client
                    // callbacks.
                    cache.setListener(new CacheListener() {
                        @Override
                        public void onItemChanged(final String fileName, final CacheItem.CacheState state) {
                            sendStatusChange(fileName, state);
                            if (listener != null) {
                                listener.onItemChanged(fileName, state);
                            }
                        }
                    });

                    sendLoaded(filename);
                    // Load tracking is cleared only after the new map and its relay are in place.
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendCancelled(filename);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app220709.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev137436.app220709.extra.FILENAME");
                if (filename != null && filename.equals(loadingFile)) {
                    sendError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }
}
