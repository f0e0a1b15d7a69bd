/*
 * Plays one saved reading. onCreate binds the views and calls initView, which reads the intent
 * extras, hands the list and position to the AudioPlayView, starts autoplay of the url and shows
 * the text. A receiver registered in initView pauses the player when audio becomes noisy;
 * onDestroy stops the player and then unregisters that receiver. The share menu item passes the
 * stored url to PlayVoiceActivity.shareAudio, and a long press on the text copies it to the
 * clipboard.
 */
package me.dalretia.voiceread.ui;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.PlayVoiceActivity;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.views.AudioPlayView;

/**
 * Player of one saved reading (MainActivity's row tap): plays "url", shows "content", moves through
 * "list" from "position", shares the audio and copies the text on long press.
 */
public class PlayVoice2Activity extends BaseActivity implements View.OnLongClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.apv)
    AudioPlayView audioPlayView;
    private String url = "";
    private String content = "";
    private int position = 0;
    private ArrayList<Read> list = new ArrayList<>();
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playvoice_read);
        // Binding must come before the toolbar and initView calls, because both use the injected
        // fields.
        ButterKnife.bind(this);
        toolbar.setContentInsetStartWithNavigation(0);
        SettingActivity.initToolbar(this, toolbar, "播放");
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * "url" and "content" are required; without "list" the player gets the one reading alone.
     * "time" and "voicer" are not shown here.
     */
    private void initView() {
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregisterReceiver throws for a receiver that is not registered.
        registerReceiver(headsetPlugReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        content = intent.getStringExtra("content");
        if (intent.hasExtra("list")) {
            // Unchecked cast: the extra must be the ArrayList of Read that the caller put in. When
            // the extra is absent, list keeps its empty default.
            list = (ArrayList<Read>) intent.getSerializableExtra("list");
        }
        position = intent.getIntExtra("position", 0);
        audioPlayView.setAutoPlay(true);
        audioPlayView.setList(position, list);
        audioPlayView.play(url);
        audioPlayView.getTextView().setText(content);
        audioPlayView.getTextView().setOnLongClickListener(this);
        audioPlayView.setLocalStyle();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_share) {
            // Shares url as read from the intent in initView; the field is not updated when the
            // player moves to another item of the list.
            PlayVoiceActivity.shareAudio(this, url, "语音朗读助手分享", "音频文件分享  #By语音朗读助手APP#");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Headphones unplugged: the player is paused if it is playing.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                audioPlayView.pause();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioPlayView.stop();
        unregisterReceiver(headsetPlugReceiver);
    }

    @Override
    public boolean onLongClick(View v) {
        // Copies the text view's current text, not the content extra, so whatever the player now
        // shows is what lands on the clipboard.
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", audioPlayView.getTextView().getText().toString()));
        showToast("文字已经复制到剪贴板~");
        // Returning false leaves the long press unconsumed, so the view's other long-click
        // handling still runs.
        return false;
    }
}
