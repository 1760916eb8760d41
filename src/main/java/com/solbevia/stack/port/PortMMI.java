/*
 * Exchanges status and control messages with a connected device over one port: the send methods
 * encode a payload and hand it, with a command code, to mPortManager.mRxTx.sendReliableFrame, and
 * the device's frames come back through processFrame, which dispatches on the code to a handler.
 * Each handler decodes its payload with StackReader, records the values on mPortManager.mGMate or
 * one of its mSims entries, and usually reports them to mPortManager.mPlatform. Init sends the RSA
 * key and then a batch of queries. Some replies trigger further queries, so one SIM info report
 * fans out into network-ID, signal and mode requests for each SIM.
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
 * Uses mPort and mPortManager without declaring them, so both come from Port; every frame this
 * class sends goes out on mPort.
 */
public class PortMMI extends Port {

    private static final short QUERY_SIM_WHICH = 0x01;
    private static final short QUERY_SIM_TYPE = 0x01;
    /**
     * Init sends PRODUCT_PROPERTY_ALL as the requested type, while replies are matched on their
     * own type byte against VERSION and MODEL in recvReportQueryProductProperty.
     */
    private static final short PRODUCT_PROPERTY_ALL = 0x00;
    private static final short PRODUCT_PROPERTY_VERSION = 0x01;
    private static final short PRODUCT_PROPERTY_MODEL = 0x02;

    /**
     * Stores nothing itself; the port number, service and manager all go to Port.
     */
    public PortMMI(short port, short service, PortManager portManager) {
        super(port, service, portManager);
    }

    @Override
    public void Init() {
        // send public key to gmate
        mPortManager.mPortStack.sendRSAkey();
        sendQuerySN();
        querysSimInfo();
        sendQuerySIMInfo();
        sendQueryChargeStatus();
        sendQueryBattery();
        sendSetTime();
        sendQueryBluetoothName();
        sendQueryBluetoothPIN();
        sendQueryBluetoothAddress();
        sendQueryGMateVersion();
        sendQueryProductProperty(PRODUCT_PROPERTY_ALL);
        queryDeviceVerifyState();
        queryVibratorModule();
    }

    @Override
    public void processFrame(short port, int cmd, byte[] data) {
        // The base class sees every frame first, including codes that this switch logs as
        // unsupported.
        super.processFrame(port, cmd, data);
        // Many replies use the request code plus one: sendQueryBattery sends 515 and its report
        // arrives as 516, and sendQuerySN sends 8259 and its reply arrives as 8260. Codes 580 and
        // 8260 both go to recvSN.
        switch (cmd) {
            case 514:
                recvReportChargeStatus(data);
                break;
            case 517:
                recvReportChargeRequest();
                break;
            case 516:
                recvReportBattery(data);
                break;
            case 551:
                recvReportFULLBattery();
                break;
            case 526:
                recvReportSimInfo(data);
                break;
            case 521:
                recvReportNetworkSignal(data);
                break;
            case 530:
                recvReportSimNetworkID(data);
                break;
            case 532:
                recvReportSimOperator(data);
                break;
            case 536:
                recvReportSimNameAndNumber(data);
                break;
            case 553:
                recvReportBluetoothName(data);
                break;
            case 555:
                recvReportBluetoothPIN(data);
                break;
            case 556:
                recvSimProgressReport(data);
                break;
            case 567:
                recvReportBluetoothAddress(data);
                break;
            case 568:
                recvSimHotPlugging(data);
                break;
            case 565:
                recvReportGMateVersion(data);
                break;
            case 570:
                recvReportQueryProductProperty(data);
                break;
            case 548:
                recvReportSimMode(data);
                break;
            case 2052:
                recvSetSimModeResult(data);
                break;
            case 2050:
                recvSetTimeResult(data);
                break;
            case 571:
                recvInputBatteryException(data);
                break;
            case 572:
                recvInputSIMPin(data);
                break;
            case 573:
                recvInputSIMPuk(data);
                break;
            case 582:
                recvDeviceActivateState(data);
                break;
            case 580:
                recvSN(data);
                break;
            case 8260:
                recvSN(data);
                break;
            case 576:
                recvDeciceAvticateResult(data);
                break;
            case 593:
                recVibratorSetting(data);
                break;
            case 597:
                recVibratorStatus(data);
                break;
            case 599:
                recVibratorModule(data);
                break;
            case 591:
                recDissolveRequest(data);
                break;
            case 588:
                recBrand();
                break;
            case 587:
                recBindState(data);
                break;
            case 540:
                setSIM_IMSI(data);
                break;
            default:
                // Unknown codes are logged and dropped; no state changes.
                Log.print("not supported cmd.");
                break;
        }
    }

