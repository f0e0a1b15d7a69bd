/*
 * Lists .amr voice recordings found under the MicroMsg account folders on external storage, and
 * lets the user filter them by account and by date range, check several, delete them, or pass them
 * to other screens. refreshList starts a background scan: on Android 11 and later it walks a
 * persisted document-tree grant with DocumentFile, asking for the grant first if none is stored;
 * below that it walks java.io.File paths. Both scans start extra threads that add WxFile entries
 * to lists while holding a lock on the fragment, and each entry posts message 0 to update a live
 * count. Completion is detected by polling through handler messages -1 and 1, after which the list
 * is sorted newest first and copied into copyLists for account switching. Account filtering
 * rebuilds lists from copyLists, date filtering builds selectLists from lists, timeFiltered tells
 * the checkbox callback which of the two the adapter shows, and checked items collect in
 * checkLists for the delete and tv_hc actions.
 */
package me.dalretia.text2voice.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.zyyoona7.popup.EasyPopup;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.AccountAdapter;
import me.dalretia.text2voice.adapter.WxFileAdapter;
import me.dalretia.text2voice.base.BaseFragment;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.base.Constant;
import me.dalretia.text2voice.entity.WxFile;
import me.dalretia.text2voice.utils.Utils;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.text2voice.wx.WxContactActivity;
import me.dalretia.text2voice.wx.WxHCActivity;

/**
 * 微信语音
 */
public class WxFragment extends BaseFragment implements BaseSmartAdapter.OnRecyclerViewItemClickListener, View.OnClickListener, WxFileAdapter.OnDelClickListener {

