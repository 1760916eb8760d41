/*
 * Stands in for the GMate box: the GSM box at the far end of the app's Bluetooth RFCOMM link. It
 * plays the box's end of the link protocol with the project's own StackRxTx (its own Rx and Tx),
 * answers what the app's Port* classes send and pushes what they handle, with the state a run
 * gives it (plain defaults below). It reports itself as not activated and refuses every activation
 * or unbinding request, as its vendor's server would. Every frame the app sends is recorded.
 * Wiring: install() makes it a bonded device of the shadowed BluetoothAdapter; ShadowGMateDevice
 * connects the sockets the app opens to it.
 */
package com.solbevia.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.solbevia.stack.platform.Tx;
import com.solbevia.stack.port.ActivateError;
import com.solbevia.stack.port.PortManager;
import com.solbevia.stack.port.Rx;
import com.solbevia.stack.rxtx.StackRxTx;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Everything runs in process: bytes the app writes to its socket land on a Link, which queues them
 * for one box thread per link; that thread feeds them to StackRxTx, and the answers come back
 * through write() on the same queue into the app's input stream. There is no radio timing, and the
 * box answers only on ports the app has bound.
 */
public class GMateBox implements Rx, Tx {
	static final Charset ASCII = Charset.forName("US-ASCII"), UCS2 = Charset.forName("UTF-16BE");
	static volatile GMateBox sBox;

	/** A SIM slot: type 0 = SIM present, 2 = none. */
	public static class Sim {
		public int type = 2, netId, signal, mode;
		public String operator = "", name = "", number = "", imsi = "";
	}

	/** A call: status 1 dialing, 2 ringing, 3 connected, 4 held. */
	public static class Call {
		public int sim, id, status;
		public String number;
	}

	/** A reliable frame the app sent. */
	public static class Frame {
		public final int port, cmd;
		public final byte[] data;

		Frame(int port, int cmd, byte[] data) {
			this.port = port;
			this.cmd = cmd;
			this.data = data;
		}
	}

	// What the box is and holds; a run may change any of it.
	public volatile String name, address;
	public final Sim[] sims = { new Sim(), new Sim() };
	public int battery = 100;
	public boolean charging;
	public String btPin = "0000", sn = "GM0000000001", version = "1.0.0", model = "GMate";
	public boolean vibrator, vibratorOn = true;
	public int[] vibration = { 0, 0, 0, 0 }; // call, connect, disconnect, SMS; 0 = on
	public String pin = "1234", puk = "12345678";
	public int pinTries = 3, pukTries = 10;
	public int ussdLevel = 1, dialError, smsResult = 1, apnResult;
	public String ussdReply = "";
	public boolean ussdOpen;
	public final List<String[]> simContacts = new ArrayList<String[]>(); // {name, number}
	public String ip = "10.0.0.2", dns = "8.8.8.8";
	public volatile boolean inRange = true;
	public volatile boolean firmwareFault; // the box reports an update exception instead of starting the update
	private volatile boolean mOn = true;
	private boolean mImsiDue; // from an SN answer until the answer to the IMSI query has gone to the app

	// What the box received and holds from the app.
	public final List<Frame> frames = new ArrayList<Frame>();
	public final List<byte[]> audio = Collections.synchronizedList(new ArrayList<byte[]>());
	public final List<String[]> smsSent = Collections.synchronizedList(new ArrayList<String[]>());
	public final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	public final Map<Integer, ByteArrayOutputStream> channels = Collections.synchronizedMap(new HashMap<Integer, ByteArrayOutputStream>());

	private final StackRxTx mRxTx = new StackRxTx(this, this);
	private final Map<Integer, Integer> mPorts = new HashMap<Integer, Integer>(); // service -> port
	private final Map<Integer, String[]> mInbox = new HashMap<Integer, String[]>();
	private volatile Link mLink;
	private boolean mAudioOn;
	private int mNextCall = 1, mNextSms = 1, mNextLog = 1;
	private long mFirmwareSize;

