/*
 * Carries call control over one port of a link. Incoming frames go to processFrame, which
 * dispatches on the command code to recv handlers; these parse the payload with StackReader,
 * update the two Call slots in mPortManager.mGMate.mCalls and report changes through
 * mPortManager.mPlatform. The send methods build short payloads with StackWriter and hand them to
 * mPortManager.mRxTx.sendReliableFrame with this port number. The handlers share slot state:
 * recvCallStatusUpdate decides which slot holds each call ID, and the hold, resume and dial-error
 * handlers act on those assignments. Call-log records are reported and then deleted, and
 * SIM-contact, USSD and version replies are passed on to the platform or to mGMate.
 */
package com.solbevia.stack.port;

import com.solbevia.stack.platform.Log;
import com.solbevia.stack.util.StackInteger;
import com.solbevia.stack.util.StackReader;
import com.solbevia.stack.util.StackWriter;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Only two call slots, index 0 and 1, are used; every handler indexes mCalls directly with one of
 * them.
 */
public class PortCall extends Port {

    /**
     * This identifier is advertised as the single supported voice codec in sendSupporedVoiceCodec.
     */
    public static final byte CODEC_AMRNB = 3;

    public PortCall(short port, short service, PortManager portManager) {
        super(port, service, portManager);
    }

    @Override
    public void Init() {
        // Init only sends the version query; its reply arrives as command 810 and is stored by
        // recvReportGmateVersion.
        querysGmateVersion();
    }// end method Init.

    @Override
    public void processFrame(short port, int cmd, byte[] data) {
        // The base class sees every frame before this class dispatches it.
        super.processFrame(port, cmd, data);
        // Each case passes the raw payload to one handler; a code with no case is logged and
        // otherwise dropped.
        switch (cmd) {
            case 776:
                recvCallAudioStart(data);
                break;
            case 777:
                recvCallAudioEnd(data);
                break;
            case 778:
                recvCallStatusUpdate(data);
                break;
            case 783:
                recvQuerySupportedVoiceCodec(data);
                break;
            case 785:
                recvConfirmVoiceCodec(data);
                break;

            case 793:
                recvCallLog(data);
                break;
            case 792:
                recvCallDialingError(data);
                break;
            case 801:
                recvSIMContactsNum(data);
                break;
            case 803:
                recvSIMContactByIndex(data);
                break;
            case 804:
                recvCallSelfHold(data);
                break;
            case 805:
                recvCallSelfResume(data);
                break;
            case 807:
                recvUSSD(data);
                break;
            case 810:
                recvReportGmateVersion(data);
                break;
            default:
                Log.print("not supported cmd.");
                break;
        }
    }

    public void recvQuerySupportedVoiceCodec(byte[] msg) {
        // The request payload is not read; the reply is sent at once.
        sendSupporedVoiceCodec();
    }

    public void sendSupporedVoiceCodec() {
        // The payload is a codec count followed by that many codec bytes, here [1, 3]: one codec,
        // CODEC_AMRNB.
        byte[] msg = new byte[2];
        StackWriter.WriteUint8(msg, 0, 1);
        StackWriter.WriteUint8(msg, 1, CODEC_AMRNB);
        mPortManager.mRxTx.sendReliableFrame(mPort, 784, msg, false);
    }

    public void recvConfirmVoiceCodec(byte[] msg) {
        // retOff is an out-parameter: each StackReader call reads at the given offset and stores
        // the following offset in retOff, so the reads must run in wire order.
        StackInteger retOff = new StackInteger(0);

        short codec = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        // The confirmed codec is only logged; no state changes.
        Log.logf("confirm voice codec=%d", codec);
    }

    public void sendCallDial(short simID, byte[] number) {
        // Layout is simID (1 byte), number length (1 byte), then the number bytes; a 10-byte
        // number gives a 12-byte payload.
        byte[] msg = new byte[2 + number.length];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint8(msg, off, number.length);
        StackWriter.WriteByteArray(msg, off, number);
        mPortManager.mRxTx.sendReliableFrame(mPort, 770, msg, false);
    }

