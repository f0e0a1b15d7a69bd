/*
 * Plays a voice clip from a list of Text2Voice items and shows its text, taking the address, text,
 * list and start position from the launching intent. initView starts the AudioPlayView2 player and
 * shows the text, fetching it through RemoteTextLoader's callback when the text is remote.
 * initView also registers a receiver that pauses playback when audio becomes noisy. The share item
 * hands off to the static shareAudio, a long press copies the displayed text, and onDestroy stops
 * the player and unregisters the receiver.
 */
package me.dalretia.text2voice.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.RemoteTextLoader;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.AudioPlayView2;

public class PlayVoiceActivity extends BaseActivity implements View.OnLongClickListener,View.OnClickListener{

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.apv)
    AudioPlayView2 audioPlayView;
    private String url = "";
    private String content = "";
    private String time = "";
    private String fayinren = "";
    private int position = 0;
    private ArrayList<Text2Voice> list = new ArrayList<>();
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this,R.color.colorPrimary_mode);
        setContentView(R.layout.activity_playvoices);
        ButterKnife.bind(this);
        toolbar.setTitle("播放");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_gray_color));
        // A zero inset removes the extra gap that the toolbar otherwise keeps between the
        // navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initView();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share2,menu);
        return super.onCreateOptionsMenu(menu);
    }
    private void initView() {
        registerHeadsetPlugReceiver();
        intent = getIntent();
        // getExtras() must be non-null; the "url" value is used later by shareAudio, which calls
        // trim on it.
        url = intent.getExtras().getString("url");
        content = intent.getExtras().getString("content");
        fayinren = intent.getExtras().getString("voicer");
        if (intent.hasExtra("list")){
            // Replaces the empty default only when a list was sent; the cast is unchecked, so the
            // extra must hold Text2Voice items.
            list = (ArrayList<Text2Voice>) intent.getExtras().getSerializable("list");
        }
        System.out.println("地址：" + url);
        position = intent.getIntExtra("position", 0);
        audioPlayView.setAutoPlay(true);
        // The list and start index reach the player before play runs, and setCurrentIndex repeats
        // the index only when the caller set "position".
        audioPlayView.setList(position,list);
        audioPlayView.play( url);
        if (intent.hasExtra("position")){
            audioPlayView.setCurrentIndex(intent.getIntExtra("position",0));
        }
        audioPlayView.getTextView().setOnLongClickListener(this);
        if (RemoteTextLoader.isRemoteText(content)) {
            // The lambda parameter shadows the field, so this.content keeps the fetched text for
            // sharing; an empty result leaves both the field and the text view unchanged.
            RemoteTextLoader.load(this, content, content -> {
                if (!TextUtils.isEmpty(content)) {
                    this.content = content;
                    audioPlayView.getTextView().setText(content);
                }
            });
        } else {
            audioPlayView.getTextView().setText(content);
        }
        audioPlayView.setLocalStyle();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }else if (item.getItemId() == R.id.action_share) {
            // Passes the current content, which may already be the fetched text, with a tag
            // appended as the share text.
            shareAudio(this, url, "文字转语音分享", content + "    #By文字转语音APP#");
        }
        return super.onOptionsItemSelected(item);
    }

    public static void shareAudio(Activity activity, String url, String subject, String text) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (url.trim().startsWith("http")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "音频MP3文件下载地址：" + url);
                activity.startActivity(Intent.createChooser(shareIntent, "分享"));
            } else {
                shareIntent.setType("audio/*");
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(url));
                } else {
                    uri = FileProvider.getUriForFile(activity, "me.dalretia.text2voice.fileProvider", new File(url));
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(Intent.createChooser(shareIntent, activity.getTitle()));
            }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            
        }
    }
    /**
     * Called when audio output is about to move to the speaker, e.g. headphones unplugged. The
     * player is then paused if it is playing.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())){
                audioPlayView.pause();
            }
        }
    };

    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // Registered from initView and unregistered in onDestroy, so the receiver is active for
        // the activity's whole lifetime.
        registerReceiver(headsetPlugReceiver, filter);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        audioPlayView.stop();
        if (headsetPlugReceiver != null) {
            unregisterReceiver(headsetPlugReceiver);
        }
    }

    private ClipboardManager clipboardManager;
    private ClipData clipData;

    @Override
    public boolean onLongClick(View v) {
        // Copies the text currently in the view, which may be the remotely fetched text rather
        // than the original extra.
        clipData = ClipData.newPlainText("text", audioPlayView.getTextView().getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        showToast("文字已经复制到剪贴板~");
        // Returning false leaves the long click unconsumed, so other long-click handling on the
        // view can still run.
        return false;
    }
}
