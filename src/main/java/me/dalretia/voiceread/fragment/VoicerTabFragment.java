/*
 * Shows one category of voicers in a pull-to-refresh list, lets the user pick one, and previews
 * its sample audio. The category string type comes from the constructor or, after recreation, from
 * the saved instance state, and is sent to getVoicerList2, whose result refills the list the
 * adapter draws. A tap stores the chosen voicer in BaseVoiceInfo and SharedPreferences, then
 * broadcasts ACTION_VOICER locally; tapping the row itself may close the activity, while other
 * views play a preview through a single MediaPlayer released in onDestroy. Load more is switched
 * off, so only refresh fetches data.
 */
package me.dalretia.voiceread.fragment;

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
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.entity.ReadVoicer;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.uc.Login2Activity;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.adapter.VoicerAdapter;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;
import me.dalretia.voiceread.base.Constant;
import me.dalretia.voiceread.utils.Utils;

public class VoicerTabFragment extends BaseFragment implements SmartRecyclerview.LoadingListener,
        VoicerAdapter.OnRecyclerViewItemClickListener {

    private static final int REQUEST_IMAGEPICKER=4;
    /**
     * State flags passed to getList: refresh replaces the list, more appends to it.
     */
    private static final int STATE_REFRESH=0;
    private static final int STATE_MORE=1;
    @BindView(R.id.srv)
    SmartRecyclerview srv;
    private VoicerAdapter adapter;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private String type;

    private String path = "";
    /**
     * Backing list shared with the adapter; it is changed in place and followed by
     * notifyDataSetChanged, so it must not be swapped for another instance.
     */
    private List<Voicer> lists = new ArrayList<>();
    private int limit = 60;
    /**
     * Counts non-empty batches since the last refresh; a refresh with results leaves it at 1.
     */
    private int curPage = 0;
    private String name = "";
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
    private File file;
    /**
     * At most one player exists; playVoicer replaces it and onDestroy releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Text handed back by getLan; starts as the Chinese sample cn.
     */
    private String content = "语音朗读助手，致力于做国内最专业的专注于语音朗读服务的产品。专注语音朗读核心功能。";
    private String cn = "语音朗读助手，致力于做国内最专业的专注于语音朗读服务的产品。专注语音朗读核心功能。";
    private String english = "Hello everyone, I am your good friend, I hope you like me.";
    private String france = "Bonjour à tous, je suis votre bon ami, j'espère que vous m'aimez.";
    private String spanish = "Hola a todos, soy tu buen amigo, espero que les guste.";
    private String russia = "Привет всем, я твой хороший друг, надеюсь, я тебе нравлюсь.";
    private String india = "";
    private String vietnam = "";
    private SmartDialog smartDialog;

    public VoicerTabFragment() {
    }

    /**
     * Only type is kept from these arguments.
     */
    public VoicerTabFragment(String type, List<Voicer> lists) {
        this.type = type;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_tab, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButterKnife.bind(this, getView());
        // A fragment restored by the system comes back through the no-arg constructor with type
        // null, so the saved value is used; a type already set is kept.
        if (type == null && savedInstanceState != null) {
            type = savedInstanceState.getString("type");
        }
        initView();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so that onActivityCreated can recover the category.
        outState.putString("type", type);
    }

    private void initView() {
        sp = getActivity().getSharedPreferences("voiceread", Context.MODE_PRIVATE);
        // name gets the creation time in the sdf pattern, with underscores instead of colons.
        name = sdf.format(new Date());
        smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        srv.setLayoutManager(linearLayoutManager);
        srv.setRefreshProgressStyle(Constant.REFRESH);
        srv.setLoadingMoreProgressStyle(Constant.LOADMORE);
        srv.setLoadingListener(this);
        // Load more is off, which is why onLoadMore has nothing to do.
        srv.setLoadingMoreEnabled(false);
        adapter = new VoicerAdapter(getActivity(), lists);
        srv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        file = new File(Conf.VOICE_PATH);
        // A fetch runs on first show when the list is empty and the category is not "other"; that
        // category stays empty until a pull to refresh.
        if (lists == null) {
            getList(STATE_REFRESH, STATE_REFRESH);

        } else if (lists.size() == 0 && !type.equals("other")) {

            getList(STATE_REFRESH, STATE_REFRESH);
        }
    }

    /**
     * The state is the refresh or load-more state; page is not sent.
     */
    private void getList(int page, final int state) {
        // On success complete fills the list; on failure onError stops the refresh indicator.
        ApiServerClient.getInstance(getContext()).getVoicerList2(this.type, new ResultObserver<List<Voicer>>(new ResultListener<List<Voicer>>() {

            @Override
            public void complete(List<Voicer> result) throws IOException {
                if (result.size() > 0) {
                    // On refresh the old items are dropped before appending, e.g. 5 shown and 8
                    // returned leaves 8; in the more state the 8 would be appended for 13.
                    if (state == STATE_REFRESH) {
                        curPage = 0;
                        lists.clear();
                    }
                    for (Voicer baseVoice : result) {
                        lists.add(baseVoice);
                    }
                    adapter.notifyDataSetChanged();
                    curPage++;
                } else {
                    // An empty refresh result clears the list so stale voicers do not stay
                    // visible; an empty more result leaves it as is.
                    if (state == STATE_REFRESH) {
                        lists.clear();
                        adapter.notifyDataSetChanged();
                    }

                }
                // Ends whichever indicator the state started.
                if (state == STATE_REFRESH) {
                    srv.refreshComplete();
                } else {
                    srv.loadMoreComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                srv.refreshComplete();
            }
        }));
    }

    @Override
    public void onRefresh() {
        getList(STATE_REFRESH, STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onItemClick(View view, int position) {
        Voicer voicer = lists.get(position);
        // Static BaseVoiceInfo fields make the choice visible to other screens at once, while the
        // SharedPreferences copy outlives the process.
        BaseVoiceInfo.voicer = voicer;
        BaseVoiceInfo.fayinren = voicer.getVoicer();
        BaseVoiceInfo.type = voicer.getType();
        Gson gson = new Gson();
        editor = sp.edit();
        editor.putString("speaker", BaseVoiceInfo.fayinren);
        // "type" is the clipboard filter (all/link/text) that NotificationService reads.
        editor.putString("voicerType", voicer.getType());

        // The chosen voicer and the whole current list are stored as Gson JSON; commit writes
        // synchronously before the activity may finish.
        editor.putString("voicers", gson.toJson(voicer));
        editor.putString("voicerList", gson.toJson(lists));
        editor.commit();
        // A tap on the row ll_voicer selects the voicer and closes the screen; a tap on any other
        // view in the item broadcasts the choice but plays a preview and stays open.
        if (view.getId()==R.id.ll_voicer){

            // VIP voicers need a logged-in user and Utils.isVIP2 to be true; without login the
            // login screen opens, without VIP a toast is shown, and neither case broadcasts.
            if (voicer.isVip()) {
                if ( me.dalretia.text2voice.base.Conf.login) {
                    if (Utils.isVIP2()) {
                        Intent intent = new Intent();
                        intent.setAction("ACTION_VOICER");
                        intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
                        intent.putExtra("value", voicer.getId());
                        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                        getActivity().finish();
                    } else {
                        showToast("VIP发音人，请开通VIP后使用");
                    }
                } else {
                    startActivity(new Intent(getContext(), Login2Activity.class));
                }

            } else {
                Intent intent = new Intent();
                intent.setAction("ACTION_VOICER");
                intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
                intent.putExtra("value", voicer.getId());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                getActivity().finish();
            }
        }else{
            Intent intent = new Intent();
            intent.setAction("ACTION_VOICER");
            intent.putExtra("key", voicer.getName() + "-" + voicer.getInfo());
            intent.putExtra("value", voicer.getId());
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            try {
                playVoicer(voicer);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Redraws the list after the selection changed.
            adapter.notifyDataSetChanged();
        }
    }

    private void playVoicer(Voicer voicer) throws IOException {
        // Any earlier player is stopped and released before a new one is made, so two previews
        // never overlap.
        if (mediaPlayer==null){
            mediaPlayer=new MediaPlayer();
        }else{
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
            mediaPlayer=new MediaPlayer();
        }

        mediaPlayer.setDataSource(voicer.getAudioUrl()
        );
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Preparation runs asynchronously so loading the audio URL does not block the UI thread;
        // playback starts from onPrepared.
        mediaPlayer.prepareAsync();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer.start();
            }
        });

    }

    /**
     * Stores and returns the voicer's language sample text, falling back to cn when it is null or
     * empty, as TextUtils.isEmpty covers both.
     */
    private String getLan(ReadVoicer voicer) {
        if (!TextUtils.isEmpty(voicer.getLanguage())) {
            content=voicer.getLanguage();
        } else {
            content=cn;
        }
        return content;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player so its native resources are freed with the fragment.
        if (mediaPlayer!=null){
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
    }
}
