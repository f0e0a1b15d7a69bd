/*
 * Lists the background-music tracks of one type from the server and returns the local path of the
 * chosen track to the host activity. The type comes from the constructor, or from saved state when
 * the system recreates the fragment through the no-argument constructor. initView connects the
 * adapter to the shared bgmLists and starts the first load with srv.refresh(). Each reply refills
 * the list according to whether it answers a refresh or a load-more. A row marked as selected
 * finishes the activity with result code 2 and the file path.
 */
package me.dalretia.text2voice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.BgmBgAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.view.SmartDialog;

public class MusicTabFragment extends BaseFragment implements SmartRecyclerview.LoadingListener, BgmBgAdapter.OnRecyclerViewItemClickListener {

    @BindView(R.id.srv)
    SmartRecyclerview srv;
    private BgmBgAdapter adapter;
    private String path = "";

    private final static int STATE_REFRESH = 0;// 下拉刷新
    private final static int STATE_MORE = 1;// 加载更多

    private ArrayList<BgmMusic> bgmLists = new ArrayList<>();
    private static final int REQUEST_IMAGEPICKER = 4;
    private int limit = 20;
    /**
     * Counts non-empty replies since the last refresh. A refresh that returns 5 tracks resets it
     * to 0 and then raises it to 1.
     */
    private int curPage = 0;//当前页面
    private String type;

    public MusicTabFragment() {
    }

    /**
     * The type is not placed in the arguments bundle. It survives recreation only through
     * onSaveInstanceState.
     */
    public MusicTabFragment(String type) {
        super();
        this.type = type;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_music_tab, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ButterKnife.bind(this, getView());
        // The saved value is used only when no constructor value was given.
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

    private SmartDialog smartDialog;

    private void initView() {
        smartDialog = new SmartDialog(getContext(), R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(RecyclerView.VERTICAL);
        srv.setLayoutManager(manager);
        srv.setRefreshProgressStyle(Constant.REFRESH);
        srv.setLoadingMoreProgressStyle(Constant.LOADMORE);
        srv.setLoadingListener(this);
        // findBgmByType has no page, so a load-more would only append the same list again.
        srv.setLoadingMoreEnabled(false);
        adapter = new BgmBgAdapter(getContext(), bgmLists);
        srv.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        file = new File(Conf.VOICE_PATH);
        // The first load is started through the view's refresh instead of calling getList
        // directly.
        srv.refresh();
    }

    private File file;

    /**
     * Only the type is sent with the request. The state flag decides whether the reply replaces
     * the list and which indicator is stopped.
     */
    private void getList(int cur, int state) {
        ApiServerClient.getInstance(getContext()).findBgmByType(type, new ResultObserver<>(new ResultListener<List<BgmMusic>>() {
            @Override
            public void complete(List<BgmMusic> result) throws IOException {
                if (result.size() > 0) {
                    // On refresh the old tracks are dropped before the new ones are appended. On
                    // load-more the new tracks are appended to the current list.
                    if (state == STATE_REFRESH) {
                        curPage = 0;
                        bgmLists.clear();
                    }
                    for (BgmMusic bgm : result) {
                        bgmLists.add(bgm);
                    }
                    adapter.notifyDataSetChanged();
                    curPage++;
                } else {
                    // An empty reply empties the list only on refresh; an empty load-more leaves
                    // the current rows in place.
                    if (state == STATE_REFRESH) {
                        bgmLists.clear();
                        adapter.notifyDataSetChanged();
                    }
                }
                if (state == STATE_REFRESH) {
                    srv.refreshComplete();
                } else {
                    srv.loadMoreComplete();
                }
            }

            @Override
            public void onError(Throwable e) {
                // On failure only the matching indicator is stopped, and the list keeps its rows.
                if (state == STATE_REFRESH) {
                    srv.refreshComplete();
                } else {
                    srv.loadMoreComplete();
                }
            }
        }));
    }

    @Override
    public void onRefresh() {
        getList(0, STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // Loading more is disabled in initView, so this runs only if that setting is turned back
        // on.
        getList(curPage, STATE_MORE);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Positions are one higher than the list index. Rows not marked as selected show a toast
        // that asks the user to download first, and nothing is returned.
        if (!bgmLists.get(position - 1).isSelect()) {
            showToast("请点击右侧箭头下载后使用~");
            return;
        }
        Intent intent = new Intent();
        // The path is built from Conf.VOICE_PATH, the track's en_name and ".wav". For en_name
        // "rain" it is VOICE_PATH followed by "rain.wav".
        String url = Conf.VOICE_PATH + bgmLists.get(position - 1).getEn_name() + ".wav";
        intent.putExtra("url", url);
        // The caller must check for result code 2 and read the "url" extra.
        getActivity().setResult(2, intent);
        getActivity().finish();
    }
}
