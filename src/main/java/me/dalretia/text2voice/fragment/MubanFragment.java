/*
 * Shows template texts from the server under a row of category tabs and lets the user open or copy
 * one. The titles and types arrays are parallel: a tab's position picks the type code, and getList
 * fetches every template for that code into the list the adapter shares. Pull-to-refresh runs the
 * same fetch again, and loading more is turned off. A tap opens Edit2Activity with the template
 * text. A long press or the adapter's more button copies the text to the clipboard. Adapter
 * positions are one higher than list indexes, so each handler subtracts one before reading the
 * list.
 */
package me.dalretia.text2voice.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.activity.Edit2Activity;
import me.dalretia.text2voice.adapter.MubanAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.entity.TiCiMuBan;
import me.dalretia.voiceread.base.Constant;

public class MubanFragment extends BaseFragment implements SmartRecyclerview.LoadingListener, BaseSmartAdapter.OnRecyclerViewItemClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener, MubanAdapter.OnMoreClickListener {


    @BindView(R.id.toolbarMuban)
    Toolbar toolbarMuban;
    @BindView(R.id.tabLayout)
    TabLayout tabLayout;
    @BindView(R.id.recyclerView)
    SmartRecyclerview recyclerView;
    private MubanAdapter adapter;
    /**
     * Must stay the same length and order as types, because a tab's position is used directly as
     * an index into types; both hold 19 entries.
     */
    private final String[] titles = {"短视频口播",
            "节日活动", "地摊促销",
            "美食餐饮",
            "超市烟酒",
            "疫情防控",
            "家电卖场", "服装箱包", "专题宣传", "教育培训", "地产家居", "美容婚纱", "黄金珠宝", "医疗保健", "手机通讯", "汽车4S", "彩铃配音", "课件多媒体", "其他"};

    private final String[] types = {"dspkb", "jrhd", "dtcx", "mscy", "csyj", "yqfk", "jdmc", "fzxb", "ztxc", "jypx", "dcjj", "mrhs", "hjzb", "ylbj", "sjtx", "qc4s", "clpy", "kjdmt", "qt"};
    /**
     * The adapter is built on this same instance, so it is cleared and filled in place and then
     * followed by notifyDataSetChanged instead of being replaced.
     */
    private final List<TiCiMuBan> lists = new ArrayList<>();
    /**
     * Starts on the first code so the first fetch loads the category of the first tab.
     */
    private String currentType = types[0];

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_muban, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must run before any bound field is used; it reads the views from the layout that
        // onCreateView inflated.
        ButterKnife.bind(this, getView());
        toolbarMuban.setTitle("模板");
        toolbarMuban.setTitleTextColor(getResources().getColor(R.color.white));
        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        manager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // Only refresh is used, because getList always fetches the whole category at once.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);

        adapter = new MubanAdapter(getActivity(), R.layout.item_muban, lists);

        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        adapter.setOnMoreClickListener(this);

        // Tabs are added before the listener is registered, so auto-selecting the first tab does
        // not start a fetch. The single first load comes from the getList call at the end of this
        // method.
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                currentType = types[tab.getPosition()];
                // Clearing before the request removes the old category's rows right away instead
                // of showing them until the reply arrives.
                lists.clear();
                adapter.notifyDataSetChanged();
                getList();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        getList();
    }

    /**
     * Requests all templates for currentType. On success it replaces the list, treating a null
     * result as empty. Both success and error end the refresh indicator so the spinner never stays
     * visible.
     */
    private void getList() {
        ApiServerClient.getInstance(getContext()).findAllMubanList(currentType, new ResultObserver<>(new ResultListener<List<TiCiMuBan>>() {
            @Override
            public void complete(List<TiCiMuBan> result) throws IOException {
                lists.clear();
                if(result != null){
                    lists.addAll(result);
                }
                adapter.notifyDataSetChanged();
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Throwable e) {
                // The list is left as it was, which after a tab switch means it stays empty.
                recyclerView.refreshComplete();
            }
        }));
    }

    @Override
    public void onItemClick(View view, int position) {
        // Position 1 maps to lists index 0; position 0 or any position past the last item is
        // ignored.
        if (position - 1 < 0 || (position - 1) >= lists.size()) {
            return;
        }
        Intent intent = new Intent(getActivity(), Edit2Activity.class);
        intent.putExtra("mubanContent", lists.get(position - 1).getContent());
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(View view, int position) {
        // Long press and the more button both pass the shifted index to copyContent.
        copyContent(position - 1);
    }

    @Override
    public void onMoreClick(int position) {
        copyContent(position - 1);
    }

    /**
     * Takes an index that is already shifted and ignores any value outside the list.
     */
    private void copyContent(int position) {
        if (position < 0 || (position) >= lists.size()) {
            return;
        }
        // A null content is copied as an empty string, so the clip is always created.
        String content = lists.get(position).getContent() == null ? "" : lists.get(position).getContent();
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", content);
        clipboard.setPrimaryClip(clip);
        showToast("复制成功");
    }

    @Override
    public void onRefresh() {
        getList();
    }

    /**
     * Left empty because loading more is disabled in onActivityCreated.
     */
    @Override
    public void onLoadMore() {

    }
}
