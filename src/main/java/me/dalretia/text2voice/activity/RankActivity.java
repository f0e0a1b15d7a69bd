/*
 * Shows CoreUser records in a paged list ordered by descending score, with pull-to-refresh and
 * load-more. initView attaches the adapter to the shared lists field and starts the list's
 * refresh. onRefresh fetches page 0 and onLoadMore fetches the page at curPage, both through
 * getList. getList queries Bmob with a skip of page times limit. On success it clears lists only
 * for a refresh, appends the rows and advances curPage when rows came back. Success and error both
 * end the refresh and load-more indicators.
 */
package me.dalretia.text2voice.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ListAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.utils.ToastUtil;

public class RankActivity extends BaseActivity implements View.OnClickListener, SmartRecyclerview.LoadingListener, ListAdapter.OnRecyclerViewItemClickListener, ListAdapter.OnRecyclerViewItemLongClickListener {
    private ArrayList<CoreUser> lists = new ArrayList<>();
    private ListAdapter adapter;

    //每次请求的条数
    private int limit = 20;
    //当前页的编号，从0开始
    private int curPage = 0;
    private static final int STATE_REFRESH = 0;
    private static final int STATE_MORE = 1;

    @BindView(R.id.recyclerView)
    SmartRecyclerview smartRecyclerview;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rank);
        ButterKnife.bind(this);

        toolbar.setTitle("积分排行榜");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
    }

    private void initView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        smartRecyclerview.setLayoutManager(layoutManager);
        smartRecyclerview.setRefreshProgressStyle(Constant.REFRESH);
        smartRecyclerview.setLoadingMoreProgressStyle(Constant.LOADMORE);
        smartRecyclerview.setLoadingListener(this);

        adapter = new ListAdapter(this, lists);
        smartRecyclerview.setAdapter(adapter);
        smartRecyclerview.refresh();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Finishes on the home item, then still falls through to the superclass handler.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onRefresh() {
        getList(0, STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
        getList(curPage, STATE_MORE);
    }

    /**
     * The curPage parameter shadows the field, so the callback updates the field through
     * RankActivity.this; page 2 with limit 20 skips 40 rows.
     */
    private void getList(int curPage, final int what) {
        BmobQuery<CoreUser> query = new BmobQuery<CoreUser>();
        query.order("-score");
        query.setLimit(limit);
        query.setSkip(curPage * limit);
        query.findObjects(this, new FindListener<CoreUser>() {
            @Override
            public void onSuccess(List<CoreUser> list) {
                if (what == STATE_REFRESH) {
                    // The reset happens only when a refresh succeeds, so a failed refresh leaves
                    // the earlier rows and the page counter in place.
                    RankActivity.this.curPage = 0;
                    lists.clear();
                }
                if (list.size() > 0) {
                    lists.addAll(list);
                    // curPage advances only for a non-empty page, so an empty load-more asks for
                    // the same page again next time.
                    RankActivity.this.curPage++;
                } else {
                    ToastUtil.showToast(RankActivity.this, "没有更多数据了~");
                }
                adapter.notifyDataSetChanged();
                // Both completion calls run after either kind of request, so whichever indicator
                // is showing stops.
                smartRecyclerview.refreshComplete();
                smartRecyclerview.loadMoreComplete();
            }

            @Override
            public void onError(int code, String msg) {
                ToastUtil.showToast(RankActivity.this, "获取列表出错咯~");
                smartRecyclerview.refreshComplete();
                smartRecyclerview.loadMoreComplete();
            }
        });
    }

    @Override
    public void onItemClick(View view, int pos) {

    }

    @Override
    public void onItemLongClick(View view, int pos) {

    }
}
