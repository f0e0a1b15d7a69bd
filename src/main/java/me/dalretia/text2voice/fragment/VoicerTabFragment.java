/*
 * Shows one tab's list of voices in a pull-to-refresh list, fetching them from the API server by
 * this tab's type when the list passed in is null or, for types other than "other", empty. Tapping
 * an item's row selects that voice. VIP voices first need login and VIP status. The choice is
 * written to the BaseVoiceInfo static fields and the "text2voice" preferences, a local
 * "ACTION_VOICER" broadcast is sent, and the host activity finishes. Tapping any other part of an
 * item sends the same broadcast and streams the voice's sample audio through one MediaPlayer, with
 * a loading dialog shown until playback starts or fails.
 */
package me.dalretia.text2voice.fragment;

import android.app.Activity;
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
import me.dalretia.text2voice.adapter.VoicerAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.ReadVoicer;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.utils.Utils;

public class VoicerTabFragment extends BaseFragment implements SmartRecyclerview.LoadingListener,
        VoicerAdapter.OnRecyclerViewItemClickListener {
    private String path = "";
    @BindView(R.id.srv)
    SmartRecyclerview srv;
    private VoicerAdapter adapter;
    /**
     * getList clears and appends to this list in place and then calls notifyDataSetChanged. The
     * constructor replaces it with the caller's list, which may be null until initView runs.
     */
    private List<Voicer> lists = new ArrayList<>();
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private static final int STATE_REFRESH = 0;// 下拉刷新
    private static final int STATE_MORE = 1;// 加载更多
    private int limit = 100;
    /**
     * Counts non-empty results since the last refresh: a non-empty refresh resets it to 0 and then
     * increments it, so it is 1 after one refresh.
     */
    private int curPage = 0;
    private File file;
    private String name = "";
    /**
     * Holds at most one player: playVoicer stops and releases the previous one before creating the
     * next, and onDestroy releases the last.
     */
    private MediaPlayer mediaPlayer;
    private static final int REQUEST_IMAGEPICKER = 0x04;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private String content = "文字转语音，致力于做国内最专业的专注于文字转语音服务的产品。专注文字转语音核心功能。";
    private String cn =
            "文字转语音，致力于做国内最专业的专注于文字转语音服务的产品。专注文字转语音核心功能。";
    private String english = "Hello everyone, I am your good friend, I hope you like me.";
    private String france = "Bonjour à tous, je suis votre bon ami, j'espère que vous m'aimez.";
    private String spanish = "Hola a todos, soy tu buen amigo, espero que les guste.";
    private String russia = "Привет всем, я твой хороший друг, надеюсь, я тебе нравлюсь.";
    private String india = "";
    private String vietnam = "";
    private String type;
    private SmartDialog smartDialog;

    /**
     * type is sent as the API query and compared against "other" in initView. voicerList may be
     * null, which makes initView create an empty list and fetch.
     */
    public VoicerTabFragment(String type, List<Voicer> voicerList) {
        this.type = type;
        this.lists = voicerList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Needs getView to be non-null, so it runs after onCreateView. It fills srv before
        // initView configures it.
        ButterKnife.bind(this, getView());
        initView();
    }


    private void initView() {
        india = getString(R.string.india);
        vietnam = getString(R.string.Vietnam);
        sp = getActivity().getSharedPreferences("text2voice", Activity.MODE_PRIVATE);
        name = sdf.format(new Date());
        smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        srv.setLayoutManager(linearLayoutManager);
        srv.setRefreshProgressStyle(Constant.REFRESH);
        srv.setLoadingMoreProgressStyle(Constant.LOADMORE);
        srv.setLoadingListener(this);
        // Load-more is off, so only pull-to-refresh and initView trigger a fetch.
        srv.setLoadingMoreEnabled(false);
        // Cases: a null list gets a new list and a fetch; an empty list fetches unless type is
        // "other", which stays empty until a pull refresh; a non-empty list is shown as given.
        boolean noList = lists == null;
        if (noList) {
            lists = new ArrayList<>();
        }
        adapter = new VoicerAdapter(getActivity(), lists);
        srv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        file = new File(Conf.VOICE_PATH);
        if (noList) {
            // Return here so the emptiness check below does not start a second fetch for the same
            // new list.
            getList(STATE_REFRESH, STATE_REFRESH);
            return;
        }
        if (lists.size() == 0) {
            // type must be non-null here or this call throws.
            if (!type.equals("other")) {
                getList(STATE_REFRESH, STATE_REFRESH);
            }
        }
    }

    /**
     * Asks the server for all voices of this type. A non-empty refresh replaces the list, while a
     * non-empty load-more appends. An empty result clears the list on refresh and leaves it
     * unchanged on load-more. The indicator that matches actionType is then stopped.
     */
    private void getList(int page, final int actionType) {
        ApiServerClient.getInstance(getContext()).getVoicerList(type, new ResultObserver<>(new ResultListener<List<Voicer>>() {
            @Override
            public void complete(List<Voicer> voicers) throws IOException {
                // voicers must be non-null for this size check.
                if (voicers.size() > 0) {
                    if (actionType == STATE_REFRESH) {
                        curPage = 0;
                        lists.clear();
                    }
                    for (Voicer voicer : voicers) {
                        lists.add(voicer);
                    }
                    adapter.notifyDataSetChanged();
                    curPage++;
                } else {
                    // 如果已经加载到末尾
                    if (actionType == STATE_MORE) {
                    } else if (actionType == STATE_REFRESH) {
                        lists.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                // Stop the indicator that matches the request, so a refresh does not leave the
                // load-more footer spinning or the reverse.
                if (actionType == STATE_REFRESH) {
                    srv.refreshComplete();
                } else {
                    srv.loadMoreComplete();
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // On error the list keeps its old contents; only the refresh indicator is stopped,
                // whatever actionType was.
                srv.refreshComplete();
            }
        }));
    }

    @Override
    public void onRefresh() {
        getList(STATE_REFRESH, STATE_REFRESH);
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes lists directly, so it must be within the list's bounds.
        Voicer voicer = lists.get(position);
        // A click on the ll_voicer row selects the voice; any other view id plays a preview.
        if (view.getId() == R.id.ll_voicer) {
            // VIP gate: a user who is not logged in is sent to the login screen, and a logged-in
            // user without VIP sees a toast; in both cases nothing is saved.
            if (voicer.isVip()) {
                if (Conf.login) {
                    if (Utils.isVIP2()) {
                        BaseVoiceInfo.voicer = voicer;
                        BaseVoiceInfo.fayinren = voicer.getVoicer();
                        BaseVoiceInfo.type = voicer.getType();
                        Gson gs = new Gson();
                        // Saves the speaker, the type, the voice as JSON and the whole current
                        // list as JSON. commit writes synchronously, so the values are stored
                        // before the activity finishes.
                        editor = sp.edit();
                        editor.putString("speaker", BaseVoiceInfo.fayinren);
                        editor.putString("type", voicer.getType());
                        editor.putString("voicers2", gs.toJson(voicer));
                        editor.putString("voicerList", gs.toJson(lists));
                        editor.commit();
                        Intent intent = new Intent();
                        intent.setAction("ACTION_VOICER");
                        // The key joins name and info with a dash, so name "A" with info "B" gives
                        // "A-B"; the value is the voice id.
                        intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
                        intent.putExtra("value", voicer.getId());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        // Closes the hosting activity once the selection has been saved and
                        // broadcast.
                        getActivity().finish();
                    } else {
                        showToast("VIP发音人，请开通VIP后使用");
                    }
                } else {
                    startActivity(new Intent(getContext(), Login2Activity.class));
                }
            } else {
                // A free voice takes the same selection steps with no login or VIP check.
                BaseVoiceInfo.voicer = voicer;
                BaseVoiceInfo.fayinren = voicer.getVoicer();
                BaseVoiceInfo.type = voicer.getType();
                Gson gs = new Gson();
                editor = sp.edit();
                editor.putString("speaker", BaseVoiceInfo.fayinren);
                editor.putString("type", voicer.getType());
                editor.putString("voicers2", gs.toJson(voicer));
                editor.putString("voicerList", gs.toJson(lists));
                editor.commit();
                Intent intent = new Intent();
                intent.setAction("ACTION_VOICER");
                intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
                intent.putExtra("value", voicer.getId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                getActivity().finish();
            }
        } else {
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
            intent.putExtra("value", voicer.getId());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            // A preview also broadcasts the voice. If setDataSource throws, the loading dialog
            // shown by playVoicer is closed here.
            try {
                playVoicer(voicer);
            } catch (IOException e) {
                e.printStackTrace();
                if (smartDialog != null) {
                    smartDialog.cancel();
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces any loading dialog with a new one that is showing, and replaces any existing player
     * with a fresh one so only one preview plays. setDataSource can throw IOException to the
     * caller. prepareAsync returns immediately, and the two listeners close the dialog when
     * preparation succeeds or fails.
     */
    private void playVoicer(Voicer voicer) throws IOException {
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
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            mediaPlayer = new MediaPlayer();
        }
        mediaPlayer.setDataSource(voicer.getAudioUrl());
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Start playback once preparation completes, then close the loading dialog.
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
                // Returning false tells MediaPlayer that the error was not handled here.
                return false;
            }
        });
    }


    /**
     * Empty because load-more is disabled in initView.
     */
    @Override
    public void onLoadMore() {
    }

    /**
     * Returns the voice's language text if it is non-empty, otherwise the cn text, and stores the
     * result in content.
     */
    private String getLan(ReadVoicer voicers) {
        if (!TextUtils.isEmpty(voicers.getLanguage())) {
            content = voicers.getLanguage();
        } else {
            content = cn;
        }
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop and release the player so no audio or native resources outlive the fragment.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }


}
