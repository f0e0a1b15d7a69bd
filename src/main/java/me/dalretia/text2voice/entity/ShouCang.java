package me.dalretia.text2voice.entity;

/**
 * A favourite of the app server; createTime is epoch milliseconds.
 */
public class ShouCang {

    private String title;
    private String content;
    private Long createTime;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Long getCreateTime() {
        return createTime;
    }
}
