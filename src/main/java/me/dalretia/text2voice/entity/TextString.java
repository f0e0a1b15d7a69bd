package me.dalretia.text2voice.entity;

/**
 * A piece of a text: its index among the pieces and its [begin, end) span.
 */
public class TextString {

    private int index;
    private String text;
    private int begin;
    private int end;

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getBegin() {
        return begin;
    }

    public void setBegin(int begin) {
        this.begin = begin;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
