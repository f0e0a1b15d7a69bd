/*
 * Shows shared Text2Voice records fetched from Bmob in a four-column grid, newest first, and opens
 * PlayActivity with the tapped record's file URL. initView wires the SmartRecyclerview to the
 * adapter and makes this activity its loading, click and long-click listener, then calls refresh,
 * which leads to onRefresh. onRefresh and onLoadMore both go through getList, which fetches one
 * page of limit records. Its callback updates the pics list that the adapter displays and the
 * curPage counter that picks the next page.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ZoneAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.ToastUtil;

/**
 * Description:分享社区
 */
public class ZoneActivity extends BaseActivity implements SmartRecyclerview.LoadingListener, ZoneAdapter.OnRecyclerViewItemClickListener, ZoneAdapter.OnRecyclerViewItemLongClickListener {
    @BindView(R.id.recyclerView)
    SmartRecyclerview smartRecyclerview;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Backing list shared with the adapter. It is changed in place so the adapter's reference
     * stays valid and notifyDataSetChanged picks up the change.
     */
    private ArrayList<Text2Voice> pics;
    private ZoneAdapter adapter;
    private static final int STATE_REFRESH = 0;// 下拉刷新
    private static final int STATE_MORE = 1;// 上拉加载更多
    /**
     * Page size. A page is an offset of limit records, so page 2 skips 20 records.
     */
    private int limit = 10;
    /**
     * Number of pages loaded so far, which is also the index of the page onLoadMore asks for next.
     * It is reset to 0 when a refresh result arrives.
     */
    private int curPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zone);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("分享社区");
        toolbar.setContentInsetStartWithNavigation(0);//设置与页面边界的间隙为0
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //支持4列
        GridLayoutManager manager = new GridLayoutManager(this, 4, GridLayoutManager.VERTICAL, false);
        smartRecyclerview.setLayoutManager(manager);
        smartRecyclerview.setRefreshProgressStyle(Constant.REFRESH);
        smartRecyclerview.setLoadingMoreProgressStyle(Constant.LOADMORE);
        smartRecyclerview.setLoadingListener(this);
        pics = new ArrayList<>();
        adapter = new ZoneAdapter(this, pics);
        smartRecyclerview.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // Starts the first load through the loading listener, so the list is fetched when the
        // screen opens without a separate call.
        smartRecyclerview.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home item closes the screen, the same as the toolbar navigation
            // click.
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        //刷新数据，从第0页开始
        getList(0, STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
        getList(curPage, STATE_MORE);
    }

    /**
     * Fetches one page sorted by createdAt descending, which is what the leading minus selects.
     * Example: page 3 with limit 10 skips 30 records and returns up to 10.
     */
    private void getList(int page, final int state) {
        BmobQuery<Text2Voice> query = new BmobQuery<Text2Voice>();
        query.order("-createdAt");
        // ZoneAdapter shows each author's nick.
        query.include("user");
        query.setLimit(limit);
        query.setSkip(page * limit);
        query.findObjects(this, new FindListener<Text2Voice>() {
            @Override
            public void onSuccess(List<Text2Voice> list) {
                // A refresh result replaces the list. The counter and contents are cleared only
                // when the response arrives, so the old items stay visible while the request runs.
                if (state == STATE_REFRESH) {
                    curPage = 0;
                    pics.clear();
                }
                // curPage advances only on a non-empty page, so a load-more that returns nothing
                // asks for the same page next time. An empty refresh leaves the list empty and
                // shows the no-more-data toast.
                if (list.size() > 0) {
                    pics.addAll(list);
                    curPage++;
                } else {
                    ToastUtil.showToast(ZoneActivity.this, "没有更多数据了~");
                }
                adapter.notifyDataSetChanged();
                // Both progress indicators are ended whichever state started the request, so one
                // callback serves both refresh and load-more.
                smartRecyclerview.refreshComplete();
                smartRecyclerview.loadMoreComplete();
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showToast(ZoneActivity.this, "获取列表出错咯~");
                // On error the list and curPage stay unchanged, so the next load-more asks for the
                // same page again.
                smartRecyclerview.refreshComplete();
                smartRecyclerview.loadMoreComplete();
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position counts SmartRecyclerview's refresh header, so pics is indexed one lower.
        Text2Voice voice = pics.get(position - 1);
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("url", voice.getFileUrl());
        startActivity(intent);
    }

    /**
     * A long press on an item does nothing.
     */
    @Override
    public void onItemLongClick(View view, final int position) {
    }


}