    public void sendQueryChargeStatus() {
        // Sends no payload (null); the report comes back as code 514.
        mPortManager.mRxTx.sendReliableFrame(mPort, 513, null, false);
    }

    /**
     * Treats any nonzero first byte as charging, so 0x02 gives true and only 0x00 gives false.
     * Stores the flag on mGMate before notifying the platform.
     */
    public void recvReportChargeStatus(byte[] msg) {
        // retOff is the read cursor. Each Read call is given its current value, and the next field
        // is read from retOff again, so the reader is relied on to move it past the bytes it
        // consumed. The same pattern is used in every handler below.
        StackInteger retOff = new StackInteger(0);
        boolean isCharging;
        short charging = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        if (charging == 0) {
            isCharging = false;
        } else {
            isCharging = true;
        }

        Log.logf("charing=%b", isCharging);

        mPortManager.mGMate.setCharging(isCharging);
        mPortManager.mPlatform.notifyCharging(isCharging);
    }

    public void sendQueryBattery() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 515, null, false);
    }

    /**
     * Reads one unsigned byte, 0 to 255, and passes it on without a range check.
     */
    public void recvReportBattery(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short battery = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        Log.logf("battery=%d", battery);

        mPortManager.mGMate.setBattery(battery);
        mPortManager.mPlatform.notifyBattery(battery);
    }

    /**
     * Clears the charging flag first, so anything reading mGMate during notifyFullBattery sees the
     * device as not charging.
     */
    public void recvReportFULLBattery() {
        mPortManager.mGMate.setCharging(false);
        mPortManager.mPlatform.notifyFullBattery();
    }

    public void recvReportChargeRequest() {
        mPortManager.mPlatform.notifyChargeRequest();
    }

    /**
     * One-byte payload holding the SIM index; the report that answers it names a network ID, not a
     * SIM.
     */
    public void sendQueryNetworkSignal(short simID) {
        byte[] msg = new byte[1];
        StackWriter.WriteUint8(msg, 0, simID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 520, msg, false);
    }

    /**
     * The report carries a network ID and a signal byte. It is mapped back to a SIM index through
     * getSimIDByNetworkID, which uses the network IDs that recvReportSimNetworkID stores on the
     * SIM records.
     */
    public void recvReportNetworkSignal(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short networkID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short signal = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        short simID = mPortManager.mGMate.getSimIDByNetworkID(networkID);

        Log.logf("simID=%d signal=%d", simID, signal);
        android.util.Log.d("singal", "singal--->" + signal + "-----simid--->" + simID + "-----networkID--->" + networkID);
        // The signal is logged even for an unknown SIM, but nothing is stored or reported for it.
        if (!isValidSimID(simID)) {
            return;
        }
        mPortManager.mGMate.mSims[simID].setSignal(signal);
        // Only SIMs 0 and 1 reach the platform. If such a SIM's operator is the empty string, each
        // signal report sends another operator query. Because recvReportSimOperator stores "..."
        // as "", an operator reported that way is queried again on the next signal report.
        if (simID == 0 || simID == 1) {
            if ("".equals(mPortManager.mGMate.mSims[simID].getOperator())) {
                sendQuerySimOperator(simID);
            }

            mPortManager.mPlatform.notifySignal(signal);
        }
    }

    public void sendQuerySIMInfo() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 525, null, false);
    }

    /**
     * Layout: a count byte, then one type byte per SIM. The loop stops at count or at the first
     * index outside mSims, whichever comes first, so with count 3 and two SIM slots only two type
     * bytes are read. For each SIM it records the type and the index, then requests the network
     * ID, signal and mode.
     */
    public void recvReportSimInfo(byte[] msg) {
        StackInteger retOff = new StackInteger(0);

        short count = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        for (short i = 0; i < count && isValidSimID(i); i++) {
            short type = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

            Log.logf("simid=%d type=%d", i, type);

            mPortManager.mGMate.mSims[i].setType(type);
            mPortManager.mGMate.mSims[i].setSimID(i);
            sendQuerySimNetworkID(i);
            sendQueryNetworkSignal(i);
            sendQuerySimMode(i);
            // Only SIMs of type 0 also get a name-and-number query.
            if(type == 0){
                sendQuerySimNameAndNumber(i);
                if(type == 2){
                    mPortManager.mPlatform.notifySimHotPluged((short) 0);
                }else{
                    mPortManager.mPlatform.notifySimHotPluged((short) 1);
                }
            }
        }
    }

    public void sendQuerySimNetworkID(short simID) {
        byte[] msg = new byte[1];
        StackWriter.WriteUint8(msg, 0, simID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 529, msg, false);
    }

    /**
     * Layout: SIM index byte, network ID byte. Storing the network ID on the SIM record lets later
     * signal reports, which name only a network ID, be matched to this SIM.
     */
    public void recvReportSimNetworkID(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short networkID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        android.util.Log.d("singal", "network id-->" + networkID + "simID-->" + simID);
        if (!isValidSimID(simID)) {
            return;
        }
        mPortManager.mGMate.mSims[simID].setNetworkID(networkID);
    }

    public void sendQuerySimOperator(short simID) {
        byte[] msg = new byte[1];
        StackWriter.WriteUint8(msg, 0, simID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 531, msg, false);
    }

    /**
     * Layout: SIM index u8, network ID u16, length u8, then that many operator bytes, decoded with
     * the platform default charset. The network ID is only logged.
     */
    public void recvReportSimOperator(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int netID = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        short len = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] operator = StackReader.ReadByteArray(msg, retOff.getValue(), len, retOff);
        String operatorStr = new String(operator);
        Log.logf("simid=%d netid = %d operator=%s", simID, netID, operatorStr);

        // "..." is stored and reported as "", which keeps the operator query in
        // recvReportNetworkSignal firing.
        if ("...".equals(operatorStr)) {
            operatorStr = "";
        }

        // The SIM check comes after decoding, so a bad index still consumes and logs the whole
        // frame before it is dropped.
        if (!isValidSimID(simID)) {
            return;
        }
        mPortManager.mGMate.mSims[simID].setOperator(operatorStr);

        // The platform receives only the operator text, not the SIM index.
        mPortManager.mPlatform.notifySimOperator(operatorStr);
    }

    public void sendQuerySimNameAndNumber(short simID) {
        byte[] msg = new byte[1];
        StackWriter.WriteUint8(msg, 0, simID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 535, msg, false);
    }

    /**
     * Layout: SIM index, name length, name bytes, number length, number bytes. The lengths count
     * bytes of UTF-16BE text, so a three-character name arrives with nameLen 6. Every Java
     * platform is required to support UTF-16BE, so the catch branch is not expected to run.
     */
    public void recvReportSimNameAndNumber(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short nameLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] name = StackReader.ReadByteArray(msg, retOff.getValue(), nameLen, retOff);
        short numberLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] number = StackReader.ReadByteArray(msg, retOff.getValue(), numberLen, retOff);

        try {
            String nameStr = new String(name, "utf-16be");
            String numberStr = new String(number, "utf-16be");
            Log.logf("simid=%d name=%s number=%s", simID, nameStr, numberStr);

            if (!isValidSimID(simID)) {
                return;
            }
            mPortManager.mGMate.mSims[simID].setName(nameStr);
            mPortManager.mGMate.mSims[simID].setNumber(numberStr);

            mPortManager.mPlatform.notifySimNameAndNumber(nameStr, numberStr);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void sendQuerySimMode(short simID) {
        byte[] msg = new byte[1];
        StackWriter.WriteUint8(msg, 0, simID);
        mPortManager.mRxTx.sendReliableFrame(mPort, 547, msg, false);
    }

    /**
     * Accepts the mode only for indexes up to 2 that also fit mSims. A reported mode of 1 on a SIM
     * whose stored type is not 2 is answered with a request to set mode 0. For example, SIM 1 of
     * type 0 reporting mode 1 sends code 2051 with payload [1, 0]. The outcome then arrives
     * through recvSetSimModeResult.
     */
    public void recvReportSimMode(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short mode = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        Log.logf("simid=%d mode=%d", simID, mode);

        if (simID <= 2 && isValidSimID(simID)) {
            mPortManager.mGMate.mSims[simID].setMode(mode);
            if (mode == 1 && mPortManager.mGMate.mSims[simID].getType() != 2) {
                sendSetSimMode(simID, (short) 0);
            }
        }
    }

    public void sendQueryBluetoothName() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 552, null, false);
    }

    /**
     * Length-prefixed UTF-16BE text, so the length byte is twice the character count. The name is
     * stored on mGMate and also reported to the platform.
     */
    public void recvReportBluetoothName(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short nameLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] name = StackReader.ReadByteArray(msg, retOff.getValue(), nameLen, retOff);
        try {
            String nameStr = new String(name, "utf-16be");
            Log.logf("bluetooth name=%s ", nameStr);

            mPortManager.mGMate.setBluetoothName(nameStr);
            mPortManager.mPlatform.notifyBluetoothName(nameStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void sendQueryBluetoothPIN() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 554, null, false);
    }

    /**
     * Length-prefixed US-ASCII. Unlike the name, the PIN is not written to the log.
     */
    public void recvReportBluetoothPIN(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short pinLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] pin = StackReader.ReadByteArray(msg, retOff.getValue(), pinLen, retOff);
        try {
            String pinStr = new String(pin, "us-ascii");
            mPortManager.mGMate.setBluetoothPIN(pinStr);
            mPortManager.mPlatform.notifyBluetoothPIN(pinStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void sendQueryBluetoothAddress() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 566, null, false);
    }

    /**
     * Length-prefixed US-ASCII. It is stored on mGMate, but no platform notification is sent.
     */
    public void recvReportBluetoothAddress(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short addressLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] address = StackReader.ReadByteArray(msg, retOff.getValue(), addressLen, retOff);
        try {
            String addressStr = new String(address, "us-ascii");
            Log.logf("bluetooth address=%s ", addressStr);

            mPortManager.mGMate.setBluetoothAddress(addressStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same layout that recvReportSimNameAndNumber reads. The caller supplies
     * already-encoded bytes, and each length fills a single unsigned byte, so the format holds at
     * most 255 bytes per field. A null name or number throws on .length before anything is sent.
     */
    public void sendSetSimNameAndNumber(short simID, byte[] name, byte[] number) {

        byte[] msg = new byte[1 + 1 + name.length + 1 + number.length];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint8(msg, off, name.length);
        off = StackWriter.WriteByteArray(msg, off, name);
        off = StackWriter.WriteUint8(msg, off, number.length);
        off = StackWriter.WriteByteArray(msg, off, number);

        mPortManager.mRxTx.sendReliableFrame(mPort, 563, msg, false);
    }

    public void sendQueryGMateVersion() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 564, null, false);
    }

    /**
     * The plug byte is passed through to the platform without being stored.
     */
    public void recvSimHotPlugging(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short plugging = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        mPortManager.mPlatform.notifySimHotPluged(plugging);
    }

    /**
     * Length-prefixed US-ASCII text split on "\r\n"; the second line becomes the old soft version,
     * so "X\r\nY" stores "Y". The text must contain at least one "\r\n". Otherwise versionArray[1]
     * throws ArrayIndexOutOfBoundsException, which the catch for UnsupportedEncodingException does
     * not cover.
     */
    public void recvReportGMateVersion(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short versionLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] version = StackReader.ReadByteArray(msg, retOff.getValue(), versionLen, retOff);
        try {
            String versionStr = new String(version, "us-ascii");
            Log.logf("bluetooth address=%s ", versionStr);
            String[] versionArray = versionStr.split("\r\n");
            mPortManager.mGMate.setSoftVersionOld(versionArray[1]);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * One-byte payload holding the property type; Init passes PRODUCT_PROPERTY_ALL.
     */
    public void sendQueryProductProperty(short type) {
        byte[] msg = new byte[1];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, type);
        mPortManager.mRxTx.sendReliableFrame(mPort, 569, msg, false);
    }

    /**
     * Layout: type u8, length u16, then the value as US-ASCII. The two-byte length allows values
     * longer than 255 bytes. Types other than VERSION and MODEL are decoded and then ignored.
     */
    public void recvReportQueryProductProperty(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short propertyType = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int len = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        byte[] value = StackReader.ReadByteArray(msg, retOff.getValue(), len, retOff);
        String str = "";
        try {
            str = new String(value, "us-ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        switch (propertyType) {
            // Each case checks whether the other property is non-empty, so notifyGmateInitEnd
            // fires on whichever of the two arrives second. For example, a model report while the
            // version is still "" stores the model and waits; the later version report then
            // notifies. Once both are set, each further report of either notifies again.
            case PRODUCT_PROPERTY_VERSION:
                mPortManager.mGMate.setSoftVersion(str);
                if (!"".equals(mPortManager.mGMate.getModel())) {
                    mPortManager.mPlatform.notifyGmateInitEnd();
                }
                Log.logf("gmate ver=%s ", str);
                break;
            case PRODUCT_PROPERTY_MODEL:
                mPortManager.mGMate.setModel(str);
                if (!"".equals(mPortManager.mGMate.getSoftVersion())) {
                    mPortManager.mPlatform.notifyGmateInitEnd();
                }
                Log.logf("gmate model=%s ", str);
                break;
        }
    }

    /**
     * Sends the current GMT time in 7 bytes: year as u16, then month, day, hour, minute and second
     * as single bytes. Calendar.MONTH counts from 0, hence the +1, so March goes out as 3.
     */
    public void sendSetTime() {
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        byte[] msg = new byte[7];
        int off = 0;
        off = StackWriter.WriteUint16(msg, off, calendar.get(Calendar.YEAR));
        off = StackWriter.WriteUint8(msg, off, calendar.get(Calendar.MONTH) + 1);
        off = StackWriter.WriteUint8(msg, off, calendar.get(Calendar.DAY_OF_MONTH));
        off = StackWriter.WriteUint8(msg, off, calendar.get(Calendar.HOUR_OF_DAY));
        off = StackWriter.WriteUint8(msg, off, calendar.get(Calendar.MINUTE));
        off = StackWriter.WriteUint8(msg, off, calendar.get(Calendar.SECOND));

        Log.logf("set time %d-%d-%d %d:%d:%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH), calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));

        // clear() only resets the Calendar; the bytes were already written into msg.
        calendar.clear();
        mPortManager.mRxTx.sendReliableFrame(mPort, 2049, msg, false);
    }

    /**
     * The result is only logged; nothing retries on failure.
     */
    public void recvSetTimeResult(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short result = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        Log.logf("set time result=%d", result);
    }

    /**
     * Two bytes: SIM index, then the requested mode. The answer is handled by recvSetSimModeResult
     * under code 2052.
     */
    public void sendSetSimMode(short simID, short mode) {
        byte[] msg = new byte[2];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, simID);
        off = StackWriter.WriteUint8(msg, off, mode);
        mPortManager.mRxTx.sendReliableFrame(mPort, 2051, msg, false);
    }

    /**
     * Layout: SIM index, result, mode. The mode the device returns is stored whatever the result
     * byte says.
     */
    public void recvSetSimModeResult(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short result = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short mode = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        Log.logf("simid=%d result=%d mode=%d", simID, result, mode);

        if (simID <= 2 && isValidSimID(simID)) {
            mPortManager.mGMate.mSims[simID].setMode(mode);
        }
    }

    /**
     * Length byte followed by the raw name bytes. The caller chooses the encoding;
     * recvReportBluetoothName reads UTF-16BE.
     */
    public void sendSetBluetoothName(byte[] name) {
        byte[] msg = new byte[1 + name.length];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, name.length);
        off = StackWriter.WriteByteArray(msg, off, name);
        mPortManager.mRxTx.sendReliableFrame(mPort, 2055, msg, false);
    }

    /**
     * Same layout as the name: a length byte followed by the PIN bytes.
     */
    public void sendSetBluetoothPIN(byte[] pin) {
        byte[] msg = new byte[1 + pin.length];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, pin.length);
        off = StackWriter.WriteByteArray(msg, off, pin);
        mPortManager.mRxTx.sendReliableFrame(mPort, 2057, msg, false);
    }

    /**
     * The single byte is a count of allowed attempts, passed straight to the platform.
     */
    public void recvInputSIMPin(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short timesOfPin = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        mPortManager.mPlatform.notifyPINVerificate(timesOfPin);
    }

    public void recvInputSIMPuk(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short timesOfPuk = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        System.out.println("allowed times of input SIM \tPuk:" + timesOfPuk);
        mPortManager.mPlatform.notifyPUKVerificate(timesOfPuk);
    }

    /**
     * Both branches send code 574 with the PIN first and the PUK second, although the parameters
     * are in the opposite order. With no PUK, the PUK length is written as 0: PIN bytes "1234"
     * give [4, '1', '2', '3', '4', 0], six bytes. pins must not be null in either branch.
     */
    public void sendPINorPUK(byte[] puks, byte[] pins) {

        byte[] msg;
        if (puks != null && puks.length > 0) {
            int len_puk = puks.length;
            int len_pin = pins.length;

            msg = new byte[len_puk + 1 + len_pin + 1];
            int off = 0;
            off = StackWriter.WriteUint8(msg, off, len_pin);
            off = StackWriter.WriteByteArray(msg, off, pins);
            off = StackWriter.WriteUint8(msg, off, len_puk);
            off = StackWriter.WriteByteArray(msg, off, puks);
            mPortManager.mRxTx.sendReliableFrame(mPort, 574, msg, false);
        } else {
            System.out.println("send only the pin code!!!!!");
            int len = pins.length;
            msg = new byte[len + 1 + 1];
            int off = 0;
            off = StackWriter.WriteUint8(msg, off, len);
            off = StackWriter.WriteByteArray(msg, off, pins);
            off = StackWriter.WriteUint8(msg, off, 0);
            mPortManager.mRxTx.sendReliableFrame(mPort, 574, msg, false);
        }
    }

    /**
     * The status byte goes straight to the platform.
     */
    public void recvInputBatteryException(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short status = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        mPortManager.mPlatform.notifyBatteryException(status);
    }

    public void sendQuerySN() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 8259, null, false);

    }

    /**
     * Length-prefixed US-ASCII serial number. It is stored on mGMate before checkSnFromService is
     * called, so that check can read it. Replies to sendQuerySN under 8260 and frames under 580
     * both arrive here.
     */
    public void recvSN(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short snLen = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] value = StackReader.ReadByteArray(msg, retOff.getValue(), snLen, retOff);
        String str = "";
        try {
            str = new String(value, "us-ascii");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        mPortManager.mGMate.setmSN(str);
        mPortManager.mPlatform.checkSnFromService();
    }

    public void queryDeviceVerifyState() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 577, null, false);
    }

    /**
     * Stores the raw state byte but passes -1 to recvActivateState. recvDeciceAvticateResult, by
     * contrast, passes its raw result.
     */
    public void recvDeviceActivateState(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short result = StackReader.ReadUint8(msg, retOff.getValue(), retOff);

        mPortManager.mGMate.setmActivateState(result);
        mPortManager.mPlatform.recvActivateState((short) -1);
    }

    /**
     * One-byte payload, sent as code 578.
     */
    public void sendDeciceAvticate(int gprs_status) {
        byte[] msg = new byte[1];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, gprs_status);
        mPortManager.mRxTx.sendReliableFrame(mPort, 578, msg, false);
    }

    /**
     * Maps the result to a stored state: 0 gives 1, 129 gives -1, and anything else gives 0, so 5
     * stores 0. The platform still receives the unmapped result.
     */
    public void recvDeciceAvticateResult(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short result = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        if (result == 0) {
            mPortManager.mGMate.setmActivateState((short) 1);
        } else if (result == 129) {
            mPortManager.mGMate.setmActivateState((short) -1);
        } else {
            mPortManager.mGMate.setmActivateState((short) 0);
        }
        mPortManager.mPlatform.recvActivateState(result);
    }

    /**
     * Layout: SIM index u8, percentage u8, progress value u16. All three are forwarded without
     * checks.
     */
    private void recvSimProgressReport(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short progressPercentValue = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        int progressValue = StackReader.ReadUint16(msg, retOff.getValue(), retOff);
        mPortManager.mPlatform.recvProgressReport(simID, progressPercentValue, progressValue);

    }

    public void queryVibratorSetting() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 592, null, false);
    }

    /**
     * Each flag is inverted: 0 on the wire becomes true, and any other value becomes false. For
     * example, a 3-byte frame [0, 1, 0] gives call true, connection false and disconnection true,
     * and the SMS flag then copies call, giving true.
     */
    private void recVibratorSetting(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short call = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short connection = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short disconnection = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short sms = 0;
        // older firmware sends no SMS flag; it then follows the call setting
        if (msg.length > 3) {
            sms = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        } else {
            sms = call;
        }

        if (call == 0) {
            mPortManager.mGMate.setmVibratorCall(true);
        } else {
            mPortManager.mGMate.setmVibratorCall(false);
        }
        if (connection == 0) {
            mPortManager.mGMate.setmVibratorConnection(true);
        } else {
            mPortManager.mGMate.setmVibratorConnection(false);
        }
        if (disconnection == 0) {
            mPortManager.mGMate.setmVibratorDisconnection(true);
        } else {
            mPortManager.mGMate.setmVibratorDisconnection(false);
        }
        if (sms == 0) {
            mPortManager.mGMate.setmVibratorSMS(true);
        } else {
            mPortManager.mGMate.setmVibratorSMS(false);
        }
        mPortManager.mPlatform.notifyVibratorSetting();
    }

    /**
     * Writes the four bytes unchanged, in the same order that recVibratorSetting reads them.
     * Callers therefore pass wire values, where 0 is the value that handler turns into true.
     */
    public void sendVibratorSetting(int call, int connection, int disconnection, int sms) {
        byte[] msg = new byte[4];
        int off = 0;
        off = StackWriter.WriteUint8(msg, off, call);
        off = StackWriter.WriteUint8(msg, off, connection);
        off = StackWriter.WriteUint8(msg, off, disconnection);
        off = StackWriter.WriteUint8(msg, off, sms);
        mPortManager.mRxTx.sendReliableFrame(mPort, 594, msg, false);
    }

    /**
     * Sends no payload.
     */
    public void sendVibratorExperience() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 595, null, false);
    }

    public void queryVibratorStatus() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 596, null, false);
    }

    /**
     * Only 1 sets the status to true; every other byte sets it to false.
     */
    private void recVibratorStatus(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short status = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        if (status == 1) {
            mPortManager.mGMate.setmVibratorStatus(true);
        } else {
            mPortManager.mGMate.setmVibratorStatus(false);
        }
        mPortManager.mPlatform.notifyVibratorSetting();
    }

    public void queryVibratorModule() {
        mPortManager.mRxTx.sendReliableFrame(mPort, 598, null, false);
    }

    /**
     * A value of 1 marks the module present and triggers the setting and status queries, whose
     * replies come back as codes 593 and 597. Any other value marks it absent and sends nothing
     * more. The platform is notified in both cases.
     */
    private void recVibratorModule(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short module = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        if (module == 1) {
            mPortManager.mGMate.setmVibratorModule(true);
            queryVibratorSetting();
            queryVibratorStatus();
        } else {
            mPortManager.mGMate.setmVibratorModule(false);
        }
        mPortManager.mPlatform.notifyVibratorModule();
    }

    /**
     * The brand is sent as UTF-8 with a one-byte length prefix. The reply under code 587 is
     * handled by recBindState.
     */
    public void queryBindState(String brand) {
        try {
            byte[] brands = brand.getBytes("UTF-8");

            byte[] msg = new byte[1 + brands.length];
            int off = 0;
            off = StackWriter.WriteUint8(msg, off, brands.length);
            off = StackWriter.WriteByteArray(msg, off, brands);

            mPortManager.mRxTx.sendReliableFrame(mPort, 586, msg, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 0 and 1 change the stored bind state. Any other value keeps the previous state, but the
     * platform is still notified.
     */
    private void recBindState(byte[] data) {
        StackInteger retOff = new StackInteger(0);
        short state = StackReader.ReadUint8(data, retOff.getValue(), retOff);
        System.out.println("state=======" + state);
        if (state == 0) {
            mPortManager.mGMate.setmBindState(0);
        } else if (state == 1) {
            mPortManager.mGMate.setmBindState(1);
        }
        mPortManager.mPlatform.recBindState();
    }

    /**
     * Layout: gprs byte, brand length byte, then the UTF-8 brand bytes, sent as code 590.
     */
    public void dissolveBind(int gprs, String brand) {
        try {
            byte[] brands = brand.getBytes("UTF-8");

            byte[] msg = new byte[2 + brands.length];
            int off = 0;
            off = StackWriter.WriteUint8(msg, off, gprs);
            off = StackWriter.WriteUint8(msg, off, brands.length);
            off = StackWriter.WriteByteArray(msg, off, brands);

            mPortManager.mRxTx.sendReliableFrame(mPort, 590, msg, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    public void recDissolveRequest(byte[] data) {
        StackInteger retOff = new StackInteger(0);
        short state = StackReader.ReadUint8(data, retOff.getValue(), retOff);

        // state 3 carries an additional 32-bit time value
        if (state == 0x03) {
            long time = StackReader.ReadUint32(data, retOff.getValue(), retOff);
            mPortManager.mPlatform.recDissolveState(state, time);
        } else {
            // States other than 3 carry no time, so 0L is passed in its place.
            mPortManager.mPlatform.recDissolveState(state, 0L);
        }

    }

    /**
     * Frame 588 has no payload that is read; the platform is simply asked to act.
     */
    private void recBrand() {
        mPortManager.mPlatform.sendBrand();
    }

    /**
     * Same length-prefixed UTF-8 layout as queryBindState, sent under code 589.
     */
    public void sendBrand(String brand) {
        try {
            byte[] brands = brand.getBytes("UTF-8");

            byte[] msg = new byte[1 + brands.length];
            int off = 0;
            off = StackWriter.WriteUint8(msg, off, brands.length);
            off = StackWriter.WriteByteArray(msg, off, brands);

            mPortManager.mRxTx.sendReliableFrame(mPort, 589, msg, false);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Init calls this. The payload is fixed to SIM index 0 rather than taking a parameter.
     */
    public void querysSimInfo() {
        byte[] msg0 = new byte[1];
        int off = 0;
        off = StackWriter.WriteUint8(msg0, off, (short) 0x00);
        mPortManager.mRxTx.sendReliableFrame(mPort, 0x021b, msg0, false);
    }

    /**
     * Layout: SIM index, length, then the IMSI bytes, decoded with the platform default charset. A
     * frame with a bad index is read in full and then dropped.
     */
    public void setSIM_IMSI(byte[] msg) {
        StackInteger retOff = new StackInteger(0);
        short simID = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        short len = StackReader.ReadUint8(msg, retOff.getValue(), retOff);
        byte[] IMSI = StackReader.ReadByteArray(msg, retOff.getValue(), len, retOff);
        String IMSIStr = new String(IMSI);
        if (!isValidSimID(simID)) {
            return;
        }
        mPortManager.mGMate.mSims[simID].setmGmateIMSI(IMSIStr);
    }

    /**
     * Guards every mSims access in the handlers: it rejects a null array and any index outside it.
     * With two slots, 0 and 1 pass, while 2 and -1 fail.
     */
    private boolean isValidSimID(int simID) {
        return mPortManager.mGMate.mSims != null
                && simID >= 0 && simID < mPortManager.mGMate.mSims.length;
    }


}
