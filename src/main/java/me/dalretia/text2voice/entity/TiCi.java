package me.dalretia.text2voice.entity;

/**
 * A prompter script of the app server; createtime is epoch milliseconds.
 */
public class TiCi {

    private long id;
    private String title;
    private String content;
    private long createtime;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getCreatetime() {
        return createtime;
    }
}
