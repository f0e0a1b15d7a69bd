package me.dalretia.text2voice.utils;

import me.dalretia.text2voice.entity.Text2Voice;

/**
 * A tap on a row of a saved-voice list (VoiceAdapter).
 */
public interface ItemClick {
    void itemListClick(int position, Text2Voice text2Voice);
}
