/*
 * Shows a list of WxFile entries passed in the launching intent and lets the user check several of
 * them. Check toggles from the adapter keep each file's checked flag and the checkLists selection
 * in step. Once two or more files are checked, an action row appears offering cancel, delete, and
 * a hand-off of the selection to WxHCActivity. Pull refresh and load-more are turned off, so the
 * list changes only through deletion. fenZu is a standalone helper that groups files by title.
 */
package me.dalretia.text2voice.wx;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.WxFileAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;

public class WxPersonListActivity extends BaseActivity implements BaseSmartAdapter.OnRecyclerViewItemClickListener, SmartRecyclerview.LoadingListener, WxFileAdapter.OnDelClickListener, View.OnClickListener {

    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;
    private WxFileAdapter adapter;
    private ArrayList<WxFile> lists;
    private MediaPlayer mediaPlayer;
    private int REQUEST_CODE = 100;
    /**
     * Holds the checked files in the order they were checked; the list is passed as it stands to
     * WxHCActivity.
     */
    private ArrayList<WxFile> checkLists;
    @BindView(R.id.ll_caozuo)
    LinearLayoutCompat ll_caozuo;
    @BindView(R.id.tv_cancel)
    TextView tv_cancel;
    @BindView(R.id.tv_del)
    TextView tv_del;
    @BindView(R.id.tv_hc)
    TextView tv_hc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setStatusBar(this, R.color.white);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Light status bar icons suit the white bar set just above; the flag exists only from
            // API 23.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        setContentView(R.layout.activity_wx_plist);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        lists = new ArrayList<>();

        // The intent must carry extras with a parcelable list under "list", which replaces the
        // empty list made above; a "title" string is also read for the toolbar.
        lists = getIntent().getExtras().getParcelableArrayList("list");

        // The title gets the item count in full-width parentheses, so a title A with 3 files reads
        // A（3条）.
        toolbar.setTitle(getIntent().getStringExtra("title") + "（" + lists.size() + "条）");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        //添加按钮点击事件
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        checkLists = new ArrayList<>();
        //创建默认的线性LayoutManager
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        tv_cancel.setOnClickListener(this);
        tv_del.setOnClickListener(this);
        tv_hc.setOnClickListener(this);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // With load-more and pull refresh disabled, the list shows only the passed files, and
        // onRefresh and onLoadMore have no work to do.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        recyclerView.setPullRefreshEnabled(false);
        adapter = new WxFileAdapter(this, R.layout.item_wxfilep, lists);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);

    }

    /**
     * Prints a message once an FFmpeg run finishes; the cancel, error and progress callbacks do
     * nothing.
     */
    public class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        @Override
        public void onFinish() {
            System.out.println("合成完毕");
        }

        @Override
        public void onCancel() {

        }

        @Override
        public void onError(String message) {
        }

        @Override
        public void onProgress(int progress, long progressTime) {


        }
    }


    @Override
    public void OnDelClickListener(boolean checked, int position) {
        if (checked) {
            // Adapter positions are one past the list index, so position 1 maps to lists.get(0).
            checkLists.add(lists.get(position - 1));
            lists.get(position - 1).setChecked(true);
        } else {
            // remove(Object) drops the first entry equal to this file and leaves the order of the
            // rest unchanged.
            checkLists.remove(lists.get(position - 1));
            lists.get(position - 1).setChecked(false);

        }
        adapter.notifyDataSetChanged();
        // The action row needs at least two checked files; with zero or one it stays hidden.
        if (checkLists.size() >= 2) {
            ll_caozuo.setVisibility(View.VISIBLE);
        } else {
            ll_caozuo.setVisibility(View.GONE);
        }
    }


    /**
     * Appends each file to the list stored under its title in map, creating that list the first
     * time a title appears. Files titled A, B, A give A → two files and B → one. Lists already in
     * map are added to, not replaced, and a null argument leaves map untouched.
     */
    public void fenZu(List<WxFile> all, Map<String, List<WxFile>> map) {
        if (all != null && map != null) {
            for (WxFile msg : all) {
                String name = msg.getTitle();
                List<WxFile> list = map.get(name);
                if (list == null) {
                    list = new ArrayList<WxFile>();
                    map.put(name, list);
                }
                list.add(msg);
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.release();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                ll_caozuo.setVisibility(View.GONE);
                // Cancel clears every file's checked flag, not just those in checkLists, and then
                // empties the selection.
                for (int i = 0; i < lists.size(); i++) {
                    lists.get(i).setChecked(false);
                }
                checkLists.clear();

                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_del:
                // Each checked file is deleted from storage and dropped from lists; a file that
                // is still on storage afterwards stays in lists, unchecked.
                // On Android 11+ the path is a document URI, so the file is deleted through the
                // granted tree, as WxFragment does.
                for (int i = 0; i < checkLists.size(); i++) {
                    // The loop runs over checkLists, which it never changes, so removing files
                    // from lists cannot skip an entry.
                    WxFile f = checkLists.get(i);
                    File file = new File(f.getPath());
                    // If the tree lookup returns null, the plain File path is used, as on older
                    // versions.
                    DocumentFile doc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            ? Utils.getDocumentFileFromPath(this, f.getCopyDir(), f.getName()) : null;
                    // A delete that returns false still counts as success when the file is already
                    // gone.
                    if (doc != null ? doc.delete() || !doc.exists() : file.delete() || !file.exists()) {
                        lists.remove(f);
                    } else {
                        f.setChecked(false);
                    }
                }
                checkLists.clear();
                adapter.notifyDataSetChanged();
                ll_caozuo.setVisibility(View.GONE);
                break;
            case R.id.tv_hc:
                Intent intent = new Intent(this, WxHCActivity.class);
                // The selection is not cleared here, so the checked state remains when the user
                // comes back.
                intent.putParcelableArrayListExtra("list", checkLists);
                startActivity(intent);
                break;
        }
    }
}
