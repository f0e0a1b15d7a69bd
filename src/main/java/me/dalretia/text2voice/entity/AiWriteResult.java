package me.dalretia.text2voice.entity;

/**
 * AI writing's answer: the text, and usage as the server sends it (a JSON object, parsed to a Map).
 */
public class AiWriteResult {

    private String content;
    private Object usage;

    public String getContent() {
        return content;
    }

    public Object getUsage() {
        return usage;
    }
}
