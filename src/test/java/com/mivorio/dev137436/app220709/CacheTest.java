/*
 * Tests the audio cache service, the file downloader and the ringtone service against an
 * HttpServer on a free loopback port. The server answers every path with 200 and four zero-filled
 * blocks of 8192 bytes. Paths ending in .html are typed text/html and all others audio/mpeg. Paths
 * starting with /slow block after each block until the release latch opens. AppHost supplies the
 * application, the cache and pump(), which runs the queued service work, and its broadcasts()
 * lists the status names that have been seen.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.RingtoneManager;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The audio cache, its downloads and the ringtone service, against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	/**
	 * Prefix shared by every extra name the services read.
	 */
	private static final String E = "com.mivorio.dev137436.app220709.extra.";
	private HttpServer server;
	private String base;
	/**
	 * Counted down once, by the cancel test or by stop(). Once it is open, every later await
	 * returns at once.
	 */
	private final CountDownLatch release = new CountDownLatch(1);
	private AppHost host;

	@Before
	public void serve() throws Exception {
		// Port 0 makes the system pick a free port. base is then built from the port that was
		// actually bound.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html" : "audio/mpeg");
			// A response length of 0 selects chunked encoding, so the client gets no
			// Content-Length and reads until the body closes.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				for (int i = 0; i < 4; i++) {
					out.write(new byte[8192]);
					out.flush();
					// The wait comes after the flush, so a /slow client has received its first
					// 8192 bytes before the handler blocks.
					if (exchange.getRequestURI().getPath().startsWith("/slow")) {
						release.await();
					}
				}
			} catch (Exception e) {
				// the client stopped reading
			}
		});
		// A cached pool keeps a /slow reply that is blocked in await from holding up other
		// requests.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new AppHost();
	}

	@After
	public void stop() {
		// The latch must open before the server stops, or a handler blocked in await would keep
		// its thread. stop(0) does not wait for exchanges to finish.
		release.countDown();
		server.stop(0);
	}

	/**
	 * Builds the action name under the AudioCache.action. prefix, sets one extra, and pumps until
	 * the service and its broadcasts are done.
	 */
	private void cacheAction(String action, String extra, String value) throws Exception {
		host.app.startService(new Intent("com.mivorio.dev137436.app220709.AudioCache.action." + action, null,
				host.app, AudioCacheService.class).putExtra(E + extra, value));
		host.pump();
	}

	@Test
	public void downloadCachesTheFileOnceAndDeleteRemovesIt() throws Exception {
		String url = base + "/track.mp3";
		cacheAction("DOWNLOAD", "FROM_URI", url);
		assertTrue(host.broadcasts().containsAll(java.util.Arrays.asList("DOWNLOADING", "DOWNLOADED")));
		File file = new File(host.cache.getStringValue(url));
		// The cached file holds the whole body: 4 × 8192 = 32768 bytes.
		assertEquals(4 * 8192, file.length());
		assertTrue(host.cache.isValid(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItemType(url));

		// A second download of a URL that is already cached is answered with ALREADY_IN_CACHE.
		cacheAction("DOWNLOAD", "FROM_URI", url);
		assertTrue(host.broadcasts().contains("ALREADY_IN_CACHE"));

		cacheAction("DELETE", "FROM_URI", url);
		assertTrue(host.broadcasts().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(host.cache.isValid(url));
	}

	@Test
	public void anHtmlReplyIsRefused() throws Exception {
		// The .html path is served as text/html. The cache refuses it and marks the entry ERROR,
		// so no DOWNLOADED is sent.
		String url = base + "/page.html";
		cacheAction("DOWNLOAD", "FROM_URI", url);
		assertTrue(host.broadcasts().contains("ERROR"));
		assertFalse(host.broadcasts().contains("DOWNLOADED"));
		assertEquals(CacheItem.CacheState.ERROR, host.cache.getItemType(url));
	}

	@Test
	public void anotherAppsBroadcastDoesNotReachTheCache() throws Exception {
		// Installing a second package lets createPackageContext return a context that sends as
		// that package.
		PackageInfo other = new PackageInfo();
		other.packageName = "org.example.other";
		shadowOf(host.app.getPackageManager()).installPackage(other);
		String url = base + "/track.mp3";
		// The entry is seeded as QUEUED so that a DOWNLOADED broadcast that gets through shows up
		// as a change of state.
		host.cache.putItem(url, CacheItem.CacheState.QUEUED);
		Intent downloaded = new Intent("com.mivorio.dev137436.app220709.FileDownloader.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(E + "FROM_URI", url);
		// Sent from the other package's context, the broadcast leaves the entry QUEUED. Sent from
		// the app itself, it marks the entry DOWNLOADED.
		host.app.createPackageContext(other.packageName, 0).sendBroadcast(downloaded);
		host.pump();
		assertEquals(CacheItem.CacheState.QUEUED, host.cache.getItemType(url));
		host.app.sendBroadcast(downloaded);
		host.pump();
		assertEquals(CacheItem.CacheState.DOWNLOADED, host.cache.getItemType(url));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		File target = new File(host.app.getCacheDir(), "slow.mp3");
		// onHandleIntent blocks on the slow reply, so it runs on its own thread and leaves the
		// test thread free to send CANCEL.
		FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
		Thread worker = new Thread(() -> downloader.onHandleIntent(new Intent()
				.putExtra(E + "FROM_URI", url).putExtra(E + "TO_PATH", target.getPath())));
		worker.start();
		// Waits up to 500 × 10 ms = 5 s for the first PROGRESS, so that the cancel arrives while
		// the download is running.
		for (int i = 0; i < 500 && !host.broadcasts().contains("PROGRESS"); i++) {
			Thread.sleep(10);
		}
		// Cancel goes through onStartCommand on the test thread while the worker is still inside
		// onHandleIntent.
		downloader.onStartCommand(new Intent("com.mivorio.dev137436.app220709.FileDownloader.action.CANCEL")
				.putExtra(E + "FROM_URI", url), 0, 2);
		// Opening the latch lets the server go on writing, so the worker's blocked read returns
		// and the worker can act on the cancel before join.
		release.countDown();
		worker.join();
		assertTrue(host.broadcasts().contains("CANCELLED"));
		assertFalse(host.broadcasts().contains("DOWNLOADED"));
		// A cancelled download leaves no file at its target path.
		assertFalse(target.exists());
	}

	@Test
	public void savedCacheLoadsBackTheSameEntries() throws Exception {
		String url = base + "/track.mp3";
		cacheAction("DOWNLOAD", "FROM_URI", url);
		// The store is kept from before the save. After LOAD_CACHE the cache holds a different
		// store instance that has the same entry and path.
		CacheStore saved = host.cache.cache;
		cacheAction("SAVE_CACHE", "FILENAME", "test_cache.dat");
		cacheAction("LOAD_CACHE", "FILENAME", "test_cache.dat");
		assertTrue(host.broadcasts().containsAll(java.util.Arrays.asList("SAVED", "LOADED")));
		assertNotSame(saved, host.cache.cache);
		assertTrue(host.cache.isValid(url));
		assertEquals(saved.getStringValue(url), host.cache.getStringValue(url));
	}

	/**
	 * Sends the item to SetRingtoneService as a notification sound, with an empty folder extra,
	 * and pumps until it finishes.
	 */
	private void setTone(AudioItem item) throws Exception {
		host.app.startService(new Intent(host.app, SetRingtoneService.class)
				.putExtra("com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.mivorio.dev137436.app220709.SetRingtoneService.AUDIO_FOLDER", "")
				.putExtra("com.mivorio.dev137436.app220709.SetRingtoneService.RINGTONE_TYPE",
						RingtoneManager.TYPE_NOTIFICATION));
		host.pump();
	}

	@Test
	public void aTrackBecomesTheNotificationSoundAndALiveStreamIsRefused() throws Exception {
		setTone(new AudioItem("Live", base + "/live", "", AudioItem.StreamInfo.LIVE));
		assertEquals("ERROR", host.broadcasts().get(host.broadcasts().size() - 1));

		setTone(new AudioItem("Chime", base + "/chime.mp3", "", AudioItem.StreamInfo.REMOTE));
		assertEquals("RINGTONE_SET", host.broadcasts().get(host.broadcasts().size() - 1));
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION);
		assertTrue(uri.toString().startsWith("content://media/"));
		try (java.io.InputStream in = host.app.getContentResolver().openInputStream(uri)) {
			assertEquals(4 * 8192, in.readAllBytes().length);
		}
	}
}
