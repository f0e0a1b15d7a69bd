/*
 * Shows one saved image full-screen and lets the user share it. onCreate loads the file at the
 * static path outUrl through the shared ImageLoader into the image view. It also wires the share
 * button to send that same file through a system chooser. outUrl is read in onCreate and again on
 * each share tap, so it should hold the image path by then. onResume and onPause report the screen
 * to the stats service.
 */
package me.dalretia.text2voice.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.io.File;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 查看大图
 */
public class LookActivity extends BaseActivity {
	public static String outUrl;
	public static String name;
    /**
     * 用于加载图片
     */
    private ImageLoader loader;

    /**
     * 分享按钮
     */
    private TextView tv_share;

    protected ImageView view;
    
    private PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_look);
        loader = ImageLoader.getInstance();
        // The app inits no ImageLoader elsewhere; a second init only logs a warning.
        loader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        tv_share = findViewById(R.id.tv_share);

        view = findViewById(R.id.image);
        // Only onLoadingComplete does anything; the other three callbacks are empty, so a failed
        // or cancelled load adds nothing here.
        loader.displayImage("file://" + outUrl, view, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }


            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

            }

            @Override
            @SuppressLint("NewApi")
			public void onLoadingComplete(String s, View view, Bitmap bitmap) {
				// Uses the activity's field, since the callback's own view parameter shadows it.
				LookActivity.this.view.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
        
        tv_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent4 = new Intent(Intent.ACTION_SEND);
                intent4.setType("image/*");
                File f = new File(outUrl);
                intent4.putExtra(Intent.EXTRA_SUBJECT,"文字转图片分享");
                intent4.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                intent4.putExtra(Intent.EXTRA_TEXT, "#By文字转图片APP#");
                intent4.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser is titled with this activity's title and carries the subject, image
                // stream and tag text set above.
                startActivity(Intent.createChooser(intent4, getTitle()));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with StatService.onPause so the stats service sees when this page is shown and
        // left.
        StatService.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatService.onPause(this);
    }
}
