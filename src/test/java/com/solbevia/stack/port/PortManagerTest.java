/*
 * Feeds raw link bytes into a PortManager and checks the exact packets it writes. The test plays
 * the box: it builds frames with frame(), feeds them with feed(), and acks the app's reliable
 * frames with ackAll(). boxSeq, fed and acked carry that state between these calls. A proxy
 * Platform records host calls as "name[args]", so effects such as notifyBattery show up in calls.
 */
package com.solbevia.stack.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.solbevia.stack.platform.Platform;
import com.solbevia.stack.platform.Tx;
import com.solbevia.stack.util.CallException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The stack as the service joins it: the test is the host (a Platform that records its calls, a
 * Tx that records the bytes) and plays the box on the link.
 */
@RunWith(RobolectricTestRunner.class)
public class PortManagerTest {
	/**
	 * Synchronized because a resend can arrive while the test thread sleeps.
	 */
	final List<byte[]> sent = Collections.synchronizedList(new ArrayList<byte[]>());
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	PortManager pm;
	/**
	 * acked indexes the next packet ackAll has not seen; fed counts bytes fed; boxSeq is frame()'s
	 * last sequence.
	 */
	int acked, fed, boxSeq;

	@Before
	public void setUp() {
		Platform platform = (Platform) Proxy.newProxyInstance(Platform.class.getClassLoader(),
				new Class<?>[] { Platform.class }, (proxy, m, args) -> {
					calls.add(m.getName() + Arrays.toString(args));
					// Boolean methods answer false; all other methods return null.
					return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
				});
		pm = new PortManager(platform, new Tx() {
			public boolean canSend() {
				return true;
			}

			public void write(byte[] packet) {
				sent.add(packet.clone());
			}
		});
	}

	@Test
	public void startUpHandshakeBindsPortsAndRunsInit() {
		pm.init();
		// Header XOR of 11 FF 01 01 00 05 00 00 is EB: type 0x11, port 0xFF, command 257, length
		// 5, sequence 0.
		assertArrayEquals(hex("11 FF 01 01 00 05 00 00 EB 68 65 6C 6C 6F"), sent.get(0));
		ackAll();
		feed(frame(0x11, 255, 257, "hello".getBytes()));
		// The box's hello makes the app request six ports with command 258, each with a 3-byte
		// body.
		List<byte[]> requests = ackAll();
		String[] servicePort = { "00 01 01", "00 02 02", "00 03 03", "00 09 04", "00 07 05", "00 05 06" };
		assertEquals(servicePort.length, requests.size());
		for (int i = 0; i < servicePort.length; i++) {
			assertEquals(258, cmd(requests.get(i)));
			assertArrayEquals(hex(servicePort[i]), body(requests.get(i)));
		}
		feed(frame(0x11, 1, 516, b(80)));
		assertFalse(calls.contains("notifyBattery[80]"));

		// After a 259 binds port 1, the fifteen init commands follow in this order, and the
		// battery frame now reaches notifyBattery.
		feed(frame(0x11, 255, 259, b(0, 1, 1)));
		List<byte[]> init = ackAll();
		assertTrue(pm.mPortMMI.mBinded);
		int[] cmds = { 260, 273, 8259, 539, 525, 513, 515, 2049, 552, 554, 566, 564, 569, 577, 598 };
		assertEquals(cmds.length, init.size());
		for (int i = 0; i < cmds.length; i++) {
			assertEquals(cmds[i], cmd(init.get(i)));
		}
		assertEquals(262, body(init.get(1)).length);
		feed(frame(0x11, 1, 516, b(80)));
		assertTrue(calls.contains("notifyBattery[80]"));
	}

