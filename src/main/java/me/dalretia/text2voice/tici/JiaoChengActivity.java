/*
 * Shows the tutorial list fetched with findAllJiaoCheng in a pull-to-refresh list. onCreate and
 * each pull call getList. getList replaces the contents of the list given to JiaoChengAdapter,
 * tells the adapter, and ends the refresh indicator. A failure shows a toast and also ends the
 * indicator.
 */
package me.dalretia.text2voice.tici;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.JiaoChengAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.JiaoCheng;

/**
 * 使用教程, opened from the prompter's first banner: the app's tutorials from the server.
 */
public class JiaoChengActivity extends BaseActivity implements SmartRecyclerview.LoadingListener {
    private SmartRecyclerview recyclerView;
    private JiaoChengAdapter adapter;
    /**
     * The same list object is handed to the adapter, and getList refills it in place rather than
     * assigning a new list.
     */
    private final List<JiaoCheng> lists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiaocheng);
        Toolbar toolbar = find(R.id.toolbar);
        toolbar.setTitle("使用教程");
        toolbar.setContentInsetStartWithNavigation(0);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView = find(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // Loading more is switched off, so only a pull to refresh reloads, and it always reloads
        // the whole list.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        adapter = new JiaoChengAdapter(this, R.layout.item_jiaocheng, lists);
        recyclerView.setAdapter(adapter);
        getList();
    }

    private void getList() {
        ApiServerClient.getInstance(this).findAllJiaoCheng("text2voice", new ResultObserver<List<JiaoCheng>>(new ResultListener<List<JiaoCheng>>() {
            @Override
            public void complete(List<JiaoCheng> result) throws IOException {
                lists.clear();
                // A null result leaves the list empty, clearing what the previous load showed.
                if (result != null) {
                    lists.addAll(result);
                }
                adapter.notifyDataSetChanged();
                // Called on success and on failure, so the refresh spinner stops after every
                // answer.
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Throwable e) {
                showToast("获取教程失败");
                recyclerView.refreshComplete();
            }
        }));
    }

    @Override
    public void onRefresh() {
        getList();
    }

    @Override
    public void onLoadMore() {

    }
}
