package me.dalretia.text2voice.activity;

/**
 * The audio list for file transcription under the name its callers use (extra "type": ali, xunfei or baidu).
 */
public class AudioFileListActivity extends ConvertFileListActivity {
}
