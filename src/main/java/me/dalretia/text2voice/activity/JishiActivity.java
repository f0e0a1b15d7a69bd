/*
 * Shows the current user's notes in a paged, pull-to-refresh list. The list is backed by the lists
 * field, which the adapter reads directly. getList fills lists page by page from the server, and
 * curPage counts the loaded pages, so the next load-more asks for the following page. Tapping a
 * note opens DetailActivity, a long press offers copy or delete, and the menu opens AddActivity.
 * An "ACTION_ADD" broadcast triggers a refresh through a receiver that is registered in initView
 * and unregistered in onDestroy.
 */
package me.dalretia.text2voice.activity;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.JishiAdapter;
import me.dalretia.text2voice.api.ApiServerClient;
import me.dalretia.text2voice.api.ResultListener;
import me.dalretia.text2voice.api.ResultObserver;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.Notes;

import okhttp3.ResponseBody;

import org.json.JSONException;

/**
 * 记事本
 */
public class JishiActivity extends BaseActivity implements BaseSmartAdapter.OnRecyclerViewItemClickListener,
        BaseSmartAdapter.OnRecyclerViewItemLongClickListener, SmartRecyclerview.LoadingListener {
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.rv_list)
    SmartRecyclerview recyclerView;

    private JishiAdapter listAdapter;

    private ArrayList<Notes> lists;

    /**
     * Page size sent with every request.
     */
    private int limit = 20;
    /**
     * After a successful refresh this is 1, so the first load-more requests page 1.
     */
    private int curPage = 0; // 当前页的编号，从0开始
    private static final int STATE_REFRESH = 0;// 下拉刷新
    private static final int STATE_MORE = 1;// 加载更多

    @BindView(R.id.tv_empty)
    TextView tv_empty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jishi);
        ButterKnife.bind(this);
        initView();
    }

    private void initView(){
        toolbar.setTitle("记事本");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar.setContentInsetStartWithNavigation(0);


        // The adapter holds this same list, so it is changed only in place and never replaced.
        lists = new ArrayList<>();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        listAdapter = new JishiAdapter(this, R.layout.item_note, lists);
        recyclerView.setAdapter(listAdapter);
        listAdapter.setOnItemClickListener(this);
        listAdapter.setOnItemLongClickListener(this);
        addBroadCast = new AddBroadCast();
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(addBroadCast,new IntentFilter("ACTION_ADD"));
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);// 下拉刷新样式
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingListener(this);// 刷新监听器

        getList(0,STATE_REFRESH);
    }


    private AddBroadCast addBroadCast;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(addBroadCast!=null){
            unregisterReceiver(addBroadCast);
        }
    }

    private void copy( String text){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Label", text+""));
        showToast("已经复制到剪贴板");
    }

    @Override
    public void onItemClick(View itemVIew, int position) {
        Intent intent = new Intent(this,DetailActivity.class);
        // List indexes are adapter positions minus one, so position 1 maps to index 0. The note's
        // time is sent as "id" and its id as "noteId".
        intent.putExtra("id",lists.get(position-1).getTime());
        intent.putExtra("noteId",lists.get(position-1).getId());
        startActivity(intent);
    }

    private void delNote(Notes notes){
        // A successful reply does nothing here, because the caller has already removed the note
        // locally.
        ApiServerClient.getInstance(this).delNote(notes.getId(), new ResultObserver<>(new ResultListener<ResponseBody>() {
            @Override
            public void complete(ResponseBody body) throws IOException, JSONException {

            }

            @Override
            public void onError(Throwable e) {
                showToast("删除失败");
            }
        }));
    }

    @Override
    public void onItemLongClick(View itemVIew, int position) {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(R.layout.dialog_jishi);
        // Makes the sheet's container transparent so that only the dialog layout's own background
        // shows.
        View parent = dialog.getDelegate().findViewById(R.id.design_bottom_sheet);
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        dialog.show();
        LinearLayout ll_del = dialog.findViewById(R.id.ll_del);
        LinearLayout ll_copy = dialog.findViewById(R.id.ll_copy);
        ll_copy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copy(lists.get(position-1).getContent());
                dialog.dismiss();
            }
        });
        ll_del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The note is removed locally right after the request is sent, without waiting for
                // the reply; a failure only shows a message and does not restore it.
                delNote(lists.get(position-1));
                lists.remove(position-1);
                listAdapter.notifyDataSetChanged();
                dialog.dismiss();
                // Deleting the last note shows the empty view.
                if(lists.size()==0){
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        });

    }


    @Override
    public void onRefresh() {
        // Refresh always starts again from page 0.
        getList(0,STATE_REFRESH);
    }

    @Override
    public void onLoadMore() {
        getList(curPage,STATE_MORE);
    }


    private void getList(int page,int state){
        ApiServerClient.getInstance(this).findAllNoteByPage(Conf.user.getUserId(), page, limit, new ResultObserver<>(new ResultListener<List<Notes>>() {
            @Override
            public void complete(List<Notes> lists1) throws IOException, JSONException {
                // For example, a refresh returning 20 notes clears the list, adds 20 and sets
                // curPage to 1. A following load-more for page 1 returning 5 notes appends them
                // and sets curPage to 2.
                if(lists1.size()>0){
                    if(state==STATE_REFRESH){
                        curPage=0;
                        lists.clear();
                    }
                    for(Notes bean:lists1){
                        lists.add(bean);
                    }
                    listAdapter.notifyDataSetChanged();
                    curPage++;
                    tv_empty.setVisibility(View.GONE);
                }else{
                    // An empty load-more leaves the list as it is; an empty refresh clears it.
                    if (state == STATE_MORE) {
                    }else  if(state==STATE_REFRESH) {
                        lists.clear();
                        listAdapter.notifyDataSetChanged();
                    }
                }
                // Stops only the indicator that matches the request type, on success and on error
                // alike.
                if(state==STATE_REFRESH){
                    recyclerView.refreshComplete();
                }else{
                    recyclerView.loadMoreComplete();
                }

                if(lists.size()==0){
                    tv_empty.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onError(Throwable e) {
                showToast("获取列表出错");
                if(state==STATE_REFRESH){
                    recyclerView.refreshComplete();
                }else{
                    recyclerView.loadMoreComplete();
                }
                listAdapter.notifyDataSetChanged();
            }
        }));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()){
            case R.id.action_add:
                intent = new Intent(this, AddActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    class AddBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the "ACTION_ADD" action, the one registered in initView, triggers a reload.
            if(action.equals("ACTION_ADD")){
                onRefresh();
            }
        }
    }

}
