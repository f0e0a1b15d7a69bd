/*
 * Lists saved audio entries read from DBManager and offers actions on each one. The list is read
 * in initView and again on pull-to-refresh, which builds a fresh adapter over the new list.
 * Tapping a row opens the playback screen. A long press, or the adapter's OnDelClickListener
 * callback, opens the same bottom sheet with delete, copy and send. Every handler reads the shared
 * list field and turns the adapter position into a list index by subtracting one, so the list and
 * the adapter must stay in step.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.VoiceFileAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.db.DBManager;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.views.BottomView;

public class VoiceFileListActivity
    extends BaseActivity
    implements SmartRecyclerview.LoadingListener, BaseSmartAdapter.OnRecyclerViewItemClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener, VoiceFileAdapter.OnDelClickListener {
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    /**
     * Adapter over list. It is replaced by a new instance on each refresh.
     */
    private VoiceFileAdapter voiceFileAdapter;

    /**
     * Entries currently shown. It is replaced by a new database read on each refresh and shrunk in
     * place by delete.
     */
    private List<AudioFile> list;

    /**
     * Holds the last copied clip; each copy action overwrites it.
     */
    private ClipData clipData;
    private ClipboardManager clipboardManager;

    private DBManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_file_list);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("语音转文字列表");
        // Removes the gap between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reads all entries once at start. Later changes show up only after a refresh or after a
        // delete made on this screen.
        dbManager = new DBManager(this);
        list = dbManager.getAudios();

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // Load-more is switched off, so the whole list comes from the single read above.
        recyclerView.setLoadingMoreEnabled(false);
        voiceFileAdapter = new VoiceFileAdapter(this, R.layout.item_audio, list);
        recyclerView.setAdapter(voiceFileAdapter);
        voiceFileAdapter.setOnItemClickListener(this);
        voiceFileAdapter.setOnItemLongClickListener(this);
        voiceFileAdapter.setOnDelClickListener(this);
    }

    /**
     * 刷新
     */
    @Override
    public void onRefresh() {
        // Re-reads the entries and repeats the setup from initView with a new adapter, which is
        // why the three listeners must be attached again. refreshComplete then ends the refresh
        // indicator.
        list = dbManager.getAudios();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setLoadingListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        voiceFileAdapter = new VoiceFileAdapter(this, R.layout.item_audio, list);
        recyclerView.setAdapter(voiceFileAdapter);
        voiceFileAdapter.setOnItemClickListener(this);
        voiceFileAdapter.setOnItemLongClickListener(this);
        voiceFileAdapter.setOnDelClickListener(this);
        recyclerView.refreshComplete();
    }

    /**
     * 未使用
     */
    @Override
    public void onLoadMore() {
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(VoiceFileListActivity.this, PlayAudio2Activity.class);
        // Adapter positions run one ahead of the list, so position 1 reads list index 0. Putting
        // an AudioFile into an extra requires it to be Parcelable or Serializable.
        intent.putExtra("audio", list.get(position - 1));
        intent.putExtra("type", "list");
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View itemView, final int position) {
        // The sheet layout holds seven options. Four are hidden below, leaving only delete, copy
        // and send.
        final BottomView bv = new BottomView(this, R.style.BottomViewTheme_Defalut, R.layout.bottom_delvoice);
        bv.setAnimation(R.style.BottomToTopAnim);
        bv.showBottomView(true);
        LinearLayout ll_del = bv.getView().findViewById(R.id.ll_del);
        LinearLayout ll_share = bv.getView().findViewById(R.id.ll_share);
        LinearLayout ll_copy = bv.getView().findViewById(R.id.ll_copy);
        LinearLayout ll_send = bv.getView().findViewById(R.id.ll_send);
        LinearLayout ll_mp3 = bv.getView().findViewById(R.id.ll_mp3);
        LinearLayout ll_video = bv.getView().findViewById(R.id.ll_video);
        LinearLayout ll_image = bv.getView().findViewById(R.id.ll_image);
        ll_mp3.setVisibility(View.GONE);
        ll_share.setVisibility(View.GONE);
        ll_video.setVisibility(View.GONE);
        ll_image.setVisibility(View.GONE);
        ll_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bv.dismissBottomView();
                // The entry is fetched for the database delete before it is removed from the list.
                // Only then is the adapter told to redraw.
                dbManager.delAudio(list.get(position - 1));
                list.remove(position - 1);
                voiceFileAdapter.notifyDataSetChanged();
            }
        });
        ll_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bv.dismissBottomView();
                //数据复制到剪贴板
                clipData = ClipData.newPlainText("text", list.get(position - 1).getContent());
                clipboardManager.setPrimaryClip(clipData);
                showToast("文字已经复制到剪贴板");
            }
        });
        ll_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (bv != null) {
                    bv.dismissBottomView();
                }
                String fileUrl = list.get(position - 1).getFileUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");//此处是选择音频
                Uri uri;

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(fileUrl));
                } else {
                    uri = FileProvider.getUriForFile(VoiceFileListActivity.this,
                            "me.dalretia.text2voice.fileProvider", new File(fileUrl));
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The entry's text travels with the audio as the message body, followed by a fixed
                // tag.
                intent.putExtra(Intent.EXTRA_TEXT, list.get(position - 1).getContent() + "    #By文字转语音APP#");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The chooser lets the user pick the receiving app on every send, with the
                // activity title as its heading.
                startActivity(Intent.createChooser(intent, getTitle()));

            }
        });

    }

    @Override
    public void OnDelClickListener(final int position) {
        final BottomView bv = new BottomView(this, R.style.BottomViewTheme_Defalut, R.layout.bottom_delvoice);
        bv.setAnimation(R.style.BottomToTopAnim);
        bv.showBottomView(true);
        LinearLayout ll_del = bv.getView().findViewById(R.id.ll_del);
        LinearLayout ll_share = bv.getView().findViewById(R.id.ll_share);
        LinearLayout ll_copy = bv.getView().findViewById(R.id.ll_copy);
        LinearLayout ll_send = bv.getView().findViewById(R.id.ll_send);
        LinearLayout ll_mp3 = bv.getView().findViewById(R.id.ll_mp3);
        LinearLayout ll_video = bv.getView().findViewById(R.id.ll_video);
        LinearLayout ll_image = bv.getView().findViewById(R.id.ll_image);
        // Hides the same four options as the long-press sheet.
        ll_mp3.setVisibility(View.GONE);
        ll_share.setVisibility(View.GONE);
        ll_video.setVisibility(View.GONE);
        ll_image.setVisibility(View.GONE);
        ll_del.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bv.dismissBottomView();
                // Deletes from the database first, then removes the entry from the list, then
                // redraws, in the same order as the long-press handler.
                dbManager.delAudio(list.get(position - 1));
                list.remove(position - 1);
                voiceFileAdapter.notifyDataSetChanged();
            }
        });

        ll_copy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                bv.dismissBottomView();
                //数据复制到剪贴板
                clipData = ClipData.newPlainText("text", list.get(position - 1).getContent());
                clipboardManager.setPrimaryClip(clipData);
                showToast("文字已经复制到剪贴板");
            }
        });
        ll_send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (bv != null) {
                    bv.dismissBottomView();
                }
                String fileUrl = list.get(position - 1).getFileUrl();
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("audio/*");//此处是选择音频
                Uri uri;

                // Same API-level split as the long-press handler: a file Uri below 7.0 and a
                // FileProvider content Uri from 7.0 on.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    uri = Uri.fromFile(new File(fileUrl));
                } else {
                    uri = FileProvider.getUriForFile(VoiceFileListActivity.this,
                            "me.dalretia.text2voice.fileProvider", new File(fileUrl));
                }
                intent.putExtra(Intent.EXTRA_SUBJECT, "文字转语音分享");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.putExtra(Intent.EXTRA_TEXT, list.get(position - 1).getContent() + "    #By文字转语音APP#");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(Intent.createChooser(intent, getTitle()));

            }
        });
    }
}
