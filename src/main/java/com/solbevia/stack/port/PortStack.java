/*
 * Runs the stack control port: it handles the hello exchange, port binding and the handshake that
 * delivers DES keys to the transport. A received hello makes every registered port request its
 * binding. Each success reply binds the matching port, acknowledges it and re-initialises it. For
 * keys, sendRSAkey creates an RSA pair, stores it on the transport and sends the public half. Each
 * DES key that arrives is decrypted with the stored private key, checked, filed by ID and
 * confirmed.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.RSAUtil;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

import java.security.KeyPair;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class PortStack extends Port
{
	public PortStack(short port, short service, PortManager portManager)
	{
		super(port, service, portManager);
		// Other ports become bound only in recvPortRequestSuccess; this one is bound from
		// construction.
		this.mBinded = true;
	}

	@Override
	public void Init()
	{
	}

	@Override
	public void reset()
	{
	}

	@Override
	public void processFrame(short port, int cmd, byte[] data)
	{
		super.processFrame(port, cmd, data);
		switch (cmd)
		{
			case 257:
				recvHello(data);
				break;
			case 259:
				recvPortRequestSuccess(data);
				break;
			case 261:
				recvPortRequestFailure(data);
				break;
			case 274:
				sendDESKeySychroRequest();
				break;
			case 276:
				revceivedDESKey(data);
				break;
			case 278:
				deskeySychroOver();
				break;
			default:
				Log.print("not supported cmd.");
				break;
		}
	}

	public void sendHello()
	{
		byte[] msg = { 104, 101, 108, 108, 111 };
		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 257, msg, false);
	}

	public void recvHello(byte[] msg)
	{
		// Every registered port sends a request, this one included.
		for (int i = 0; i < this.mPortManager.mPorts.length; i++)
		{
			this.mPortManager.mPorts[i].sendPortRequest();
		}
	}

	public void recvPortRequestSuccess(byte[] msg)
	{
		StackInteger retOff = new StackInteger(0);
		short service = (short) StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		short port = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

		for (int i = 0; i < this.mPortManager.mPorts.length; i++)
		{
			// Only the first port with that number is handled; it is marked bound before it sends
			// the ack and before Init runs.
			if (this.mPortManager.mPorts[i].mPort == port)
			{
				this.mPortManager.mPorts[i].mBinded = true;
				this.mPortManager.mPorts[i].sendPortRequestSuccessAck();
				this.mPortManager.mPorts[i].Init();
				break;
			}
		}
	}

	public void recvPortRequestFailure(byte[] msg)
	{
		StackInteger retOff = new StackInteger(0);
		short service = (short) StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		short port = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short reason = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

		Log.printf("portRequestFailure: service=%d port=%d reason=%d", service, port, reason);
	}

	public void revceivedDESKey(byte[] data)
	{
		byte[] decrypted = RSAUtil.decrypt(this.mPortManager.mRxTx.getRecoveryRSAPriKey(), data);
		if (decrypted.length == 0)
			return;

		// Decrypted layout: a two-byte key ID, the key bytes, and a final check byte that must
		// match checkCode over the buffer.
		byte calibration = decrypted[(decrypted.length - 1)];

		if (calibration != this.mPortManager.mRxTx.checkCode(decrypted, true))
			return;

		StackInteger retOff = new StackInteger(0);
		int off = 0;
		int desID = StackReader.ReadUint16(decrypted, off, retOff);
		// Key length is the total minus the ID and check byte; an 11-byte plaintext gives an
		// 8-byte key.
		byte[] desKey = StackReader.ReadByteArray(decrypted, 2, decrypted.length - 3, retOff);
		this.mPortManager.mRxTx.mDesKey.put(desID, desKey);

		byte[] msg = new byte[2];
		StackWriter.WriteUint16(msg, 0, desID);
		sendDESkeyConfirm(msg);
	}

	public void deskeySychroOver()
	{
	}

	public void sendDESkeyConfirm(byte[] data)
	{
		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 277, data, false);
	}

	public void sendDESKeySychroRequest()
	{
		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 275, null, false);
	}

	public void sendRSAkey()
	{
		RSAPublicKey pubKey = null;
		RSAPrivateKey priKey = null;
		try
		{
			KeyPair keyPair = RSAUtil.generateKeyPair();
			pubKey = (RSAPublicKey) keyPair.getPublic();
			priKey = (RSAPrivateKey) keyPair.getPrivate();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// The pair is stored before the frame is sent, so a key reply handled by revceivedDESKey
		// finds the private key.
		this.mPortManager.mRxTx.setRecoveryRSAPubKey(pubKey);
		this.mPortManager.mRxTx.setRecoveryRSAPriKey(priKey);

		byte[] msg = new byte[262];
		int off = 0;
		// 2 + 4 + 128 + 128 = 262 bytes; the leading length field holds 260, the bytes that follow
		// it.
		off = StackWriter.WriteUint16(msg, off, msg.length - 2);
		off = StackWriter.WriteUint32(msg, off, 512);
		off = StackWriter.WriteBigIntegerToByte(msg, off, 128, pubKey.getModulus().toByteArray());
		off = StackWriter.WriteBigIntegerToByte(msg, off, 128, pubKey.getPublicExponent().toByteArray());
		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 273, msg, false);
	}
}
