/*
 * Shares app-wide state: the current user object, plus the external-storage folder and file name
 * used for voice audio.
 */
package com.garsavan.text2pic.conf;

import android.os.Environment;

import com.garsavan.text2pic.entity.CoreUser;

public class Conf {

	public static CoreUser user = new CoreUser();
	public static String VOICE_PATH = Environment.getExternalStorageDirectory()
			+ "/Text2Voice/Voice/";
	public static String VOICE_NAME = "text2voice.wav";
}
