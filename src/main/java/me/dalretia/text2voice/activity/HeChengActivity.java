/*
 * Loads a voice record by the "id" extra, fills in its file size and a minutes:seconds duration,
 * and then adds or updates it. Which one depends on static fields a caller sets before starting
 * the activity. Those fields are from, url, voiceName and content. The mp3 button runs a SoxCmd
 * conversion on a worker thread. The result is posted back to the UI thread, which updates the
 * record path, calls Utils.insertAudio, dismisses the loading dialog and broadcasts
 * "ACTION_REFRESH". onDestroy releases the player and the database manager and clears the static
 * record.
 */
package me.dalretia.text2voice.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.SoxCmd;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

public class HeChengActivity extends BaseActivity implements View.OnClickListener {
    private NotificationManager notifManager;
    private me.dalretia.text2voice.db.DBManager dbManager;
    private SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd_HH_mm_ss");
    private Date date, date2;
    private Notification notif;
    /**
     * Path of the current audio. onCreate reads it when "hasmusic" is true, the play and share
     * actions use it, and a finished conversion overwrites it.
     */
    public static String url;
    private TextView tv_info, tv_look, tv_tips, tv_open, tv_manage, tv_code;
    private TextView tv_share, tv_mp3;
    private String img_name, ewm_name;
    public static String name;
    /**
     * File name under the Voice folder. The conversion code drops its last four characters to swap
     * the extension, so "a.wav" becomes "a.mp3".
     */
    public static String voiceName = "";
    /**
     * Loaded by a second getVoice call for the same id. Path updates are written through this
     * object.
     */
    private Text2Voice tv;
    private SmartDialog smartDialog;
    private String id;
    /**
     * Any value other than "text2voice" makes onCreate add the record as new instead of updating
     * it.
     */
    public static String from = "text2voice";
    public static Text2Voice voice;
    public static Bitmap bitmap;
    private MediaPlayer mp;
    public static String content = "";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private Thread mConverThread = null;
    /**
     * For voiceName "x.wav", it converts .../files/Voice/x.wav to .../files/Voice/x.mp3 under
     * getExternalFilesDir(null). It runs off the UI thread, so every view and database change is
     * posted back with runOnUiThread.
     */
    Runnable mConverRunnable = new Runnable() {

        @Override
        public void run() {
            String inputFile = HeChengActivity.this.getExternalFilesDir(null).getPath() + "/Voice/" + voiceName;
            String outputFile = HeChengActivity.this.getExternalFilesDir(null).getPath() + "/Voice/"+voiceName.substring(0, voiceName.length() - 4) + ".mp3";
            // SoxCmd is initialised with this context before each conversion.
            SoxCmd.init(HeChengActivity.this);
            SoxCmd.converMp3(inputFile, outputFile);

            HeChengActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // After onDestroy the DB is closed and the dialog gone; the record keeps its
                    // first file.
                    if (isDestroyed()) {
                        return;
                    }
                    // The stored path is built from Conf.VOICE_PATH with the same base name as the
                    // converted file.
                    tv.setFileUrl(Conf.VOICE_PATH + voiceName.substring(0, voiceName.length() - 4) + ".mp3");
                    url = Conf.VOICE_PATH + voiceName.substring(0, voiceName.length() - 4) + ".mp3";
                    dbManager.updateVoice(tv);//更新音频路径
                    Utils.insertAudio(HeChengActivity.this, tv.getFileUrl(), true);
                    ToastUtil.showToast(HeChengActivity.this, "转换mp3成功");
                    smartDialog.dismiss();
                    tv_info.setText("音频保存在手机Android/data/me.dalretia.text2voice/files/Voice/" + voiceName.substring(0, voiceName.length() - 4) + ".mp3");

                    Intent intent = new Intent("ACTION_REFRESH");
                    sendBroadcast(intent);
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hecheng);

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

        id = getIntent().getStringExtra("id");
        date2 = new Date();
        // getExtras() must be non-null here. A missing "hasmusic" key reads as false.
        boolean hasMusic = getIntent().getExtras().getBoolean("hasmusic");
        dbManager = new DBManager(this);

        voice = dbManager.getVoice(id);
        tv = dbManager.getVoice(id);

        mp = new MediaPlayer();
        try {
            mp.setDataSource(voice.getFileUrl());
            mp.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File f = new File(voice.getFileUrl());
        // Size in bytes, stored as text. File.length() gives 0 for a missing file.
        voice.setFileSize(f.length() + "");
        // getDuration is in milliseconds. For example, 125000 ms gives 125 s, then m = 2 and s =
        // 5, stored as "2:5" with no zero padding.
        long duration = mp.getDuration() / 1000;
        long m = duration / 60;
        long s = duration % 60;
        voice.setDuration(m + ":" + s);
        if (!from.equals("text2voice")) {
            dbManager.add(voice);
            // The boolean tells Utils.insertAudio whether the file is an mp3, judged by its
            // extension.
            if (voice.getFileUrl().endsWith(".mp3")) {
                Utils.insertAudio(this, voice.getFileUrl(), true);
            } else {
                Utils.insertAudio(this, voice.getFileUrl(), false);
            }
        } else {
            if (hasMusic) {
                // With background music the audio lives at the static url, so the record's path is
                // replaced before the update.
                tv.setFileUrl(url);

                dbManager.updateVoice(tv);//多添加了一个背景音乐后音频路径发生的变化

                if (tv.getFileUrl().endsWith(".mp3")) {
                    Utils.updateAudio(this, tv.getFileUrl(), true);
                } else {
                    Utils.updateAudio(this, tv.getFileUrl(), false);
                }

            }
        }


        tv_info = findViewById(R.id.tv_info);
        tv_look = findViewById(R.id.tv_look);
        tv_tips = findViewById(R.id.tv_tips);
        tv_open = findViewById(R.id.tv_open);
        tv_look.setOnClickListener(this);
        tv_open.setOnClickListener(this);
        tv_manage = findViewById(R.id.tv_manage);
        tv_code = findViewById(R.id.tv_code);
        tv_share = findViewById(R.id.tv_share);
        tv_mp3 = findViewById(R.id.tv_mp3);
        tv_share.setOnClickListener(this);
        tv_mp3.setOnClickListener(this);
        tv_code.setOnClickListener(this);
        tv_manage.setOnClickListener(this);


        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        // Notifies registered receivers that the stored audio changed.
        Intent intent = new Intent("ACTION_REFRESH");
        sendBroadcast(intent);   //刷新音频
        tv_info.setText("音频保存在手机Android/data/me.dalretia.text2voice/files/Voice/" + voiceName);
        // Of the four action buttons, only the mp3 conversion button stays visible.
        tv_code.setVisibility(View.GONE);
        tv_open.setVisibility(View.GONE);
        tv_share.setVisibility(View.GONE);
        tv_mp3.setVisibility(View.VISIBLE);

        // These two content labels get the same path text and button visibility as set just above.
        if((content.equals("真人录音合成")||content.equals("格式转换合成"))){
            tv_info.setText("音频保存在手机Android/data/me.dalretia.text2voice/files/Voice/" + voiceName);
            tv_code.setVisibility(View.GONE);
            tv_open.setVisibility(View.GONE);
            tv_share.setVisibility(View.GONE);
            tv_mp3.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add("首页").setIcon(R.drawable.home).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getTitle().equals("首页")) {
            // Unlike the up button, the title-matched "首页" item opens HomeActivity before
            // finishing.
            startActivity(new Intent(this, HomeActivity.class));
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_mp3:
                // The dialog cannot be closed by touching outside it, so it stays up until the
                // posted callback dismisses it.
                mConverThread = new Thread(mConverRunnable);
                mConverThread.start();
                smartDialog.show();
                ((TextView) smartDialog.findViewById(R.id.tv_progress)).setText("转码中...");

                break;
            case R.id.tv_look:
                Intent intent = new Intent(this, PlayActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("content", content);
                // The author id is passed as a string extra.
                intent.putExtra("fayinren", voice.getAuthorId() + "");
                startActivity(intent);
                break;
            case R.id.tv_manage:
                Intent intent2 = new Intent(this, HomeActivity.class);
                startActivity(intent2);
                break;


            case R.id.tv_share:
                // Sends the file at the static url as a file: Uri, with the content text appended
                // to the share message.
                Intent intent3 = new Intent(Intent.ACTION_SEND);
                intent3.setType("text/plain");
                File file = null;
                file = new File(url);
                intent3.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                intent3.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                intent3.putExtra(Intent.EXTRA_TEXT, content+"    #By文字转语音APP#");
                intent3.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent3, getTitle()));
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player, clears the static voice and closes the DBManager opened in
        // onCreate.
        mp.release();
        mp = null;
        voice = null;
        if (null != dbManager) {
            dbManager.closeDB();
        }
        super.onDestroy();
    }
}
