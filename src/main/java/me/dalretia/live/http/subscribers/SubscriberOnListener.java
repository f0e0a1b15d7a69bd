package me.dalretia.live.http.subscribers;

/**
 * The result of one request of the live module: its value, or an error code and message.
 */
public interface SubscriberOnListener<T> {

    void onSucceed(T data);

    void onError(int code, String msg);
}
