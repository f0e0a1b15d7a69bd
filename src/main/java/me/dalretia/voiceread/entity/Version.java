package me.dalretia.voiceread.entity;

/**
 * The read-aloud app's release info: the same as text2voice's.
 */
public class Version extends me.dalretia.text2voice.entity.Version {
}
