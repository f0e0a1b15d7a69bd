/*
 * Lists document files on the device and returns the one the user chooses to the activity that
 * started this screen. On creation it asks for read storage permission. On newer Android versions
 * it may also send the user to the all-files access settings before scanning. Each scan runs on a
 * background thread: two MediaStore queries run first, then walks of fixed directories and of the
 * storage root, all merged into one path-deduplicated ScanResult. The main thread then copies the
 * results into four per-type lists shown through a radio-group-selected adapter. A file can also
 * be picked through the system picker, which copies it into the cache directory and returns that
 * copy.
 */
package me.dalretia.text2voice.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.db.policylib.PermissionPolicy;
import com.db.policylib.Policy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.view.SmartRecyclerview;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.TextFileAdapter;
import me.dalretia.text2voice.base.BaseActivity;
import me.dalretia.text2voice.entity.TextFile;
import me.dalretia.text2voice.view.FlowRadioGroup;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.Constant;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class ListActivity extends BaseActivity implements BaseSmartAdapter.OnRecyclerViewItemClickListener, SmartRecyclerview.LoadingListener,
        TextFileAdapter.OnDelClickListener, BaseSmartAdapter.OnRecyclerViewItemLongClickListener, FlowRadioGroup.OnCheckedChangeListener,
        EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks,Policy.PolicyClick {
    /**
     * Request code for the system file picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_SAF_PICK = 1001;
    private static final int STORAGE_PERM = 126;
    private static final String[] STORAGE_PERMS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    private List<TextFile> allLists;
    /**
     * Per-type lists are handed to adapters by reference, so a scan refills them in place instead
     * of replacing them; a new list object would leave the adapter showing stale data.
     */
    private List<TextFile> txtLists;
    private List<TextFile> mdLists;
    private List<TextFile> wordLists;
    private List<TextFile> pdfLists;
    private TextFileAdapter adapter;
    @BindView(R.id.rv)
    SmartRecyclerview recyclerView;
    @BindView(R.id.rb_1)
    RadioButton rb_1;
    @BindView(R.id.rb_2)
    RadioButton rb_2;
    @BindView(R.id.rb_3)
    RadioButton rb_3;
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    @BindView(R.id.tv_pick_file)
    TextView tvPickFile;
    private ArrayList<PermissionPolicy> permissionPolicies;
    /**
     * Selects the visible list: 0 text, 1 Markdown, 2 Word, 3 PDF. onCheckedChanged sets it and
     * currentList reads it.
     */
    private int type = 0;
    @BindView(R.id.rg)
    FlowRadioGroup rg;
    /**
     * Set when the user is sent to the all-files settings screen, so the next onResume knows to
     * rescan once on return.
     */
    private boolean waitingAllFilesAccess = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards against overlapping scans; it is set on the main thread before the worker starts and
     * cleared on the main thread when results arrive.
     */
    private boolean scanning = false;
    /**
     * Created lazily on first use and then reused for every later scan.
     */
    private SmartDialog scanDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        ButterKnife.bind(this);
        initView();
    }

    private void initView() {
        toolbar.setTitle("本地文件");
        toolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        if (tvPickFile != null) {
            tvPickFile.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("*/*");
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                try {
                    startActivityForResult(Intent.createChooser(intent, "选择文件"), REQUEST_SAF_PICK);
                } catch (Exception e) {
                    showToast("无法打开文件选择器");
                }
            });
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setRefreshProgressStyle(Constant.REFRESH);
        recyclerView.setLoadingMoreProgressStyle(Constant.LOADMORE);
        recyclerView.setLoadingMoreEnabled(false);
        recyclerView.setLoadingListener(this);
        allLists = new ArrayList<>();
        txtLists = new ArrayList<>();
        mdLists = new ArrayList<>();
        wordLists = new ArrayList<>();
        pdfLists = new ArrayList<>();
        // Starts on the text list, matching the initial type of 0.
        adapter = new TextFileAdapter(this, R.layout.item_textfile, txtLists);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);
        adapter.setOnItemLongClickListener(this);
        rg.setOnCheckedChangeListener(this);
        permissionPolicies = new ArrayList<>();
        PermissionPolicy policy = new PermissionPolicy();
        policy.setPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        policy.setTitle("存储权限");
        policy.setDes("用于扫描并读取手机中的 TXT、Markdown、Word、PDF 文档。");
        policy.setIcon(R.mipmap.icon_storage);
        policy.setRequest(true);
        permissionPolicies.add(policy);
        // Starts the permission chain that ends in the first scan: permission check, then
        // all-files check, then startScan(true).
        getStoragePermission();
    }

    /**
     * The annotation makes EasyPermissions call this method again once STORAGE_PERM's permissions
     * are granted, so the grant path re-enters here instead of through onPermissionsGranted.
     */
    @AfterPermissionGranted(STORAGE_PERM)
    public void getStoragePermission() {
        if (EasyPermissions.hasPermissions(this, STORAGE_PERMS)) {
            // 已有 READ_EXTERNAL_STORAGE。在 Android 11+ 下还需引导用户开启"所有文件访问权限"才能扫描整盘
            checkAllFilesAccess();
        } else {
            // Passes the policy list built in initView so the request can show the storage
            // explanation entry.
            EasyPermissions.requestPermissions(this, "导入文档", STORAGE_PERM, permissionPolicies, STORAGE_PERMS);
        }
    }

    /**
     * Android 11+ 需要"所有文件访问权限"（MANAGE_EXTERNAL_STORAGE）才能完整访问外部存储。
     * 未授予时弹出说明对话框，由用户主动跳转。
     */
    private void checkAllFilesAccess() {
        // Below API level R the scan starts at once; at R or above it starts only after the
        // dialog, or after the user returns from settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesAccess()) {
            showAllFilesAccessDialog();
        } else {
            startScan(true);
        }
    }

    private boolean hasAllFilesAccess() {
        // Below R there is no all-files permission, so read permission alone counts as full
        // access.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        return Environment.isExternalStorageManager();
    }

    private void showAllFilesAccessDialog() {
        new AlertDialog.Builder(this)
                .setTitle("文件访问权限")
                .setMessage("Android 11 及以上系统需要开启“所有文件访问权限”，才能扫描手机中的本地文档。")
                .setPositiveButton("去开启", (d, w) -> {
                    // Set before launching settings, so onResume rescans even if both intents
                    // below fail to start.
                    waitingAllFilesAccess = true;
                    try {
                        // Tries the per-app settings screen first and falls back to the general
                        // all-files list if that intent cannot be started.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(intent);
                    } catch (Exception e) {
                        try {
                            startActivity(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
                        } catch (Exception ignored) {
                        }
                    }
                })
                .setNegativeButton("暂不开启", (d, w) -> {
                    // 未开启时仍在受限权限下扫描
                    startScan(true);
                })
                .show();
    }

    /**
     * 异步扫描。所有 ContentResolver 查询 + 文件系统遍历放到后台线程执行。
     */
    private void startScan(boolean showEmptyToast) {
        // A second request while a scan runs is dropped, not queued; onRefresh or onResume during
        // a scan therefore has no effect.
        if (scanning || isFinishing()) return;
        scanning = true;
        showScanDialog();
        // performScan does ContentResolver queries and disk walks, so it runs off the main thread;
        // only the list updates are posted back.
        new Thread(() -> {
            ScanResult result = performScan();
            mainHandler.post(() -> {
                // Cleared before the finishing check so the flag is reset even when results are
                // discarded.
                scanning = false;
                if (isFinishing()) return;
                dismissScanDialog();
                allLists.clear();
                allLists.addAll(result.all);
                txtLists.clear();
                txtLists.addAll(result.txt);
                mdLists.clear();
                mdLists.addAll(result.md);
                wordLists.clear();
                wordLists.addAll(result.word);
                pdfLists.clear();
                pdfLists.addAll(result.pdf);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Only the initial scan and the dialog's decline path pass true; rescans after
                // refresh, deletion or returning from settings stay silent when nothing is found.
                if (showEmptyToast && result.all.isEmpty()) {
                    showToast("未扫描到本地文件，请使用右上角选择器手动选择");
                }
            });
        }, "scan-local-files").start();
    }

    private void showScanDialog() {
        if (scanDialog == null) {
            scanDialog = new SmartDialog(this, R.style.loadingDialog, R.layout.layout_loading);
            scanDialog.setCanceledOnTouchOutside(false);
        }
        if (!scanDialog.isShowing()) {
            scanDialog.show();
        }
        // The progress text is reset on every show because the same dialog instance is reused.
        TextView tvProgress = scanDialog.findViewById(R.id.tv_progress);
        if (tvProgress != null) {
            tvProgress.setText("扫描本地文件中...");
        }
    }

    private void dismissScanDialog() {
        if (scanDialog != null && scanDialog.isShowing()) {
            scanDialog.dismiss();
        }
    }

    /** 后台线程完成的扫描结果，按路径去重 */
    private static class ScanResult {
        final List<TextFile> all = new ArrayList<>();
        final List<TextFile> txt = new ArrayList<>();
        final List<TextFile> md = new ArrayList<>();
        final List<TextFile> word = new ArrayList<>();
        final List<TextFile> pdf = new ArrayList<>();
        final Set<String> paths = new HashSet<>();
        void add(TextFile f) {
            // A null name is rejected because the extension test below needs it.
            if (f == null || f.getName() == null) return;
            String p = f.getPath();
            if (!TextUtils.isEmpty(p) && !paths.add(p)) return;
            all.add(f);
            // Every accepted entry goes into all, but only known extensions reach a type list. A
            // text/plain row named "notes.log" lands in all only.
            String n = f.getName().toLowerCase();
            if (n.endsWith(".txt")) txt.add(f);
            else if (n.endsWith(".md") || n.endsWith(".markdown")) md.add(f);
            else if (n.endsWith(".doc") || n.endsWith(".docx")) word.add(f);
            else if (n.endsWith(".pdf")) pdf.add(f);
        }
    }

    /** 后台线程执行：多种方式扫描整盘文档 */
    private ScanResult performScan() {
        // Order matters for dedup: MediaStore rows are added before the filesystem walks, so their
        // richer records are kept over the bare File-based ones.
        ScanResult r = new ScanResult();
        ContentResolver resolver = getContentResolver();
        // 1) 先按 DISPLAY_NAME 查
        queryByDisplayName(resolver, r);
        // 2) 再按 MIME 查
        queryByMime(resolver, r);
        // 3) 直接遍历几个常见目录（无视 MediaStore 索引）
        scanKnownDirs(r);
        // 4) 看看存储根目录顶层有没有散落文档
        scanRootTopLevel(r);
        return r;
    }

    /**
     * Extension test on the lower-cased name, so "A.PDF" passes; a null name fails.
     */
    private boolean isSupportedFile(String name) {
        if (name == null) return false;
        String n = name.toLowerCase();
        return n.endsWith(".txt") || n.endsWith(".md") || n.endsWith(".markdown")
                || n.endsWith(".doc") || n.endsWith(".docx") || n.endsWith(".pdf");
    }

    /** 直接遍历若干常用目录寻找文档 */
    private void scanKnownDirs(ScanResult r) {
        // Five fixed folders under the external storage root, each walked to the same depth;
        // folders that do not exist are skipped inside scanDirRecursive.
        String[] dirs = new String[]{
                Environment.getExternalStorageDirectory().getPath() + "/Download/",
                Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.mm/MicroMsg/Download/",
                Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv/",
                Environment.getExternalStorageDirectory().getPath() + "/Documents/",
                Environment.getExternalStorageDirectory().getPath() + "/BaiduNetdisk/",
        };
        for (String d : dirs) {
            scanDirRecursive(new File(d), 3, r);
        }
    }

    /** 扫描外部存储根目录的顶层文件 */
    private void scanRootTopLevel(ScanResult r) {
        File root = Environment.getExternalStorageDirectory();
        if (root == null) return;
        // listFiles returns null when the directory cannot be read, which ends this step with
        // nothing added.
        File[] files = root.listFiles();
        if (files == null) return;
        for (File f : files) {
            // Only files directly in the root are taken; subfolders of the root are reached only
            // through scanKnownDirs.
            if (f.isFile() && isSupportedFile(f.getName())) {
                addFileToList(f, r);
            }
        }
    }

    /** 递归遍历，最多下探 3 层子目录，跳过黑名单目录 */
    private void scanDirRecursive(File dir, int depth, ScanResult r) {
        // Depth counts remaining levels. Starting at 3 from Download, files in Download/a/b/c are
        // found (c is reached with depth 0), while files in Download/a/b/c/d are not, because a
        // depth-0 directory lists its files but does not descend.
        if (dir == null || !dir.exists() || !dir.isDirectory() || depth < 0) return;
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                if (depth > 0 && !isBlacklistDir(f.getName())) {
                    scanDirRecursive(f, depth - 1, r);
                }
            } else if (f.isFile() && isSupportedFile(f.getName())) {
                addFileToList(f, r);
            }
        }
    }

    private boolean isBlacklistDir(String name) {
        // A null name is treated as blacklisted so it is never descended into.
        if (name == null) return true;
        String n = name.toLowerCase();
        // Any hidden folder (leading dot) and the named system folders are skipped; the match is
        // case-insensitive.
        return n.equals("android") || n.equals(".android_secure") || n.startsWith(".")
                || n.equals("obb");
    }

    private void addFileToList(File f, ScanResult r) {
        TextFile textFile = new TextFile();
        textFile.setName(f.getName());
        textFile.setSize(f.length());
        // File times are in milliseconds while the MediaStore DATE_MODIFIED column is in seconds,
        // so the value is divided to keep one unit; 5000 ms becomes 5.
        textFile.setDateAdded(f.lastModified() / 1000);
        // The absolute path is the dedup key in ScanResult.add, so it must match the DATA strings
        // MediaStore reports for the same file.
        textFile.setPath(f.getAbsolutePath());
        r.add(textFile);
    }

    private void queryByMime(ContentResolver resolver, ScanResult r) {
        // Four OR-ed placeholders, one per entry in args, in the same order.
        String selection = MediaStore.Files.FileColumns.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?"
                + " OR " + MediaStore.Files.FileColumns.MIME_TYPE + " = ?";
        // Markdown has no type here, so Markdown files come only from the name query and the
        // directory walks.
        String[] args = new String[]{
                "text/plain",
                "application/pdf",
                "application/msword",
                "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        };
        queryMedia(resolver, selection, args, r);
    }

    private void queryByDisplayName(ContentResolver resolver, ScanResult r) {
        Cursor cursor = null;
        try {
            // No selection: every external file row is read and filtered by extension in the loop,
            // which also catches files whose MIME type is missing or generic.
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("external"),
                    null,
                    null, null,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (cursor == null) return;
            // getColumnIndexOrThrow throws if a column is absent; the catch below then ends this
            // query while keeping any rows already added.
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int mimeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIdx);
                if (!isSupportedFile(name)) continue;
                String data = cursor.getString(dataIdx);
                // Rows without a filesystem path or with size 0 or less are skipped, since the
                // chosen file is later opened by path.
                if (TextUtils.isEmpty(data)) continue;
                long size = cursor.getLong(sizeIdx);
                if (size <= 0) continue;
                TextFile textFile = new TextFile();
                textFile.setName(name);
                textFile.setPath(data);
                textFile.setSize(size);
                // DATE_MODIFIED, not DATE_ADDED, is stored as the date; the sort order still uses
                // DATE_ADDED.
                textFile.setDateAdded(cursor.getLong(dateIdx));
                textFile.setId(cursor.getLong(idIdx));
                textFile.setMimeType(cursor.getString(mimeIdx));
                r.add(textFile);
            }
        } catch (Exception e) {
            // 查询失败时忽略，继续其它扫描方式
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * Shares the row mapping of queryByDisplayName but checks no extension: ScanResult.add decides
     * which type list, if any, each row joins.
     */
    private void queryMedia(ContentResolver resolver, String selection, String[] args, ScanResult r) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("external"),
                    null,
                    selection,
                    args,
                    MediaStore.Files.FileColumns.DATE_ADDED + " DESC");
            if (cursor == null) return;
            int nameIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DISPLAY_NAME);
            int dataIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            int sizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int dateIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int mimeIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
            int idIdx = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            while (cursor.moveToNext()) {
                String data = cursor.getString(dataIdx);
                if (TextUtils.isEmpty(data)) continue;
                long size = cursor.getLong(sizeIdx);
                if (size <= 0) continue;
                TextFile textFile = new TextFile();
                // The name may be null here; ScanResult.add then discards the row.
                textFile.setName(cursor.getString(nameIdx));
                textFile.setPath(data);
                textFile.setSize(size);
                textFile.setDateAdded(cursor.getLong(dateIdx));
                textFile.setId(cursor.getLong(idIdx));
                textFile.setMimeType(cursor.getString(mimeIdx));
                r.add(textFile);
            }
        } catch (Exception e) {
            // 查询失败时忽略
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private List<TextFile> currentList() {
        switch (type) {
            case 1: return mdLists;
            case 2: return wordLists;
            case 3: return pdfLists;
            // Any value outside 1 to 3 falls back to the text list.
            default: return txtLists;
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        List<TextFile> list = currentList();
        if (list.isEmpty()) return;
        // The code treats adapter positions as one past the list index: a click reported as 1
        // selects element 0, and 0 or anything past the end is ignored.
        position -= 1;
        if (position < 0 || position >= list.size()) return;
        Intent intent = new Intent();
        // The caller receives the path under "text" and the whole entry under "textfile", with
        // result code 2013; importSafUri returns the same shape.
        intent.putExtra("text", list.get(position).getPath());
        intent.putExtra("textfile", list.get(position));
        setResult(2013, intent);
        finish();
    }

    @Override
    public void onItemLongClick(View view, int position) {
    }

    @Override
    public void OnDelClickListener(int position) {
        List<TextFile> list = currentList();
        position -= 1;
        if (position < 0 || position >= list.size()) return;
        String path = list.get(position).getPath();
        // A null name becomes empty, which fails the type test below and rejects the delete.
        String name = list.get(position).getName() == null ? "" : list.get(position).getName().toLowerCase();
        if (TextUtils.isEmpty(path)) {
            showToast("文件不存在");
            return;
        }
        // Only text and Markdown entries may be deleted; the other types stop here with a message.
        boolean isText = name.endsWith("txt") || name.endsWith("md") || name.endsWith("markdown");
        if (!isText) {
            showToast("仅支持删除 TXT/Markdown 文件");
            return;
        }
        File file = new File(path);
        if (file.exists() && file.delete()) {
            showToast("已删除");
            // A successful delete triggers a silent full rescan, not a single-item removal.
            onRefresh();
        } else {
            showToast("删除失败");
        }
    }

    @Override
    public void onCheckedChanged(FlowRadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.rb_1:
                type = 0;
                // Each switch builds a fresh adapter over the chosen list and stores it in the
                // field, so a later scan's notifyDataSetChanged reaches the adapter on screen.
                adapter = new TextFileAdapter(this, R.layout.item_textfile, txtLists);
                break;
            case R.id.rb_2:
                type = 1;
                adapter = new TextFileAdapter(this, R.layout.item_textfile, mdLists);
                break;
            case R.id.rb_3:
                type = 2;
                adapter = new TextFileAdapter(this, R.layout.item_textfile, wordLists);
                break;
            case R.id.rb_4:
                type = 3;
                adapter = new TextFileAdapter(this, R.layout.item_textfile, pdfLists);
                break;
        }
        // Runs for any id; with an unmatched id the current adapter is simply set again.
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setOnDelClickListener(this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {}

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding the result is what lets EasyPermissions deliver the granted and denied
        // callbacks and run the annotated method.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // A plain denial does nothing and no scan happens; only a permanent denial opens the
        // app-settings dialog.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show(STORAGE_PERM,permissionPolicies,this);
        }
    }

    @Override public void onRationaleAccepted(int requestCode) {}

    @Override public void onRationaleDenied(int requestCode) {}

    @Override
    public void onRefresh() {
        // Rescans without the empty toast; the refresh indicator is closed right away while the
        // scan dialog shows progress.
        startScan(false);
        recyclerView.refreshComplete();
    }

    @Override
    public void onLoadMore() {}

    @Override
    public void policyCancelClick(int requestCode) {}

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared before scanning so later resumes do not rescan again.
        if (waitingAllFilesAccess) {
            waitingAllFilesAccess = false;
            startScan(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running when the activity is destroyed has its result dropped by the
        // isFinishing check in startScan.
        dismissScanDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and missing data.
        if (requestCode != REQUEST_SAF_PICK || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        importSafUri(uri);
    }

    /** 将 SAF 选中的 Uri 复制到应用缓存目录中可直接访问的文件 */
    private void importSafUri(Uri uri) {
        try {
            // The display name is kept unchanged for the returned entry; only the cache file name
            // is sanitized.
            String displayName = getFileNameFromUri(uri);
            // A null or empty path means the stream could not be opened or the copy failed.
            String localPath = copyToTempFile(uri, displayName);
            if (TextUtils.isEmpty(localPath)) {
                showToast("无法读取文件");
                return;
            }
            TextFile tf = new TextFile();
            tf.setName(displayName);
            tf.setPath(localPath);
            // Size is read from the cache copy, so it reflects the bytes actually copied.
            tf.setSize(new File(localPath).length());
            Intent result = new Intent();
            result.putExtra("text", localPath);
            result.putExtra("textfile", tf);
            setResult(2013, result);
            finish();
        } catch (Exception e) {
            // Catches failures outside copyToTempFile, such as an exception from the name query,
            // and shows the exception message.
            showToast("读取文件失败：" + e.getMessage());
        }
    }

    private String getFileNameFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                // Providers without a DISPLAY_NAME column give -1, which falls through to the
                // path-based name.
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
                if (idx >= 0 && cursor.moveToFirst()) {
                    String name = cursor.getString(idx);
                    if (name != null) return name;
                }
            } finally {
                cursor.close();
            }
        }
        String lastSegment = uri.getLastPathSegment();
        if (lastSegment != null) {
            // 取最后一个冒号之后的部分作为文件名
            int idx = lastSegment.lastIndexOf(':');
            // Keeps only the text after the last colon: a segment "x:notes.txt" becomes
            // "notes.txt"; a segment with no colon is returned whole.
            if (idx >= 0) lastSegment = lastSegment.substring(idx + 1);
            return lastSegment;
        }
        // The timestamp name is reached only when neither DISPLAY_NAME nor a last path segment
        // is available.
        return "file_" + System.currentTimeMillis();
    }

    private String copyToTempFile(Uri uri, String fileName) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            if (in == null) return null;
            // The millisecond prefix keeps two imports of the same name from overwriting each
            // other in the cache directory.
            File outFile = new File(getCacheDir(), "saf_" + System.currentTimeMillis() + "_" + sanitizeName(fileName));
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                byte[] buf = new byte[8192];
                int len;
                // Copies in 8 KB chunks until read reports end of stream; the output is closed by
                // try-with-resources and the input in the finally block.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return outFile.getAbsolutePath();
        } catch (IOException e) {
            // Only IOException is caught here; a null return makes importSafUri report that the
            // file could not be read.
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (IOException ignored) {}
        }
    }

    private String sanitizeName(String name) {
        if (name == null) return "file";
        // Anything other than ASCII letters, digits, dot, underscore or hyphen becomes an
        // underscore: "我的 笔记.txt" becomes "_____.txt", so the extension survives.
        return name.replaceAll("[^a-zA-Z0-9._-]", "_");
    }
}
