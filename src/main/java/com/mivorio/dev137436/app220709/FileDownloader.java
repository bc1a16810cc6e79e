/*
 * Downloads a URI to a file on the IntentService worker thread and reports each stage by
 * broadcast: DOWNLOADING, PROGRESS, ERROR, CANCELLED and DOWNLOADED. onHandleIntent reads the
 * extras and calls download. download picks the target file, holds a Wi-Fi lock, opens the
 * connection through HttpHelper and streams into the file with a DownloadTask as the progress
 * listener. Cancel intents are handled in onStartCommand on the main thread. That handler sets the
 * cancelled flags on the service and on currentTask, which the worker reads through onProgress and
 * after download returns.
 */
package com.mivorio.dev137436.app220709;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Download a file from URI.
 */
public class FileDownloader extends IntentService {

	/**
	 * The task of the download in progress. onStartCommand and onDestroy use it to flag that task
	 * as cancelled.
	 */
	DownloadTask currentTask;
	
	/**
	 * Written by the worker thread in onHandleIntent and read in onStartCommand on the main
	 * thread, so volatile makes the current URI visible to the cancel check.
	 */
	private volatile String sourceUri;
	/**
	 * Set by a matching cancel or by onDestroy, and checked after download returns to send
	 * CANCELLED instead of DOWNLOADED.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * Listener handed to HttpHelper.downloadToFile. addBytes keeps a running byte count and
	 * onProgress broadcasts it.
	 */
	private final class DownloadTask implements HttpHelper.ProgressListener {
		volatile boolean cancelled;
		private String uri;
		private long bytesDownloaded;

		DownloadTask(String uri) {
			this.uri = uri;
		}

		/**
		 * Broadcasts progress as PROGRESS_BYTES and the running bytesDownloaded as TOTAL_BYTES,
		 * unless cancelled, and returns the cancelled flag so the caller learns of a cancel.
		 */
		@Override
		public final boolean onProgress(long progress) {
			if (!cancelled) {
				broadcastProgress(uri, progress, bytesDownloaded);
			}
			return cancelled;
		}

		@Override
		public final void addBytes(long numBytes) {
			bytesDownloaded += numBytes;
		}
	}

	/**
	 * Returns the target file on success or when an existing file is kept. Returns null on a null
	 * argument or an IOException, which is broadcast as ERROR first. If openConnection yields
	 * null, nothing is written but the file is still returned.
	 */
	private File download(String source, String destination,
			String acceptHeader, Collection<String> unacceptableMimeTypes,
			boolean overwrite) {

		if (source == null || destination == null)
			return null;

		File checkFile = new File(destination);
		if (checkFile.isDirectory()) {
			String filename = URLUtil.guessFileName(source, null, null);
			if (filename == null)
				throw new IllegalArgumentException(
						getString(R.string.unable_to_determine_filename));
			checkFile = new File(checkFile, filename);
		}

		// Without overwrite, an existing file is returned before any network access or broadcast.
		if (!overwrite && checkFile.exists())
			return checkFile;

		WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiManager.WifiLock wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL,
				"Mivorio-FileDownloader");
		try {
			if (wifiLock != null) {
				// Not reference-counted, so one release frees it. If acquire is unsupported, the
				// failure is logged and the download goes on without the lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}

			String downloadPath = checkFile.getAbsolutePath();
			broadcastDownloading(source, downloadPath);
			// Local copy for this call; the field lets the main thread flag the same task.
			DownloadTask currentTask = new DownloadTask(source);
			this.currentTask = currentTask;

			HttpURLConnection cn = HttpHelper.openConnection(source, acceptHeader, null,
					30000, 60000);
			if (cn != null) {
				if (unacceptableMimeTypes != null) {
					// FileNotFoundException is an IOException, so an unwanted content type takes
					// the catch path: ERROR broadcast, null returned.
					if (HttpHelper.hasContentTypeIn(cn, unacceptableMimeTypes)) {
						throw new FileNotFoundException(
								"Unacceptable content-type.");
					}
				}

				HttpHelper.downloadToFile(cn, checkFile, currentTask);
			}
		} catch (IOException e) {
			e.printStackTrace();
			broadcastError(source, e.getMessage());
			return null;
		} finally {
			if (wifiLock != null && wifiLock.isHeld())
				wifiLock.release();
		}
		return checkFile;
	}

