/*
 * Plays a voice clip from a list of VoiceText items and shows its text. The clip address, text,
 * list and start position all come from the launching intent. onCreate inflates and binds the
 * views, then initView sets up the AudioPlayView3 player and shows the text, fetching it
 * asynchronously when RemoteTextLoader reports it as remote. initView also registers a receiver
 * that pauses playback when audio becomes noisy. The share item sends either the address or the
 * local file, a long press copies the text, and onDestroy stops the player and unregisters the
 * receiver.
 */
package me.dalretia.text2voice.activity;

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
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.text2voice.utils.RemoteTextLoader;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.AudioPlayView3;

public class PlayListVoiceActivity extends BaseActivity implements View.OnLongClickListener,View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.apv)
    AudioPlayView3 audioPlayView;
    /**
     * Holds a local path or an http address, read from the "url" extra; the share action uses its
     * prefix to choose between sending a link and sending a file.
     */
    private String url = "";
    /**
     * Holds the text under the player, replaced by the fetched text once a remote load succeeds,
     * so sharing uses whichever text is current.
     */
    private String content = "";
    private String time = "";
    private String fayinren = "";
    private int position = 0;
    private ArrayList<VoiceText> list = new ArrayList<>();
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind below, because binding finds the toolbar
        // and the player by id inside it.
        setContentView(R.layout.activity_playvoice2);
        Utils.setStatusBar(this, R.color.colorPrimary_mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        ButterKnife.bind(this);
        toolbar.setTitle("播放");
        toolbar.setTitleTextColor(getResources().getColor(R.color.text_gray_color));
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.icon_back);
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
        getMenuInflater().inflate(R.menu.share2, menu);
        return super.onCreateOptionsMenu(menu);
    }

    private void initView() {
        registerHeadsetPlugReceiver();
        intent = getIntent();
        // getExtras() must be non-null here, and a missing string extra leaves its field null.
        url = intent.getExtras().getString("url");
        content = intent.getExtras().getString("content");
        fayinren = intent.getExtras().getString("voicer");
        if (intent.hasExtra("list")) {
            // Replaces the empty default only when the caller sent a list; the cast is unchecked,
            // so the extra must hold VoiceText items.
            list = (ArrayList<VoiceText>) intent.getExtras().getSerializable("list");
        }
        position = intent.getIntExtra("position", 0);
        audioPlayView.setAutoPlay(true);
        // Auto-play, the list and the start index are all given to the player before play is
        // called.
        audioPlayView.setList(position, list);
        audioPlayView.play( url);
        if (intent.hasExtra("position")) {
            audioPlayView.setCurrentIndex(intent.getIntExtra("position", 0));
        }
        audioPlayView.getTextView().setOnLongClickListener(this);
        if (RemoteTextLoader.isRemoteText(content)) {
            // The lambda parameter shadows the field, so this.content stores the fetched text; an
            // empty result leaves the field holding the original reference and the text view
            // unset.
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
        // Obtained at the end of setup; onLongClick relies on this field being set.
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_share) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            if (url.trim().startsWith("http")) {
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, "音频MP3文件下载地址：" + url);
                startActivity(Intent.createChooser(shareIntent, "分享"));
            } else {
                shareIntent.setType("audio/*");
                Uri uri;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(url));
                } else {
                    uri = FileProvider.getUriForFile(this, "me.dalretia.text2voice.fileProvider", new File(url));
                }
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, content + "    #By文字转语音APP#");
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(shareIntent, getTitle()));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        }
    }

    /**
     * ACTION_AUDIO_BECOMING_NOISY fires when output is about to switch to the speaker, e.g.
     * headphones unplugged. The player is then paused if it is playing.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                audioPlayView.pause();
            }
        }
    };

    private void registerHeadsetPlugReceiver() {
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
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
        clipData = ClipData.newPlainText("text", audioPlayView.getTextView().getText().toString());
        clipboardManager.setPrimaryClip(clipData);
        showToast("文字已经复制到剪贴板~");
        // Returning false leaves the long click unconsumed, so other long-click handling on the
        // view can still run after the copy.
        return false;
    }
}
