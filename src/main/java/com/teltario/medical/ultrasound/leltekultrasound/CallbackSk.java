package com.teltario.medical.ultrasound.leltekultrasound;

import com.teltario.medical.ultrasound.leltekultrasound.pwaudio.AudioTrackManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Plays pulsed-wave audio on its own thread. Callers fill mByteBuffer through getByteBuffer, then
 * call playPwVoice to start playback.
 */
public class CallbackSk  implements Runnable{
	private AudioTrackManager mAudioManager = new AudioTrackManager();
	private int size;
	private volatile int mLength;
	private byte[] mPlayByte;
	private ByteBuffer mByteBuffer;
	private Thread mThread;

    private ByteBuffer mByteBuffer2;


    public CallbackSk()
	{
		super();
		size = 1024 * 5;
		mLength = 0;
		mByteBuffer = ByteBuffer.allocateDirect(size);
		mByteBuffer.order(ByteOrder.nativeOrder());
		mByteBuffer.rewind();
		mPlayByte = new byte[size];
		mThread = new Thread(this);
		mThread.start();

        mByteBuffer2 = ByteBuffer.allocateDirect(4);
	}
	
	// adjusts the playback rate to the PRF and wakes the playback thread
	public void playPwVoice(int len,float prf)
	{

		// Playback rate is a multiple of the PRF: 5000 gives 10000, 3000 gives 12000, 1500 gives
		// 12000. Below 1000 the rate is left unchanged.
		if(mAudioManager.getPlaybackRate() != prf) {
             if(prf>=4000){
                 mAudioManager.setPlaybackRate((int) (prf*2));
             }else if(prf>=2000 && prf<4000){
                 mAudioManager.setPlaybackRate((int) (prf*4));
             }else if(prf>=1000 && prf<2000){
                 mAudioManager.setPlaybackRate((int) (prf*8));
             }

        }
		// len must not exceed 5120, the buffer size, or the copy in run throws.
		synchronized(this) {
			mLength = len;
			notify();
		}
	}
	
	@Override
	public void run() {
		while (true) {
			if (mLength > 0) {
				// Always reads from the start of the buffer. Clearing mLength once it is read stops a
				// wake-up with no new data from replaying it.
				mByteBuffer.rewind();
				int length;
				synchronized(this) {
					length = mLength;
					mLength = 0;
				}
				mByteBuffer.get(mPlayByte, 0, length);
				mAudioManager.write(mPlayByte, length);
				mAudioManager.play();
			}
			synchronized(this) {
				try {
					if (mLength == 0) {
						wait();
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	public ByteBuffer getByteBuffer()
	{		
		return mByteBuffer;
	}

    public ByteBuffer getByteBuffer2()
    {
        return mByteBuffer2;
    }
}