	/**
	 * Like the other broadcast helpers, sends an implicit broadcast in the DEFAULT category keyed
	 * by the FROM_URI extra.
	 */
	private void broadcastDownloading(String fromUri, String toPath) {
		Intent broadcastIntent = new Intent();
		broadcastIntent
				.setAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADING");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI",
						fromUri);
		broadcastIntent.putExtra("com.mivorio.dev137436.app220709.extra.TO_PATH",
				toPath);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastProgress(String fromUri, long progress, long total) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI",
						fromUri);
		broadcastIntent.putExtra(
				"com.mivorio.dev137436.app220709.extra.PROGRESS_BYTES",
				progress);
		broadcastIntent.putExtra(
				"com.mivorio.dev137436.app220709.extra.TOTAL_BYTES", total);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastError(String fromUri, String message) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent
				.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI",
						fromUri);
		broadcastIntent
				.putExtra(
						"com.mivorio.dev137436.app220709.extra.ERROR_MESSAGE",
						message);
		sendBroadcast(broadcastIntent);
	}

	private void broadcastCancelled(String fromUri) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.CANCELLED");
		broadcastIntent
				.putExtra("com.mivorio.dev137436.app220709.extra.FROM_URI",
						fromUri);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Flags both the service and the running task so the worker stops through onProgress and
	 * reports CANCELLED.
	 */
	@Override
	public void onDestroy() {
		cancelled = true;
		if (currentTask != null)
			currentTask.cancelled = true;
		super.onDestroy();
	}

	/**
	 * Intents are handled one at a time on the worker thread. A cancel intent still reaches this
	 * queue after onStartCommand, so it is skipped here.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled by onStartCommand.
		if ("com.mivorio.dev137436.app220709.FileDownloader.action.CANCEL".equals(intent.getAction()))
			return;
		sourceUri = intent
				.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
		String targetPath = intent
				.getStringExtra("com.mivorio.dev137436.app220709.extra.TO_PATH");

		String acceptHeader = intent
				.getStringExtra("com.mivorio.dev137436.app220709.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent
				.getStringArrayListExtra("com.mivorio.dev137436.app220709.extra.UNACCEPTABLE_MIME_TYPES");
		// Overwrite defaults to true when the extra is absent.
		boolean overwrite = intent.getBooleanExtra(
				"com.mivorio.dev137436.app220709.extra.OVERWRITE", true);

		if (sourceUri == null || targetPath == null) {
			broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
			return;
		}

		File file = download(sourceUri, targetPath, acceptHeader,
				unacceptableMimeTypes, overwrite);
		// Checked before the file, so a cancelled download reports CANCELLED even when download
		// returned a file.
		if (cancelled) {
			broadcastCancelled(sourceUri);
			return;
		}
		if (file != null) {
			boolean autoplay = intent.getBooleanExtra(
					"com.mivorio.dev137436.app220709.extra.AUTOPLAY", false);

			String fromUri = sourceUri;
			String toPath = file.getAbsolutePath();
			Intent broadcastIntent = new Intent();
			broadcastIntent
					.setAction("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent
					.putExtra(
							"com.mivorio.dev137436.app220709.extra.FROM_URI",
							fromUri);
			broadcastIntent.putExtra(
					"com.mivorio.dev137436.app220709.extra.TO_PATH", toPath);
			broadcastIntent.putExtra(
					"com.mivorio.dev137436.app220709.extra.AUTOPLAY", autoplay);
			sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect while the worker is
	 * busy. A cancel without FROM_URI stops whatever is running, and an empty FROM_URI matches
	 * nothing. super still queues the intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.mivorio.dev137436.app220709.FileDownloader.action.CANCEL")) {
					String uri = intent
							.getStringExtra("com.mivorio.dev137436.app220709.extra.FROM_URI");
					if (uri == null
							|| (uri.length() > 0 && uri.equals(sourceUri))) {
						cancelled = true;
						if (currentTask != null)
							currentTask.cancelled = true;
						broadcastCancelled(sourceUri);
						stopSelf();
					}
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
