/*
 * Handles the SMS port: it sends outgoing messages, reads incoming ones and reports failed sends,
 * all by translating between command frames and platform calls. When the stack announces a new
 * message ID, the ID is queued, and a timer sends one read request per tick until the queue is
 * empty. The full message that comes back is decoded, passed to the platform inbox, and then
 * deleted on the stack by its ID. The queue and the timer are shared between the frame handlers
 * and the timer thread, and Init resets both.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class PortSms extends Port
{
	/**
	 * Milliseconds between read requests; the first request goes out with no delay.
	 */
	private static int sms_interval = 2000;

	/**
	 * Non-null only while queued read requests are being drained: recvReportNewSmsID starts it
	 * when null, and the timer task cancels and clears it once it finds the queue empty.
	 */
	private Timer mSMSTimer;
	private boolean needCanncel;
	/**
	 * FIFO of two-byte message-ID payloads waiting to go out as read requests, one per timer tick.
	 */
	private final LinkedList<byte[]> sendMsg = new LinkedList<byte[]>();

	public PortSms(short port, short service, PortManager portManager)
	{
		super(port, service, portManager);
	}

	@Override
	public void Init()
	{
		// PortStack calls Init right after this port is bound, so a rebind starts with no running
		// timer and no stale requests.
		if (mSMSTimer != null)
		{
			mSMSTimer.cancel();
		}
		needCanncel = false;
		sendMsg.clear();
		mSMSTimer = null;
	}

	@Override
	public void processFrame(short port, int cmd, byte[] data)
	{
		super.processFrame(port, cmd, data);
		switch (cmd)
		{
			case 1025:
				recvReportNewSmsID(data);
				break;
			case 1027:
				recvReportSms(data);
				break;
			case 1033:
				recvReportFailedSms(data);
				break;
			default:
				Log.print("not supported cmd.");
				break;
		}
	}

	public void sendSms(short simID, byte[] number, byte[] text)
	{
		// Six fixed bytes hold the SIM id, a constant 1, the number length, the codec and a
		// two-byte text length; an 11-byte number and 20-byte text give a 37-byte payload.
		byte[] msg = new byte[number.length + 6 + text.length];
		int off = 0;
		off = StackWriter.WriteUint8(msg, off, simID);
		off = StackWriter.WriteUint8(msg, off, 1);
		off = StackWriter.WriteUint8(msg, off, number.length);
		off = StackWriter.WriteByteArray(msg, off, number);
		off = StackWriter.WriteUint8(msg, off, GMate.SMS_CODEC_UNICODE);
		off = StackWriter.WriteUint16(msg, off, text.length);
		off = StackWriter.WriteByteArray(msg, off, text);

		mPortManager.mRxTx.sendReliableFrame(this.mPort, 1032, msg, false);
	}

	public void recvReportNewSmsID(byte[] msg)
	{
		// The report's first byte is skipped; the message ID is the two bytes after it.
		StackInteger retOff = new StackInteger(0);
		StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		int smsID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);

		byte[] request = new byte[2];
		StackWriter.WriteUint16(request, 0, smsID);
		// The ID is queued rather than requested at once, so a burst of reports becomes read
		// requests spaced sms_interval apart.
		this.sendMsg.add(request);
		if (this.mSMSTimer == null)
			startSMSTimer();
	}

	private void sendReadMessage()
	{
		// poll removes the head of the queue; this is reached only after the timer task has seen
		// the queue non-empty.
		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 1026, this.sendMsg.poll(), false);
	}

	private void startSMSTimer()
	{
		this.mSMSTimer = new Timer("new_sms_timer");
		this.mSMSTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				// the lock under which the stack hands over the new-message reports
				synchronized (mPortManager.mRxTx)
				{
					// A tick that finds nothing queued ends the timer, so an idle port keeps no
					// timer thread and the next report creates a fresh one.
					if (sendMsg.isEmpty())
					{
						needCanncel = true;
					}
					else
					{
						sendReadMessage();
					}
					if ((mSMSTimer != null) && (needCanncel))
					{
						needCanncel = false;

						mSMSTimer.cancel();
						mSMSTimer = null;
					}
				}
			}
		}, 0L, sms_interval);
	}

	public void recvReportSms(byte[] msg)
	{
		StackInteger retOff = new StackInteger(0);

		// Layout: ID(2), codec(1), year(2), month, day, hour, minute, second (1 each), number
		// length(1), number, text length(2), text.
		int smsID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		short smsCodec = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		int year = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		short month = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short day = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short hour = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short min = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short sec = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		short numberLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		byte[] number = StackReader.ReadByteArray(msg, retOff.getValue(), numberLen, retOff);
		int textLen = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		byte[] text = StackReader.ReadByteArray(msg, retOff.getValue(), textLen, retOff);

		Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Calendar months are zero-based, so a reported month of 3 is set as 2, which is March;
		// all fields are taken as GMT.
		calendar.set(year, month - 1, day, hour, min, sec);
		String numberStr = new String(number);
		String textStr = "";
		// Each ASCII byte gets a zero high byte, so 0x41 becomes 0x00 0x41 and decodes as 'A' in
		// UTF-16BE.
		if (smsCodec == GMate.SMS_CODEC_ASCII)
		{
			// widen single-byte characters to UTF-16BE pairs
			byte[] tempSms = new byte[text.length * 2];
			for (int i = 0; i < text.length; i++)
			{
				tempSms[i * 2] = 0;
				tempSms[i * 2 + 1] = text[i];
			}

			textStr = new String(tempSms, Charset.forName("UTF-16BE"));
		}
		else
		{
			try
			{
				textStr = new String(text, "UTF-16BE");
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
		Log.logf("sms time=%d-%d-%d %d:%d:%d number=%s text=%s", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH),
		        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND), numberStr, textStr);

		this.mPortManager.mPlatform.addInboxSms(numberStr, textStr, calendar.getTimeInMillis());

		// The message is deleted on the stack only after the platform inbox has received it.
		sendDeleteSms(smsID);
	}

	public void recvReportFailedSms(byte[] msg)
	{
		StackInteger retOff = new StackInteger(0);
		short err = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		// A two-byte field between the error code and the number is read past and not used.
		StackReader.ReadUint16(msg, retOff.getValue(), retOff);
		short numberLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
		byte[] number = StackReader.ReadByteArray(msg, retOff.getValue(), numberLen, retOff);
		// The number bytes are decoded with the platform default charset.
		String numberStr = new String(number);

		this.mPortManager.mPlatform.notifyFailedSms(numberStr, err);
	}

	public void sendDeleteSms(int smsID)
	{
		byte[] msg = new byte[2];
		int off = 0;
		off = StackWriter.WriteUint16(msg, off, smsID);

		this.mPortManager.mRxTx.sendReliableFrame(this.mPort, 1036, msg, false);
	}
}
