/*
 * Serializes a reliable frame into a byte array sized from the header constant plus mMsgLen.
 * toByteArray writes either a command header or an encrypted-destination header, then length,
 * sequence, a one-byte checksum and the payload.
 */
package com.solbevia.stack.rxtx;

import com.solbevia.stack.util.StackWriter;

public class ReliableFrame {

    public int mCmd;
    public short mPort;
    public byte[] mMsg;
    public int mMsgLen;
    public byte[] mDesID;
    public short mSequence;
    private byte mCrc;

    public byte[] toByteArray() {
        int len = StackRxTx.STACK_FRAME_HEADER_LEN_RELEIABLE + mMsgLen;
        byte[] buff = new byte[len];
        int off = 0;
        // Header: frame type, port, then either a command or the destination ID
        if (mCmd != 0 || mDesID == null) {
            off = StackWriter.WriteUint8(buff, off, StackRxTx.STACK_FRAME_RELEIABLE);
            off = StackWriter.WriteUint8(buff, off, mPort);
            off = StackWriter.WriteUint16(buff, off, mCmd);
        } else if (mDesID != null) {
            off = StackWriter.WriteUint8(buff, off, StackRxTx.STACK_FRAME_ENCRYTION);
            off = StackWriter.WriteUint8(buff, off, mPort);
            off = StackWriter.WriteByteArray(buff, off, mDesID);
        }
        // Message length, sequence number, and an XOR checksum over the first 8 bytes
        off = StackWriter.WriteUint16(buff, off, mMsgLen);
        off = StackWriter.WriteUint16(buff, off, mSequence);
        // The result is also stored in mCrc, so mCrc reflects the most recent call.
        mCrc = (byte) (buff[0] ^ buff[1] ^ buff[2] ^ buff[3] ^ buff[4] ^ buff[5] ^ buff[6] ^ buff[7]);
        off = StackWriter.WriteUint8(buff, off, mCrc);
        // With mMsgLen 0 the copy is skipped, so mMsg may then be null; otherwise mMsg must hold
        // at least mMsgLen bytes.
        if (mMsgLen != 0) {
            System.arraycopy(mMsg, 0, buff, off, mMsgLen);
        }
        return buff;
    }

}