	public GMateBox(String name, String address) {
		this.name = name;
		this.address = address;
		Sim s = sims[0];
		s.type = 0;
		s.netId = 1;
		s.signal = 75;
		s.operator = "Test Network";
		s.imsi = "001010123456789";
		sims[1].netId = 2;
	}

	/** Makes a box with this Bluetooth name and address a bonded device of the default adapter. */
	public static GMateBox install(String name, String address) {
		GMateBox box = new GMateBox(name, address);
		sBox = box;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter sa = Shadow.extract(adapter);
		sa.setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowBluetoothDevice sd = Shadow.extract(device);
		sd.setName(name);
		sd.setBondState(BluetoothDevice.BOND_BONDED);
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		bonded.add(device);
		sa.setBondedDevices(bonded);
		return box;
	}

	public static GMateBox get() {
		return sBox;
	}

	/**
	 * The socket the app gets for a device: led to the box when it is this box, in range and not
	 * linked to another socket already (a box serves one link at a time).
	 */
	static BluetoothSocket socketFor(BluetoothDevice device) throws IOException {
		BluetoothSocket socket;
		try {
			java.lang.reflect.Method create = ShadowBluetoothSocket.class.getDeclaredMethod("create", BluetoothDevice.class);
			create.setAccessible(true);
			socket = (BluetoothSocket) create.invoke(null, device);
		} catch (ReflectiveOperationException e) {
			throw new IOException(e);
		}
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		GMateBox box = sBox;
		Link link = box == null ? null : box.mLink;
		if (box != null && box.inRange && box.address.equalsIgnoreCase(device.getAddress())
				&& (link == null || !link.up || !link.socket.isConnected())) {
			// A real BluetoothSocket fails only when connect() is called. Here a device that is
			// not this box, is out of range, or is already served by a live link gets a socket
			// that is closed at once and whose connect throws the IOException set below.
			shadow.setOutputStream(box.new Link(socket, shadow.getInputStreamFeeder()));
		} else {
			shadow.setConnectException(new IOException("no device answers at " + device.getAddress()));
			socket.close();
		}
		return socket;
	}

	// ---- for runs: what the box received

	public boolean isLinked() {
		return mLink != null;
	}

	public List<Frame> frames(int cmd) {
		List<Frame> list = new ArrayList<Frame>();
		synchronized (frames) {
			for (Frame f : frames)
				if (f.cmd == cmd)
					list.add(f);
		}
		return list;
	}

	/** Waits up to 10 s for a frame with this command and returns the payload of the last one. */
	public byte[] await(int cmd) {
		long end = System.currentTimeMillis() + 10000;
		synchronized (frames) {
			while (true) {
				List<Frame> list = frames(cmd);
				if (!list.isEmpty())
					return list.get(list.size() - 1).data;
				long left = end - System.currentTimeMillis();
				if (left <= 0)
					return null;
				try {
					frames.wait(left);
				} catch (InterruptedException e) {
					return null;
				}
			}
		}
	}

