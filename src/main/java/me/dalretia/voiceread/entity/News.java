package me.dalretia.voiceread.entity;

/**
 * The read-aloud app's news item: the same as text2voice's.
 */
public class News extends me.dalretia.text2voice.entity.News {
}
