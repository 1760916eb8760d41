/*
 * Holds the shared SimoMateService and PortManager for components that reach them through
 * getApplicationContext(); the getters return null until the setters run.
 */
package com.solbevia.simomate;

import android.app.Application;

import com.solbevia.stack.port.PortManager;

public class SimoApp extends Application {
	
	private SimoMateService mService = null;
	private PortManager mPortManager = null;
	
	public void setService(SimoMateService service) {
		mService = service;
	}
	
	public SimoMateService getService() {
		return mService;	
	}

	public void setPortManager(PortManager portmanager) {
		mPortManager = portmanager;
	}
	
	public PortManager getPortManager() {
		return mPortManager;	
	}
}