	/** Waits up to 10 s, after an SN answer, until the app has read the box's answer to its IMSI query. */
	public synchronized void awaitImsiRead() throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while ((mImsiDue || unread()) && System.currentTimeMillis() < end)
			wait(20);
	}

	private synchronized void imsiDue(boolean due) {
		mImsiDue = due;
		notifyAll();
	}

	/** Whether bytes the box sent still wait in the app's input stream. */
	private boolean unread() {
		Link link = mLink;
		try {
			return link != null && link.socket.getInputStream().available() > 0;
		} catch (IOException e) {
			return false;
		}
	}

	public void clear() {
		synchronized (frames) {
			frames.clear();
		}
	}

	// ---- for runs: box events

	/** Switched off, the box takes the app's bytes but answers nothing until it is switched on. */
	public void power(boolean on) {
		mOn = on;
	}

	/** Ends the link from the box's side (out of range, switched off). */
	public void dropLink() {
		Link link = mLink;
		if (link != null)
			link.up = false;
	}

	public int incomingCall(String number) {
		synchronized (mRxTx) {
			Call c = newCall(0, 2, number);
			report(port(PortManager.SERVICE_CALL));
			return c.id;
		}
	}

	public void farEndAnswers(String number) {
		synchronized (mRxTx) {
			Call c = call(number);
			holdActive(port(PortManager.SERVICE_CALL));
			c.status = 3;
			report(port(PortManager.SERVICE_CALL));
		}
	}

	public void farEndHangsUp(String number) {
		synchronized (mRxTx) {
			Call c = call(number);
			int p = port(PortManager.SERVICE_CALL);
			calls.remove(c);
			report(p);
			if (c.status == 2) { // missed: the box logs it
				Calendar t = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				send(p, 793, new W().u8(c.sim).u8(2).u8(mNextLog++).u16(t.get(Calendar.YEAR)).u8(t.get(Calendar.MONTH) + 1)
						.u8(t.get(Calendar.DAY_OF_MONTH)).u8(t.get(Calendar.HOUR_OF_DAY)).u8(t.get(Calendar.MINUTE))
						.u8(t.get(Calendar.SECOND)).u16(0).l8(c.number.getBytes(ASCII)).a());
			}
		}
	}

	/** One AMR-NB frame (storage format, at most 14 bytes) of call audio to the app. */
	public void audio(byte[] amr) {
		mRxTx.sendAudioFrame(amr);
	}

	public void sms(String number, String text) {
		synchronized (mRxTx) {
			mInbox.put(mNextSms, new String[] { number, text, "" + System.currentTimeMillis() });
			push(PortManager.SERVICE_SMS, 1025, new W().u8(0).u16(mNextSms++).a());
		}
	}

	public void battery(int percent) {
		battery = percent;
		push(PortManager.SERVICE_MMI, 516, new W().u8(percent).a());
	}

	public void charging(boolean on) {
		charging = on;
		push(PortManager.SERVICE_MMI, 514, new W().u8(on ? 1 : 0).a());
	}

	public void signal(int sim, int level) {
		sims[sim].signal = level;
		push(PortManager.SERVICE_MMI, 521, new W().u8(sims[sim].netId).u8(level).a());
	}

	public void simRemoved() {
		sims[0].type = 2;
		push(PortManager.SERVICE_MMI, 568, new W().u8(0).a());
		push(PortManager.SERVICE_MMI, 526, simInfo());
	}

	public void simInserted() {
		sims[0].type = 0;
		push(PortManager.SERVICE_MMI, 568, new W().u8(1).a());
		push(PortManager.SERVICE_MMI, 526, simInfo());
	}

	/** The SIM asks for its PIN, or for its PUK once the PIN tries are spent. */
	public void askPin() {
		if (pinTries > 0)
			push(PortManager.SERVICE_MMI, 572, new W().u8(pinTries).a());
		else
			push(PortManager.SERVICE_MMI, 573, new W().u8(pukTries).a());
	}

	public void requestApn() {
		push(PortManager.SERVICE_SOCKET_CHANNEL2, 1550, null);
	}

	public void tunnelLost() {
		push(PortManager.SERVICE_SOCKET_CHANNEL2, 1556, null);
	}

	public void dataCounters(long sent, long received) {
		push(PortManager.SERVICE_SOCKET_CHANNEL2, 1558, new W().u32(sent).u32(received).a());
	}

	/** Asks the phone to open a channel to a host name (URL mode). */
	public void openChannel(int ch, String host, int port) {
		push(PortManager.SERVICE_SOCKET_CHANNEL1, 0x0601, new W().u8(ch).u8(0).b(host.getBytes(ASCII)).u8(0).u16(port).a());
	}

	/** Asks the phone to open a channel to an IPv4 address; proto 6 = TCP, 17 = UDP. */
	public void openChannel(int ch, String ipv4, int port, int proto) {
		W w = new W().u8(ch).u8(1).u8(4).u8(proto);
		for (String part : ipv4.split("\\."))
			w.u8(Integer.parseInt(part));
		push(PortManager.SERVICE_SOCKET_CHANNEL1, 0x0601, w.b(new byte[12]).u16(port).a());
	}

	public void channelSend(int ch, byte[] data) {
		push(PortManager.SERVICE_SOCKET_CHANNEL1, 0x0604, new W().u8(ch).b(data).a());
	}

	public void closeChannel(int ch, int reason) {
		push(PortManager.SERVICE_SOCKET_CHANNEL1, 0x0603, new W().u8(ch).u8(reason).a());
	}

	public void queryCell() {
		push(PortManager.SERVICE_SOCKET_CHANNEL1, 0x022E, null);
	}

	/** Any other frame the app handles, on the port bound to that service; not the activation state. */
	public void push(int service, int cmd, byte[] payload) {
		if (cmd == 576 || cmd == 582 || cmd == 587 || cmd == 591)
			throw new IllegalArgumentException("activation and binding are the box server's");
		synchronized (mRxTx) {
			send(port(service), cmd, payload);
		}
	}

	// ---- the box's end of the protocol

	@Override
	public void processFrame(short port, int cmd, byte[] d) { // under mRxTx's lock
		synchronized (frames) {
			frames.add(new Frame(port, cmd, d));
			frames.notifyAll();
		}
		try {
			answer(port, cmd, d);
		} catch (RuntimeException e) { // a request the box cannot meet goes unanswered
			e.printStackTrace();
		}
	}

	private void answer(int p, int cmd, byte[] d) {
		R r = new R(d);
		int s;
		Sim sim;
		switch (cmd) {
		// stack: hello and port binding
		case 257: send(p, 257, "hello".getBytes(ASCII)); break;
		case 258: mPorts.put(r.u16(), r.u8()); send(p, 259, d); break;
		// MMI: state queries and settings
		case 8259: imsiDue(true); send(p, 8260, new W().l8(sn.getBytes(ASCII)).a()); break;
		case 539: s = r.u8(); send(p, 540, new W().u8(s).l8(sims[s].imsi.getBytes(ASCII)).a()); break;
		case 525: send(p, 526, simInfo()); break;
		case 529: s = r.u8(); send(p, 530, new W().u8(s).u8(sims[s].netId).a()); break;
		case 520: sim = sims[r.u8()]; send(p, 521, new W().u8(sim.netId).u8(sim.signal).a()); break;
		case 531: s = r.u8(); sim = sims[s];
			send(p, 532, new W().u8(s).u16(sim.netId).l8((sim.operator.isEmpty() ? "..." : sim.operator).getBytes()).a()); break;
		case 563: sim = sims[r.u8()]; sim.name = new String(r.l8(), UCS2); sim.number = new String(r.l8(), UCS2); // fall through
		case 535: s = d[0] & 0xff; sim = sims[s];
			send(p, 536, new W().u8(s).l8(sim.name.getBytes(UCS2)).l8(sim.number.getBytes(UCS2)).a()); break;
		case 547: s = r.u8(); send(p, 548, new W().u8(s).u8(sims[s].mode).a()); break;
		case 2051: s = r.u8(); sims[s].mode = r.u8(); send(p, 2052, new W().u8(s).u8(0).u8(sims[s].mode).a()); break;
		case 513: send(p, 514, new W().u8(charging ? 1 : 0).a()); break;
		case 515: send(p, 516, new W().u8(battery).a()); break;
		case 2049: send(p, 2050, new W().u8(0).a()); break;
		case 2055: name = new String(r.l8(), UCS2); // fall through
		case 552: send(p, 553, new W().l8(name.getBytes(UCS2)).a()); break;
		case 2057: btPin = new String(r.l8(), ASCII); // fall through
		case 554: send(p, 555, new W().l8(btPin.getBytes(ASCII)).a()); break;
		case 566: send(p, 567, new W().l8(address.getBytes(ASCII)).a()); break;
		case 564: send(p, 565, new W().l8((model + "\r\n" + version).getBytes(ASCII)).a()); break;
		case 569: s = r.u8();
			if (s != 2) send(p, 570, new W().u8(1).u16(version.length()).b(version.getBytes(ASCII)).a());
			if (s != 1) send(p, 570, new W().u8(2).u16(model.length()).b(model.getBytes(ASCII)).a());
			break;
		case 577: send(p, 582, new W().u8(0).a()); break; // not activated
		case 578: send(p, 576, new W().u8(ActivateError.SIMO_ACTIVATE_EXCPTION_SN_REJECTION).a()); break;
		case 590: send(p, 591, new W().u8(2).a()); break; // unbinding refused
		case 598: send(p, 599, new W().u8(vibrator ? 1 : 0).a()); break;
		case 594: for (int i = 0; i < 4; i++) vibration[i] = r.u8(); // fall through
		case 592: send(p, 593, new W().u8(vibration[0]).u8(vibration[1]).u8(vibration[2]).u8(vibration[3]).a()); break;
		case 596: send(p, 597, new W().u8(vibratorOn ? 1 : 0).a()); break;
		case 574: checkPin(p, new String(r.l8(), ASCII), new String(r.l8(), ASCII)); break;
		// calls, USSD, SIM contacts
		case 809: send(p, 810, new W().u8(ussdLevel).a()); break;
		case 770: s = r.u8();
			if (dialError != 0) {
				send(p, 792, new W().u8(dialError).a());
			} else {
				holdActive(p);
				newCall(s, 1, new String(r.l8(), ASCII));
				report(p);
			}
			break;
		case 771: r.u8(); holdActive(p); byId(r.u16()).status = 3; report(p); break;
		case 772: s = r.u8(); hold(p, s, r.u16(), 4, 804); break;
		case 773: s = r.u8(); hold(p, s, r.u16(), 3, 805); break;
		case 774: s = r.u8(); int a = r.u16(); hold(p, s, a, 4, 804); hold(p, s, r.u16(), 3, 805); break;
		case 775: r.u8(); calls.remove(byId(r.u16())); report(p); break;
		case 789: for (Call c : new ArrayList<Call>(calls)) if (c.status == 1) calls.remove(c);
			report(p); break;
		case 795: calls.clear(); report(p); break;
		case 806: byte[] reply = ussdReply.getBytes(ASCII); // the network's answer comes a while later
			final byte[] ussd = new W().u8(ussdOpen ? 1 : 0).u8(0x40).u16(reply.length).b(reply).a();
			new Thread(() -> {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
				push(PortManager.SERVICE_CALL, 807, ussd);
			}, "GMateBox-USSD").start();
			break;
		case 800: send(p, 801, new W().u16(simContacts.size()).a()); break;
		case 802: s = r.u16(); String[] contact = simContacts.get(s);
			send(p, 803, new W().u16(s).l8(contact[1].getBytes(ASCII)).l8(contact[0].getBytes(UCS2)).a()); break;
		// SMS
		case 1032: s = r.u8(); r.u8(); String to = new String(r.l8(), ASCII); r.u8();
			smsSent.add(new String[] { to, new String(r.b(r.u16()), UCS2) });
			if (smsResult >= 0) // a negative smsResult: the report never comes (the link goes first)
				send(p, 1033, new W().u8(smsResult).u16(mNextSms++).l8(to.getBytes(ASCII)).a());
			break;
		case 1026: s = r.u16(); String[] in = mInbox.get(s);
			if (in != null) {
				Calendar t = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				t.setTimeInMillis(Long.parseLong(in[2]));
				byte[] text = in[1].getBytes(UCS2);
				send(p, 1027, new W().u16(s).u8(2).u16(t.get(Calendar.YEAR)).u8(t.get(Calendar.MONTH) + 1)
						.u8(t.get(Calendar.DAY_OF_MONTH)).u8(t.get(Calendar.HOUR_OF_DAY)).u8(t.get(Calendar.MINUTE))
						.u8(t.get(Calendar.SECOND)).l8(in[0].getBytes(ASCII)).u16(text.length).b(text).a());
			}
			break;
		case 1036: mInbox.remove(r.u16()); break;
		// firmware
		case 0x0E01: send(p, 0x0E02, new W().u16(version.length()).b(version.getBytes(ASCII)).a()); break;
		case 0x0E03: mFirmwareSize = r.u32(); firmware.reset(); send(p, firmwareFault ? 0x0E0C : 0x0E04, null); break;
		case 0x0E05: r.u32(); r.u32(); long seq = r.u32(); firmware.write(d, 16, (int) r.u32());
			send(p, 0x0E06, new W().u32(seq).a()); break;
		case 0x0E07: if (r.u8() == 0) send(p, 0x0E07, new W().u8(firmware.size() == mFirmwareSize ? 0 : 1).a()); break;
		// APN and the GPRS tunnel
		case 1551: case 1553: send(p, 1554, new W().u8(apnResult).a()); break;
		case 1547: W w = new W().u8(4);
			for (String part : ip.split("\\.")) w.u8(Integer.parseInt(part));
			w.u8(4);
			for (String part : dns.split("\\.")) w.u8(Integer.parseInt(part));
			send(p, 1555, w.a()); break;
		case 1548: send(p, 1556, null); break;
		// socket channels
		case 0x0602: channels.put(r.u8(), new ByteArrayOutputStream()); break;
		case 0x0604: ByteArrayOutputStream data = channels.get(r.u8());
			if (data != null) data.write(d, 1, d.length - 1);
			break;
		default: break; // 260, 273, 275, 277, 595, 779, 784, 794, 0x0E0B, 1549, 0x0603, 0x022F: recorded only
		}
	}

	@Override
	public void processAudioFrame(byte[] data) {
		audio.add(data);
	}

	private byte[] simInfo() {
		W w = new W().u8(sims.length);
		for (Sim sim : sims)
			w.u8(sim.type);
		return w.a();
	}

	private void checkPin(int p, String pinOrNew, String pukIn) {
		if (pukIn.isEmpty()) {
			if (pinTries > 0 && pinOrNew.equals(pin)) {
				pinTries = 3;
				send(p, 572, new W().u8(0).a());
			} else if (pinTries > 0 && --pinTries > 0) {
				send(p, 572, new W().u8(pinTries).a());
			} else {
				send(p, 573, new W().u8(pukTries).a());
			}
		} else if (pukTries > 0 && pukIn.equals(puk)) {
			pin = pinOrNew;
			pinTries = 3;
			pukTries = 10;
			send(p, 573, new W().u8(0).a());
		} else {
			pukTries = Math.max(pukTries - 1, 0);
			send(p, 573, new W().u8(pukTries > 0 ? pukTries : 255).a());
		}
	}

	private Call newCall(int sim, int status, String number) {
		Call c = new Call();
		c.sim = sim;
		c.id = mNextCall++;
		c.status = status;
		c.number = number;
		calls.add(c);
		return c;
	}

	private Call byId(int id) {
		synchronized (calls) {
			for (Call c : calls)
				if (c.id == id)
					return c;
		}
		throw new IllegalStateException("no call " + id);
	}

	private Call call(String number) {
		synchronized (calls) {
			for (Call c : calls)
				if (c.number.equals(number))
					return c;
		}
		throw new IllegalStateException("no call with " + number);
	}

	private void hold(int p, int sim, int id, int status, int cmd) {
		byId(id).status = status;
		send(p, cmd, new W().u8(sim).u16(id).a());
	}

	/** A connected call goes on hold when another call is dialled or answered. */
	private void holdActive(int p) {
		for (Call c : new ArrayList<Call>(calls))
			if (c.status == 3)
				hold(p, c.sim, c.id, 4, 804);
	}

	/** Reports every call; audio starts with the first connected call and ends with the last call. */
	private void report(int p) {
		W w = new W().u8(calls.size());
		boolean talking = false;
		for (Call c : new ArrayList<Call>(calls)) {
			w.u8(c.sim).u16(c.id).u8(c.status).l8(c.number.getBytes(ASCII));
			talking |= c.status == 3 || c.status == 4;
		}
		if (calls.isEmpty() && mAudioOn) {
			mAudioOn = false;
			send(p, 777, null);
		}
		send(p, 778, w.a());
		if (talking && !mAudioOn) {
			mAudioOn = true;
			send(p, 776, null);
		}
	}

	private int port(int service) {
		Integer p = mPorts.get(service);
		return p == null ? -1 : p;
	}

	private void send(int port, int cmd, byte[] payload) {
		if (port >= 0)
			mRxTx.sendReliableFrame((short) port, cmd, payload, false);
	}

	@Override
	public boolean canSend() {
		Link link = mLink;
		return link != null && link.up;
	}

	@Override
	public void write(byte[] packet) {
		Link link = mLink;
		if (link != null) {
			final byte[] copy = packet.clone();
			final boolean imsi = packet[0] == StackRxTx.STACK_FRAME_RELEIABLE && ((packet[2] & 0xff) << 8 | packet[3] & 0xff) == 540;
			link.q.add(() -> {
				link.toApp.write(copy);
				link.toApp.flush();
				if (imsi)
					imsiDue(false);
			});
		}
	}

	interface Job {
		void run() throws IOException;
	}

	/**
	 * One connection. It is the app's output stream; the box thread it starts on the app's first
	 * bytes feeds the app's input stream and ends when either side closes.
	 */
	class Link extends PipedOutputStream implements Runnable {
		final BluetoothSocket socket;
		final PipedOutputStream toApp;
		final LinkedBlockingQueue<Job> q = new LinkedBlockingQueue<Job>();
		volatile boolean up = true;
		private Thread mThread;

		Link(BluetoothSocket socket, PipedOutputStream toApp) {
			this.socket = socket;
			this.toApp = toApp;
		}

		@Override
		public void write(int b) throws IOException {
			write(new byte[] { (byte) b }, 0, 1);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (!up)
				throw new IOException("link down");
			final byte[] copy = Arrays.copyOfRange(b, off, off + len);
			synchronized (this) {
				if (mThread == null) {
					synchronized (mRxTx) {
						Link old = mLink;
						if (old != null)
							old.up = false;
						mRxTx.init();
						mPorts.clear();
						mLink = this;
					}
					mThread = new Thread(this, "GMateBox");
					mThread.start();
				}
			}
			q.add(() -> mRxTx.recvStackData(copy));
		}

		@Override
		public void flush() {
		}

		/**
		 * On a real Bluetooth socket, closing its output stream closes the socket. Here it does
		 * nothing; the link ends only through dropLink, the socket disconnecting or a newer link.
		 */
		@Override
		public void close() {
		}

		@Override
		public void run() {
			try {
				while (up && mLink == this && socket.isConnected()) {
					Job job = mOn ? q.poll(50, TimeUnit.MILLISECONDS) : null;
					if (!mOn)
						Thread.sleep(50);
					if (job != null)
						job.run();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			up = false;
			try {
				// Closing the pipe makes the app's reads return -1 once the buffered bytes are
				// read, whereas a real RFCOMM socket that drops throws IOException from read.
				toApp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			synchronized (mRxTx) {
				if (mLink == this) {
					mLink = null;
					mRxTx.init();
				}
			}
		}
	}

	/** Builds a payload: unsigned big-endian fields. */
	static final class W {
		private final ByteArrayOutputStream o = new ByteArrayOutputStream();

		W u8(int v) {
			o.write(v);
			return this;
		}

		W u16(int v) {
			return u8(v >> 8).u8(v);
		}

		W u32(long v) {
			return u16((int) (v >> 16)).u16((int) v);
		}

		W b(byte[] b) {
			o.write(b, 0, b.length);
			return this;
		}

		W l8(byte[] b) {
			return u8(b.length).b(b);
		}

		byte[] a() {
			return o.toByteArray();
		}
	}

	/** Reads a payload field by field. */
	static final class R {
		private final byte[] d;
		private int o;

		R(byte[] d) {
			this.d = d;
		}

		int u8() {
			return d[o++] & 0xff;
		}

		int u16() {
			return u8() << 8 | u8();
		}

		long u32() {
			return (long) u16() << 16 | u16();
		}

		byte[] b(int n) {
			o += n;
			return Arrays.copyOfRange(d, o - n, o);
		}

		byte[] l8() {
			return b(u8());
		}
	}
}
