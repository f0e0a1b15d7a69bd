/*
 * Shows shared Text2Voice records from Bmob in a pull-to-refresh grid, newest first, ten per page.
 * Pulling down loads page 0 and replaces the list, while pulling up requests page curPage and
 * appends it. pics is the list the adapter displays, so each change to it is followed by
 * notifyDataSetChanged. Tapping a cell opens PlayActivity with that record's file URL.
 */
package com.garsavan.text2voice;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.garsavan.adapter.ZoneAdapter;
import com.garsavan.text2pic.entity.Text2Voice;
import com.garsavan.text2pic.tools.ToastUtil;
import com.garsavan.text2pic.view.SystemBarTintManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.dalretia.text2voice.R;

public class ZoneActivity extends SherlockActivity implements
		PullToRefreshBase.OnRefreshListener2<GridView> {
	private PullToRefreshGridView mPullRefreshGridView;
	private GridView mGridView;
	private ArrayList<Text2Voice> pics;
	private ZoneAdapter adapter;
	private int limit = 10;// 每页的数据是10条
	/**
	 * Counts the pages loaded since the last refresh, so it is also the next page to request;
	 * after a refresh that returns data it is 1.
	 */
	private int curPage = 0;// 当前页的编号，从0开始
	private static final int STATE_REFRESH = 0;// 下拉刷新
	private static final int STATE_MORE = 1;// 加载更多

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone);
		initStatus();
		initView();
	}

	/**
	 * On API 19 and above, makes the status bar translucent and tints it with global_bg; older
	 * versions keep the default bar.
	 */
	private void initStatus() {
		if (Build.VERSION.SDK_INT >= 19) {
			Window window = getWindow();
			window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.global_bg);
		}
	}

	private void initView() {
		getSupportActionBar().setIcon(R.drawable.logo_gray);
		getSupportActionBar().setTitle("分享社区");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		Drawable dw = getResources().getDrawable(R.drawable.color_bg);
		getSupportActionBar().setBackgroundDrawable(dw);
		mPullRefreshGridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		mGridView = mPullRefreshGridView.getRefreshableView();
		mPullRefreshGridView.setOnRefreshListener(this);
		pics = new ArrayList<Text2Voice>();
		adapter = new ZoneAdapter(this, pics);
		mPullRefreshGridView.setAdapter(adapter);
		// Passes the tapped record's file URL to PlayActivity under the key "url".
		mPullRefreshGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				Text2Voice info = (Text2Voice) adapter.getItem(arg2);
				Intent intent = new Intent(ZoneActivity.this, PlayActivity.class);
				intent.putExtra("url", info.getFileUrl());
				startActivity(intent);
			}
		});
		// A placeholder with objectId "000" is added here and removed again in deal, so pics is
		// empty once initView returns.
		Text2Voice star = new Text2Voice();
		star.setObjectId("000");
		pics.add(star);
		deal();
	}

	/**
	 * 触发首次刷新，并移除ID为"000"的占位项
	 */
	private void deal() {
		mPullRefreshGridView.setRefreshing(false);
		// Removing through the iterator rather than pics.remove avoids
		// ConcurrentModificationException; getObjectId is dereferenced for each element, so every
		// item needs a non-null objectId.
		Iterator<Text2Voice> iterator = pics.iterator();
		while (iterator.hasNext()) {
			Text2Voice info = iterator.next();
			if (info.getObjectId().equals("000")) {
				iterator.remove();
				adapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow closes the activity, and the item is still passed to the superclass.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
		String label = DateUtils.formatDateTime(this,
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		getList(0, STATE_REFRESH);// 显示最新的数据
	}

	@Override
	public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
		// Uses curPage as it is: onSuccess increments it only after a non-empty page, so an empty
		// pull-up leaves it unchanged and the next pull-up asks for the same page again.
		getList(curPage, STATE_MORE);// 显示下一页的数据
	}

	/**
	 * 获取列表
	 * 
	 * @param page
	 *            第几页
	 * @param actionType
	 *            STATE_REFRESH表示刷新， STATE_MORE表示加载
	 */
	private void getList(final int page, final int actionType) {
		BmobQuery<Text2Voice> query = new BmobQuery<Text2Voice>();
		query.order("-createdAt");
		query.include("user");
		query.setLimit(limit);
		// 从第几条数据开始，从0开始，
		query.setSkip(limit * page);
		query.findObjects(this, new FindListener<Text2Voice>() {
			@Override
			public void onSuccess(List<Text2Voice> object) {
				if (object.size() > 0) {
					if (actionType == STATE_REFRESH) {
						// 当是下拉刷新操作时，将当前页的编号重置为0，并把pics清空，重新添加
						curPage = 0;
						pics.clear();
					}
					for (Text2Voice star : object) {
						// 将数据保存到集合中
						pics.add(star);
					}
					adapter.notifyDataSetChanged();
					// 将当前页的编号+1
					curPage++;
				} else if (actionType == STATE_MORE) {
					ToastUtil.showToast(ZoneActivity.this, "没有更多数据了~");
				} else if (actionType == STATE_REFRESH) {
					// An empty refresh clears the grid and resets curPage, so the next pull-up
					// starts at page 0.
					curPage = 0;
					pics.clear();
					adapter.notifyDataSetChanged();
					ToastUtil.showToast(ZoneActivity.this, "没有更多数据了~");
				}
				// Called on every success path and in onError, so the refreshing indicator is
				// dismissed however the query ends.
				mPullRefreshGridView.onRefreshComplete();
			}

			@Override
			public void onError(int code, String msg) {
				// 返回失败维护加载进度
				ToastUtil.showToast(ZoneActivity.this, "获取列表出错咯~");
				mPullRefreshGridView.onRefreshComplete();
			}
		});
	}
}
