/*
 * Shows one update dialog at a time, held by the single shared instance. showUpdate replaces any
 * dialog still on screen, then hooks the update button itself, so that a tap opens the download
 * link through download and, for a forced update, leaves the dialog open.
 */
package me.dalretia.text2voice.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/**
 * The new-version dialog: the version's notes and a button that opens the download link. A
 * forced update cannot be put off: the dialog has no other button and does not close.
 */
public class UpdateDialogUtils {
    private static final UpdateDialogUtils INSTANCE = new UpdateDialogUtils();
    private AlertDialog dialog;

    private UpdateDialogUtils() {
    }

    public static UpdateDialogUtils getInstance() {
        return INSTANCE;
    }

    public void showUpdate(final Context context, String content, final String url, final boolean force) {
        // Only the newest dialog is kept; an older one that is still showing is closed first.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage(TextUtils.isEmpty(content) ? "" : Html.fromHtml(content))
                .setCancelable(!force)
                .setPositiveButton("立即更新", null);
        if (!force) {
            builder.setNegativeButton("以后再说", null);
        }
        dialog = builder.create();
        dialog.show();
        // getButton returns null until show has run, hence this order. A listener set here also
        // replaces the builder's default one, which would close the dialog on every tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(context, url);
                if (!force) {
                    dialog.dismiss();
                }
            }
        });
    }

    private void download(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            Toast.makeText(context, "下载地址无效", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK lets a context that is not an activity start the viewer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // With no app able to open the URL, a toast explains it instead of the app crashing.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "没有可打开下载地址的应用", Toast.LENGTH_SHORT).show();
        }
    }
}
