/*
 * Checks that the app relays the box's socket channels to a real TCP server on loopback: data both
 * ways, closes from either end, and refused opens. The box opens channels with openChannel and
 * pushes bytes with channelSend, and it collects relayed bytes in box.channels. closes() turns the
 * 0x0603 frames the app sends into "channel,reason" strings.
 */
package com.solbevia.stack.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.solbevia.AppRun;
import com.solbevia.stubs.GMateBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The box's socket channels, relayed by the app to a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {

	/** The channel closes the app reported to the box, as {channel, reason}. */
	static List<String> closes(GMateBox box) {
		List<String> list = new ArrayList<String>();
		for (GMateBox.Frame f : box.frames(0x0603))
			list.add(f.data[0] + "," + f.data[1]);
		return list;
	}

	@Test
	public void channelRelaysBothWaysClosesFromEitherSideAndReportsRefusals() throws Exception {
		GMateBox box = AppRun.stage(true);
		AppRun.launchConnected();
		// Port 0 takes any free port; the 10 s timeouts make a missing connection fail the test
		// instead of hanging it.
		ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		int port = server.getLocalPort();

		// Protocol 6 is TCP, 17 below is UDP.
		box.openChannel(1, "127.0.0.1", port, 6);
		Socket peer = server.accept();
		peer.setSoTimeout(10000);
		AppRun.waitFor(() -> box.channels.containsKey(1)); // created
		box.channelSend(1, "ping".getBytes());
		InputStream in = peer.getInputStream();
		byte[] got = new byte[4];
		// A read can return fewer bytes than asked, so it repeats until all four have arrived.
		for (int n = 0; n < 4; n += in.read(got, n, 4 - n))
			;
		assertArrayEquals("ping".getBytes(), got);
		peer.getOutputStream().write("pong".getBytes());
		AppRun.waitFor(() -> "pong".equals(box.channels.get(1).toString()));
		box.closeChannel(1, 0); // the box ends it
		// -1 is end of stream: the app closed its socket.
		assertEquals(-1, in.read());

		box.openChannel(2, "127.0.0.1", port, 6);
		server.accept().close(); // the server ends it
		AppRun.waitFor(() -> closes(box).contains("2,5"));

		server.close();
		box.openChannel(3, "127.0.0.1", port, 6); // nobody listens
		box.openChannel(4, "127.0.0.1", port, 17); // UDP, which the app refuses in IP mode
		// A refused connect is expected as reason 10, and UDP as reason 3.
		AppRun.waitFor(() -> closes(box).contains("3,10") && closes(box).contains("4,3"));
	}
}
