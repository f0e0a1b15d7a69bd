package me.dalretia.text2voice.entity;

/**
 * The app server's answer envelope: code 0 is success, msg the error text, data the payload.
 */
public class DataObject<T> {

    private int code;
    private String msg;
    private T data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
