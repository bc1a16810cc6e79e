/*
 * Runs three background workers end to end and checks what their callbacks hand on: the Shoutcast
 * status task against ShoutcastServer or a plain HttpServer, the metadata loader against
 * Robolectric's shadow retriever, and the url info task. Background work runs inline at execute(),
 * but results reach listeners only when the main looper idles, so each test executes, idles, then
 * reads heard.
 */
package com.mivorio.dev137436.app220709;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import shoutcast.ShoutcastServer;

/** The track info workers: Shoutcast status, file metadata and url info. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

	/**
	 * Everything the listeners receive, in arrival order, nulls included.
	 */
	private final List<Object> heard = new ArrayList<>();

	private final PlayerCallbacks.ProgressListener statusListener = new PlayerCallbacks.ProgressListener() {
		@Override
		public void onPublish(StreamResult status) {
		}

		@Override
		public void onPostExecute(StreamResult status) {
			heard.add(status);
		}

		@Override
		public void onBadHTML(String html) {
			heard.add(html);
		}

		@Override
		public void onFinish(boolean cancelled) {
		}
	};

	@Before
	public void runTasksInPlace() {
		// Makes each task's background step run inline on the calling thread; onPostExecute is
		// still posted to the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private Object status(int port) {
		heard.clear();
		new ShoutcastStatusTask(statusListener).execute("http://127.0.0.1:" + port + "/stream");
		shadowOf(Looper.getMainLooper()).idle();
		// Throws if the task delivered nothing; a null status still counts as a delivery.
		return heard.get(0);
	}

	private static HttpServer serve(String type, String body) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			// body.length() counts chars, which equals the byte count only because every body here
			// is ASCII.
			exchange.sendResponseHeaders(200, body.length());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body.getBytes("UTF-8"));
			}
		});
		server.start();
		return server;
	}

	@Test
	public void statusReportsTheStandInsListenersAndTitleNow() throws Exception {
		ShoutcastServer station = new ShoutcastServer(50, 96, "Evening news, live");
		int port = station.start(0);
		try {
			// Both streams share address and user agent, so the server counts two current
			// listeners but one unique one; the /7.html status request is never counted as a
			// listener.
			InputStream first = new URL("http://127.0.0.1:" + port + "/stream").openStream();
			InputStream second = new URL("http://127.0.0.1:" + port + "/stream").openStream();
			first.read();
			second.read();
			StreamResult result = (StreamResult) status(port);
			assertEquals(2, result.currentListeners);
			assertEquals(1, result.uniqueListeners);
			assertEquals(1, result.online);
			assertEquals(50, result.maxListeners);
			assertEquals(96, result.bitrate);
			assertEquals("Evening news, live", result.getSongTitle());

			second.close();
			// The server notices a closed stream only when a frame write fails, so this polls for
			// up to 200 × 20 ms = 4 s until the count drops.
			for (int i = 0; i < 200 && station.getCurrentListeners() > 1; i++) {
				Thread.sleep(20);
			}
			station.setTitle("Weather");
			result = (StreamResult) status(port);
			assertEquals(1, result.currentListeners);
			// Peak only ever rises, so it keeps the 2 from before.
			assertEquals(2, result.peakListeners);
			assertEquals("Weather", result.getSongTitle());
			first.close();
		} finally {
			station.stop();
		}
	}

	@Test
	public void aReplyThatIsNoStatusLineIsBadHtmlAndNoServerGivesNull() throws Exception {
		HttpServer server = serve("text/html", "<html><body>Not here</body></html>");
		try {
			// A reply with no comma-separated status line goes raw to onBadHTML and arrives as a
			// String.
			assertEquals("<html><body>Not here</body></html>", status(server.getAddress().getPort()));
		} finally {
			server.stop(0);
		}
		// The stopped server's port refuses connections, and the task delivers a null status.
		assertNull(status(server.getAddress().getPort()));
	}

	private AssetFileDescriptor file() throws Exception {
		File file = File.createTempFile("track", ".mp3");
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
	}

	@Test
	public void metadataLoaderHandsOnWhatTheFileTells() throws Exception {
		AssetFileDescriptor afd = file();
		// Same descriptor, offset 0 and length 10 as file() gives, so the shadow retriever matches
		// these entries to afd.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 10);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		new MetadataLoader(heard::add).execute(afd);
		new MetadataLoader(heard::add).execute((AssetFileDescriptor) null);
		MetadataLoader cancelled = new MetadataLoader(heard::add);
		cancelled.execute(file());
		// The background step already ran inline, but cancelling before idle() makes AsyncTask
		// call onCancelled instead of onPostExecute, so this loader adds nothing.
		cancelled.cancel(true);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(2, heard.size());
		MediaMetadata metadata = (MediaMetadata) heard.get(0);
		assertEquals("Song Band Album 2001", metadata.title + " " + metadata.artist + " " + metadata.album
				+ " " + metadata.year);
		// A null descriptor yields the shared empty instance, checked by identity.
		assertSame(MediaMetadata.empty(), heard.get(1));
	}

	@Test
	public void urlInfoPassesTheContentTypeOn() throws Exception {
		HttpServer server = serve("audio/ogg", "OggS");
		try {
			new UrlInfoTask(new PublishCallbacks() {
				@Override
				public void onPublish(Bundle info) {
				}

				@Override
				public void onPostExecute(Bundle info) {
					heard.add(info.getString("contentType"));
				}
			}).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/track.ogg");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals("audio/ogg", heard.get(0));
		} finally {
			server.stop(0);
		}
	}
}
