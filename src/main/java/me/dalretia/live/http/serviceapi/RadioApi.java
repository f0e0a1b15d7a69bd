package me.dalretia.live.http.serviceapi;

import android.text.TextUtils;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import me.dalretia.live.http.subscribers.HttpSubscriber;
import me.dalretia.text2voice.api.TokenManager;

/**
 * Requests of the live module. Its token is the access token of the app server session
 * (TokenManager); without a session the request fails.
 */
public class RadioApi {

    private static volatile RadioApi instance;

    public static RadioApi getInstance() {
        if (instance == null) {
            synchronized (RadioApi.class) {
                if (instance == null) {
                    instance = new RadioApi();
                }
            }
        }
        return instance;
    }

    public void getToken(HttpSubscriber<String> subscriber) {
        Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                String token = TokenManager.getAccessToken();
                if (TextUtils.isEmpty(token)) {
                    throw new IllegalStateException("未登录");
                }
                return token;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);
    }
}
