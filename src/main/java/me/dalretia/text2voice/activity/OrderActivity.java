/*
 * Shows the logged-in user's orders in a pull-to-refresh list and copies an order number to the
 * clipboard on long press. onCreate inflates and binds the views only when Conf.login is set and
 * Conf.user exists; otherwise it finishes. initView sets up the adapter over the shared lists
 * array and calls refresh(), which leads to onRefresh and then getList. getList replaces the
 * array's contents with the server result, tells the adapter, and toggles the empty view.
 * Load-more is turned off and onLoadMore does nothing.
 */
package me.dalretia.text2voice.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.OrderAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.Order;

//订单页面
public class OrderActivity extends BaseActivity implements BaseSmartAdapter.OnRecyclerViewItemLongClickListener, SmartRecyclerview.LoadingListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv_list)
    SmartRecyclerview recyclerView;
    @BindView(R.id.ll_empty)
    LinearLayout ll_empty;

    private OrderAdapter listAdapter;
    private ArrayList<Order> lists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //已登录则显示订单列表，否则提示并关闭页面
        if (Conf.login && Conf.user != null) {
            setContentView(R.layout.activity_order);
            ButterKnife.bind(this);
            initView();
        } else {
            showToast("请先登录");

            // Without login the layout is never inflated and the views stay unbound, so nothing
            // else may touch them before finish completes.
            finish();
        }
    }

    private void initView() {
        toolbar.setTitle("我的订单");
        toolbar.setNavigationIcon(R.drawable.icon_back);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The adapter gets this same list instance, so clearing and refilling it, followed by
        // notifyDataSetChanged, updates the rows.
        lists = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        listAdapter = new OrderAdapter(this, R.layout.item_order, lists);
        recyclerView.setAdapter(listAdapter);

        listAdapter.setOnItemLongClickListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingListener(this);
        // All orders come back in one request, so paging is turned off.
        recyclerView.setLoadingMoreEnabled(false);
        // refresh() shows the spinner and calls onRefresh, which loads the first data.
        recyclerView.refresh();
    }

    @Override
    public void onItemLongClick(View view, final int position) {
        //长按复制订单号
        if (lists != null && position >= 0 && position < lists.size()) {
            Order order = lists.get(position);
            // An order without an order number copies nothing and shows no toast.
            if (order == null || order.getOrderid() == null) {
                return;
            }
            ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cmb != null) {
                cmb.setPrimaryClip(ClipData.newPlainText("Label", order.getOrderid()));
                showToast("订单号已复制");
            }
        }
    }

    @Override
    public void onRefresh() {
        getList();
    }

    @Override
    public void onLoadMore() {

    }

    //查询当前用户的订单列表
    private void getList() {
        ApiServerClient.getInstance(this).findOrderByUserId(Conf.user.getUserId(),
                new ResultObserver<>(new ResultListener<List<Order>>() {
                    @Override
                    public void complete(List<Order> result) throws IOException {
                        // Clearing before adding makes each refresh replace the list rather than
                        // append to it. A null result leaves the list empty, so the empty view
                        // appears.
                        lists.clear();
                        if (result != null) {
                            lists.addAll(result);
                        }
                        listAdapter.notifyDataSetChanged();
                        updateEmptyView();
                        // refreshComplete is called in both callbacks so the pull spinner stops
                        // whether the query succeeds or fails.
                        recyclerView.refreshComplete();

                    }

                    @Override
                    public void onError(Throwable e) {
                        recyclerView.refreshComplete();
                        // On error the list keeps its previous rows, and the empty view reflects
                        // whatever is still there.
                        updateEmptyView();
                        showToast(e != null && e.getLocalizedMessage() != null ? e.getLocalizedMessage() : "查询订单失败");
                    }
                }));
    }

    private void updateEmptyView() {
        ll_empty.setVisibility(lists.isEmpty() ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }
}
