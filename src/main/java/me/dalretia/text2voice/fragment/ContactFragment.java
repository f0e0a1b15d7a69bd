/*
 * Groups a list of WxFile entries by title and shows one row per title; tapping a row opens
 * WxPersonListActivity with that group's files. onViewCreated only binds the view. initView must
 * be called after it to read Conf.wxList, group it with fenZu, attach the adapter and broadcast
 * "ACTION_CONTACT" with the number of groups.
 */
package me.dalretia.text2voice.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.WxContactAdapter;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.wx.WxPersonListActivity;

public class ContactFragment extends BaseFragment implements WxContactAdapter.OnRecyclerViewItemClickListener {

    private WxContactAdapter adapter;

    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;

    private List<WxFile> lists;

    private List<String> accountList;
    private List<WxFile> checkLists;

    /**
     * Maps each title to its entries in their original order. Because it is a HashMap, the order
     * of the groups does not follow the order of the list.
     */
    private HashMap<String, List<WxFile>> hashList;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);

    }

    /**
     * Uses recyclerView, so it needs the binding from onViewCreated to have run first.
     */
    public void initView() {
        checkLists = new ArrayList<>();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        lists = new ArrayList<>();
        accountList = new ArrayList<>();
        // Replaces the new list with the Conf.wxList reference. If that is null, fenZu returns at
        // once and the map stays empty.
        lists = Conf.wxList;

        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        // Both paging and pull-to-refresh are turned off, so the list changes only when initView
        // runs again.
        recyclerView.setPullRefreshEnabled(false);

        hashList = new HashMap<>();

        fenZu(lists, hashList);

        adapter = new WxContactAdapter(getContext(), R.layout.item_wxcontact, hashList);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        Intent intent = new Intent("ACTION_CONTACT");
        // The size is the number of distinct titles, not the number of files: three entries under
        // two titles send 2.
        intent.putExtra("size", hashList.size());
        getActivity().sendBroadcast(intent);

    }


    /**
     * Adds into the map it is given, so existing groups grow rather than reset. Titles A, B, A
     * give {A: [first, third], B: [second]}. A null list or map leaves everything as it was.
     */
    public void fenZu(List<WxFile> list, Map<String, List<WxFile>> hashMap) {
        if(list==null||hashMap==null){
            return ;
        }
        for (WxFile wxFile : list) {
            String name = wxFile.getTitle();
            List<WxFile> lst = hashMap.get(name);
            if (lst == null) {
                lst = new ArrayList<>();
                hashMap.put(name, lst);
            }
            lst.add(wxFile);
        }
    }

    @Override
    public void onItemClick(View view, String name, List<WxFile> listFiles) {
        Intent intent = new Intent(getContext(), WxPersonListActivity.class);
        intent.putExtra("title", name);//联系人名字
        // The cast holds for lists built by fenZu, which are ArrayLists.
        intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) listFiles);
        startActivity(intent);
    }
}
