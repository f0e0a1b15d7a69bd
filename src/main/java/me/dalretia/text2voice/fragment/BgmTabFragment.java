/*
 * Shows one category of background music in a pull-to-refresh list and lets the user pick or
 * preview a track. initView connects the SmartRecyclerview and BgmAdapter to the shared lists
 * field, and getList then fetches tracks for type and rewrites lists in its callback. A tap saves
 * the chosen BgmMusic to preferences and to BaseVoiceInfo, broadcasts it locally, then either
 * closes the activity or streams the track through one MediaPlayer behind a loading dialog.
 */
package me.dalretia.text2voice.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.BgmAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.entity.ReadVoicer;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.SmartDialog;

public class BgmTabFragment extends BaseFragment implements SmartRecyclerview.LoadingListener, BgmAdapter.OnRecyclerViewItemClickListener {

    /**
     * These are the action codes passed to getList. A refresh replaces the list and ends the
     * refresh animation; any other value appends and ends load-more.
     */
    private static final int STATE_REFRESH = 0;// 下拉刷新
    private static final int STATE_MORE = 1;// 加载更多
    @BindView(R.id.srv)
    SmartRecyclerview srv;
    private String type;
    private BgmAdapter adapter;
    private String path = "";
    private SharedPreferences.Editor editor;
    /**
     * The adapter shares this list by reference, so getList edits it in place and calls
     * notifyDataSetChanged instead of replacing it.
     */
    private List<BgmMusic> lists = new ArrayList<>();
    private SharedPreferences sp;
    private int limit = 100;
    /**
     * Counts non-empty pages received: a refresh resets it to 0 and then raises it to 1, and each
     * appending fetch adds one.
     */
    private int curPage = 0;
    /**
     * At most one player exists at a time: playVoicer releases the previous one before it creates
     * another, and onDestroy frees the last one.
     */
    private MediaPlayer mediaPlayer;
    private String name = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private SmartDialog smartDialog;
    private String content = "文字转语音，致力于做国内最专业的专注于文字转语音服务的产品。专注文字转语音核心功能。";
    private String cn = "文字转语音，致力于做国内最专业的专注于文字转语音服务的产品。专注文字转语音核心功能。";
    private String english = "Hello everyone, I am your good friend, I hope you like me.";
    private String france = "Bonjour à tous, je suis votre bon ami, j'espère que vous m'aimez.";
    private String spanish = "Hola a todos, soy tu buen amigo, espero que les guste.";
    private String russia = "Привет всем, я твой хороший друг, надеюсь, я тебе нравлюсь.";
    private String india = "";
    private String vietnam = "";
    private File file;
    private static final int REQUEST_IMAGEPICKER = 4;

    public BgmTabFragment() {
    }

