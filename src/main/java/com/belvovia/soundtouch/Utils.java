/*
 * Converts between 16-bit samples and little-endian byte pairs for the recording and file-reading
 * threads.
 */
package com.belvovia.soundtouch;

import me.dalretia.text2voice.base.BaseApplication;

public class Utils {
	public static String localExternalPath = BaseApplication.getInstance().getExternalFilesDir(null).getPath() ;
	// short 的存储为 k<<8|b
	public static byte[] shortToByteSmall(short[] shortarray) {
		byte[] bytes = new byte[2 * shortarray.length];
		int k, b;
		// Low byte first: 0x1234 becomes 0x34, 0x12.
		for (int i = 0, count = 0; i < shortarray.length; i++) {
			k = shortarray[i];
			b = k & 0xff;
			bytes[count++] = (byte) b;
			k = (k >> 8) & 0xff;
			bytes[count++] = (byte) k;
		}
		return bytes;
	}

	public static short[] getShort(byte[] buf) {
		
		if (buf == null) {
			return null;
		}
		// An odd byte count drops its last byte; {0x34, 0x12} gives 0x1234, and the high byte's
		// sign sets the sample's sign.
		short[] s = new short[buf.length / 2];
		for (int i = 0; i < s.length; i++) {
			//低字节在前面，高字节在后面
			s[i] = (short) ((buf[i * 2 + 1] << 8) | ( buf[ i * 2 + 0] & 0xff));
		}
		return s;
	}
}
