package com.solbevia.audiocodec;

public class AmrnbDecoder {
    static {
        System.loadLibrary("opencore-amr");
    }

    private int mHandle = AmrDecoderInitialize();


    public void Decode(byte[] amr, int amrOffset, byte[] pcm, int pcmOffset) {
        AmrDecoderDecode(mHandle, amr, amr.length, amrOffset, pcm, pcmOffset);
    }

    public void setAmrStreamDownGain(int gain){
    	AmrStreamDownGain(gain);
    }
    
    /**
     * Zeroing mHandle makes later calls do nothing, so AmrDecoderExit runs at most once per instance.
     */
    public void close() {
        if (mHandle != 0) {
            AmrDecoderExit(mHandle);
            mHandle = 0;
        }
    }

    
    @Override
    protected void finalize() throws Throwable {
        // A nonzero mHandle here means close() was never called; the native state is released before
        // the exception is thrown.
        if (mHandle != 0) {
            close();
            throw new IllegalStateException("someone forgot to close AmrnbDecoder");
        }
        
    }
    
    

    private native static int AmrDecoderInitialize();

    private native static void AmrDecoderDecode(int handle, byte[] amr, int amrlen, int amrOffset, byte[] buf, int bufOffset);

    private native static void AmrDecoderExit(int handle);
    
   private native static void AmrStreamDownGain(int gain);
}
