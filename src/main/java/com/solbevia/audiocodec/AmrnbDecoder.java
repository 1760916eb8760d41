package com.solbevia.audiocodec;

public class AmrnbDecoder {
    static {
        System.loadLibrary("opencore-amr");
    }

    private int mGae = AmrDecoderInitialize();


    public void Decode(byte[] amr, int amrOffset, byte[] pcm, int pcmOffset) {
        AmrDecoderDecode(mGae, amr, amr.length, amrOffset, pcm, pcmOffset);
    }

    public void setAmrStreamDownGain(int gain){
    	AmrStreamDownGain(gain);
    }
    
    /**
     * Zeroing mGae makes later calls do nothing, so AmrDecoderExit runs at most once per instance.
     */
    public void close() {
        if (mGae != 0) {
            AmrDecoderExit(mGae);
            mGae = 0;
        }
    }

    
    @Override
    protected void finalize() throws Throwable {
        // A nonzero mGae here means close() was never called; the native state is released before
        // the exception is thrown.
        if (mGae != 0) {
            close();
            throw new IllegalStateException("someone forgot to close AmrnbDecoder");
        }
        
    }
    
    

    private native static int AmrDecoderInitialize();

    private native static void AmrDecoderDecode(int gae, byte[] amr, int amrlen, int amrOffset, byte[] buf, int bufOffset);

    private native static void AmrDecoderExit(int gae);
    
   private native static void AmrStreamDownGain(int gain);
}