    public void sendCallAnswer(short simID, int callID) {
        // simID (1 byte) plus callID as uint16 (2 bytes) makes 3 bytes; hold, resume and hang-up
        // use the same layout with a different command code.
        byte[] msg = new byte[3];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, callID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 771, msg, false);
    }

    public void sendCallHold(short simID, int callID) {
        byte[] msg = new byte[3];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, callID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 772, msg, false);
    }

    public void recvCallSelfHold(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        // The leading SIM ID byte is read only to move the offset past it.
        StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int callID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        Log.logf("call self hold callid=%d ", callID);
        // The slot is found by matching the call ID against slot 0; any other ID updates slot 1.
        if (mPortManager.mGMate.mCalls[0].getCallID() == callID) {
            mPortManager.mGMate.mCalls[0].setStatus(Call.CALL_STATUS_HOLD);
            mPortManager.mPlatform.notifyCallHold(0);
        } else {
            mPortManager.mGMate.mCalls[1].setStatus(Call.CALL_STATUS_HOLD);
            mPortManager.mPlatform.notifyCallHold(1);
        }

    }

    public void sendCallResume(short simID, int callID) {
        byte[] msg = new byte[3];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, callID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 773, msg, false);
    }

    public void recvCallSelfResume(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int callID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        Log.logf("call self resume callid=%d ", callID);
        // Slot matching works as in recvCallSelfHold; setting CONNECTED here means a later
        // CONNECTED status update for this call will not notify again.
        if (mPortManager.mGMate.mCalls[0].getCallID() == callID) {
            mPortManager.mGMate.mCalls[0].setStatus(Call.CALL_STATUS_CONNECTED);
            mPortManager.mPlatform.notifyCallResume(0);
        } else {
            mPortManager.mGMate.mCalls[1].setStatus(Call.CALL_STATUS_CONNECTED);
            mPortManager.mPlatform.notifyCallResume(1);
        }

    }

    public void sendCallSwap(short simID, int call1ID, int call2ID) {
        // Five bytes: simID, then the two call IDs as uint16 in the order given.
        byte[] msg = new byte[5];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, call1ID);
        off = StackWriter.WriteUint16(msg, off, call2ID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 774, msg, false);
    }

    public void sendCallHandup(short simID, int callID) {
        byte[] msg = new byte[3];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, callID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 775, msg, false);
    }

    public void sendCallHandupAll() {
        // This command has no payload, so null is passed as the body.
        mPortManager.mRxTx.sendReliableFrame(mPort, 795, null, false);
    }

    public void recvCallAudioStart(byte[] msg) {
        Log.log("audio start");
        // The payload is not read; the event is only forwarded.
        mPortManager.mPlatform.notifyCallAudioStart();
    }

    public void recvCallAudioEnd(byte[] msg) {
        Log.log("audio end");
        mPortManager.mPlatform.notifyCallAudioEnd();
    }

    public void recvCallStatusUpdate(byte[] msg) {
        StackInteger retOff = new StackInteger(0);

        // The first byte is the number of call records that follow; zero means no calls remain.
        short count = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        // With a count of 0, each slot that is not idle is reset and reported hung up; idle slots
        // produce no notification.
        if (count == 0) {
            if (mPortManager.mGMate.mCalls[0].getStatus() != Call.CALL_STATUS_IDLE) {
                // Every reset in this class runs while holding the monitor of the Call object
                // being reset.
                synchronized (mPortManager.mGMate.mCalls[0]) {
                    mPortManager.mGMate.mCalls[0].reset();
                }
                mPortManager.mPlatform.notifyCallHandup(0);
            }
            if (mPortManager.mGMate.mCalls[1].getStatus() != Call.CALL_STATUS_IDLE) {
                synchronized (mPortManager.mGMate.mCalls[1]) {
                    mPortManager.mGMate.mCalls[1].reset();
                }
                mPortManager.mPlatform.notifyCallHandup(1);
            }

        } else {

            // Each record is simID (1), callID (2), status (1), number length (1) and the number
            // bytes, read back to back through retOff.
            for (int i = 0; i < count; i++) {
                short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
                int callID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
                short status = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

                short numberLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
                byte[] number = StackReader.ReadByteArray(msg, retOff.getValue(), numberLen, retOff);

                // If decoding throws, numberStr stays empty and the record is still processed.
                String numberStr = "";
                try {
                    numberStr = new String(number, "us-ascii");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.logf("call update callid=%d number=%s status=%d", callID, numberStr, status);

                // Records carrying CALL_INVALID_ID are logged but change nothing.
                if ((callID != Call.CALL_INVALID_ID)) {
                    // With exactly one record, the call in the other slot is taken as ended: if
                    // the slots hold IDs 5 and 7 and the only record is ID 5, slot 1 (ID 7) is
                    // reset and reported hung up. If neither slot matches, nothing is reset.
                    if (count == 1) {
                        if (mPortManager.mGMate.mCalls[0].getCallID() == callID
                                && mPortManager.mGMate.mCalls[1].getCallID() != Call.CALL_INVALID_ID) {
                            synchronized (mPortManager.mGMate.mCalls[1]) {
                                mPortManager.mGMate.mCalls[1].reset();
                            }
                            mPortManager.mPlatform.notifyCallHandup(1);
                        } else if (mPortManager.mGMate.mCalls[1].getCallID() == callID
                                && mPortManager.mGMate.mCalls[0].getCallID() != Call.CALL_INVALID_ID) {
                            synchronized (mPortManager.mGMate.mCalls[0]) {
                                mPortManager.mGMate.mCalls[0].reset();
                            }
                            mPortManager.mPlatform.notifyCallHandup(0);
                        }
                    }

                    if (status == Call.CALL_STATUS_RINGING) {
                        // tempCallID is a slot index, not a call ID: a ringing call takes slot 0
                        // when that slot is idle, otherwise slot 1, and that index is what
                        // notifyCallRinging receives.
                        int tempCallID = mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_IDLE ? 0
                                : 1;

                        mPortManager.mGMate.mCalls[tempCallID].setSimID(simID);
                        mPortManager.mGMate.mCalls[tempCallID].setCallID(callID);
                        mPortManager.mGMate.mCalls[tempCallID].setStatus(Call.CALL_STATUS_RINGING);
                        // The contact is looked up by the decoded number, and the raw number is
                        // kept alongside it.
                        mPortManager.mGMate.mCalls[tempCallID].setContactinfo(mPortManager.mPlatform.getContactByNumber(numberStr));
                        mPortManager.mGMate.mCalls[tempCallID].setActualNumber(numberStr);
                        mPortManager.mGMate.mCalls[tempCallID].setIncoming(true);
                        mPortManager.mPlatform.notifyCallRinging(tempCallID, numberStr);
                    } else if (status == Call.CALL_STATUS_CONNECTED) {
                        // The slot is the one whose call ID matches slot 0, otherwise slot 1.
                        int tempCallID = mPortManager.mGMate.mCalls[0].getCallID() == callID ? 0 : 1;
                        // Only a change from a state other than HOLD or CONNECTED notifies, so
                        // repeated CONNECTED records and records for a held call are silent.
                        if (mPortManager.mGMate.mCalls[tempCallID].getStatus() != Call.CALL_STATUS_HOLD
                                && mPortManager.mGMate.mCalls[tempCallID].getStatus() != Call.CALL_STATUS_CONNECTED) {
                            mPortManager.mGMate.mCalls[tempCallID].setStatus(Call.CALL_STATUS_CONNECTED);
                            // The start time is set only while it is still 0, so the first
                            // connection time is kept.
                            if (mPortManager.mGMate.mCalls[tempCallID].getStartTime() == 0) {
                                mPortManager.mGMate.mCalls[tempCallID].setStartTime();
                            }
                            mPortManager.mPlatform.notifyCallConnected(tempCallID);
                        }
                    } else if (status == Call.CALL_STATUS_HOLD) {
                    } else if (status == Call.CALL_STATUS_DIALING) {
                        // A slot already in DIALING status learns its call ID here, with slot 0
                        // checked first; if neither slot is dialing, nothing changes.
                        if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_DIALING) {
                            mPortManager.mGMate.mCalls[0].setCallID(callID);
                        } else if (mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_DIALING) {
                            mPortManager.mGMate.mCalls[1].setCallID(callID);
                        }
                    }
                }
            } // end for
        }
    }

    public void sendCallDTMF(short simID, int callID, short dtmf) {
        // Five bytes: simID, callID (2), a fixed count of 1, then the single DTMF byte.
        byte[] msg = new byte[5];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint16(msg, off, callID);
        off = StackWriter.WriteUint8(msg, off, 1);
        off = StackWriter.WriteUint8(msg, off, dtmf);

        mPortManager.mRxTx.sendReliableFrame(mPort, 779, msg, false);
    }

    public void sendCallHandupDialing() {
        byte[] msg = new byte[1];
        int off = 0;
        // The payload is a single zero byte.
        off = StackWriter.WriteUint8(msg, off, 0x00);

        mPortManager.mRxTx.sendReliableFrame(mPort, 789, msg, false);
    }

    public void recvCallDialingError(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short errCode = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        Log.logf("call dial errCode=%d", errCode);
        // The first slot found in DIALING, slot 0 first, is cleared and the error reported; if no
        // slot is dialing, the error is only logged.
        if (mPortManager.mGMate.mCalls[0].getStatus() == Call.CALL_STATUS_DIALING) {
            synchronized (mPortManager.mGMate.mCalls[0]) {
                mPortManager.mGMate.mCalls[0].reset();
            }
            mPortManager.mPlatform.notifyCallDialingError(errCode);
        } else if (mPortManager.mGMate.mCalls[1].getStatus() == Call.CALL_STATUS_DIALING) {
            synchronized (mPortManager.mGMate.mCalls[1]) {
                mPortManager.mGMate.mCalls[1].reset();
            }
            mPortManager.mPlatform.notifyCallDialingError(errCode);
        }
    }

    public void recvCallLog(byte[] msg) {

        StackInteger retOff = new StackInteger(0);

        // Record layout is simID, type and logID (1 byte each), year (2), month, day, hour, minute
        // and second (1 each), duration (2), number length (1) and the number bytes.
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short type = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short logID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        int year = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        short month = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short day = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short hour = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short min = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short sec = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int duration = StackReader.ReadUint16(msg, retOff.getValue(), retOff);

        short numberLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] number = StackReader.ReadByteArray(msg, retOff.getValue(), numberLen, retOff);

        // The timestamp is read as GMT. Months are 1-based on the wire and 0-based in Calendar, so
        // month 3 becomes Calendar.MARCH through month - 1.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(year, month - 1, day, hour, min, sec);
        // Milliseconds are cleared so getTimeInMillis carries nothing left over from when the
        // calendar was created.
        calendar.set(Calendar.MILLISECOND, 0);
        String numberStr = "";
        try {
            numberStr = new String(number, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The month is shifted back to 1-based for the log line.
        Log.logf("calllog time=%d-%d-%d %d:%d:%d number=%s duration=%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND), numberStr, duration);

        // type 2: incoming call log
        if (type == 2) {
            mPortManager.mPlatform.notifyIncomingCallLog(-1, numberStr, calendar.getTimeInMillis(), duration);
        }

        // Every record, whatever its type, is acknowledged with a delete request that echoes its
        // simID, type and logID; only type 2 reaches the platform.
        sendDeleteCallLog(simID, type, logID);
    }

    public void sendDeleteCallLog(short simID, short type, short logID) {
        byte[] msg = new byte[3];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint8(msg, off, type);
        off = StackWriter.WriteUint8(msg, off, logID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 794, msg, false);
    }
    
    
    public void recvSIMContactsNum(byte[] data){
    	StackInteger retOff = new StackInteger(0);
    	// The count is a uint16 and is passed to the platform unchanged.
    	int num = StackReader.ReadUint16(data, retOff.getValue(), retOff);  	    	    	
    	System.out.println("num of sim contacts:"+num);
    	mPortManager.mPlatform.getNumOfSIMContacts(num);
    }
    
    
    private void recvSIMContactByIndex(byte[] data){
    	StackInteger retOff = new StackInteger(0);
    	// Layout is index (2), number length (1), number bytes, name length (1) and name bytes.
    	int index = StackReader.ReadUint16(data, retOff.getValue(), retOff);
    	
    	
    	short numLen = StackReader.ReadUint8(data, retOff.getValue(), retOff);
    	byte[] number = StackReader.ReadByteArray(data, retOff.getValue(), numLen, retOff);
    	
    	int nameLen = StackReader.ReadUint8(data, retOff.getValue(), retOff);
    	byte[] namebyte = StackReader.ReadByteArray(data, retOff.getValue(), nameLen, retOff); 
    			    	    	
    	// The number is decoded with the platform default charset, unlike the ASCII decoding used
    	// for call numbers.
    	String phoneNum = new String(number);
    	
    	
    	String name = "";
		try {
			// In UTF-16BE each character here takes two bytes, so 8 name bytes give a 4-character
			// name.
			name = new String(namebyte, "UTF-16BE");// code is unicode,change it to string type
		}catch (UnsupportedEncodingException e) {		
			e.printStackTrace();
		}
    	if(phoneNum==null){
    		phoneNum = "";
    	}
    	
    	// An empty or single-space name is replaced by the number, so such a contact is stored
    	// under its number.
    	if(("").equals(name)||(" ").equals(name)){
    		name =phoneNum;
    	}
    	System.out.println("download from sim index:"+index+"   phoneNum:"+phoneNum+" name:"+name);
    	mPortManager.mPlatform.notifyNewContact(name, phoneNum);
    	
    }
    
    
    public void sendQuerySIMContactsNum(){
    	mPortManager.mRxTx.sendReliableFrame(mPort, 800, null, false);
    }
    
    public void sendQuerySIMContactDedail(int index){
    	// The contact index is sent as a uint16 in a 2-byte payload.
    	byte[] msg = new byte[2];
        int off = 0;
        off = StackWriter.WriteUint16(msg, off, index);
        mPortManager.mRxTx.sendReliableFrame(mPort, 802, msg, false);    
    }
    
    
    //USSD 
    public void sendUSSD(String ussdNum,int control) {    	
    	// The encoding byte sent is fixed; the text itself is turned into bytes with the platform
    	// default charset by getBytes.
    	int encoding = 15;//0x0f 	
    	byte[] data = ussdNum.getBytes();    	
    	// There are four header bytes, control (1), encoding (1) and length (2), before the text;
    	// a 5-byte string gives a 9-byte payload.
    	byte[] msg = new byte[data.length+4];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, control);//control
        off = StackWriter.WriteUint8(msg, off, encoding);//encoding
        off = StackWriter.WriteUint16(msg, off, data.length);
        off = StackWriter.WriteBigIntegerToByte(msg, off, data.length, data);
        mPortManager.mRxTx.sendReliableFrame(mPort, 806, msg, false);
    }
    

    private void querysGmateVersion() {
    	// The query has no payload.
    	mPortManager.mRxTx.sendReliableFrame(mPort, 809, null, false);
    }
    
    private void recvReportGmateVersion(byte[] msg) {
    	 StackInteger retOff = new StackInteger(0);    	
         short version = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
         // The reply is a single byte, the version.
         mPortManager.mGMate.setGmateVersion(version);
    }
    
    
    
    public void recvUSSD(byte[] data){
    	
    	StackInteger retOff = new StackInteger(0);
    	// Layout is reply (1), encoding (1), length (2) and the content bytes.
    	short reply = StackReader.ReadUint8(data, retOff.getValue(), retOff);
    	short encoding = StackReader.ReadUint8(data, retOff.getValue(), retOff);
    	int length = StackReader.ReadUint16(data, retOff.getValue(), retOff);
    	byte[] content = StackReader.ReadByteArray(data, retOff.getValue(), length, retOff);
    	String textStr = "";
    	
    	
    	System.out.println("reply:"+reply+", encoding:"+encoding+", length:"+length);
    	// The encoding byte picks the charset: 64 and 68 decode as ASCII and 72 as UTF-16BE; any
    	// other value leaves textStr empty.
    	switch (encoding) {
		case 64:  //==0x40  
			try{		
			textStr = new String(content, "us-ascii");
			}catch (Exception e) {			
				e.printStackTrace();
			}
			break;
		case 68://==0x44
			try{		
			textStr = new String(content, "us-ascii");
			}catch (Exception e) {			
				e.printStackTrace();
			}
			break;
		case 72: //== 0x48
			try{		
			textStr = new String(content, "UTF-16BE");
			}catch (Exception e) {			
				e.printStackTrace();
			}
			break;
			
		}
    	// The reply code is forwarded even when the text is empty or failed to decode.
    	mPortManager.mPlatform.recvUSSD(reply, textStr);
    }
    
    
    
}// end class PortCall.
