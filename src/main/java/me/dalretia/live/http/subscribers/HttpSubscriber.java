package me.dalretia.live.http.subscribers;

import android.content.Context;

import io.reactivex.observers.DisposableObserver;
import retrofit2.HttpException;

/**
 * Hands the value of a request to its listener; an HTTP error gives its status code, any other
 * error -1 with its message.
 */
public class HttpSubscriber<T> extends DisposableObserver<T> {

    private final SubscriberOnListener<T> listener;

    public HttpSubscriber(SubscriberOnListener<T> listener, Context context) {
        this.listener = listener;
    }

    @Override
    public void onNext(T t) {
        if (listener != null) {
            listener.onSucceed(t);
        }
    }

    @Override
    public void onError(Throwable e) {
        if (listener == null) {
            return;
        }
        if (e instanceof HttpException) {
            listener.onError(((HttpException) e).code(), e.getMessage());
        } else {
            listener.onError(-1, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    @Override
    public void onComplete() {
    }
}
