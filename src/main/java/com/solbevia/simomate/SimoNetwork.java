/*
 * Carries the box's mobile data to the phone. beginConnectGprs asks the box for a link, and
 * connectedGprs builds the tun interface and starts a reader thread that sends each outgoing
 * packet to the box. write puts each packet from the box into the tun, and breakGPRS takes both
 * ends down. Each step reports gprsConState through a broadcast, and the tun fields are shared
 * between the caller's thread and the reader thread.
 */
package com.solbevia.simomate;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.ParcelFileDescriptor;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The phone's end of the GPRS tunnel through the GMate. The box's data link is started and stopped
 * with PortApn; the phone's end is a tun interface that a root shell creates and configures, and
 * IP packets pass between it and the box as PortApn frames 1549.
 */
public class SimoNetwork {

	private static final String ACTION_CONNECT_GMATE_GPRS = "com.solbevia.connect_gmate_gprs";
	private static final String TUN_NAME = "tun0";
	private static final int IP_PACK_MAX = 1500;

	/** 3 not connected, 1 connecting, 2 connected. */
	public int gprsConState = 3;
	public String mlocalIp = "";

	private SimoMateService mService;
	private ParcelFileDescriptor mTun = null;
	private FileOutputStream mTunOut = null;

	/**
	 * Opens the tun device (/dev/tun, or /dev/net/tun) and attaches it to the interface of that
	 * name (ioctl TUNSETIFF, IFF_TUN | IFF_NO_PI). Returns the file descriptor, or -1.
	 */
	private static native int openTun(String name);

	public SimoNetwork(SimoMateService service) {
		mService = service;
	}

	/**
	 * Every state change is also broadcast, with the state as the result extra, so screens can
	 * follow it without holding this object.
	 */
	private void setConState(int state) {
		gprsConState = state;
		mService.sendBroadcast(new Intent(ACTION_CONNECT_GMATE_GPRS).putExtra("result", state));
	}

	/**
	 * Asks the box to start its data link. It asks for the APN and then reports its IP address,
	 * which comes to connectedGprs.
	 */
	public void beginConnectGprs() {
		setConState(1);
		mService.getPortManager().mPortApn.startConnectGMateNet();
	}

	/**
	 * Brings the phone's end of the tunnel up: the root shell makes a tun interface owned by this
	 * app with the box's address, the default route and the dns; this process attaches to it and
	 * hands every packet read from it to the box.
	 */
	public void connectedGprs(String ip, String dns) {
		mlocalIp = ip;
		// The shell runs first, so the interface exists and belongs to this app's uid before
		// openTun attaches to it. The /32 gives the interface only the box's address, and the
		// default route sends all traffic through it.
		excShellCommand(new String[] {
				"ip tuntap add dev " + TUN_NAME + " mode tun user " + android.os.Process.myUid(),
				"chmod 666 /dev/tun /dev/net/tun",
				"ip addr add " + ip + "/32 dev " + TUN_NAME,
				"ip link set " + TUN_NAME + " up",
				"ip route add default dev " + TUN_NAME,
				"setprop net.dns1 " + dns });
		// The native openTun can only be called once a library that holds it has been loaded.
		System.loadLibrary("opencore-amr");
		int fd = openTun(TUN_NAME);
		// On failure the half-made interface is removed and the box is told to stop, which leaves
		// the state at 3.
		if (fd < 0) {
			excShellCommand(new String[] { "ip tuntap del dev " + TUN_NAME + " mode tun" });
			breakGPRS();
			return;
		}
		// adoptFd makes mTun own the descriptor, so closing mTun closes it, which is what closeTun
		// relies on.
		mTun = ParcelFileDescriptor.adoptFd(fd);
		mTunOut = new FileOutputStream(mTun.getFileDescriptor());
		final FileInputStream in = new FileInputStream(mTun.getFileDescriptor());
		new Thread("tun_reader") {
			@Override
			public void run() {
				// Each read yields one packet of up to IP_PACK_MAX bytes, and it is copied to its
				// exact length before it is sent.
				byte[] buf = new byte[IP_PACK_MAX];
				try {
					int len;
					// One read gives one IP packet; it ends when the tun is closed.
					while ((len = in.read(buf)) > 0) {
						mService.getPortManager().mPortApn.sendIpPackToGMate(Arrays.copyOf(buf, len));
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
		setConState(2);
	}

	/**
	 * Hands an IP packet from the box to the phone's end of the tunnel.
	 */
	public void write(byte[] ipPack) {
		// The field is read once, so a closeTun on another thread between the check and the write
		// cannot cause a null dereference; packets that arrive after the close are dropped.
		FileOutputStream out = mTunOut;
		if (out != null) {
			try {
				out.write(ipPack);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void breakGPRS() {
		mService.getPortManager().mPortApn.stopGMateNet();
		closeTun();
		mlocalIp = "";
		setConState(3);
	}

	/**
	 * Closes the tun only, leaving the box's link and gprsConState as they are.
	 */
	public void canncel() {
		closeTun();
	}

	private void closeTun() {
		// Returns at once when no tun is open, so a second close does nothing more.
		if (mTun == null) {
			return;
		}
		// The stream is cleared before the close, so write stops using it first.
		mTunOut = null;
		try {
			mTun.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		mTun = null;
		excShellCommand(new String[] { "ip tuntap del dev " + TUN_NAME + " mode tun" });
	}

	/**
	 * Whether the phone has a network of its own.
	 */
	public boolean isConnected2NetWork() {
		ConnectivityManager cm = (ConnectivityManager) mService.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Runs the commands in one root shell and waits for it. Returns whether the shell exited with 0.
	 */
	public boolean excShellCommand(String[] commands) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			for (String command : commands) {
				os.writeBytes(command + "\n");
			}
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor() == 0;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
