/*
 * Lets the user pick a picture, copies it into the cache directory, uploads that copy to the app
 * server with the tag "qrcode" and turns the returned link into a code. pick and onActivityResult
 * fill the image field, and upload needs it set first. showLink is shared: it records the link in
 * the made-code history and opens QRCodeShowActivity with type "url".
 */
package me.dalretia.text2voice.qrcode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.UploadOssResult;

/**
 * 图片二维码: the picked picture goes to the app server and the code holds its link.
 */
public class ImageQRCodeActivity extends BaseActivity {

    /**
     * Lets onActivityResult tell this pick's result apart from any other.
     */
    private static final int REQUEST_CODE_PICK_IMAGE = 1901;

    private ImageView iv_image;
    /**
     * The cache copy of the last picked picture. It stays null until a pick succeeds, and upload
     * refuses to run while it is null.
     */
    private File image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_qrcode);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("图片二维码");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        iv_image = find(R.id.iv_image);
        iv_image.setOnClickListener(v -> pick());
        find(R.id.tv_choose).setOnClickListener(v -> pick());
        find(R.id.tv_ok).setOnClickListener(v -> upload());
    }

    private void pick() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        try {
            // startActivityForResult throws when no app handles ACTION_PICK for images, and the
            // toast reports that.
            startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
        } catch (Exception e) {
            showToast("未找到图片选择器");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, other request codes and results without a Uri are ignored, so any
        // earlier image stays in place.
        if (requestCode != REQUEST_CODE_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // A copy in the cache is what the upload sends.
        File file = new File(getCacheDir(), "qrcode_image_" + System.currentTimeMillis() + ".jpg");
        // The Uri is copied in 8 KB blocks into a timestamped cache file. If anything fails, the
        // toast shows and image still points at the earlier pick. The .jpg name is used whatever
        // the source format is.
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            showToast("无法读取图片");
            return;
        }
        image = file;
        // The preview shows the copy rather than the original Uri, so it matches exactly what
        // upload sends.
        iv_image.setImageURI(Uri.fromFile(file));
    }

    private void upload() {
        if (image == null) {
            showToast("请先选择图片");
            return;
        }
        showToast("正在上传...");
        ApiServerClient.getInstance(this).uploadOss(image, "qrcode", new ResultObserver<>(new ResultListener<UploadOssResult>() {
            @Override
            public void complete(UploadOssResult result) {
                // The server's url, not the local file, is what both the code and the history
                // hold.
                showLink(ImageQRCodeActivity.this, "image", result.getUrl());
            }

            @Override
            public void onError(Throwable e) {
                showToast("上传失败");
            }
        }));
    }

    /** Keeps an uploaded file's link in the history as type and opens the screen that shows its code. */
    static void showLink(Context context, String type, String url) {
        TextQRCodeActivity.keep(context, type, url);
        // The code holds a link, so it shows as one.
        Intent intent = new Intent(context, QRCodeShowActivity.class);
        intent.putExtra("type", "url");
        intent.putExtra("content", url);
        context.startActivity(intent);
    }
}
