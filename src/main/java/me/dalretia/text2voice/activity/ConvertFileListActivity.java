/*
 * Lists local audio files in a pull-to-refresh list and opens the playback screen for the tapped
 * file. The type string this screen received in its intent is passed along. The list is built in
 * initView and rebuilt the same way on each refresh. Loading more is turned off, so of the two
 * loader callbacks only refresh does any work.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.AudioFileAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.Song;
import me.dalretia.text2voice.utils.LocalMusicUtils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.Constant;

public class ConvertFileListActivity extends BaseActivity implements SmartRecyclerview.LoadingListener, BaseSmartAdapter.OnRecyclerViewItemClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;
    private List<Song> songList;
    private AudioFileAdapter audioFileAdapter;
    private SmartDialog smartDialog;
    /**
     * Replaced in initView by the intent's type extra, which is null if the caller did not set it.
     */
    private String type = "ali";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_file_list);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("转写列表");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The loading dialog is shown and dismissed around the scan within this same method, on
        // the calling thread.
        smartDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        smartDialog.show();
        TextView progress = smartDialog.findViewById(R.id.tv_progress);
        progress.setText("扫描本地音频中...");

        type = getIntent().getStringExtra("type");
        // songList must stay the list the adapter holds, since onItemClick reads the tapped song
        // from it by position.
        songList = LocalMusicUtils.getmusic(ConvertFileListActivity.this);
        smartDialog.dismiss();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ConvertFileListActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingListener(ConvertFileListActivity.this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        audioFileAdapter = new AudioFileAdapter(ConvertFileListActivity.this, R.layout.item_audio, songList);
        recyclerView.setAdapter(audioFileAdapter);

        audioFileAdapter.setOnItemClickListener(ConvertFileListActivity.this);

    }

    @Override
    public void onRefresh() {
        // A refresh rescans and replaces both songList and the adapter, keeping the two in step
        // for onItemClick.
        songList = LocalMusicUtils.getmusic(ConvertFileListActivity.this);
        smartDialog.dismiss();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(ConvertFileListActivity.this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setLoadingListener(ConvertFileListActivity.this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        audioFileAdapter = new AudioFileAdapter(ConvertFileListActivity.this, R.layout.item_audio, songList);
        recyclerView.setAdapter(audioFileAdapter);
        audioFileAdapter.setOnItemClickListener(ConvertFileListActivity.this);
        // Ends the pull-to-refresh state; without it the refresh indicator stays up.
        recyclerView.refreshComplete();

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onItemClick(View itemView, int position) {
        Intent intent = new Intent(ConvertFileListActivity.this, PlayAudioActivity.class);
        // position counts the refresh header, so songList index is position - 1.
        intent.putExtra("song", songList.get(position - 1));
        intent.putExtra("type", type);
        startActivity(intent);

    }


}
