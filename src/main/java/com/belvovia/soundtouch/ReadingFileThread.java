/*
 * Reads a 16-bit little-endian PCM file on its own thread and pushes each chunk, as shorts, onto
 * the shared queue. It then sends the handler 2 after a full read, 8 if the file is missing, 4 on
 * any exception, and 9 always.
 */
package com.belvovia.soundtouch;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

import me.dalretia.text2voice.base.Conf;

public class ReadingFileThread extends Thread {
	private BlockingQueue<short[]> recordQueue;
	/**
	 * Only a default; the constructor replaces it.
	 */
	private String path = Conf.VOICE_PATH+Conf.SOUND_NAME;
	private static int FREQUENCY = 16000;
	private static int CHANNEL = AudioFormat.CHANNEL_IN_MONO;
	private static int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	private static int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING);

	private Handler handler;

	public ReadingFileThread(Handler handler, BlockingQueue<short[]> record, String path)
	{
		this.handler = handler;
		recordQueue = record;
		this.path = path;
	}

	@Override
	public void run() {
		try {

			File file = new File(path);
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
				byte[] buffer = new byte[bufferSize * 2];
				int audioRead = 0;
				while (audioRead != -1) {
					audioRead = fis.read(buffer, 0, buffer.length);
					if (audioRead > 0) {
						// Trimming to audioRead bytes keeps a short final read free of stale data;
						// a full queue makes add throw, giving message 4.
						recordQueue.add(Utils.getShort(Arrays.copyOf(buffer, audioRead)));
					}
				}
				} finally {
					fis.close();
				}
				handler.sendEmptyMessage(2);

			} else {
				Log.e("--->", "文件不存在");
				handler.sendEmptyMessage(8);
			}

		} catch (Exception e) {

			handler.sendEmptyMessage(4);
		} finally {
			handler.sendEmptyMessage(9);
		}

	}
}