    /**
     * Replaced by a new WxFileAdapter whenever the shown list changes (refresh, account switch,
     * date filter). The item-click and delete-click listeners must be set again on every new
     * instance.
     */
    private WxFileAdapter adapter;
    /**
     * Epoch milliseconds picked for the custom range. Both start at 0 and keep their last picked
     * values across filters.
     */
    private long beginTime, endTime;
    /**
     * lists is what the current account shows and is filled by the scan threads; copyLists is the
     * full post-scan snapshot; selectLists is the date-filtered subset; checkLists holds the same
     * WxFile objects the user has checked.
     */
    private List<WxFile> lists, copyLists, selectLists, checkLists;
    /**
     * True while the adapter shows selectLists rather than lists. OnDelClickListener relies on it
     * to resolve positions against the right list.
     */
    private boolean timeFiltered;
    private LinearLayoutCompat ll_time_confirm;
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;
    @BindView(R.id.srl)
    SwipeRefreshLayout srl;
    private TextView tv_all_time, tv_time_begin, tv_time_end, tv_timecancel, tv_ok, tv_time1, tv_time2, tv_time3, tv_time4, tv_account;
    TextView tv_tongxunlu;
    private EasyPopup timePop, mCirclePop;
    private TimePickerView pvTime;
    private MediaPlayer mediaPlayer;
    private SmartDialog smartDialog, accountDialog;
    private int REQUEST_CODE = 100;
    private SmartRecyclerview accountRecyclerView;
    private AccountAdapter accountAdapter;
    /**
     * Dialog position of the chosen account. Position 1 is the "全部" entry that message 1 inserts
     * at accountList[0], so position n maps to accountList[n - 1].
     */
    private int accountIndex = 1;
    private View headerView;
    /**
     * Trimmed names of account folders that hold a voice2 child, in scan order, with "全部" put in
     * front once the scan finishes.
     */
    private List<String> accountList;
    /**
     * Size of lists at the previous completion check. The poll in message -1 compares it with the
     * current size to see whether files are still arriving.
     */
    private long scanCount = 0;
    /**
     * Number of scan threads started and not yet finished. It is raised before each thread starts
     * and lowered in a finally block, so the completion poll cannot see 0 while a walk is still
     * pending.
     */
    private final AtomicInteger activeScans = new AtomicInteger();
    private ArrayList<Thread> list = new ArrayList<>();
    private ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(100));
    private Thread thread;
    @BindView(R.id.ll_caozuo)
    LinearLayoutCompat ll_caozuo;
    @BindView(R.id.tv_cancel)
    TextView tv_cancel;
    @BindView(R.id.tv_del)
    TextView tv_del;
    @BindView(R.id.tv_hc)
    TextView tv_hc;

    private HashMap<String, List<WxFile>> hashList;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wx, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The bound views are used inside initView, so binding has to come first.
        ButterKnife.bind(this, view);
        initView();
    }

    private void initView() {
        // Created before refreshList or any checkbox callback can add to it.
        checkLists = new ArrayList<>();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        headerView = View.inflate(getContext(), R.layout.headview_select, null);
        recyclerView.addHeaderView(headerView);

        TextView tv_refresh = headerView.findViewById(R.id.tv_refresh);
        tv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshList();
            }
        });

        tv_all_time = headerView.findViewById(R.id.tv_all_time);

        // Date-range popup as wide as the screen with no dimming. Its option views are looked up
        // once here and share onClick.
        timePop = EasyPopup.create().setContentView(getContext(), R.layout.layout_timepicker)
                .setFocusAndOutsideEnable(true).setWidth(Utils.getScreenWidth(getContext())).setBackgroundDimEnable(false)
                .setDimValue(0).apply();
        tv_time1 = timePop.findViewById(R.id.tv_time1);
        tv_time2 = timePop.findViewById(R.id.tv_time2);
        tv_time3 = timePop.findViewById(R.id.tv_time3);
        tv_time4 = timePop.findViewById(R.id.tv_time4);
        tv_time_begin = timePop.findViewById(R.id.tv_time_begin);
        tv_time_end = timePop.findViewById(R.id.tv_time_end);
        tv_timecancel = timePop.findViewById(R.id.tv_timecancel);
        tv_ok = timePop.findViewById(R.id.tv_ok);
        ll_time_confirm = timePop.findViewById(R.id.ll_time_confirm);

        tv_time1.setOnClickListener(this);
        tv_time2.setOnClickListener(this);
        tv_time3.setOnClickListener(this);
        tv_time4.setOnClickListener(this);
        tv_time_begin.setOnClickListener(this);
        tv_time_end.setOnClickListener(this);
        tv_timecancel.setOnClickListener(this);
        tv_ok.setOnClickListener(this);
        tv_all_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timePop.showAsDropDown(tv_all_time);
                // The confirm row stays hidden until a begin or end date is being picked, where
                // tv_time_begin and tv_time_end make it visible.
                ll_time_confirm.setVisibility(View.GONE);
            }
        });

        tv_tongxunlu = headerView.findViewById(R.id.tv_tongxunlu);
        tv_tongxunlu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), WxContactActivity.class);
                // Set just before launch, so the contact screen gets whatever lists holds at that
                // moment, including an account filter.
                Conf.wxList = lists;
                startActivity(intent);
            }
        });


        mCirclePop = EasyPopup.create().setContentView(getContext(), R.layout.layout_pop)
                .setFocusAndOutsideEnable(true).setBackgroundDimEnable(false)
                .setDimValue(0).apply();

        tv_account = headerView.findViewById(R.id.tv_account);
        // Built once. Its RecyclerView is looked up after show(), and a fresh AccountAdapter over
        // the same accountList is bound on every tap.
        accountDialog = new SmartDialog(getActivity(), R.style.POLICY_DIALOG, R.layout.layout_pop);


        accountList = new ArrayList<>();
        tv_account.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                accountDialog.show();
                accountRecyclerView = accountDialog.findViewById(R.id.rv);
                accountRecyclerView.setPullRefreshEnabled(false);
                accountRecyclerView.setLoadingMoreEnabled(false);
                LinearLayoutManager linearLayoutManager1 = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                accountRecyclerView.setLayoutManager(linearLayoutManager1);
                accountAdapter = new AccountAdapter(getActivity(), R.layout.item_account, accountList);
                accountRecyclerView.setAdapter(accountAdapter);
                accountAdapter.setIndex(accountIndex);
                accountAdapter.setOnItemClickListener(new BaseSmartAdapter.OnRecyclerViewItemClickListener() {
                    @Override
                    public void onItemClick(View view, int i) {
                        accountAdapter.setIndex(i);
                        // Temporary label; changeAccount overwrites it right after with the item
                        // count.
                        tv_account.setText(i == 1 ? "全部" : "微信 " + (i - 1));
                        accountIndex = i;
                        accountDialog.dismiss();
                        changeAccount(i);

                    }
                });

            }
        });


        tv_cancel.setOnClickListener(this);
        tv_del.setOnClickListener(this);
        tv_hc.setOnClickListener(this);

        // These must exist before refreshList below, which clears them and hands lists to the
        // adapter.
        lists = new ArrayList<>();
        copyLists = new ArrayList<>();
        selectLists = new ArrayList<>();

        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        // Built-in pull refresh and load-more are turned off; rescans go through tv_refresh.
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setPullRefreshEnabled(false);

        // First scan runs as soon as the views are set up.
        refreshList();
    }

    /**
     * Resets the date filter to "all time", then rebuilds lists for one account from the copyLists
     * snapshot and binds a new adapter with a count label.
     */
    private void changeAccount(int index) {


        // Any date filter is dropped, and tv_time1 is highlighted as the active option.
        timeFiltered = false;
        tv_all_time.setText("全部时间");
        tv_time1.setTextColor(getResources().getColor(R.color.colorTextBlue));
        tv_time1.setBackgroundResource(R.drawable.bg_time_select);
        tv_time2.setTextColor(getResources().getColor(R.color.colorTextGray2));
        tv_time2.setBackgroundResource(R.drawable.bg_time_normal);
        tv_time3.setTextColor(getResources().getColor(R.color.colorTextGray2));
        tv_time3.setBackgroundResource(R.drawable.bg_time_normal);
        tv_time4.setTextColor(getResources().getColor(R.color.colorTextGray2));
        tv_time4.setBackgroundResource(R.drawable.bg_time_normal);
        //全部
        if (index == 1) {
            // A deep copy, so later checks and removals on lists do not change the snapshot used
            // by the next switch.
            lists = Utils.deepCopy(copyLists);
            adapter = new WxFileAdapter(getContext(), R.layout.item_wxfile, lists);
            recyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);
            adapter.setOnDelClickListener(this);
            adapter.setList();
            tv_account.setText("全部（" + lists.size() + "条）");
            return;
        }


        // lists is cleared in place and refilled. Any holder of the same list object sees the
        // filtered contents.
        lists.clear();
        for (int i = 0; i < copyLists.size(); i++) {
            WxFile wxFile = copyLists.get(i);
            // Example: accountList ["全部", A, B] and index 3 give accountList.get(2) = B, labelled
            // "微信 2". Names are matched ignoring case.
            if (wxFile.getAccount().equalsIgnoreCase(accountList.get(index - 1))) {
                lists.add(wxFile);
            }
        }

        adapter = new WxFileAdapter(getContext(), R.layout.item_wxfile, lists);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);
        adapter.setList();
        tv_account.setText("微信 " + (index - 1) + "（" + lists.size() + "条）");

    }

    public void refreshList() {

        // Clears all scan results and account names, binds an empty adapter, and starts a rescan
        // through the path that suits the Android version.
        lists.clear();
        accountList.clear();
        copyLists.clear();
        timeFiltered = false;
        // A new adapter over the emptied lists is bound before the scan starts, so stale rows
        // disappear at once.
        adapter = new WxFileAdapter(getContext(), R.layout.item_wxfile, lists);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);
        hashList = new HashMap<>();
        // From Android 11 the data directory is read only through a document-tree grant, so that
        // path first checks for the grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            requestPermission();
        } else {
            srl.setRefreshing(true);
            if (smartDialog != null && smartDialog.isShowing()) {
                smartDialog.dismiss();
            }
            smartDialog = null;
            // Any scan dialog still open is closed before a non-cancellable one replaces it. Its
            // tv_text shows the running count posted by message 0.
            smartDialog = new SmartDialog(getContext(), R.style.POLICY_DIALOG, R.layout.dialog_scan);
            smartDialog.setCancelable(false);
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.show();
            tv_text = smartDialog.findViewById(R.id.tv_text);
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // The account walk runs on this thread, but the voice2 walks it starts run on
                    // threads of their own.
                    folderAccountScan(Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.mm/MicroMsg/");
                    // Recorded before message -1 starts the completion poll. Files added later by
                    // still-running threads change the size and delay completion.
                    scanCount = lists.size();
                    handler.sendEmptyMessage(-1);
                }
            });
            thread.start();
        }

    }


    /**
     * Opens the system folder picker at Android/data. The grant comes back in onActivityResult
     * under request code 6666.
     */
    private void requestAccessAndroidData(Activity activity) {
        try {
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3AAndroid%2Fdata");
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            // The persistable flag lets onActivityResult keep the grant across restarts, which
            // isGrantAndroidData then finds.
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            intent.addFlags(takeFlags);
            startActivityForResult(intent, 6666);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With a stored grant on Android/data it runs scanAndroidR on a new thread behind a progress
     * dialog. Otherwise it shows an explanation dialog whose OK button opens the folder picker.
     */
    private void requestPermission() {
        if (isGrantAndroidData(getContext())) {
            srl.setRefreshing(true);
            if (smartDialog != null && smartDialog.isShowing()) {
                smartDialog.dismiss();
            }
            smartDialog = null;
            smartDialog = new SmartDialog(getContext(), R.style.POLICY_DIALOG, R.layout.dialog_scan);
            smartDialog.setCancelable(false);
            smartDialog.setCanceledOnTouchOutside(false);
            smartDialog.show();
            tv_text = smartDialog.findViewById(R.id.tv_text);
            thread = null;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    scanAndroidR();
                    // Only files added by this thread and by any subdirectory threads already
                    // finished are counted. The poll waits for the rest.
                    scanCount = lists.size();

                    handler.sendEmptyMessage(-1);
                }
            });
            thread.start();
        } else {     //未授权，提示用户授权
            final SmartDialog dialog3 = new SmartDialog(getContext(), R.style.POLICY_DIALOG, R.layout.dialog_data);
            dialog3.setCancelable(false);
            dialog3.setCanceledOnTouchOutside(false);
            dialog3.show();
            TextView tv_text = dialog3.findViewById(R.id.tv_text);
            SpannableString ssb = new SpannableString("检测到您目前使用的是Android 11及以上系统，需要授权“允许访问Data”才可以读取到微信的语音文件。");
            //设置指定位置文字的颜色
            ForegroundColorSpan blueSpan = new ForegroundColorSpan(Color.parseColor("#015aec"));
            // Characters 30 to 40 of the message are coloured and then made bold with the same
            // range.
            ssb.setSpan(blueSpan, 30, 40, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            //字体：正常，倾斜，粗体，粗斜体
            StyleSpan styleSpan2 = new StyleSpan(Typeface.BOLD);
            ssb.setSpan(styleSpan2, 30, 40, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

            tv_text.setText(ssb);
            TextView tv_ok = dialog3.findViewById(R.id.tv_ok);
            tv_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker is launched before the prompt closes. The scan restarts only if
                    // the picker returns RESULT_OK.
                    requestAccessAndroidData(getActivity());
                    dialog3.dismiss();

                }
            });
        }
    }


    /**
     * Walks the granted tree down through com.tencent.mm, MicroMsg and each account folder, and
     * hands every voice2 folder to folderScanR on the calling thread.
     */
    private void scanAndroidR() {

        String uri = changeToUri("/com.tencent.mm/MicroMsg/");
        String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.mm/MicroMsg/";
        path = changeToUri2(path);
        // With the path from this file, Uri.parse receives the string built by changeToUri2's
        // example: the data tree with document path Android/data/com.tencent.mm/MicroMsg.
        DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(path));
        // Returning here leaves lists empty. The caller still posts -1, so the poll finishes with
        // zero items.
        if (!documentFile.isDirectory()) {
            return;
        }
        DocumentFile[] childDir = documentFile.listFiles();
        // Files are found only when the children of documentFile include com.tencent.mm, so
        // documentFile must resolve to the directory that holds it.
        for (int i = 0; i < childDir.length; i++) {
            if (childDir[i].getName().equalsIgnoreCase("com.tencent.mm")) {
                DocumentFile[] childDir2 = childDir[i].listFiles();
                for (int j = 0; j < childDir2.length; j++) {
                    DocumentFile documentFile2 = childDir2[j];
                    if (!documentFile2.getName().equalsIgnoreCase("MicroMsg")) {
                        continue;
                    }
                    DocumentFile[] childDir3 = documentFile2.listFiles();
                    for (int k = 0; k < childDir3.length; k++) {
                        DocumentFile microMsgChild = childDir3[k];
                        // Only directories whose trimmed name is at least 32 characters are
                        // treated as account folders. The File-based scan applies the same rule.
                        if (!microMsgChild.isDirectory() || microMsgChild.getName().trim().length() < 32) {
                            continue;
                        }

                        DocumentFile[] childDir4 = microMsgChild.listFiles();
                        for (int l = 0; l < childDir4.length; l++) {
                            DocumentFile voice2 = childDir4[l];
                            if (!voice2.getName().equalsIgnoreCase("voice2")) {
                                continue;
                            }
                            // One entry per voice2 folder found, added on the scan thread before
                            // any of its files.
                            accountList.add(microMsgChild.getName().trim());
                            folderScanR(microMsgChild.getName().trim(), voice2.getUri(), voice2);

                        }

                    }

                }
            }


        }


    }

    /**
     * Adds every .amr file under the given DocumentFile, tagged with the account name;
     * each subdirectory is walked on a new thread of its own, so files arrive in no
     * fixed order.
     */
    private void folderScanR(String account, Uri tmpuri, DocumentFile microMsgCHild) {
        if (microMsgCHild.isDirectory()) {
            DocumentFile[] childDir4 = microMsgCHild.listFiles();
            for (int m = 0; m < childDir4.length; m++) {
                DocumentFile chatDir = childDir4[m];
                if (chatDir.isFile()) {
                    String fileName = chatDir.getName();
                    if (fileName.toLowerCase().endsWith(".amr")) {
                        WxFile file1 = new WxFile();
                        file1.setName(fileName);
                        file1.setSize(chatDir.length());
                        file1.setDateAdded(chatDir.lastModified());
                        file1.setPath(chatDir.getUri().toString());
                        file1.setAccount(account);
                        file1.setChecked(false);
                        // The title is characters 16 through 22 of the file name, so a matched
                        // name must be at least 23 characters long.
                        file1.setTitle(file1.getName().substring(16, 23));
                        // Uri.getPath decodes %3A and %2F. A path such as
                        // "/tree/primary:Android/data/document/primary:Android/data/com.tencent.mm/MicroMsg/X/voice2/ab/f.amr"
                        // becomes "/com.tencent.mm/MicroMsg/X/voice2/ab", and tv_del later pairs
                        // it with the name.
                        file1.setCopyDir(chatDir.getUri().getPath().replace("/tree/primary:Android/data/document/primary:Android/data", "").replace("/" + chatDir.getName(), ""));
                        // The lock is the fragment instance, the same one folderScan uses, so
                        // additions from concurrent walk threads do not interleave.
                        synchronized (WxFragment.this) {
                            lists.add(file1);
                        }
                        // One progress message per file. The handler shows lists.size() in the
                        // scan dialog.
                        handler.sendEmptyMessage(0);

                    }

                } else {
                    // 子目录在新线程中扫描
                    activeScans.incrementAndGet();
                    // The counter has already been raised, so the poll waits for this walk. The
                    // finally block lowers it even if the walk throws.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                folderScanR(account, chatDir.getUri(), chatDir);
                            } finally {
                                activeScans.decrementAndGet();
                            }
                        }
                    }).start();

                }
            }
        }

    }

    /**
     * Starts at the tree URI in start and descends one findFile call per path segment from index 3
     * on.
     */
    public static DocumentFile getDocumentFilePath(Context context, String path, String start) {
        DocumentFile result = DocumentFile.fromTreeUri(context, Uri.parse(start));
        String[] dir = path.split("/");
        // Example: "/storage/emulated/0/a/b" splits to ["", "storage", "emulated", "0", "a", "b"],
        // so the lookups are "0", "a", "b". findFile returns null for a missing name, so every
        // segment but the last must exist.
        for (int i = 3; i < dir.length; i++) {
            result = result.findFile(dir[i]);
        }
        return result;
    }

    /**
     * 文件路径转化为 DocumentFile 的 Uri 字符串
     *
     * @param path 文件路径
     * @return String 　uri
     */
    public static String changeToUri(String path) {
        String childPath = null;
        // A trailing slash is dropped first so the encoded path does not end in %2F.
        if (path.endsWith("/")) {
            childPath = path.substring(0, path.length() - 1);
        } else {
            childPath = path;
        }
        // Example: "/com.tencent.mm/MicroMsg/" becomes "/com.tencent.mm/MicroMsg", then
        // "%2Fcom.tencent.mm%2FMicroMsg", which is appended after "document/primary%3A".
        path = childPath.replace("/storage/emulated/0/", "").replace("/", "%2F");
        String uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + path;
        return uri;
    }

    /**
     * 获取通过 Uri 获取 DocumentFile
     */
    public static DocumentFile getDoucmentFile(Context context, String path) {

        String childPath = null;
        if (path.endsWith("/")) {
            childPath = path.substring(0, path.length() - 1);
        } else {
            childPath = path;
        }
        // Same conversion as changeToUri, but the result is wrapped with fromSingleUri. That gives
        // a DocumentFile for one document that is not tied to the tree, so it cannot be used for
        // listing children.
        path = childPath.replace("/storage/emulated/0/", "").replace("/", "%2F");
        String uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + path;

        return DocumentFile.fromSingleUri(context, Uri.parse(uri));
    }

    public static String changeToUri2(String path) {
        StringBuilder sb = new StringBuilder();
        // replaceAll takes a regular expression. The prefix is removed only when the path starts
        // with exactly that storage root.
        path = path.replaceAll("/storage/emulated/0/Android/data", "");
        String[] pathArray = path.split("/");
        sb.append("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata");
        // Example: "/storage/emulated/0/Android/data/com.tencent.mm/MicroMsg/" becomes
        // "/com.tencent.mm/MicroMsg/" and splits to ["", "com.tencent.mm", "MicroMsg"]. The empty
        // segment is skipped, giving "...primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg".
        for (String s : pathArray) {
            if (s.length() == 0) {
                continue;
            }
            sb.append("%2F");
            sb.append(s);
        }
        return sb.toString();
    }

    public static String changeToUri3(String path) {
        // Builds a bare tree URI with no document part. For example,
        // "/storage/emulated/0/Download/a" gives "...tree/primary%3ADownload%2Fa".
        String uri = "content://com.android.externalstorage.documents/tree/primary%3A" + path.replace("/storage/emulated/0/", "").replace("/", "%2F");
        return uri;
    }


    /**
     * Checks for an exact string match with the Android/data tree URI among the persisted grants.
     * A grant on a parent or a subfolder does not count.
     */
    public boolean isGrantAndroidData(Context context) {
        String Uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata";
        List<UriPermission> list = context.getContentResolver().getPersistedUriPermissions();
        for (UriPermission uriPermission : list) {
            String uriStr = uriPermission.getUri().toString();
            if (uriStr.equals(Uri)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Applies only to requests made with REQUEST_CODE (100). A toast appears if either read or
        // write storage access is still missing.
        if (requestCode == REQUEST_CODE) {
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                showToast("存储权限获取失败2");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        //检查返回requestCode 与 resultCOde
        //true处理返回结果，拥有Android／data访问权限
        if (requestCode == 6666 && resultCode == Activity.RESULT_OK) {
            Uri uri = result.getData();
            int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;//读写权限
            //存储相关信息
            getActivity().getContentResolver().takePersistableUriPermission(uri, takeFlags);
            // The rescan takes the granted branch only if the chosen folder's URI equals the one
            // isGrantAndroidData looks for. Any other folder brings the prompt back.
            refreshList();
        }

    }

    /**
     * When isEnd is true the picked date sets endTime, otherwise beginTime. The time popup is shown
     * again after a pick or a cancel because it was dismissed when the picker opened.
     */
    private void showTimer(TextView tv_time, boolean isEnd) {
        // The picker shows only year, month and day columns. The chosen date is written to tv_time
        // and to beginTime or endTime by value of isEnd.
        pvTime = new TimePickerBuilder(getContext(), new OnTimeSelectListener() {
            @Override
            public void onTimeSelect(Date date, View v) {
                timePop.showAsDropDown(tv_all_time);
                tv_time.setText(Utils.getGeneralDate2(date.getTime()));
                if (isEnd) {
                    endTime = date.getTime();
                } else {
                    beginTime = date.getTime();
                }

            }
        }).setType(new boolean[]{true, true, true, false, false, false}).addOnCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                timePop.showAsDropDown(tv_all_time);
            }
        }).build();
        // tv_time_begin and tv_time_end dismiss timePop right after this call, and both picker
        // callbacks re-show it under tv_all_time.
        pvTime.show();

    }


    /**
     * Clears previous results, then starts one thread per account folder that has a voice2 child.
     * The thread runs folderScan on that folder and keeps activeScans raised until it ends.
     */
    public void folderAccountScan(String finalPath) {
        accountList.clear();
        lists.clear();
        File file = new File(finalPath);
        if (file.isDirectory()) {
            File[] files2 = file.listFiles();
            // listFiles gives null when the path is not a readable directory. The isDirectory
            // check above covers only the first case.
            for (int j = 0; j < files2.length; j++) {
                File microMsgCHild = files2[j];
                if (!microMsgCHild.isDirectory() || microMsgCHild.getName().trim().length() < 32) {
                    continue;
                }

                File[] files3 = microMsgCHild.listFiles();
                for (int k = 0; k < files3.length; k++) {
                    File voice2 = files3[k];
                    // Name matching is case-sensitive here, while the document-tree walk ignores
                    // case.
                    if (!voice2.getName().equals("voice2")) {
                        continue;
                    }
                    accountList.add(microMsgCHild.getName().trim());
                    activeScans.incrementAndGet();
                    // Account threads are started and not joined. The caller goes on to post -1,
                    // and the poll waits on activeScans.
                    Thread scanThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                folderScan(microMsgCHild.getName().trim(), voice2.getAbsolutePath());
                            } finally {
                                activeScans.decrementAndGet();
                            }
                        }
                    });
                    scanThread.start();


                }

            }
        }
    }

    /**
     * Adds every .amr file under totalPath, recursing into subdirectories on the calling thread,
     * and tags each one with the account name.
     */
    public void folderScan(String account, String totalPath) {
        // Unlike folderScanR, subdirectories are walked on the same thread, so one account's
        // folder tree is scanned sequentially.
        File file = new File(totalPath);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                if (f.isFile()) {
                    String fileName = f.getName();
                    if (fileName.toLowerCase().endsWith(".amr")) {
                        WxFile file1 = new WxFile();
                        file1.setName(fileName);
                        file1.setSize(f.length());
                        file1.setDateAdded(f.lastModified());
                        // Here path is an absolute file path and copyDir stays unset. The below-R
                        // branch of tv_del deletes through this path.
                        file1.setPath(f.getAbsolutePath());
                        file1.setAccount(account);
                        file1.setChecked(false);
                        file1.setTitle(file1.getName().substring(16, 23));
                        synchronized (WxFragment.this) {
                            lists.add(file1);
                        }
                        handler.sendEmptyMessage(0);

                    }
                } else {
                    folderScan(account, files[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * 通过 mime_type 查询
     */
    private void queryByMime(ContentResolver resolver) {
        // Fills lists with files of four document MIME types from the external MediaStore
        // collection, newest DATE_ADDED first.
        lists.clear();
        String[] selectionArgs = new String[]{"text/plain", "application/msword", "application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",};

        // Four placeholders, one for each entry in selectionArgs, joined with "or".
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ? or " + MediaStore.Files.FileColumns.MIME_TYPE + " = ? or " +
                MediaStore.Files.FileColumns.MIME_TYPE + " = ? or " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), null, selection, selectionArgs, MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
        parseCursor(cursor);
    }


    /**
     * Turns each cursor row into a WxFile and keeps only rows with a positive size. It then closes
     * the cursor and refreshes the adapter and the recycler's refresh state.
     */
    private void parseCursor(Cursor cursor) {
        if (cursor == null) {
            return;
        }
        while (cursor.moveToNext()) {
            // getColumnIndexOrThrow throws if the projection lacks a column. The query passes a
            // null projection, which returns all columns.
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID));
            String mineType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
            String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
            long modifiedTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED));
            String name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME));
            long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
            String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));

            WxFile file = new WxFile();
            file.setName(name);
            // DATE_MODIFIED is stored as the WxFile's dateAdded, the value sortList and the
            // message-1 sort compare.
            file.setDateAdded(modifiedTime);
            file.setId(id);
            file.setMimeType(mineType);
            file.setPath(path);
            file.setSize(size);
            file.setTitle(title);

            if (size > 0) {
                lists.add(file);
            }

        }
        cursor.close();
        adapter.notifyDataSetChanged();
        recyclerView.refreshComplete();
    }

    @Override
    public void onItemClick(View view, int i) {

    }

    @Override
    public void onClick(View view) {
        // One handler for the action bar (cancel, delete, tv_hc) and the time popup options
        // (tv_time1 to tv_time4, custom begin and end, confirm, cancel).
        switch (view.getId()) {
            case R.id.tv_cancel:
                ll_caozuo.setVisibility(View.GONE);
                // Only items in lists are unchecked. checkLists is emptied next, and the action
                // bar hides.
                for (int i = 0; i < lists.size(); i++) {
                    lists.get(i).setChecked(false);
                }
                checkLists.clear();
                adapter.notifyDataSetChanged();
                getActivity().sendBroadcast(new Intent("ACTION_BOTTOM_MENU"));
                break;
            // On Android 11+ the file is deleted through the granted tree using copyDir and the
            // name; on older versions through its absolute path. A file that is gone then leaves
            // lists; one still on storage stays, unchecked.
            case R.id.tv_del:
                for (int i = 0; i < checkLists.size(); i++) {
                    boolean deleted;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        DocumentFile doc = Utils.getDocumentFileFromPath(getActivity(), checkLists.get(i).getCopyDir(), checkLists.get(i).getName());
                        // A delete that returns false still counts if the document no longer
                        // exists afterwards.
                        deleted = doc.delete() || !doc.exists();
                    } else {
                        File file = new File(checkLists.get(i).getPath());
                        deleted = file.delete() || !file.exists();
                    }
                    if (deleted) {
                        // The loop reads checkLists by index and removes from lists, so the index
                        // stays valid; checkLists is cleared only after the loop.
                        lists.remove(checkLists.get(i));
                    } else {
                        checkLists.get(i).setChecked(false);
                    }
                }

                checkLists.clear();
                adapter.notifyDataSetChanged();
                ll_caozuo.setVisibility(View.GONE);

                getActivity().sendBroadcast(new Intent("ACTION_BOTTOM_MENU"));
                break;
            case R.id.tv_hc:
                Intent intent2 = new Intent(getContext(), WxHCActivity.class);
                // checkLists is created as an ArrayList in initView, so the cast holds. The
                // checked WxFile objects are put into the intent as a Parcelable list.
                intent2.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) checkLists);
                startActivity(intent2);
                break;
            case R.id.tv_ok:
                // Confirms the custom range with whatever beginTime and endTime last held; with
                // nothing picked both are 0. All four preset buttons are shown as not selected.
                timePop.dismiss();
                tv_time4.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time4.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time2.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time2.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time3.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time3.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time1.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time1.setBackgroundResource(R.drawable.bg_time_normal);
                sortList(4);
                tv_all_time.setText("自定义（" + selectLists.size() + "条）");

                break;
            case R.id.tv_time1:
                tv_time1.setTextColor(getResources().getColor(R.color.colorTextBlue));
                tv_time1.setBackgroundResource(R.drawable.bg_time_select);
                tv_time2.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time2.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time3.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time3.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time4.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time4.setBackgroundResource(R.drawable.bg_time_normal);
                timePop.dismiss();
                // "All time" rebinds an adapter over lists without filtering and clears
                // timeFiltered, so checkbox positions resolve against lists again.
                adapter = new WxFileAdapter(getContext(), R.layout.item_wxfile, lists);
                recyclerView.setAdapter(adapter);
                adapter.setOnItemClickListener(this);
                adapter.setOnDelClickListener(this);
                timeFiltered = false;
                tv_all_time.setText("全部时间");
                break;
            case R.id.tv_time2:
                tv_time2.setTextColor(getResources().getColor(R.color.colorTextBlue));
                tv_time2.setBackgroundResource(R.drawable.bg_time_select);
                tv_time1.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time1.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time3.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time3.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time4.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time4.setBackgroundResource(R.drawable.bg_time_normal);
                timePop.dismiss();
                // Option codes 1, 2 and 3 are the day, week and month ranges in sortList, and 4 is
                // the custom range. The label reads selectLists.size() after sortList fills it.
                sortList(1);
                tv_all_time.setText("今天（" + selectLists.size() + "条）");
                break;
            case R.id.tv_time3:
                tv_time3.setTextColor(getResources().getColor(R.color.colorTextBlue));
                tv_time3.setBackgroundResource(R.drawable.bg_time_select);
                tv_time2.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time2.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time1.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time1.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time4.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time4.setBackgroundResource(R.drawable.bg_time_normal);
                timePop.dismiss();
                sortList(2);
                tv_all_time.setText("近一周（" + selectLists.size() + "条）");

                break;
            case R.id.tv_time4:
                tv_time4.setTextColor(getResources().getColor(R.color.colorTextBlue));
                tv_time4.setBackgroundResource(R.drawable.bg_time_select);
                tv_time2.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time2.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time3.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time3.setBackgroundResource(R.drawable.bg_time_normal);
                tv_time1.setTextColor(getResources().getColor(R.color.colorTextGray2));
                tv_time1.setBackgroundResource(R.drawable.bg_time_normal);
                timePop.dismiss();
                sortList(3);
                tv_all_time.setText("近一月（" + selectLists.size() + "条）");

                break;
            case R.id.tv_time_begin:
                // The confirm row becomes visible so tv_ok can apply the picked range once the
                // picker re-shows the popup.
                ll_time_confirm.setVisibility(View.VISIBLE);
                showTimer(tv_time_begin, false);
                timePop.dismiss();
                break;
            case R.id.tv_time_end:
                ll_time_confirm.setVisibility(View.VISIBLE);
                showTimer(tv_time_end, true);
                timePop.dismiss();
                break;
            case R.id.tv_timecancel:
                timePop.dismiss();
                break;
            default:
                break;
        }


    }

    /**
     * Builds selectLists from lists, so a date filter applies within the current account. It then
     * binds a new adapter over selectLists and sets timeFiltered.
     */
    private void sortList(int i) {
        selectLists.clear();
        for (int j = 0; j < lists.size(); j++) {
            WxFile wxFile = lists.get(j);
            switch (i) {
                case 1:     //今天
                    // Case 1 keeps files whose time is at most getTodayDateMills and at least
                    // getTodayEndDateMills. Cases 2 and 3 use the same upper bound with the week
                    // and month lower bounds.
                    if (wxFile.getDateAdded() <= Utils.getTodayDateMills() && wxFile.getDateAdded() >= Utils.getTodayEndDateMills()) {
                        selectLists.add(wxFile);
                    }
                    break;
                case 2: //一周
                    if (wxFile.getDateAdded() <= Utils.getTodayDateMills() && wxFile.getDateAdded() >= Utils.getWeekDateMills()) {
                        selectLists.add(wxFile);
                    }
                    break;
                case 3: //一月
                    if (wxFile.getDateAdded() <= Utils.getTodayDateMills() && wxFile.getDateAdded() >= Utils.getMonthDateMills()) {
                        selectLists.add(wxFile);
                    }
                    break;
                case 4: //自定义
                    // Both bounds are inclusive. Example: beginTime 1000 and endTime 5000 keep
                    // dateAdded 1000 and 5000 but not 5001.
                    if (wxFile.getDateAdded() <= endTime && wxFile.getDateAdded() >= beginTime) {
                        selectLists.add(wxFile);
                    }
                    break;

            }
        }
        // Set even when nothing matched, so checkbox positions then resolve against the empty
        // selectLists.
        timeFiltered = true;
        adapter = new WxFileAdapter(getContext(), R.layout.item_wxfile, selectLists);
        recyclerView.setAdapter(adapter);
        adapter.setList();
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);
    }

    /**
     * Adapter positions are 2 higher than indexes in the list the adapter shows. checkLists holds
     * the same WxFile objects, so removal goes by object.
     */
    @Override
    public void OnDelClickListener(boolean checked, int position) {

        List<WxFile> shown = timeFiltered ? selectLists : lists;
        if (checked) {
            checkLists.add(shown.get(position - 2));
            shown.get(position - 2).setChecked(true);
        } else {
            checkLists.remove(shown.get(position - 2));
            shown.get(position - 2).setChecked(false);
        }
        adapter.notifyDataSetChanged();

        // The action bar appears only with two or more checked items, and each branch broadcasts
        // the matching bottom-menu intent.
        if (checkLists.size() >= 2) {
            ll_caozuo.setVisibility(View.VISIBLE);
            getActivity().sendBroadcast(new Intent("ACTION_BOTTOM_MENU_HIDE"));
        } else {
            ll_caozuo.setVisibility(View.GONE);
            getActivity().sendBroadcast(new Intent("ACTION_BOTTOM_MENU"));
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued progress messages and any pending one-second completion check, so none of
        // them touches views after destruction.
        handler.removeCallbacksAndMessages(null);
        lists = new ArrayList<>();
        adapter.release();

    }

    /**
     * Created with no explicit Looper, so it binds to the thread that constructs the fragment.
     * Messages sent from scan threads are handled there.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Sorts by dateAdded in descending order; Long.compare avoids the overflow
                    // that subtracting two longs could cause.
                    Comparator<WxFile> byCreatedDate = new Comparator<WxFile>() {
                        @Override
                        public int compare(WxFile file1, WxFile file2) {
                            return Long.compare(file2.getDateAdded(), file1.getDateAdded());
                        }
                    };
                    Collections.sort(lists, byCreatedDate);
                    adapter.notifyDataSetChanged();

                    adapter.setList();
                    // copyLists is set only here, after sorting. changeAccount filters this
                    // snapshot, so account switching reflects the last completed scan.
                    copyLists = Utils.deepCopy(lists);
                    // Inserted at index 0 so that dialog position 1 and index 1 in changeAccount
                    // both mean every account.
                    accountList.add(0, "全部");
                    accountIndex = 1;
                    tv_account.setText("全部（" + lists.size() + "条）");
                    srl.setRefreshing(false);
                    // smartDialog is the scan dialog the scan branch of refreshList or
                    // requestPermission opened.
                    smartDialog.dismiss();
                    Conf.wxList = lists;
                    break;
                case 0:
                    // Shows the running number of files found in the scan dialog.
                    tv_text.setText(lists.size() + "");
                    break;
                // The scan threads are never joined, so completion is inferred: if no scan thread
                // is still running and the count has not changed one second after the last check,
                // message 1 finalises the list; otherwise the count is recorded and the check is
                // repeated.
                case -1:
                    // 一秒内数量不再变化即视为扫描完成
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Example: 80 at the first check and 120 one second later gives a new
                            // scanCount of 120 and another check. When 120 holds and activeScans
                            // is 0, message 1 follows.
                            if (lists.size() == scanCount && activeScans.get() == 0) {
                                handler.sendEmptyMessage(1);
                            } else {
                                scanCount = lists.size();
                                handler.sendEmptyMessage(-1);
                            }
                        }
                    }, 1000);
                    break;
            }
            // Returning false also passes the message to the Handler's own handleMessage.
            return false;
        }
    });
    /**
     * Points to the count view of the scan dialog opened most recently; message 0 writes to it.
     */
    private TextView tv_text;
}
