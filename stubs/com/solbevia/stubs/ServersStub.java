/*
 * Stand-in for the app's two web servers, as one HTTP server on 127.0.0.1: the update server
 * (check_update_url and the download addresses it answers) and the serial-number check server
 * (skyroam_check_gmate_m / _c). The app reaches it through Java's http.proxyHost/http.proxyPort,
 * so its URLs stay as they are: the server takes the absolute-URI requests a proxy gets.
 * - Update check (a query with project=skyroam or project=gmate): when the app package (skyroam) or
 *   the firmware image (gmate) that the run gave is newer than the query's version, the answer is its
 *   download address on http://m.updates.example; otherwise an empty answer (no update).
 * - Download (/download/<name>): the held file, from the offset of a "bytes=N-" Range (206).
 * - Serial check (any other query with sn=): always the refusing verdict, md5(sn + "simo" + "true").
 *   As from the real server, which is far, the verdict comes after the box's SIM report: it waits
 *   (10 s at most) until the app has read the box stand-in's answer to its IMSI query.
 */
package com.solbevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServersStub {
	public static final String HOST = "http://m.updates.example";

	private HttpServer mServer;
	private String mAppVersion, mFirmwareVersion;
	private byte[] mApp, mFirmware;
	/** Each request as "GET <uri>", with " Range: <range>" when it had one. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the server on a free port of 127.0.0.1 and points Java's HTTP proxy at it. */
	public static ServersStub install() throws IOException {
		ServersStub s = new ServersStub();
		s.mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.mServer.createContext("/", s::handle);
		s.mServer.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(s.mServer.getAddress().getPort()));
		return s;
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}

	/** The app package the server offers (version as skyroam_version is written), or null for none. */
	public synchronized void setAppPackage(String version, byte[] apk) {
		mAppVersion = version;
		mApp = apk;
	}

	/** The firmware image the server offers (version as the box reports it, "a.b.c"), or null for none. */
	public synchronized void setFirmware(String version, byte[] image) {
		mFirmwareVersion = version;
		mFirmware = image;
	}

	/** The download address's file name: the app reads the firmware version from its 3rd to 5th dot-separated parts. */
	private static String fileName(boolean app, String version) {
		return app ? "simomate-" + version + ".apk" : "gmate.fw." + version + ".bin";
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		String range = ex.getRequestHeaders().getFirst("Range");
		requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + (range != null ? " Range: " + range : ""));
		Map<String, String> q = new HashMap<String, String>();
		if (ex.getRequestURI().getRawQuery() != null) {
			for (String p : ex.getRequestURI().getRawQuery().split("&")) {
				int i = p.indexOf('=');
				q.put(i < 0 ? p : p.substring(0, i), i < 0 ? "" : p.substring(i + 1));
			}
		}
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/download/")) {
			byte[] file = null;
			if (mApp != null && path.equals("/download/" + fileName(true, mAppVersion))) {
				file = mApp;
			} else if (mFirmware != null && path.equals("/download/" + fileName(false, mFirmwareVersion))) {
				file = mFirmware;
			}
			if (file == null) {
				reply(ex, 404, new byte[0], 0);
			} else if (range != null && range.startsWith("bytes=")) {
				// Only the start of the range is read in this stub, so a request such as
				// bytes=0-99 still gets the rest of the file, where HTTP would send just the bytes
				// up to the last position named.
				int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (file.length - 1) + "/" + file.length);
				reply(ex, 206, file, Math.min(from, file.length));
			} else {
				reply(ex, 200, file, 0);
			}
		} else if (q.containsKey("project")) {
			boolean app = "skyroam".equals(q.get("project"));
			String held = app ? mAppVersion : mFirmwareVersion;
			boolean newer = (app ? mApp : mFirmware) != null && compare(held, q.get("version")) > 0;
			reply(ex, 200, (newer ? HOST + "/download/" + fileName(app, held) : "").getBytes("UTF-8"), 0);
		} else if (q.containsKey("sn")) {
			GMateBox box = GMateBox.get();
			try {
				if (box != null)
					box.awaitImsiRead();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			reply(ex, 200, md5Hex(q.get("sn") + "simo" + "true").getBytes("UTF-8"), 0);
		} else {
			reply(ex, 404, new byte[0], 0);
		}
	}

	private static void reply(HttpExchange ex, int code, byte[] body, int from) throws IOException {
		ex.sendResponseHeaders(code, body.length - from == 0 ? -1 : body.length - from);
		OutputStream out = ex.getResponseBody();
		out.write(body, from, body.length - from);
		out.close();
	}

	/** Compares dotted versions part by part as numbers; a missing or non-numeric version counts as 0. */
	static int compare(String a, String b) {
		String[] x = a == null ? new String[0] : a.split("\\."), y = b == null ? new String[0] : b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(part(x, i), part(y, i));
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	private static int part(String[] v, int i) {
		try {
			return i < v.length ? Integer.parseInt(v[i].trim()) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static String md5Hex(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
