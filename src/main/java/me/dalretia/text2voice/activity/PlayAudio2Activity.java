/*
 * Shows one stored transcription record passed in the launching intent, lets the user play its
 * audio and edit its text, and saves the edited text back to the database. initView reads the
 * AudioFile from the "audio" extra and loads its URL into the player. It picks the toolbar title
 * from the record's type and shows the text in an edit box that stays disabled until edit mode.
 * The edit menu item switches between edit and save by changing its own title, and a save writes
 * the text through DBManager. A receiver registered in initView pauses playback when audio becomes
 * noisy. onDestroy stops the player, removes the receiver and closes the database.
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.entity.Song;
import me.dalretia.text2voice.view.AudioPlayView5;
import me.dalretia.text2voice.view.SmartDialog;

public class PlayAudio2Activity extends BaseActivity implements View.OnLongClickListener, View.OnClickListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.apv)
    AudioPlayView5 audioPlayView;


    @BindView(R.id.tv_name)
    TextView tv_name;
    @BindView(R.id.tv_size)
    TextView tv_size;

    @BindView(R.id.tv_format)
    TextView tv_format;

    @BindView(R.id.tv_long)
    TextView tv_long;

    @BindView(R.id.tv_time)
    TextView tv_time;
    @BindView(R.id.tv_path)
    TextView tv_path;

    @BindView(R.id.tv_content)
    TextView tv_content;

    @BindView(R.id.ll_audioinfo)
    LinearLayoutCompat ll_audioinfo;
    @BindView(R.id.sv)
    ScrollView sv;

    @BindView(R.id.fl_content)
    FrameLayout fl_content;

    @BindView(R.id.tv_tips)
    TextView tv_tips;

    @BindView(R.id.et_content)
    EditText et_content;


    /**
     * Holds the last selected menu item.
     */
    private MenuItem menuItem;

    private ClipboardManager clipboardManager;
    private ClipData clipData;

    private String url = "";
    private String content = "";
    private int position = 0;

    private String audioType = "";
    private String type;
    private TextView tv_progress;
    private SmartDialog smartDialog;
    private Song song;
    private Intent intent;
    private DBManager dbManager;

    private AudioFile audioFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playvoices5);
        // Binding must come after setContentView so the views exist, and before initView, which
        // uses them.
        ButterKnife.bind(this);

        // initView replaces this title once the record's type is known.
        toolbar.setTitle("发起转文字");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.editsave, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * 初始化控件
     */

    private void initView() {
        registerHeadsetPlugReceiver();

        intent = getIntent();
        // getExtras() must not be null here, so the activity must be started with extras.
        audioType = intent.getExtras().getString("type");
        dbManager = new DBManager(this);
        // The "audio" extra must be a Serializable AudioFile; a null value fails at the next
        // getFileUrl call.
        audioFile = (AudioFile) intent.getExtras().getSerializable("audio");

        //设置不自动播放
        audioPlayView.setAutoPlay(false);
        audioPlayView.play(audioFile.getFileUrl());
        // The listener sits on the player's text view, but onLongClick copies the edit box text.
        audioPlayView.getTextView().setOnLongClickListener(this);
        //设置文本
        audioPlayView.getTextView().setText(content);
        //设置样式
        audioPlayView.setLocalStyle();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        // A record with no type or an unrecognised type keeps this generic label.
        String title = "语音转写";
        // The emptiness check keeps the equals calls below from running on a null type; for
        // example, "timingFile" selects the real-time title.
        if (!TextUtils.isEmpty(audioFile.getType())) {

            if (audioFile.getType().equals("audioFile")) {

                title = "音频文件转写";
            } else if (audioFile.getType().equals("timingFile")) {

                title = "实时语音转写";
            } else if (audioFile.getType().equals("shortAudio")) {

                title = "短语音转写";
            }
        }

        toolbar.setTitle(title);

        ll_audioinfo.setVisibility(View.GONE);
        fl_content.setVisibility(View.VISIBLE);
        // The info block and the plain text view are hidden, so the record's text appears only in
        // et_content.
        tv_content.setVisibility(View.GONE);

        et_content.setVisibility(View.VISIBLE);
        et_content.setText(audioFile.getContent());
        // The box stays read-only until the edit menu item is tapped.
        et_content.setEnabled(false);



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        this.menuItem = item;
        // Both edit branches test the item's current title, so the title alone records whether the
        // screen is in edit mode or save mode.
        if (item.getItemId() == android.R.id.home) {
            this.finish();

        } else if (item.getItemId() == R.id.action_edit && item.getTitle().equals("编辑")) {
            //开始编辑

            et_content.setEnabled(true);
            // Changing the title is what sends the next tap on this item into the save branch.
            item.setTitle("保存");
        } else if (item.getItemId() == R.id.action_edit && item.getTitle().equals("保存")) {
            //保存编辑的文字
            et_content.setEnabled(false);
            item.setTitle("编辑");
            showToast("保存成功");
            // The saved text is trimmed, so "  hello  " is stored as "hello".
            audioFile.setContent(et_content.getText().toString().trim());
            // The record is written to the database only here, so closing the screen without
            // saving discards any edits.
            dbManager.updateAudio(audioFile);


        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {


        }

    }


    /***************************************************拔出耳机停止播放********************************************/
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override

        public void onReceive(Context context, Intent intent) {
            // The system sends this action when output is about to move to the loudspeaker, for
            // example when headphones are unplugged.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                //拔出耳机，则应该停止播放
                audioPlayView.pause();
            }
        }
    };

    private void registerHeadsetPlugReceiver() {
        IntentFilter mNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // onDestroy unregisters this receiver, so each registration has a matching removal.
        registerReceiver(headsetPlugReceiver, mNoisyFilter);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the player here ends playback when the screen is destroyed.
        audioPlayView.stop();
        if (headsetPlugReceiver != null)
            unregisterReceiver(headsetPlugReceiver);
        // dbManager is created only in initView, so it can be null if setup failed before that
        // point.
        if (dbManager != null)
            dbManager.closeDB();
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the edit box as it is now, including edits that have not been saved.
        clipData = ClipData.newPlainText("text", et_content.getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        showToast("文字已经复制到剪贴板");
        // Returning false reports the long click as not consumed.
        return false;
    }


    //根据录音时间选择QPS

    private int getTimeDuration(int time) {
        // time is in milliseconds; 30 minutes is 1,800,000.
        int timeQps = 5;
        // Boundaries are exclusive at the low end: 1,800,001 gives 16, 1,500,000 gives 7, and
        // 1,200,000 falls through to 5.
        if (time > 1800000) {
            //如果是大于30分钟，给16QPS

            timeQps = 16;
        } else if (1800000 >= time && time > 1200000) {
            timeQps = 7;
            //如果是在大于20分钟，小于等于30分钟，给7QPS
        } else {
            timeQps = 5;

        }
        return timeQps;
    }

}
