/*
 * Mixes a spoken-voice WAV with a user-chosen background WAV, then either plays the result or
 * hands off to HeChengActivity. initView copies the incoming voice file to text2voiceUrl and
 * derives outPath from the "name" extra. onClick opens MusicTabActivity, which returns the
 * background file into path through onActivityResult. The menu item and the listen button each
 * show the loading dialog and start a worker thread. That thread reads the two volume bars and the
 * lead and tail times, runs SoxCmd.audioMixing into outPath, and finishes on the UI thread with
 * abortMix or a success handler.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.SoxCmd;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.BaseApplication;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.utils.Tools;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;

/**
 * 背景音乐和声音合成
 */
public class MusicMixActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Background music file path. The empty string means none is chosen: the "合成" menu then skips
     * mixing, and the listen button refuses to start. It is set only in onActivityResult.
     */
    private String path = "";

    private TextView tv_select, tv_music, tv_voice, tv_bg, tv_listen;
    private SeekBar seekBar, seekBar_musics;
    private EditText et_pre, et_last;
    /**
     * Source voice file from the "url" extra. initView copies it to text2voiceUrl, and both
     * runnables mix from that copy.
     */
    private String url = "";
    /**
     * File name for the mixed output, e.g. "a" gives outPath ending in "/Voice/a.wav".
     */
    private String name = "";
    private String id;
    // 合成的wav文件存储地址
    private String text2voiceUrl = BaseApplication.getInstance().getExternalFilesDir(null).getPath() + "/Voice/text2voice.wav";
    // 合成的wav文件存储地址
    private String outPath = "";
    /**
     * Passed on to HeChengActivity and PlayActivity. The "合成" menu handler also compares it
     * against two fixed labels.
     */
    private String content = "";
    //文件来源
    private String from = "text2voice";
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    private SmartDialog smartDialog;
    /**
     * Holds only the most recently started mix thread; each start replaces the reference.
     */
    private Thread mJoinThread;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, because initView binds and looks up views from
        // it.
        setContentView(R.layout.activity_musicmix);
        initView();
    }

    private void initView() {
        // Binding must run first, since the toolbar field stays null until ButterKnife fills it.
        ButterKnife.bind(this);
        toolbar.setTitle("添加背景音乐");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Kept only to be forwarded as the "id" extra to HeChengActivity.
        id = getIntent().getStringExtra("id");
        tv_select = findViewById(R.id.tv_select);
        tv_music = findViewById(R.id.tv_music);
        tv_voice = findViewById(R.id.tv_voice);
        tv_bg = findViewById(R.id.tv_bg);
        tv_listen = findViewById(R.id.tv_listen);
        et_pre = findViewById(R.id.et_pre);
        et_last = findViewById(R.id.et_last);
        tv_listen.setOnClickListener(this);
        seekBar = findViewById(R.id.seekBar);
        seekBar_musics = findViewById(R.id.seekBar_musics);
        seekBar.setOnSeekBarChangeListener(this);
        // The music bar updates tv_bg, while the voice bar uses this activity as its listener and
        // updates tv_voice. Both labels show the raw progress with a "%" sign.
        seekBar_musics.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                tv_bg.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        tv_select.setOnClickListener(this);
        url = getIntent().getExtras().getString("url");
        name = getIntent().getExtras().getString("name");
        content = getIntent().getExtras().getString("content");
        from = getIntent().getExtras().getString("from");
        // One loading dialog is reused by every mix run. Touching outside does not close it, so it
        // stays up until the worker dismisses it.
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        outPath = BaseApplication.getInstance().getExternalFilesDir(null).getPath() + "/Voice/" + name + ".wav";
        // The voice file is copied once, on open, so later mixes read the copy at text2voiceUrl.
        Tools.copyfile(new File(url), new File(text2voiceUrl), true);
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu) {
        // The title doubles as the item's identity, and onOptionsItemSelected matches on the same
        // string, so both must change together.
        MenuItem item = menu.add("合成");
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        else if (item.getTitle().equals("合成")) {
            // With no background chosen, no mixing happens. HeChengActivity is opened at once with
            // "hasmusic" false.
            if (path.length() <= 0) {
                Intent intent = new Intent(MusicMixActivity.this, HeChengActivity.class);
                intent.putExtra("hasmusic", false);
                intent.putExtra("id", id);
                // HeChengActivity gets these values through static fields, which must be set
                // before startActivity.
                HeChengActivity.content = content;
                HeChengActivity.voiceName = Conf.VOICE_NAME;
                HeChengActivity.url = Conf.VOICE_PATH + Conf.VOICE_NAME;
                HeChengActivity.from = from;

                startActivity(intent);
                MusicMixActivity.this.finish();
            } else {
                // Each of the three content branches starts the same mJoinRunnable. The first two
                // return true right away, while the last falls through to the superclass call.
                if (this.content.equals("真人录音合成")) {
                    smartDialog.show();
                    TextView tv_progress = smartDialog.findViewById(R.id.tv_progress);
                    tv_progress.setText("编码中...");
                    mJoinThread = new Thread(mJoinRunnable);
                    mJoinThread.start();
                    return true;
                } else if (this.content.equals("格式转换合成")) {
                    smartDialog.show();
                    TextView tv_progress = smartDialog.findViewById(R.id.tv_progress);
                    tv_progress.setText("编码中...");
                    mJoinThread = new Thread(mJoinRunnable);
                    mJoinThread.start();
                    return true;
                } else {
                    smartDialog.show();
                    TextView tv_progress = smartDialog.findViewById(R.id.tv_progress);
                    tv_progress.setText("编码中...");
                    mJoinThread = new Thread(mJoinRunnable);
                    mJoinThread.start();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick( View view) {
        switch (view.getId()) {
            case R.id.tv_select://选择背景音乐
                Intent intent = new Intent(this, MusicTabActivity.class);
                // Request code 2 matches the branch in onActivityResult that reads the "url" extra
                // set by MusicTabActivity.
                startActivityForResult(intent, 2);
                break;
            case R.id.tv_listen:
                // Previewing needs a background file, because the mix reads path as its second
                // input.
                if (path.length() <= 0) {
                    showToast("背景音乐不能为空~");
                    return;
                }
                smartDialog.show();
                TextView tv_progress = smartDialog.findViewById(R.id.tv_progress);
                tv_progress.setText("编码中...");
                mJoinThread = new Thread(mJoinTestRunnable);
                mJoinThread.start();

                break;
        }
    }

    @Override
    protected void onActivityResult( int requestCode,  int resultCode,  Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Accepts a result only when the URI string ends in "wav". Below KITKAT the path comes
        // straight from the URI, otherwise from Tools.getPath.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String last = uri.toString().substring(uri.toString().length() - 3, uri.toString().length());
                String lastLast = uri.toString().substring(uri.toString().length() - 4, uri.toString().length());
                if (last.equals("wav")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        path = uri.getPath();
                        // When Utils.isChinese is true for the path, the file is copied to the
                        // fixed Conf music location, and that copy becomes path.
                        if (Utils.isChinese(path)) {
                            Utils.copyFile(path, Conf.VOICE_PATH + Conf.MUSIC_NAME);
                            path = Conf.VOICE_PATH + Conf.MUSIC_NAME;
                        }

                        tv_music.setText("当前背景音乐：" + path);
                    } else {
                        path = Tools.getPath(this, uri);
                        if (Utils.isChinese(path)) {
                            Utils.copyFile(path, Conf.VOICE_PATH + Conf.MUSIC_NAME);
                            path = Conf.VOICE_PATH + Conf.MUSIC_NAME;
                        }
                        tv_music.setText("当前背景音乐：" + path);
                    }
                    Log.i("info", "路径：" + uri + "   " + path);
                } else {
                    Tools.showCustomToast(MusicMixActivity.this, "必须是wav格式的背景音乐~");
                }
            }
        } else if (requestCode == 2) {
            // resultCode is not checked here, only that data is present. Leaving the picker
            // without a choice gives null data, and path stays as it was.
            if (data != null) {
                path = data.getExtras().getString("url");
                if (Utils.isChinese(path)) {
                    Utils.copyFile(path, Conf.VOICE_PATH + Conf.MUSIC_NAME);
                    path = Conf.VOICE_PATH + Conf.MUSIC_NAME;
                }
                tv_music.setText("当前背景音乐：" + path);
            }
        }
    }

    @Override
    public void onProgressChanged( SeekBar seekBar, int i, boolean b) {
        tv_voice.setText(i + "%");
    }

    @Override
    public void onStartTrackingTouch( SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch( SeekBar seekBar) {

    }

    /**
     * Called from the worker thread, so it posts to the UI thread to dismiss the dialog and show
     * the message there.
     */
    private void abortMix(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                smartDialog.dismiss();
                showToast(msg);
            }
        });
    }

    /**
     * Runs on mJoinThread. It validates the times, mixes into outPath, then opens HeChengActivity
     * with "hasmusic" true and closes this screen.
     */
    Runnable mJoinRunnable = new Runnable() {
        @Override
        public void run() {

            // Progress is scaled down by ten, e.g. a bar at 50 (shown as "50%") passes 5.0 to
            // audioMixing.
            double voiceVolume = seekBar.getProgress() / 10.0;
            double musicVolume = seekBar_musics.getProgress() / 10.0;
            double preTime = 0.0;
            double lastTime = 0.0;
            // Blank fields count as 0. When only one field is filled, only that one is parsed and
            // the other stays 0.
            if (et_pre.getText().toString().trim().length() == 0 && et_last.getText().toString().trim().length() == 0) {
                preTime = 0.0;
                lastTime = 0.0;
            } else {
                try {
                    if (et_pre.getText().toString().trim().length() > 0 && et_last.getText().toString().trim().length() > 0) {
                        preTime = Double.parseDouble(et_pre.getText().toString());
                        lastTime = Double.parseDouble(et_last.getText().toString());
                    } else if (et_pre.getText().toString().trim().length() > 0) {
                        preTime = Double.parseDouble(et_pre.getText().toString());
                        lastTime = 0.0;
                    } else if (et_last.getText().toString().trim().length() > 0) {
                        lastTime = Double.parseDouble(et_last.getText().toString());
                        preTime = 0.0;
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric text stops the run before any mixing, with the dialog dismissed.
                    abortMix("请输入正确的时间~");
                    return;
                }
            }

            // Each time is checked separately; exactly 60 passes, and 60.5 is rejected.
            if (preTime > 60) {
                abortMix("不能大于60秒~");
                return;
            } else if (lastTime > 60) {
                abortMix("不能大于60秒~");
                return;
            }

            String fix = text2voiceUrl;//播报设置的音频文件地址
            String bg = path;//这里是用户要选择的背景音乐
            String output = outPath;//整合音乐之后的文件地址

            // init is called right before audioMixing on every run.
            SoxCmd.init(MusicMixActivity.this);

            //合并声音文件
            SoxCmd.audioMixing(fix, bg, output, voiceVolume, musicVolume, preTime, lastTime);

            // Runs only after audioMixing returns; the view work and navigation must happen on the
            // UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smartDialog.dismiss();
                    ToastUtil.showToast(MusicMixActivity.this, "合成成功~");
                    Intent intent = new Intent(MusicMixActivity.this, HeChengActivity.class);
                    intent.putExtra("hasmusic", true);
                    intent.putExtra("id", id);
                    HeChengActivity.content = content;
                    HeChengActivity.voiceName = Conf.VOICE_NAME;
                    HeChengActivity.url = Conf.VOICE_PATH + Conf.VOICE_NAME;
                    HeChengActivity.from = from;
                    startActivity(intent);
                    MusicMixActivity.this.finish();
                }
            });
        }
    };

    /**
     * Same validation and mix as mJoinRunnable, but it then plays outPath in PlayActivity and
     * leaves this screen open. Each preview therefore overwrites the same output file.
     */
    Runnable mJoinTestRunnable = new Runnable() {
        @Override
        public void run() {

            double voiceVolume = seekBar.getProgress() / 10.0;
            double musicVolume = seekBar_musics.getProgress() / 10.0;
            double preTime = 0.0;
            double lastTime = 0.0;
            if (et_pre.getText().toString().trim().length() == 0 && et_last.getText().toString().trim().length() == 0) {
                preTime = 0.0;
                lastTime = 0.0;
            } else {
                try {
                    if (et_pre.getText().toString().trim().length() > 0 && et_last.getText().toString().trim().length() > 0) {
                        preTime = Double.parseDouble(et_pre.getText().toString());
                        lastTime = Double.parseDouble(et_last.getText().toString());
                    } else if (et_pre.getText().toString().trim().length() > 0) {
                        preTime = Double.parseDouble(et_pre.getText().toString());
                        lastTime = 0.0;
                    } else if (et_last.getText().toString().trim().length() > 0) {
                        lastTime = Double.parseDouble(et_last.getText().toString());
                        preTime = 0.0;
                    }
                } catch (NumberFormatException e) {
                    abortMix("请输入正确的时间~");
                    return;
                }
            }

            if (preTime > 60) {
                abortMix("不能大于60秒~");
                return;
            } else if (lastTime > 60) {
                abortMix("不能大于60秒~");
                return;
            }

            String fix = text2voiceUrl;//播报设置的音频文件地址
            String bg = path;//这里是用户要选择的背景音乐
            String output = outPath;//整合音乐之后的文件地址

            SoxCmd.init(MusicMixActivity.this);

            //合并声音文件
            SoxCmd.audioMixing(fix, bg, output, voiceVolume, musicVolume, preTime, lastTime);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    smartDialog.dismiss();
                    ToastUtil.showToast(MusicMixActivity.this, "试听合成成功~");
                    Intent intent = new Intent(MusicMixActivity.this, PlayActivity.class);
                    intent.putExtra("url", outPath);
                    intent.putExtra("content", content);
                    intent.putExtra("fayinren", "");
                    startActivity(intent);
                }
            });
        }
    };
}
