/*
 * Shows the screen that follows saving a generated image: it reports the saved path and lets the
 * user open the image, share it or go to another screen. The static url field, which other code
 * sets, links this screen to the saved file. onCreate binds the toolbar, finds the text views and
 * routes their clicks to onClick, then sends an "ACTION_PIC_ADD" broadcast. The view and share
 * actions build the file Uri the same way: through FileProvider on API 24 and above, and a plain
 * file Uri below that.
 */
package me.dalretia.text2pic.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.luck.picture.lib.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.view.SmartDialog;

public class ShengChengActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Must hold the saved image's path before this activity starts, because onCreate shows it and
     * onClick opens it; new File(null) throws NullPointerException.
     */
    public static String url;
    private SimpleDateFormat sdf;
    private Date date;
    public static String name;
    public static String content;
    public static Bitmap bitmap;
    private Date date2;

    private TextView tv_info;
    private TextView tv_look;
    private TextView tv_open;
    private TextView tv_manage;
    private TextView tv_share;
    private TextView tv_code;

    private String img_name;
    private String ewm_name;
    private SmartDialog smartDialog;
    private String imgUrl = "";
    private String thumb = "";
    /**
     * ButterKnife.bind fills this through the generated binding class, so it stays null until
     * onCreate binds it.
     */
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private NotificationManager notifManager;
    private Notification notif;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(me.dalretia.text2voice.R.layout.activity_tp_shengcheng);
        // Has to run before the toolbar calls below, or they would act on a null field.
        ButterKnife.bind(this);
        toolbar.setTitle("保存/分享");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
        date2 = new Date();
        tv_info = findViewById(me.dalretia.text2voice.R.id.tv_info);
        tv_info.setText("图片保存在" + ShengChengActivity.url);
        tv_look = findViewById(me.dalretia.text2voice.R.id.tv_look);
        tv_open = findViewById(me.dalretia.text2voice.R.id.tv_open);
        tv_look.setOnClickListener(this);
        tv_open.setOnClickListener(this);
        tv_manage = findViewById(me.dalretia.text2voice.R.id.tv_manage);
        tv_code = findViewById(me.dalretia.text2voice.R.id.tv_code);
        tv_share = findViewById(me.dalretia.text2voice.R.id.tv_share);
        tv_code.setVisibility(View.GONE);
       // The activity itself handles these clicks, so any new view that needs an action also needs
       // a branch in onClick.
       tv_share.setOnClickListener(this);
       tv_code.setOnClickListener(this);
       tv_manage.setOnClickListener(this);
        smartDialog = new SmartDialog(ShengChengActivity.this, me.dalretia.text2voice.R.style.loadingDialog, me.dalretia.text2voice.R.layout.layout_loading);
        // Touching outside the dialog does not close it.
        smartDialog.setCanceledOnTouchOutside(false);
        // Sent each time onCreate runs, so a recreated activity sends it again.
        sendBroadcast(new Intent("ACTION_PIC_ADD"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no explicit id, so onOptionsItemSelected finds it by its title.
        menu.add("首页").setIcon(me.dalretia.text2voice.R.drawable.home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button; it closes this screen the same way the
        // navigation click does.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            // This must match the title at menu creation exactly, or tapping the item does
            // nothing.
            if (item.getTitle().equals("首页")) {
                startActivity(new Intent(this, GuanliActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == me.dalretia.text2voice.R.id.tv_look) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uriForFile ;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                uriForFile = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", new File(url));
                // Without this grant the receiving viewer cannot read the content Uri.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                uriForFile = Uri.fromFile(new File(url));
            }
            intent.setDataAndType(uriForFile,"image/*");
            startActivity(intent);
        } else if (v.getId() == me.dalretia.text2voice.R.id.tv_manage) {
            startActivity(new Intent(ShengChengActivity.this,GuanliActivity.class));
        } else if(v.getId() == me.dalretia.text2voice.R.id.tv_share){
            Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
            share_intent.setType("image/*");  //设置分享内容的类型
            File file = new File(url);
            share_intent.putExtra(Intent.EXTRA_SUBJECT, "文字转图片分享");
            Uri uri;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", file);
                share_intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }else {
                uri = Uri.fromFile(file);
            }
            // The receiving app reads the image from EXTRA_STREAM, and EXTRA_TEXT adds a caption
            // that some apps show.
            share_intent.putExtra(Intent.EXTRA_STREAM, uri);
            share_intent.putExtra(Intent.EXTRA_TEXT, "#By文字转图片APP#");
            share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The chooser lets the user pick the target app every time and uses the activity title
            // as its heading.
            startActivity(Intent.createChooser(share_intent, getTitle()));
        }
    }
}
