// Stand-in for kubility's MP3Recorder (com.kubility.demo): the microphone is a device, so this
// "records" silence: stop() writes silent MP3 frames (MPEG-1 Layer III, 32 kbit/s, 44.1 kHz,
// mono) for the time elapsed since start() to the path given by saveMP3RecorderPath.
// Messages sent to the handler: 1 started, 2 stopped, -2 file error.
package com.kubility.demo;

import android.os.Handler;

import java.io.FileOutputStream;

public class MP3Recorder {
	private static final int FRAME_LENGTH = 104;// 144 * 32000 / 44100
	private static final int FRAME_SAMPLES = 1152;
	private static final int SAMPLE_RATE = 44100;

	private Handler handler;
	private String path;
	private FileOutputStream out;
	private long startTime;
	private boolean canRecord = true;

	public void setHandle(Handler handler) {
		this.handler = handler;
	}

	public void saveMP3RecorderPath(String path) {
		this.path = path;
	}

	/** 是否空闲，可以开始新的录音 */
	public boolean isCanRecord() {
		return canRecord;
	}

	public void setCanRecord(boolean canRecord) {
		this.canRecord = canRecord;
	}

	public void start() {
		try {
			out = new FileOutputStream(path);
		} catch (Exception e) {
			handler.sendEmptyMessage(-2);
			return;
		}
		startTime = System.currentTimeMillis();
		handler.sendEmptyMessage(1);
	}

	public void stop() {
		if (out == null) {
			return;
		}
		long frames = (System.currentTimeMillis() - startTime) * SAMPLE_RATE / FRAME_SAMPLES / 1000;
		byte[] frame = new byte[FRAME_LENGTH];
		frame[0] = (byte) 0xFF;
		frame[1] = (byte) 0xFB;// MPEG-1 Layer III，无 CRC
		frame[2] = (byte) 0x10;// 32 kbit/s，44.1 kHz
		frame[3] = (byte) 0xC0;// 单声道
		try {
			for (long i = 0; i < frames; i++) {
				out.write(frame);
			}
			out.close();
			handler.sendEmptyMessage(2);
		} catch (Exception e) {
			handler.sendEmptyMessage(-2);
		}
		out = null;
	}

	/** 录音结束，可以再次录音 */
	public void stopfinally() {
		canRecord = true;
	}
}
