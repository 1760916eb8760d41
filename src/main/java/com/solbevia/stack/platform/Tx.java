package com.solbevia.stack.platform;

/**
 * Used to send data over the channel.
 * 
 */
public interface Tx 
{
	
	/**
	 * Analyze the if the channel can be sent data now.
	 */
	public boolean canSend();
	
	/**
	 * Sends one whole packet given as a byte array.
	 */
	public void write(byte[] packet);
	
}
