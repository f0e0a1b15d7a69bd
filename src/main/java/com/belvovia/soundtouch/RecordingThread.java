/*
 * Captures 16 kHz mono 16-bit microphone audio on its own thread until stopRecording is called,
 * and drops leading silence. Each later chunk goes both to the shared queue and, as little-endian
 * bytes, to a new file whose name is stored in Conf.SOUND_NAME. The handler gets 1 on start and on
 * first sound, 2 on stop, 3 if the recorder fails to initialise, 4 on error, and 5 during cleanup.
 */
package com.belvovia.soundtouch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.BlockingQueue;

import me.dalretia.text2voice.base.Conf;

public class RecordingThread extends Thread {
	private BlockingQueue<short[]> recordQueue;
	private static int FREQUENCY = 16000;

	private static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;

	private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);
	/**
	 * 用户调用stop函数设置变量为true
	 */
	private volatile boolean setToStopped = false;

	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
	private Handler handler;

	public RecordingThread(Handler handler,BlockingQueue<short[]> record)
	{
		this.handler = handler;
		recordQueue = record;
	}
	public void stopRecording()
	{
		setToStopped = true;
	}



	@Override
	public void run() {
		AudioRecord audioRecord = null;
		boolean isSilence = true;
		// 存储数据
		short[] recordPieces = null;
		FileOutputStream fos = null;
		byte[] bytes = null;
		try {
			// The per-second timestamp names the file; a rerun within the same second deletes and
			// rewrites it.
			Conf.SOUND_NAME = "soundchange"+simpleDateFormat.format(new Date())+".wav";
			File file = new File(Conf.VOICE_PATH + Conf.SOUND_NAME);
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);

			recordPieces = new short[bufferSize];
			audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY, CHANNEL, ENCODING, bufferSize);
			if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {	
				handler.sendEmptyMessage(3);
			}else {

				audioRecord.startRecording();
				handler.obtainMessage(1).sendToTarget();
				while (true) {
					// The flag is checked only between reads, so stopping takes effect after the
					// current read returns.
					if (setToStopped) {
						fos.flush();
						handler.sendEmptyMessage(2);
						audioRecord.stop();
						break;
					}
					int readSize = audioRecord.read(recordPieces, 0, bufferSize);
					if (isSilence) {// 如果开始出现声音和静音的互换
						double nowPointData = 0;
						for (int i = 0; i < readSize; i++) {
							nowPointData += recordPieces[i];
						}
						// Silence means the chunk's samples sum to zero, so {3, -3} also counts;
						// once any nonzero sum is seen, isSilence stays false and every later
						// chunk is kept.
						if (nowPointData != 0) {
							isSilence = false;					
							handler.obtainMessage(1).sendToTarget();
						} else {
							// 静音数据不保存
							continue;
						}
					}
					// A copy is queued because recordPieces is reused by the next read.
					short[] temp = new short[readSize];
					System.arraycopy(recordPieces, 0, temp, 0, readSize);
					recordQueue.add(temp);
					bytes = Utils.shortToByteSmall(temp);
					fos.write(bytes);
				}
			}
		} catch (Exception e) {
			handler.sendEmptyMessage(4);
		} finally {
			try {
				if (audioRecord != null) {
					audioRecord.release();
				}
				handler.sendEmptyMessage(5);
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