	@Test
	public void reliableFramesAreAckedResentAndReleased() throws Exception {
		pm.init();
		byte[] hello = frame(0x11, 255, 257, "hello".getBytes());
		// Each copy is acked with 13 00 01 12 (ack type, box sequence 1, XOR), but nothing else
		// goes out while the app's hello is unacked.
		feed(hello, hello);
		assertArrayEquals(hex("13 00 01 12"), sent.get(1));
		assertArrayEquals(hex("13 00 01 12"), sent.get(2));
		assertEquals(3, sent.size());
		for (long end = System.currentTimeMillis() + 5000; sent.size() < 4 && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertArrayEquals(sent.get(0), sent.get(3));
		// Acking sequence 0 releases the queued 258 requests. acked = 4 skips the earlier packets,
		// so ackAll returns just those six.
		feed(hex("13 00 00 13"));
		assertEquals(258, cmd(sent.get(4)));
		acked = 4;
		assertEquals(6, ackAll().size());
	}

	@Test
	public void framesSplitJoinedOrAcrossTheRingEndParse() {
		bindMmi();
		byte[] split = frame(0x11, 1, 516, b(55));
		feed(Arrays.copyOf(split, 5));
		assertFalse(calls.contains("notifyBattery[55]"));
		feed(Arrays.copyOfRange(split, 5, split.length));
		assertTrue(calls.contains("notifyBattery[55]"));

		byte[] a = frame(0x11, 1, 514, b(1)), c = frame(0x11, 1, 516, b(66));
		byte[] two = Arrays.copyOf(a, a.length + c.length);
		System.arraycopy(c, 0, two, a.length, c.length);
		feed(two);
		assertTrue(calls.contains("notifyCharging[true]") && calls.contains("notifyBattery[66]"));

		// Bytes the parser skips bring the 3000-byte ring to 4 bytes before its end.
		feed(new byte[(2996 - fed % 3000 + 3000) % 3000]);
		// For example, with fed = 1234 the padding is 1762 bytes, so this frame starts at 2996;
		// its first 3 bytes fill the ring's end and the rest wrap.
		byte[] wrap = frame(0x11, 1, 516, b(77));
		feed(Arrays.copyOf(wrap, 3), Arrays.copyOfRange(wrap, 3, wrap.length));
		assertTrue(calls.contains("notifyBattery[77]"));
	}

	@Test
	public void encryptedFrameRoundTripsWithTheBoxDesKey() throws Exception {
		// Command 273's 262-byte body: bytes 6..134 are the modulus, 134..262 the exponent.
		byte[] rsa = body(bindMmi().get(1));
		Cipher box = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		box.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
				new BigInteger(1, Arrays.copyOfRange(rsa, 6, 134)), new BigInteger(1, Arrays.copyOfRange(rsa, 134, 262)))));
		feed(frame(0x11, 255, 274, b()));
		assertEquals(275, cmd(ackAll().get(0)));
		byte[] key = "box-key1".getBytes();
		// Zero bytes at 0 and 1, the key at 2..9, and at 10 the sum of the first ten.
		byte[] plain = new byte[11];
		System.arraycopy(key, 0, plain, 2, 8);
		plain[10] = sum(plain);
		feed(frame(0x11, 255, 276, box.doFinal(plain)));
		byte[] confirm = ackAll().get(0);
		assertEquals(277, cmd(confirm));
		assertArrayEquals(b(0, 0), body(confirm));

		Cipher des = Cipher.getInstance("DES/ECB/PKCS5Padding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
		// Command 0x0204 = 516, length 1, value 42, checksum 2+4+0+1+42 = 49.
		byte[] inner = b(0x02, 0x04, 0, 1, 42, 0);
		inner[5] = sum(inner);
		feed(frame(0x15, 1, 0, des.doFinal(inner)));
		assertTrue(calls.contains("notifyBattery[42]"));

		// true sends it encrypted: type 0x15, port 1, command 0.
		pm.mRxTx.sendReliableFrame(pm.mPortMMI.mPort, 515, b(7), true);
		byte[] out = ackAll().get(0);
		assertArrayEquals(hex("15 01 00 00"), Arrays.copyOf(out, 4));
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
		// Command 515, length 1, value 7, checksum 2+3+0+1+7 = 0x0D.
		assertArrayEquals(b(0x02, 0x03, 0, 1, 7, 0x0D), des.doFinal(body(out)));
	}

	@Test
	public void aFailedEncryptedFrameIsSkippedAndUssdInUcs2Reads() {
		bindMmi();
		feed(frame(0x11, 255, 259, b(0, 3, 3)));
		boxSeq = -1; // sequence 0, with a wrong checksum inside
		// The broken encrypted frame must not stop the next one.
		feed(frame(0x15, 1, 0, b(0, 0, 0, 0, 1)), frame(0x11, 1, 516, b(33)));
		assertTrue(calls.contains("notifyBattery[33]"));
		// Port 3 was bound above; the body ends with "Hi" as big-endian two-byte characters.
		feed(frame(0x11, 3, 807, b(0, 0x48, 0, 4, 0, 'H', 0, 'i')));
		assertTrue(calls.contains("recvUSSD[0, Hi]"));
	}

	@Test
	public void dialCallKeepsTheNumberCutAtPOrWAndDialsItWhole() throws Exception {
		pm.init();
		ackAll();
		// Returns slots 0 then 1; a third dial throws.
		assertEquals(0, pm.dialCall("10086p123w4"));
		assertEquals(1, pm.dialCall("10010w1p2"));
		try {
			pm.dialCall("112");
			fail();
		} catch (CallException e) {
		}
		// Cut at the first p or w; the contact lookup uses the cut number.
		assertEquals("10086", pm.mGMate.mCalls[0].getActualNumber());
		assertEquals("10010", pm.mGMate.mCalls[1].getActualNumber());
		assertTrue(calls.contains("getContactByNumber[10086]") && calls.contains("getContactByNumber[10010]"));
		List<byte[]> dials = ackAll();
		assertEquals(770, cmd(dials.get(0)));
		// After two leading bytes the body holds the whole number, p and w included.
		assertEquals("10086p123w4", new String(body(dials.get(0)), 2, 11));
		assertEquals("10010w1p2", new String(body(dials.get(1)), 2, 9));
	}

	/** Up to MMI bound; returns the frames sent from its bind on. */
	List<byte[]> bindMmi() {
		pm.init();
		ackAll();
		feed(frame(0x11, 255, 257, "hello".getBytes()));
		ackAll();
		feed(frame(0x11, 255, 259, b(0, 1, 1)));
		return ackAll();
	}

	/** A box frame: type, port, cmd (the DES id in 0x15), length, sequence, header XOR, body. */
	byte[] frame(int type, int port, int cmd, byte[] body) {
		int seq = ++boxSeq;
		// b() truncates, so cmd >> 8 and cmd give high and low bytes; byte 8 starts at 0.
		byte[] f = Arrays.copyOf(b(type, port, cmd >> 8, cmd, body.length >> 8, body.length, seq >> 8, seq, 0), 9 + body.length);
		for (int i = 0; i < 8; i++) {
			f[8] ^= f[i];
		}
		System.arraycopy(body, 0, f, 9, body.length);
		return f;
	}

	void feed(byte[]... reads) {
		for (byte[] read : reads) {
			fed += read.length;
			pm.recvStackData(read);
		}
	}

	/** Acks, as the box, each reliable frame the app has sent since the last call; returns them. */
	List<byte[]> ackAll() {
		List<byte[]> frames = new ArrayList<byte[]>();
		while (acked < sent.size()) {
			byte[] f = sent.get(acked++);
			// Only 0x11 and 0x15 frames are acked, with the frame's sequence bytes and their XOR.
			// Acks may trigger more sends, which the loop picks up as sent grows.
			if (f[0] == 0x11 || f[0] == 0x15) {
				frames.add(f);
				feed(b(0x13, f[6], f[7], 0x13 ^ f[6] ^ f[7]));
			}
		}
		return frames;
	}

	static int cmd(byte[] f) {
		// Masked so bytes of 0x80 and above do not sign-extend.
		return (f[2] & 0xff) << 8 | f[3] & 0xff;
	}

	static byte[] body(byte[] f) {
		return Arrays.copyOfRange(f, 9, f.length);
	}

	static byte sum(byte[] d) {
		int s = 0;
		// Skips the last byte, the checksum slot; the cast keeps the low eight bits.
		for (int i = 0; i < d.length - 1; i++) {
			s += d[i];
		}
		return (byte) s;
	}

	static byte[] b(int... v) {
		byte[] r = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			r[i] = (byte) v[i];
		}
		return r;
	}

	static byte[] hex(String s) {
		String[] p = s.split(" ");
		byte[] r = new byte[p.length];
		for (int i = 0; i < p.length; i++) {
			r[i] = (byte) Integer.parseInt(p[i], 16);
		}
		return r;
	}
}
