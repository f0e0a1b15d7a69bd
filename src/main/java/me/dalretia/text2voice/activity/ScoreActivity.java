/*
 * Shows the logged-in user's score totals and a paged score history split into gain and cost tabs.
 * loadOverview fills the two totals; it runs on create, on every resume and on every refresh.
 * loadLogs fetches the page after the beforeId cursor into allLogs. applyFilter then copies the
 * entries matching the active tab into shownLogs, which the adapter displays. onRefresh resets the
 * cursor, the log list and the loading flag, and it bumps logGeneration so any response still in
 * flight is discarded. With nobody logged in, the activity finishes before setting its layout.
 */
package me.dalretia.text2voice.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.ScoreLogAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.ScoreLog;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ScoreActivity extends BaseActivity implements SmartRecyclerview.LoadingListener {

    /**
     * A page shorter than this is taken as the last one and turns load-more off.
     */
    private static final int PAGE_SIZE = 20;
    private static final String TAB_GAIN = "gain";
    private static final String TAB_COST = "cost";

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_score)
    TextView tv_score;
    @BindView(R.id.tv_package_score)
    TextView tv_package_score;
    @BindView(R.id.ll_package)
    LinearLayout ll_package;
    @BindView(R.id.tv_tab_gain)
    TextView tv_tab_gain;
    @BindView(R.id.tv_tab_cost)
    TextView tv_tab_cost;
    @BindView(R.id.rv_list)
    SmartRecyclerview recyclerView;
    @BindView(R.id.tv_empty)
    TextView tv_empty;

    /**
     * Holds every loaded entry for both tabs. The adapter holds shownLogs itself, so that list is
     * cleared and refilled in place rather than replaced.
     */
    private final List<ScoreLog> allLogs = new ArrayList<>();
    private final List<ScoreLog> shownLogs = new ArrayList<>();
    private ScoreLogAdapter adapter;
    private String activeTab = TAB_GAIN;

    /** 分页游标：null 表示从第一页加载 */
    private Long beforeId = null;
    /** 防止重复触发 */
    private boolean loading = false;
    /** Incremented on each refresh; a log response from an earlier generation is ignored. */
    private int logGeneration = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before the layout and binding, so a logged-out launch never touches the views.
        // The return is needed because finish() does not end onCreate.
        if (!Conf.login || Conf.user == null) {
            showToast("请先登录");
            finish();
            return;
        }
        setContentView(R.layout.activity_score);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager lm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(lm);
        adapter = new ScoreLogAdapter(this, R.layout.item_score_log, shownLogs);
        recyclerView.setAdapter(adapter);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingListener(this);
        recyclerView.setLoadingMoreEnabled(true);

        tv_tab_gain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(TAB_GAIN);
            }
        });
        tv_tab_cost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(TAB_COST);
            }
        });
        ll_package.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPackagePay();
            }
        });

        loadOverview();
        recyclerView.refresh();
    }

    private void openPackagePay() {
        int level = Conf.user.getVipLevel();
        // A member has vipLevel 1 to 3 and an end time still in the future; a level 2 user whose
        // end time has passed is refused with a toast.
        boolean isMember = level >= 1 && level <= 3 && Conf.user.getEndTime() > System.currentTimeMillis();
        if (!isMember) {
            showToast("仅正式会员有效期内可购买积分加油包");
            return;
        }
        startActivity(new Intent(this, PayActivity.class));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Conf.login && Conf.user != null) {
            loadOverview();
        }
    }

    private void loadOverview() {
        ApiServerClient.getInstance(this).getScoreOverview(new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException {
                try {
                    JSONObject json = new JSONObject(body.string());
                    JSONObject data = json.optJSONObject("data");
                    // A missing data object leaves both totals unchanged, and missing keys inside
                    // it show 0. Any parse error is printed and otherwise ignored.
                    if (data != null) {
                        tv_score.setText(data.optInt("score", 0) + "");
                        tv_package_score.setText(data.optInt("paidPackageScore", 0) + "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable e) {
                // 概览加载失败时忽略
            }
        }));
    }

    private void loadLogs() {
        // Only one log request counts at a time. Load-more triggers that arrive before it completes
        // are dropped; a refresh supersedes it.
        if (loading) return;
        loading = true;
        // Captures the generation when the request starts. If onRefresh runs before the reply, the
        // counters differ and the reply is dropped without touching loading, which the refresh has
        // already reset.
        final int generation = logGeneration;
        ApiServerClient.getInstance(this).getScoreLogs(beforeId, new ResultObserver<>(new ResultListener<List<ScoreLog>>() {
            @Override
            public void complete(List<ScoreLog> list) {
                if (generation != logGeneration) return;
                loading = false;
                // A null list is treated as an empty page.
                List<ScoreLog> page = list == null ? new ArrayList<ScoreLog>() : list;
                if (!page.isEmpty()) {
                    // The last entry's id becomes the cursor for the next request; an empty page
                    // leaves the cursor unchanged.
                    beforeId = page.get(page.size() - 1).getId();
                }
                allLogs.addAll(page);
                // For example, a page of 20 keeps load-more on, while a page of 7 turns it off
                // until the next refresh turns it back on.
                if (page.size() < PAGE_SIZE) {
                    recyclerView.setLoadingMoreEnabled(false);
                }
                recyclerView.refreshComplete();
                recyclerView.loadMoreComplete();
                applyFilter();
            }

            @Override
            public void onError(Throwable e) {
                if (generation != logGeneration) return;
                loading = false;
                recyclerView.refreshComplete();
                recyclerView.loadMoreComplete();
                showToast("加载积分明细失败：" + e.getLocalizedMessage());
            }
        }));
    }

    /**
     * Rebuilt from allLogs on every call. Entries with an amount of 0 appear in neither tab.
     */
    private void applyFilter() {
        shownLogs.clear();
        for (ScoreLog it : allLogs) {
            if (TAB_GAIN.equals(activeTab) && it.getAmount() > 0) {
                shownLogs.add(it);
            } else if (TAB_COST.equals(activeTab) && it.getAmount() < 0) {
                shownLogs.add(it);
            }
        }
        adapter.notifyDataSetChanged();
        if (shownLogs.isEmpty()) {
            tv_empty.setText(TAB_GAIN.equals(activeTab) ? "暂无获取记录" : "暂无消耗记录");
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    private void switchTab(String tab) {
        // Tapping the tab that is already active does nothing.
        if (tab.equals(activeTab)) return;
        activeTab = tab;
        boolean gainActive = TAB_GAIN.equals(activeTab);
        // The active tab gets the darker color and fake bold. invalidate() follows because the
        // bold flag is set on the Paint directly.
        tv_tab_gain.setTextColor(gainActive ? 0xFF333333 : 0xFF666666);
        tv_tab_gain.getPaint().setFakeBoldText(gainActive);
        tv_tab_gain.invalidate();
        tv_tab_cost.setTextColor(gainActive ? 0xFF666666 : 0xFF333333);
        tv_tab_cost.getPaint().setFakeBoldText(!gainActive);
        tv_tab_cost.invalidate();
        applyFilter();
    }

    @Override
    public void onRefresh() {
        // Bumped first so that a log response still in flight is ignored. loading is cleared so
        // the old request cannot block the new one.
        logGeneration++;
        loading = false;
        beforeId = null;
        allLogs.clear();
        // Turns load-more back on after an earlier short page turned it off.
        recyclerView.setLoadingMoreEnabled(true);
        loadOverview();
        loadLogs();
    }

    @Override
    public void onLoadMore() {
        // Continues from the current beforeId cursor; this is skipped while a request is still
        // loading.
        loadLogs();
    }
}
