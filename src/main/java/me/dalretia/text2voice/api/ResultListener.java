/*
 * Callback for asynchronous requests: complete receives the typed result, and onError receives any
 * failure.
 */
package me.dalretia.text2voice.api;

import java.io.IOException;

import org.json.JSONException;

public interface ResultListener<T> {
    /**
     * 请求成功
     *
     * @param result 结果数据
     */
    void complete(T result) throws IOException, JSONException;

    /**
     * 请求异常
     */
    void onError(Throwable exception);

}
