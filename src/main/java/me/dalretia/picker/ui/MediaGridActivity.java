package me.dalretia.picker.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.picker.MediaPicker;
import me.dalretia.text2voice.R;

/**
 * What the audio and image grids share: lists the device's media of one kind (MediaStore), newest
 * first, once the read permission is granted. In single mode a tap returns that item; in multi
 * mode taps mark items and "完成" returns them, under MediaPicker.EXTRA_RESULT_ITEMS with RESULT_OK.
 */
public abstract class MediaGridActivity<T, P extends MediaPicker<T>> extends AppCompatActivity {
    private static final int REQ_READ = 1;

    protected final List<T> items = new ArrayList<>();
    protected final P picker;
    private final int layoutId;
    private final int listId;
    private final String kind;
    private final String unit;
    private final String mediaPermission;
    private final Uri contentUri;
    private final String[] columns;
    private RecyclerView.Adapter<?> adapter;
    private TextView tvEmpty;
    private MenuItem doneItem;

    /**
     * kind names the media in the title and messages ("音频"), unit counts them ("个");
     * mediaPermission is the read permission from API 33, columns are what readItem reads.
     */
    protected MediaGridActivity(P picker, int layoutId, int listId, String kind, String unit, String mediaPermission,
                                Uri contentUri, String[] columns) {
        this.picker = picker;
        this.layoutId = layoutId;
        this.listId = listId;
        this.kind = kind;
        this.unit = unit;
        this.mediaPermission = mediaPermission;
        this.contentUri = contentUri;
        this.columns = columns;
    }

    /** Sets the list's layout manager and adapter (over items); returns the adapter. */
    protected abstract RecyclerView.Adapter<?> setUpList(RecyclerView list);

    /** The cursor row's item, or null to skip it. */
    protected abstract T readItem(Cursor c);

    /** The item a single-mode tap returns. */
    protected T singlePick(T item) {
        return item;
    }

    /** Whether the list has a camera cell, so it is never empty. */
    protected boolean hasCameraCell() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutId);
        picker.clearSelected();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择" + kind);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tv_empty);
        adapter = setUpList(findViewById(listId));
        String perm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? mediaPermission : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
            loadItems();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{perm}, REQ_READ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_READ && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadItems();
        } else {
            Toast.makeText(this, "需要读取存储权限才能选择本地" + kind, Toast.LENGTH_SHORT).show();
            showEmpty();
        }
    }

    private void loadItems() {
        items.clear();
        try (Cursor c = getContentResolver().query(contentUri, columns, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                T item = readItem(c);
                if (item != null) {
                    items.add(item);
                }
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "读取本地" + kind + "失败", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        showEmpty();
    }

    private void showEmpty() {
        tvEmpty.setVisibility(items.isEmpty() && !hasCameraCell() ? View.VISIBLE : View.GONE);
    }

    protected void onPick(View view, T item) {
        if (!picker.isMultiMode()) {
            picker.clearSelected();
            picker.toggle(singlePick(item));
            returnResult();
            return;
        }
        if (!picker.toggle(item)) {
            Toast.makeText(this, "最多选择" + picker.getSelectLimit() + unit, Toast.LENGTH_SHORT).show();
            return;
        }
        view.setActivated(picker.getSelected().contains(item));
        updateDone();
    }

    private void updateDone() {
        if (doneItem != null) {
            doneItem.setTitle("完成(" + picker.getSelected().size() + "/" + picker.getSelectLimit() + ")");
            doneItem.setEnabled(!picker.getSelected().isEmpty());
        }
    }

    protected void returnResult() {
        Intent data = new Intent();
        data.putExtra(MediaPicker.EXTRA_RESULT_ITEMS, new ArrayList<>(picker.getSelected()));
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (picker.isMultiMode()) {
            doneItem = menu.add("完成");
            doneItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            updateDone();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == doneItem) {
            returnResult();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
