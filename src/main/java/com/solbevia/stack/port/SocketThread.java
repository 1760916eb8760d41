/*
 * Carries one channel's bytes over a TCP or UDP connection. connect starts a thread that resolves
 * the host, opens the socket and then starts a reader thread before it reports success to the
 * PortChannel. The reader forwards every received chunk to the channel until end of stream, an I/O
 * error or cancel. It then reports a server disconnect. write sends outgoing data in chunks of at
 * most 50 bytes. The socket, stream, buffer and running-flag fields are shared by the caller and
 * both threads. cancel closes everything and clears every field, so an instance is not reused
 * after it.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

public class SocketThread
{
	private short channelID = -1;
	private short mode = -1;
	private int port = 0;
	private String url = null;
	private String ip = null;
	private short connectType = -1;
	private PortChannel mPortChannel = null;

	private Socket mSocket = null;
	private DatagramSocket mDatagramSocket = null;
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;

	private boolean mkeeprunning = false;
	/**
	 * Largest number of bytes handed to the socket in one write or datagram.
	 */
	private final int kMaxFrameLen = 50;
	/**
	 * One receive buffer reused by every read; a UDP datagram longer than 1500 bytes is truncated
	 * by receive.
	 */
	byte[] buffer = new byte[1500];

	public SocketThread(short channelID, short mode, int port, String url, String ip, short connectType, PortChannel mPortChannel)
	{
		this.channelID = channelID;
		this.mode = mode;
		this.port = port;
		this.url = url;
		this.ip = ip;
		this.connectType = connectType;
		this.mPortChannel = mPortChannel;

		this.mkeeprunning = true;
	}

	public void connect()
	{
		new ConnectThread().start();
	}

	public void write(byte[] msg)
	{
		try
		{
			int offset = 0;
			if ((this.mSocket != null) && (this.mOutputStream != null))
			{
				// A 120-byte message goes out as writes of 50, 50 and 20 bytes; a 100-byte message
				// ends with a zero-length write.
				while (msg.length - offset >= kMaxFrameLen)
				{
					this.mOutputStream.write(msg, offset, kMaxFrameLen);
					offset += kMaxFrameLen;
				}

				this.mOutputStream.write(msg, offset, msg.length - offset);
			}
			else if (this.mDatagramSocket != null)
			{
				DatagramPacket mDatagramPacket = new DatagramPacket(this.buffer, this.buffer.length);
				// offset moves 0, 50, 100, 150 for a 120-byte message, sending datagrams of 50, 50
				// and 20 bytes.
				while ((msg.length) > offset)
				{
					if (msg.length - offset >= kMaxFrameLen)
					{
						mDatagramPacket.setData(msg, offset, kMaxFrameLen);
					}
					else
					{
						mDatagramPacket.setData(msg, offset, msg.length - offset);
					}

					this.mDatagramSocket.send(mDatagramPacket);
					offset += kMaxFrameLen;
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void cancel()
	{
		try
		{
			// Closing the socket also wakes a reader blocked in read or receive with an
			// IOException, which ends its loop.
			if (mInputStream != null)
				mInputStream.close();
			if (mOutputStream != null)
				mOutputStream.close();
			if (mDatagramSocket != null)
				mDatagramSocket.close();
			if (mSocket != null)
				mSocket.close();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			this.channelID = -1;
			this.mode = -1;
			this.port = 0;
			this.url = null;
			this.ip = null;
			this.connectType = -1;
			// With the channel cleared, a reader loop that ends after cancel sends no disconnect
			// report.
			this.mPortChannel = null;

			this.mSocket = null;
			this.mDatagramSocket = null;
			this.mInputStream = null;
			this.mOutputStream = null;

			this.mkeeprunning = false;
		}
	}

	private class ConnectThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				InetAddress mInetAddress;

				// Mode 0 resolves the url field; any other mode resolves the ip field.
				if (SocketThread.this.mode == 0)
				{
					mInetAddress = InetAddress.getByName(SocketThread.this.url);
				}
				else
				{
					mInetAddress = InetAddress.getByName(SocketThread.this.ip);
				}

				System.out.println(mInetAddress.getHostName() + ", " + mInetAddress.getHostAddress() + " " + SocketThread.this.port);

				// connectType 17 opens a connected UDP socket; any other value opens a TCP socket
				// with its streams.
				if (SocketThread.this.connectType == 17)
				{
					SocketThread.this.mDatagramSocket = new DatagramSocket();
					SocketThread.this.mDatagramSocket.connect(mInetAddress, SocketThread.this.port);
				}
				else
				{
					SocketThread.this.mSocket = new Socket(mInetAddress, SocketThread.this.port);
					SocketThread.this.mInputStream = SocketThread.this.mSocket.getInputStream();
					SocketThread.this.mOutputStream = SocketThread.this.mSocket.getOutputStream();
				}

				// The reader starts before createSuccess, so data arriving right after the connect
				// is not missed.
				new ConnectedThread().start();

				if (SocketThread.this.mPortChannel != null)
				{
					SocketThread.this.mPortChannel.createSuccess(SocketThread.this.channelID);
				}
			}
			catch (Exception e)
			{
				if (SocketThread.this.mPortChannel != null)
				{
					// Any failure during resolve or connect is reported to the channel as a create
					// failure.
					SocketThread.this.mPortChannel.sendChannelDisconnect(SocketThread.this.channelID, ChannelError.CHANNEL_EXCPTION_CHANNEL_CREATE_FAILURE);
				}

				e.printStackTrace();
			}
		}
	}

	private class ConnectedThread extends Thread
	{
		@Override
		public void run()
		{
			if (SocketThread.this.mSocket != null)
			{
				while (SocketThread.this.mkeeprunning)
				{
					try
					{
						int readedLen = SocketThread.this.mInputStream.read(SocketThread.this.buffer);
						// -1 means the peer closed the stream.
						if (readedLen == -1)
						{
							SocketThread.this.mkeeprunning = false;
							break;
						}

						// Received bytes are copied out because the next read overwrites the
						// shared buffer.
						byte[] readedBuffer = new byte[readedLen];
						System.arraycopy(SocketThread.this.buffer, 0, readedBuffer, 0, readedLen);

						if (SocketThread.this.mPortChannel != null)
						{
							SocketThread.this.mPortChannel.sendChannelTransmissionLoad(SocketThread.this.channelID, readedBuffer);
						}
					}
					catch (IOException e)
					{
						SocketThread.this.mkeeprunning = false;
						e.printStackTrace();
					}

					yield();
				}
			}
			else if (SocketThread.this.mDatagramSocket != null)
			{
				DatagramPacket mDatagramPacket = new DatagramPacket(SocketThread.this.buffer, SocketThread.this.buffer.length);
				while (SocketThread.this.mkeeprunning)
				{
					try
					{
						// receive shrinks the packet length to the last datagram's size, so it is
						// restored to the full buffer before each call.
						mDatagramPacket.setLength(SocketThread.this.buffer.length);
						SocketThread.this.mDatagramSocket.receive(mDatagramPacket);

						byte[] readedBuffer = new byte[mDatagramPacket.getLength()];
						System.arraycopy(SocketThread.this.buffer, 0, readedBuffer, 0, readedBuffer.length);
						Log.log16("UDP recv: ", readedBuffer);

						if (SocketThread.this.mPortChannel != null)
						{
							SocketThread.this.mPortChannel.sendChannelTransmissionLoad(SocketThread.this.channelID, readedBuffer);
						}
					}
					catch (IOException e)
					{
						SocketThread.this.mkeeprunning = false;
						e.printStackTrace();
					}

					yield();
				}

			}

			// Whichever branch ran, an ended loop is reported as a server disconnect.
			if (SocketThread.this.mPortChannel != null)
				SocketThread.this.mPortChannel.sendChannelDisconnect(SocketThread.this.channelID, ChannelError.CHANNEL_EXCPTION_SERVER_DISCONNECT);
		}
	}
}
