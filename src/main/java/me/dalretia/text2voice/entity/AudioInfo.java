/*
 * Keeps an audio item's duration, title and URL as private fields.
 */
package me.dalretia.text2voice.entity;

public class AudioInfo {

    private long duration;
    private String title;
    private String url;
}
