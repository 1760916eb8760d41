/*
 * Stands in for the phone's root shell and tun device under SimoNetwork, which a run neither has nor
 * may touch (the test machine may well run as root): no shell command runs, and the tunnel's phone
 * end, which starts with the root shell, is not brought up; connectedGprs only records what the
 * box's dial report asked for. The rest of SimoNetwork (states, broadcasts, frames) is the app's own.
 * AppRun puts it in the service's place before the box answers.
 */
package com.solbevia.stubs;

import com.solbevia.simomate.SimoMateService;
import com.solbevia.simomate.SimoNetwork;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * excShellCommand returns false without running anything, and connectedGprs only records its
 * arguments, so neither of SimoNetwork's own versions runs.
 */
public class NoRootNetwork extends SimoNetwork {
	/** "ip dns" of each connectedGprs, then each shell command that was not run. */
	public final List<String> asked = new CopyOnWriteArrayList<String>();

	public NoRootNetwork(SimoMateService service) {
		super(service);
	}

	@Override
	public void connectedGprs(String ip, String dns) {
		asked.add(ip + " " + dns);
	}

	@Override
	public boolean excShellCommand(String[] commands) {
		asked.addAll(Arrays.asList(commands));
		return false;
	}
}
