package me.dalretia.text2voice.base;

/**
 * The shared constants; they live in the read-aloud app's Constant (REFRESH, LOADMORE, ...).
 */
public class Constant extends me.dalretia.voiceread.base.Constant {
}
