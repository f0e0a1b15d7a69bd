/*
 * Lists the signed-in user's favourites fetched from the server in a pull-to-refresh list.
 * onCreate wires the views and adapter, then getList loads the data. Each pull to refresh calls
 * getList again, which refills the shared lists field and shows or hides the empty hint. Tapping a
 * row hands its text to Edit2Activity.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.FavoriteAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.ShouCang;

import org.json.JSONException;

/**
 * 我的收藏: the signed-in user's favourites from the server. A tap opens the text in the editor,
 * as a template does.
 */
public class FavoriteActivity extends BaseActivity implements SmartRecyclerview.LoadingListener,
        FavoriteAdapter.OnFavoriteClickListener {

    private Toolbar toolbar;
    private SmartRecyclerview recyclerView;
    private TextView tv_empty;
    private FavoriteAdapter adapter;
    /**
     * The list passed to the adapter. getList clears and refills this same object rather than
     * replacing it, so the adapter is notified after each change.
     */
    private final ArrayList<ShouCang> lists = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
        toolbar = find(R.id.toolbar);
        recyclerView = find(R.id.rv_list);
        tv_empty = find(R.id.tv_empty);
        toolbar.setTitle("我的收藏");
        // Removes the gap between the navigation icon and the title.
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new FavoriteAdapter(this, R.layout.item_favorite, lists);
        adapter.setOnFavoriteClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // The server answers the whole list at once.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        getList();
    }

    private void getList() {
        // Reads Conf.user directly, so a signed-in user must be set before this screen opens.
        ApiServerClient.getInstance(this).findShouCangByUserId(Conf.user.getUserId(), new ResultObserver<>(new ResultListener<List<ShouCang>>() {
            @Override
            public void complete(List<ShouCang> data) throws IOException, JSONException {
                // Clearing first keeps a refresh from appending duplicates. A null answer leaves
                // the list empty, so the empty hint shows.
                lists.clear();
                if (data != null) {
                    lists.addAll(data);
                }
                adapter.notifyDataSetChanged();
                recyclerView.refreshComplete();
                tv_empty.setVisibility(lists.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(Throwable e) {
                // On failure the previous rows stay, the refresh indicator is stopped and a toast
                // is shown.
                recyclerView.refreshComplete();
                showToast("获取收藏失败");
            }
        }));
    }

    @Override
    public void onFavoriteClick(ShouCang item) {
        Intent intent = new Intent(this, Edit2Activity.class);
        // The favourite's text goes to the editor under the extra key mubanContent.
        intent.putExtra("mubanContent", item.getContent());
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        getList();
    }

    /**
     * Nothing to do here, because loading more is switched off in onCreate.
     */
    @Override
    public void onLoadMore() {
    }
}
