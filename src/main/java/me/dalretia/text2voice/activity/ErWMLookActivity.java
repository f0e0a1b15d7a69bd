/*
 * Shows a scanned QR image and its decoded text under a toolbar with back navigation. onCreate
 * binds the toolbar through ButterKnife and looks up the image and text views directly. It
 * displays whatever bit_code and result hold when it starts, so they must be set before launch.
 */
package me.dalretia.text2voice.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.zxing.Result;

import java.text.SimpleDateFormat;
import java.util.Date;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.utils.Tools;

/**
 * Shows a QR recognition screen. imageView, bit_code and result are static, so they are shared by
 * every instance. bit_code and result outlive it; onDestroy clears imageView when it is this
 * instance's view.
 */
public class ErWMLookActivity extends BaseActivity {
    public static ImageView imageView;

    private TextView tv_code;
    private String img_name;
    private Tools tool;
    public static Bitmap bit_code;
    public static Result result;
    /**
     * Formats the creation time as year-month-day then hour, minute and second joined by
     * underscores, giving img_name a form with no colons or spaces.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private Bitmap getBitmap;
    private Date date;

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ewm_look);
        ButterKnife.bind(this);
        toolbar.setTitle("二维码识别");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        date = new Date();
        imageView = findViewById(R.id.image);
        img_name = sdf.format(date);
        tv_code = findViewById(R.id.tv_code);
        // Shows the shared bitmap as it is, so a null bit_code leaves the image empty.
        imageView.setImageBitmap(bit_code);
        // A null result shows a toast saying recognition failed and leaves the code text empty.
        if (result == null) {
            Toast.makeText(this, "无法识别", Toast.LENGTH_SHORT).show();
        } else {
            tv_code.setText(result.getText());
        }

    }

    @Override
    protected void onDestroy() {
        // Checking the context leaves imageView alone when a newer instance has already replaced
        // it with its own view.
        if (imageView != null && imageView.getContext() == this) {
            imageView = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button both finishes the activity and falls through to the superclass
            // handler, whose return value is passed on.
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
