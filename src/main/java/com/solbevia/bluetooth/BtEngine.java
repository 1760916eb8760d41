/*
 * Manages one Bluetooth RFCOMM link at a time and reports its progress through a BtEngineCallBack.
 * connect() starts a ConnectThread that builds and opens a socket and then hands it to
 * connected(). connected() starts a ConnectedThread, which reads incoming bytes and sends outgoing
 * ones. mState and the two thread references are shared across these threads and changed under the
 * BtEngine lock, and every state change goes through setState, which turns each transition into a
 * callback. A receiver registered in the constructor stops the link when the system reports an ACL
 * disconnect for the current device, and exit() undoes that registration.
 */
package com.solbevia.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BtEngine {
	
	private static final String TAG = "BtEngine";
	private static final boolean D = true;
	
	/**
	 * UUID passed when the socket is created from a service record.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
	
	public static final String DEVICE_NAME = "device_name";
	/**
	 * Key under which each state callback's Bundle carries the current device address.
	 */
	public static final String DEVICE_ADDR = "device_addr";
	
	private final BluetoothAdapter mAdapter;
	private final BtEngineCallBack mCallback;
	
	/**
	 * Finishing threads compare themselves against these references to tell whether they still own
	 * the link; ConnectThread.run clears mConnectThread before handing off.
	 */
	private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
	
	private int mState;
	/**
	 * Address of the device last passed to connect() or connected(); it goes into every callback
	 * Bundle and is what the disconnect receiver matches against.
	 */
	private String mAddress = "";
	private final Context mContext;
	
	public static final int STATE_NONE = 0;	
    public static final int STATE_CONNECTING = 1; 
    public static final int STATE_CONNECTED = 2;	
	
	
	public BtEngine(Context context, 
			BtEngineCallBack callBack){
		mContext = context;
		mAdapter = BluetoothAdapter.getDefaultAdapter();		
		mState = STATE_NONE;
		mCallback = callBack;
		
		// Registered here and unregistered in exit(), so each engine should end with one exit()
		// call.
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(mReceiver, filter);		
	}
	
	/**
	 * Callbacks fire on the caller's thread while the BtEngine lock is held. Going to NONE reports
	 * btDisconnected from CONNECTED, btConnectingFail from CONNECTING, and nothing from NONE, so
	 * repeated resets stay silent.
	 */
	private	 synchronized void setState(int state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
      
        int oldState = mState;
        mState = state;
        
        Bundle bundle = new Bundle();
		bundle.putString(BtEngine.DEVICE_ADDR, mAddress);
        switch(state){
        case STATE_CONNECTING:
        	mCallback.btConnecting(bundle);
        	break;
        case STATE_CONNECTED:
        	mCallback.btConnected(bundle);
            break;
        case STATE_NONE:
        	if(oldState == STATE_CONNECTED){
        		mCallback.btDisconnected(bundle);
        	}else if(oldState == STATE_CONNECTING){
        		mCallback.btConnectingFail(bundle);
        	}
        	break;
        }
        
    }
	
	public  synchronized void connect(BluetoothDevice device, boolean serviceRecordFirst) {
        if (D) Log.d(TAG, "connect to: " + device);

        // An existing attempt or link is torn down first. For example, from CONNECTED the
        // setState(STATE_NONE) below reports btDisconnected for the old address, because mAddress
        // has not changed yet.
        if (mState != STATE_NONE) {
            if (mConnectThread != null) {
            	mConnectThread.cancel();
            	mConnectThread = null;
            }
            if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
            setState(STATE_NONE);
        }
        
        mAddress = device.getAddress();
   
        // The socket's connect() runs on the new thread, so this method returns without waiting;
        // CONNECTING is announced after the thread has started.
        mConnectThread = new ConnectThread(device, serviceRecordFirst);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }
	
	/**
	 * Called by ConnectThread.run after a successful socket connect. If the engine is no longer
	 * CONNECTING, for example because the attempt was cancelled meanwhile, the fresh socket is
	 * closed and dropped. The state stays CONNECTING here, and ConnectedThread.run switches it to
	 * CONNECTED.
	 */
	public synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        if (D) Log.d(TAG, "connected " + device.getAddress());

        if(mState != STATE_CONNECTING){
        	try {
        		socket.close();
        	} catch (IOException e) {
        		Log.e(TAG, "close() of connect socket failed", e);
        	}
        	return;
        }
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        
        mAddress = device.getAddress();
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }
	
	/**
	 * Cancels both threads without touching mState itself. ConnectThread.cancel reports the reset
	 * directly, while a cancelled ConnectedThread reports it when its run loop ends and finds both
	 * references null.
	 */
	public synchronized void stop() {
        if (D) Log.d(TAG, "stop");

        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
    }

	public synchronized void exit(){
		stop();
		
		mContext.unregisterReceiver(mReceiver);
	}
	/**
	 * Ignored unless CONNECTED; otherwise the bytes are written on the caller's thread while it
	 * holds the BtEngine lock.
	 */
	public synchronized void write(byte[] out) {
        ConnectedThread r;
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        if(null == r){
        	return;
        }else{
        	r.write(out);
        }
    }
	
	/**
	 * Opens the socket off the caller's thread: the socket is chosen in the constructor and
	 * connected in run.
	 */
	private class ConnectThread extends Thread{
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		
		public ConnectThread(BluetoothDevice device, boolean serviceRecordFirst){
			setName("ConnectThread");
			mmDevice = device;
			mmSocket = null;
			
			BluetoothSocket tmp = null;
			
			Log.d(TAG, "mode:" + serviceRecordFirst);
			
			// serviceRecordFirst tries the service-record socket first, then the reflective
			// insecure one. false reverses the order. If both fail, mmSocket stays null.
			if(serviceRecordFirst){
				try{
					tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
				}catch(Exception e1){
					Log.e(TAG, "createInsecureRfcommSocket failed", e1);
					try {
	                    // Reflective lookup of createInsecureRfcommSocket(int), invoked with 11 as
	                    // its argument.
	                    Method method = mmDevice.getClass().getMethod("createInsecureRfcommSocket",
	                    		new Class[] { int.class });

	                    tmp = (BluetoothSocket) method.invoke(mmDevice, 11);

	                } catch (Exception e) {
	                    Log.e(TAG, "createRfcommSocketToServiceRecord failed", e);
	                    setState(STATE_NONE);	                    
	                }	                
				}		
			}else{
				try {
	                Method method = mmDevice.getClass().getMethod("createInsecureRfcommSocket",
	                		new Class[] { int.class });

	                tmp = (BluetoothSocket) method.invoke(mmDevice, 11);

	            } catch (Exception e) {
	                Log.e(TAG, "createInsecureRfcommSocket failed", e);
	                try{
						tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
					}catch(Exception e1){
						Log.e(TAG, "createRfcommSocketToServiceRecord failed", e1);
						setState(STATE_NONE);
					}	            	              
	            }
			}
			
			mmSocket = tmp;
		}
		
		public void run() {
            // Discovery is cancelled first because an ongoing scan slows the connection.
            if (mAdapter.isDiscovering()) {
                mAdapter.cancelDiscovery();
            }

            try {
            	// Blocks until the socket connects or fails. A null mmSocket, which is left when
            	// both socket factories failed, also lands in the catch below.
            	mmSocket.connect();
            } catch (Exception e) {
            	e.printStackTrace();

            	// A cancelled attempt was reported by cancel() and must not end a newer one.
            	synchronized(BtEngine.this){
            		if (mConnectThread == this) setState(STATE_NONE);
            	}
                
                return;
            }
            
            // Clearing the reference first means connected() will not cancel this thread, and the
            // state check there decides whether the socket is kept.
            synchronized(BtEngine.this){
	            mConnectThread = null;
            }

            connected(mmSocket, mmDevice);
        }
		
		/**
		 * Invoked under the BtEngine lock by connect() and stop(). cancelBondProcess is reached
		 * reflectively, and a failure there is only logged.
		 */
		public void cancel() {
            try {
            	Method mc = mmDevice.getClass().getDeclaredMethod("cancelBondProcess");
                mc.setAccessible(true); 
                mc.invoke(mmDevice);   
            } catch (Exception e1) {
                e1.printStackTrace();
            } 
        	
        	// close the socket on a separate thread
        	new Thread(){
        		@Override
        		public void run() {
        			try{
	            		if(mmSocket != null){
		            		mmSocket.close();
	            		}	            	
	            	}catch (IOException  e) {
	                    Log.e(TAG, "close() of connect socket failed", e);
	                }
        		}
        	}.start();
            
            // A connect() blocked in run throws once the socket closes. Its caller has dropped
            // this thread by then, so run fires no second callback.
            setState(STATE_NONE);
        }
	}
	
	 /**
	  * Owns the connected socket. run reads and forwards data until the stream ends or fails,
	  * write sends data in fixed-size pieces, and cancel ends the loop by closing the socket.
	  */
	 private class ConnectedThread extends Thread {
	        private BluetoothSocket mmSocket;
	        private final InputStream mmInStream;
	        private final OutputStream mmOutStream;
	        private boolean mmKeepRunning;
	        
	        /**
	         * Reused for every read, so 100 bytes is the most a single read can deliver.
	         */
	        private byte[] mBuffer;
	        
	        /**
	         * Largest slice handed to one OutputStream.write call.
	         */
	        private final int kMaxFrameLen = 50;

	        public ConnectedThread(BluetoothSocket socket) {
	        	mBuffer = new byte[100];	        	        	
	        	
	        	Log.d(TAG,"create ConnectedThread " + socket.getRemoteDevice().getAddress());
	            setName("ConnectedThread");
	            mmSocket = socket;
	            InputStream tmpIn = null;
	            OutputStream tmpOut = null;
	            mmKeepRunning = true;

	            try {
	                tmpIn = socket.getInputStream();
	                tmpOut = socket.getOutputStream();
	            } catch (IOException e) {
	                Log.e(TAG, "temp sockets not created", e);
	            }
	            mmInStream = tmpIn;
	            mmOutStream = tmpOut;
	        }

	        public void run() {
	            Log.i(TAG, "BEGIN mConnectedThread");

	            // CONNECTED is announced from this thread, so btConnected runs on it before the
	            // first read.
	            setState(BtEngine.STATE_CONNECTED);
	            

	            while (mmKeepRunning) {
	                try {
	                    
	                	// Blocks until data arrives. When cancel closes the socket, this call
	                	// throws and the loop ends.
	                	int readedLen = mmInStream.read(mBuffer);
	                	
	                	// end of stream: the remote side closed the connection
	                	if (readedLen < 0) {
	                		mmKeepRunning = false;
	                		break;
	                	}
	                	
	                	// Each chunk is copied into an exact-size array, so later reads into
	                	// mBuffer cannot overwrite data already delivered. For example, a 7-byte
	                	// read delivers a 7-byte array. btRecvData runs on this thread.
	                	byte[] readedBuffer = new byte[readedLen];
	                	System.arraycopy(mBuffer, 0, readedBuffer, 0, readedLen);
	                	
	                	mCallback.btRecvData(readedBuffer);	                         
	                } catch (IOException e) {
	                	mmKeepRunning = false;
	                	
	                    Log.e(TAG, "Exception during read", e);
	                }
	                
	                yield();
	            }
	            
	            // The socket is closed on a helper thread, so this thread goes straight on to the
	            // state report.
	            new Thread(){
            		@Override
            		public void run() {
            			try{
		            		if(mmSocket != null){
			            		mmSocket.close();
			            		mmSocket = null;
		            		}	            	
		            	}catch (IOException  e) {
		                    Log.e(TAG, "close() of connect socket failed", e);
		                }
            		}
            	}.start();
	            
	            // Coming from CONNECTED, this reports btDisconnected. After a newer connect() has
	            // taken over, which reported the drop itself, it reports nothing.
	            synchronized(BtEngine.this){
	            	if (mConnectedThread == this || (mConnectedThread == null && mConnectThread == null)) setState(STATE_NONE);
	            }
	        }

	        /**
	         * Splits the buffer into kMaxFrameLen slices. For example, 120 bytes go out as 50, 50
	         * and then 20, and 100 bytes go out as 50, 50 and a final zero-length write.
	         */
	        public void write(byte[] buffer) {
	            if(mState != STATE_CONNECTED){
	            	return;
	            }
	            
	            if(buffer.length == 0){
	            	return;
	            }
	            
	            int offset = 0;
	                             
	            try {	                	                	                
	                while(buffer.length - offset >= kMaxFrameLen){
	                	mmOutStream.write(buffer, offset, kMaxFrameLen);
	                	
	                	offset += kMaxFrameLen;
	                }
	                
	                mmOutStream.write(buffer, offset, buffer.length - offset);
	                
	            } catch (IOException e) {
	            	// A failed write stops the read loop and closes the socket, so the blocked
	            	// read throws and run reports the disconnect.
	            	mmKeepRunning = false;
	            	
	                Log.e(TAG, "Exception during write", e);
	                
	                try {
	                    if (mmSocket!=null) {
	                    	mmSocket.close();
	                    	mmSocket = null;
	                    }
	                } catch (IOException s) {
	                    Log.e(TAG, "close() of connect socket failed", s);
	                }
	            }
	        }

	        /**
	         * Closing the socket is what wakes a read blocked in run; clearing the flag alone
	         * would not.
	         */
	        public void cancel() {
	        	mmKeepRunning = false;
	        	
	        	new Thread(){
            		@Override
            		public void run() {
            			try{
		            		if(mmSocket != null){
			            		mmSocket.close();
			            		mmSocket = null;
		            		}	            	
		            	}catch (IOException  e) {
		                    Log.e(TAG, "close() of connect socket failed", e);
		                }
            		}
            	}.start();
	        }
	 }
	 
	 //广播接收器
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			if(D) Log.d(TAG, intent.toString());
			
			String action = intent.getAction();
			
			if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
				BluetoothDevice  device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				
				// Only a disconnect of the device at mAddress stops the engine, and the addresses
				// are compared ignoring case.
				if(0 == mAddress.compareToIgnoreCase(device.getAddress()))
				{
					stop();
				}
			}	
		}		
	 };
}
