/*
 * Draws an invite poster into a bitmap and shows it, and the save button writes that same bitmap
 * to the gallery. The invite code printed on the poster is the user's id, and the QR code points
 * to the download page.
 */
package me.dalretia.text2voice.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.QRCode;
import me.dalretia.text2voice.utils.Tools;

/**
 * The invite poster: the user's invite code and a QR code of the download link, saved to the
 * gallery on request.
 */
public class ImageInviteActivity extends BaseActivity {

    static final String DOWNLOAD_URL = "https://download.example/app/downAppText2voice.html";

    /**
     * Built once in onCreate and reused by the save button, so the saved image matches the one on
     * screen.
     */
    private Bitmap poster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_invite);
        Tools.setStatusBar(this, R.color.invite_bg);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("邀请海报");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without a user there is no invite code, so the screen closes before it draws anything.
        if (Conf.user == null) {
            finish();
            return;
        }
        poster = makePoster("" + Conf.user.getId());
        ((ImageView) findViewById(R.id.iv_poster)).setImageBitmap(poster);
        TextView tv_save = findViewById(R.id.tv_save);
        tv_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String path = Tools.saveImageToGallery(ImageInviteActivity.this, poster);
                // A null path from saveImageToGallery counts as a failure.
                showToast(path == null ? "保存失败" : "海报已保存到相册");
            }
        });
    }

    /**
     * Renders at a fixed 720 by 1080 pixels whatever the screen size. All text is centred on x =
     * 360, and the y values are text baselines.
     */
    private Bitmap makePoster(String inviteCode) {
        int w = 720, h = 1080, qr = 360;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.invite_bg));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(56);
        canvas.drawText("文字转语音APP", w / 2f, 160, paint);
        paint.setTextSize(36);
        canvas.drawText("最好的文字转语音工具", w / 2f, 230, paint);
        // The 360-pixel QR square sits at x = (720 - 360) / 2 = 180 and spans y 320 to 680, which
        // leaves room for the invite line at 780.
        canvas.drawBitmap(QRCode.createQRCode(DOWNLOAD_URL, qr), (w - qr) / 2f, 320, null);
        paint.setTextSize(44);
        canvas.drawText("我的邀请码：" + inviteCode, w / 2f, 780, paint);
        paint.setTextSize(30);
        canvas.drawText("扫码下载，填写邀请码双方各得20积分", w / 2f, 850, paint);
        return bitmap;
    }
}
