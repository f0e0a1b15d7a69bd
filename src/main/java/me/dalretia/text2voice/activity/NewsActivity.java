/*
 * Lists the community's shared posts from Bmob in a pull-to-refresh list, twenty per page and
 * newest first, from all authors. Pull-down reloads page 0 and pull-up requests the page held in
 * curPage. Both go through getList, whose reply fills lists and refreshes the adapter. A tap hands
 * the chosen post to NewsDetailActivity through its static news field before starting it.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.NewsAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.News;
import me.dalretia.text2voice.utils.ToastUtil;
import me.dalretia.text2voice.view.SystemBarTintManager;

/*
*分享社区
* */
public class NewsActivity extends BaseActivity implements View.OnClickListener ,PullToRefreshBase.OnRefreshListener2<ListView>,AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
    /**
     * Action types passed to getList; they decide whether a reply replaces lists or is appended to
     * it.
     */
    private static final int STATE_MORE = 1;
    private static final int STATE_REFRESH = 0;
    private PullToRefreshListView mPullRefreshListView;

    private ListView listView;
    /**
     * Backs the adapter; only getList and deal change it.
     */
    private ArrayList<News> lists = new ArrayList<>();
    private NewsAdapter adapter;

    private int limit = 20;	// 每页的数据是20条
    /**
     * Equals the number of non-empty pages loaded since the last non-empty refresh, which is also
     * the next page pull-up requests.
     */
    private int curPage = 0;	// 当前页的编号，从0开始


    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_news);
            initStatus();
            initView();

    }
    
    /**
     * On KitKat and later the status bar is made translucent and tinted with global_bg; earlier
     * versions keep the default bar.
     */
    private void initStatus() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    Window window = getWindow();
    // Translucent status bar
    window.setFlags(
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
            WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

    SystemBarTintManager tintManager = new SystemBarTintManager(this);
    tintManager.setStatusBarTintEnabled(true);
    tintManager.setStatusBarTintResource(R.color.global_bg);//通知栏所需颜色

}}

    private void initView() {
            getSupportActionBar().setIcon(R.drawable.logo_gray);
            getSupportActionBar().setTitle("分享社区");
        	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            Drawable dw = getResources().getDrawable(R.drawable.color_bg);
            getSupportActionBar().setBackgroundDrawable(dw);
            mPullRefreshListView = findViewById(R.id.pull_refresh_list);
            // BOTH enables pulling from either end, so both refresh callbacks can fire.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
            mPullRefreshListView.setOnItemClickListener(this);
            mPullRefreshListView.setOnRefreshListener(this);
            listView = mPullRefreshListView.getRefreshableView();

            mPullRefreshListView.getLoadingLayoutProxy().setHeadTextColor(getResources().getColor(R.color.gray));
            mPullRefreshListView.getLoadingLayoutProxy().setSubHeadTextColor(getResources().getColor(R.color.gray));
            // The long-click stub returns false, so long presses do nothing here.
            listView.setOnItemLongClickListener(this);
            adapter = new NewsAdapter(this, lists);
            mPullRefreshListView.setAdapter(adapter);

            mPullRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

                            // The inner ListView counts the pull-to-refresh header row, so pos - 1
                            // indexes lists; the first post is at pos 1.
                            News news = (News) adapter.getItem(pos-1);
                            Intent intent = new Intent(NewsActivity.this, NewsDetailActivity.class);
                            // The post is passed through a static field rather than intent extras,
                            // and it is set before startActivity.
                            NewsDetailActivity.news = news;
                            startActivity(intent);

                    }
            });
            // A placeholder with object id "000" is added here and removed again straight away by
            // deal().
            News star = new News();
            star.setObjectId("000");
            lists.add(star);
            deal();
    }
    
    // 移除占位数据
    private void deal() {
            // Puts the list into its refreshing state without scrolling the header into view.
            mPullRefreshListView.setRefreshing(false);
            Iterator<News> iterator = lists.iterator();
            while (iterator.hasNext()) {
                    News info = iterator.next();
                    // Each entry's object id is compared, so none may be null here.
                    if(info.getObjectId().equals("000")) {
                            iterator.remove();
                            adapter.notifyDataSetChanged();
                    }
            }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == android.R.id.home){
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
    
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
            return false;
    }

    /**
     * Interface stub: taps are handled by the anonymous listener set in initView.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
    
    /**
     * Fetches one page of posts from every author, newest first. With limit 20, page 1 skips 20
     * rows and returns rows 21 to 40 at most.
     */
    private void getList(int page, final int actionType) {
            BmobQuery<News> query = new BmobQuery<News>();
            query.order("-createdAt");
            query.setLimit(limit);
            query.setSkip(page * limit);
            query.findObjects(this, new FindListener<News>() {

                    @Override
                    public void onError(int code, String msg) {
                            ToastUtil.showToast(NewsActivity.this, "获取列表出错咯~");
                            // onRefreshComplete is called on every outcome so the pull spinner
                            // always stops.
                            mPullRefreshListView.onRefreshComplete();
                    }

                    @Override
                    public void onSuccess(List<News> list) {
                            // A non-empty refresh resets curPage and clears lists before
                            // appending, so curPage is 1 afterwards; each non-empty pull-up adds
                            // one.
                            if(list.size() > 0) {
                                    if(actionType == STATE_REFRESH) {
                                            curPage = 0;
                                            lists.clear();
                                    }
                                    for(News star : list) {
                                            lists.add(star);
                                    }
                                    adapter.notifyDataSetChanged();
                                    curPage++;
                            } else if(actionType == STATE_MORE) {
                                    // An empty pull-up leaves lists and curPage unchanged.
                                    ToastUtil.showToast(NewsActivity.this, "没有更多数据了~");
                            } else if(actionType == STATE_REFRESH) {
                                    // lists is cleared and the adapter told, so no old rows stay shown.
                                    lists.clear();
                                    adapter.notifyDataSetChanged();
                                    ToastUtil.showToast(NewsActivity.this, "没有更多数据了~");
                            }
                            mPullRefreshListView.onRefreshComplete();
                    }
            });
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            String label = DateUtils.formatDateTime(this, System.currentTimeMillis(),
                            DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
            // Pull-down always restarts at page 0.
            getList(0, STATE_REFRESH);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
            // Pull-up requests the page after those already loaded.
            getList(curPage, STATE_MORE);
    }

    /**
     * No view in this screen routes clicks here.
     */
    @Override
    public void onClick(View view) {

    }
}
