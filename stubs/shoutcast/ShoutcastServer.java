/*
 * Serves loopback connections, each on its own thread: /7.html gets a one-line status built from
 * counts kept under the object's lock, any other path is counted as a listener and fed the same
 * silent frame until the socket closes, and a 503 is sent once maxListeners are streaming. Unlike
 * a real Shoutcast server, the status field is always 1 and the audio never comes from a connected
 * source.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a station's Shoutcast server (the stations' real servers cannot be had here). It
 * listens on loopback, streams silent MP3 frames to each listener at its bitrate, and answers
 * /7.html from its own live state: "current listeners,status,peak,max,unique listeners,bitrate,
 * song title". Run alone: java -cp target/classes shoutcast.ShoutcastServer, with the ports in
 * the system property shoutcast.ports (default 8901,8902,8903, the stations of res/values/arrays.xml).
 */
public final class ShoutcastServer {

	/** One silent MPEG-1 layer III frame, 128 kbit/s at 44.1 kHz, mono: 417 bytes. */
	private static final byte[] FRAME = new byte[417];
	static {
		FRAME[0] = (byte) 0xFF;
		FRAME[1] = (byte) 0xFB;
		FRAME[2] = (byte) 0x90;
		FRAME[3] = (byte) 0xC4;
	}

	private final int maxListeners;
	private final int bitrate;
	private volatile String title;
	private ServerSocket serverSocket;
	private final List<Socket> clients = new ArrayList<Socket>();
	private final Set<String> uniqueListeners = new HashSet<String>();
	private int currentListeners;
	private int peakListeners;

	public ShoutcastServer(int maxListeners, int bitrate, String title) {
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.title = title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public synchronized int getCurrentListeners() {
		return currentListeners;
	}

	/** Listens on 127.0.0.1:port (0: any free port) and returns the port. */
	public int start(int port) throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						final Socket socket = serverSocket.accept();
						new Thread(new Runnable() {
							@Override
							public void run() {
								serve(socket);
							}
						}).start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		synchronized (this) {
			for (Socket s : clients) {
				s.close();
			}
		}
	}

	private void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
			String request = in.readLine();
			String agent = "";
			for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
				if (line.toLowerCase().startsWith("user-agent:")) {
					agent = line.substring(11).trim();
				}
			}
			OutputStream out = socket.getOutputStream();
			String path = request != null && request.split(" ").length > 1 ? request.split(" ")[1] : "/";
			if (path.equals("/7.html")) {
				String body;
				synchronized (this) {
					body = "<html><body>" + currentListeners + ",1," + peakListeners + "," + maxListeners
							+ "," + uniqueListeners.size() + "," + bitrate + "," + title + "</body></html>";
				}
				out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nContent-Length: "
						+ body.getBytes("UTF-8").length + "\r\n\r\n").getBytes("ISO-8859-1"));
				out.write(body.getBytes("UTF-8"));
			} else {
				stream(socket, out, socket.getInetAddress().getHostAddress() + " " + agent);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private void stream(Socket socket, OutputStream out, String listener) throws IOException {
		synchronized (this) {
			if (currentListeners >= maxListeners) {
				out.write("HTTP/1.0 503 Server Full\r\n\r\n".getBytes("ISO-8859-1"));
				return;
			}
			currentListeners++;
			peakListeners = Math.max(peakListeners, currentListeners);
			uniqueListeners.add(listener);
			clients.add(socket);
		}
		try {
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-name: " + title
					+ "\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes("ISO-8859-1"));
			long frameMillis = FRAME.length * 8L / Math.max(1, bitrate);
			while (!socket.isClosed()) {
				out.write(FRAME);
				out.flush();
				Thread.sleep(frameMillis);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			synchronized (this) {
				currentListeners--;
				clients.remove(socket);
			}
		}
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		String[] ports = System.getProperty("shoutcast.ports", "8901,8902,8903").split(",");
		for (int i = 0; i < ports.length; i++) {
			int port = new ShoutcastServer(100, 128, "Station " + (i + 1) + " live")
					.start(Integer.parseInt(ports[i].trim()));
			System.out.println("Shoutcast stand-in on 127.0.0.1:" + port);
		}
		Thread.currentThread().join();
	}
}