    /**
     * Framework re-creation goes through the empty constructor, so lists then becomes the new
     * empty ArrayList, and only type is restored from the saved bundle.
     */
    public BgmTabFragment(String type, List<BgmMusic> lists) {
        this.type = type;
        this.lists = lists;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_tab, container, false);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButterKnife.bind(this, getView());
        // Fills type only when no value was set in code, so saved state never overrides a type
        // passed to the constructor.
        if (type == null && savedInstanceState != null) {
            type = savedInstanceState.getString("type");
        }
        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("type", type);
    }

    private void initView() {
        // These are read here and not at field declaration, because getString needs the fragment
        // to be attached to a context.
        india = getString(R.string.india);
        vietnam = getString(R.string.Vietnam);
        sp = getActivity().getSharedPreferences("text2voice", Context.MODE_PRIVATE);
        name = sdf.format(new Date());
        smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        srv.setLayoutManager(layoutManager);
        srv.setRefreshProgressStyle(Constant.REFRESH);//刷新动画
        srv.setLoadingMoreProgressStyle(Constant.LOADMORE);//底部加载动画
        srv.setLoadingListener(this);
        srv.setLoadingMoreEnabled(false);
        adapter = new BgmAdapter(getActivity(), lists);
        srv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        file = new File(Conf.VOICE_PATH);
        // Fetches at once when no list was passed, or when it is empty and type is not "other".
        if (lists == null) {
            getList(0, STATE_REFRESH);
        } else if (lists.size() == 0&&!type.equals("other")) {
            getList(0, STATE_REFRESH);
        }
    }

    private void getList(int page, int action) {
        ApiServerClient.getInstance(getContext()).findBgmByType(type
                , new ResultObserver<List<BgmMusic>>(new ResultListener<List<BgmMusic>>() {
            @Override
            public void complete(List<BgmMusic> bgmMusics) throws IOException {
                // Example: a refresh with 5 old items and 3 returned clears the list, leaves those
                // 3 and sets curPage to 1. An append of 3 more would then give 8 items and curPage
                // 2.
                if (bgmMusics.size() > 0) {
                    if (action == STATE_REFRESH) {
                        curPage = 0;
                        lists.clear();
                    }
                    for (BgmMusic item : bgmMusics) {
                        lists.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    curPage++;

                } else if (action == STATE_REFRESH) {
                    lists.clear();
                    adapter.notifyDataSetChanged();
                }
                if (action == STATE_REFRESH) {
                    srv.refreshComplete();
                } else {
                    srv.loadMoreComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                // A failure only stops the refresh spinner; lists and curPage keep their previous
                // values.
                srv.refreshComplete();
            }
        }));

    }

    @Override
    public void onRefresh() {
        getList(0, STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onItemClick(View view, int position) {
        BgmMusic music = lists.get(position);
        BaseVoiceInfo.bgmMusic=music;
        Gson gson = new Gson();
        // commit writes synchronously, so the "bgm" JSON is stored before the activity may finish
        // below.
        editor = sp.edit();
        editor.putString("bgm", gson.toJson(music));
        editor.commit();
        // Tapping the ll_voicer view selects the track and finishes the host activity. Any other
        // view in the row also broadcasts the choice, but it stays open and previews the track
        // instead.
        if (view.getId() == R.id.ll_voicer) {
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", music.getName());
            intent.putExtra("value", music.getAudioUrl());
            // Receivers of ACTION_VOICER get the track name as "key" and its audio URL as "value".
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            getActivity().finish();
        } else {
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", music.getName());
            intent.putExtra("value", music.getAudioUrl());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            try {
                playVoicer(music);
            } catch (IOException e) {
                e.printStackTrace();
                if (smartDialog != null) {
                    smartDialog.cancel();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    private void playVoicer(BgmMusic music) throws IOException {

        // Any dialog from an earlier tap is cancelled and replaced, so only one loading dialog
        // shows while this track prepares.
        if (smartDialog != null) {
            smartDialog.cancel();
            smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.show();
        } else {
            smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.show();
        }
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        } else {
            // The old player is stopped and released, which frees its native resources before the
            // new one opens a stream.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }
        // An IOException from setDataSource propagates to onItemClick, which logs it and cancels
        // the dialog.
        mediaPlayer.setDataSource(music.getAudioUrl());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Preparation runs asynchronously; the prepared listener starts playback and hides the
        // dialog.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
                if (smartDialog != null) {
                    smartDialog.cancel();
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (smartDialog != null) {
                    smartDialog.cancel();
                }
                return false;
            }
        });

    }

    /**
     * Returns the voicer's language text, or the Chinese sample cn when that text is null or
     * empty, and stores the result in content.
     */
    private String getLan(ReadVoicer readVoicer) {
        if (!TextUtils.isEmpty(readVoicer.getLanguage())) {
            content = readVoicer.getLanguage();
        } else {
            content = cn;
        }
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the dialog, then stops and frees the player, so playback does not outlive the
        // fragment.
        if (smartDialog != null) {
            smartDialog.cancel();
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
