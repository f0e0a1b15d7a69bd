package me.dalretia.text2voice.entity;

/**
 * The app server's share news (getNews); no field of it is read yet.
 */
public class ShareNews {
}
