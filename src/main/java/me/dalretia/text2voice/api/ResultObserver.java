/*
 * Connects an RxJava stream to a ResultListener and can own a blocking progress dialog for the
 * life of the stream. onSubscribe may open the dialog, and onError or onComplete close it through
 * dismiss.
 */
package me.dalretia.text2voice.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;

import org.json.JSONException;

import java.io.IOException;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * Hands a request's result to a ResultListener: onNext to complete (its exceptions go to
 * onError), onError to onError. With showLoading a progress dialog shows until the request ends.
 */
public class ResultObserver<T> implements Observer<T> {

    private final ResultListener<T> listener;
    private Context context;
    private boolean showLoading;
    private ProgressDialog dialog;

    public ResultObserver(ResultListener<T> listener) {
        this.listener = listener;
    }

    public ResultObserver(Context context, boolean showLoading, ResultListener<T> listener) {
        this.context = context;
        this.showLoading = showLoading;
        this.listener = listener;
    }

    @Override
    public void onSubscribe(Disposable d) {
        // A dialog is made only for an Activity context that is not finishing. The one-argument
        // constructor leaves context null and showLoading false, so it never makes a dialog.
        if (showLoading && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog = new ProgressDialog(context);
            dialog.setMessage("请稍候...");
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    @Override
    public void onNext(T t) {
        try {
            listener.complete(t);
        } catch (IOException | JSONException e) {
            // The failure goes through this class's onError rather than straight to the listener,
            // so the dialog closes before the listener sees the error.
            onError(e);
        }
    }

    @Override
    public void onError(Throwable e) {
        dismiss();
        listener.onError(e);
    }

    @Override
    public void onComplete() {
        dismiss();
    }

    private void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even if the dialog was already hidden. After an onNext failure, a
        // later onComplete then finds null and does nothing.
        dialog = null;
    }
}
