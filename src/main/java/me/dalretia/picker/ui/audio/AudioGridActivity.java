package me.dalretia.picker.ui.audio;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.picker.AudioPicker;
import me.dalretia.picker.bean.AudioItem;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.AudioAdapter;

/**
 * Lists the device's audio files (MediaStore), newest first. In single mode a tap returns that
 * file; in multi mode taps mark files and "完成" returns them, under
 * AudioPicker.EXTRA_RESULT_ITEMS with RESULT_OK.
 */
public class AudioGridActivity extends AppCompatActivity {
    private static final int REQ_READ = 1;

    private final List<AudioItem> audios = new ArrayList<>();
    private AudioAdapter adapter;
    private AudioPicker picker;
    private TextView tvEmpty;
    private MenuItem doneItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_grid);
        picker = AudioPicker.getInstance();
        picker.clearSelectedAudios();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("选择音频");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        tvEmpty = findViewById(R.id.tv_empty);
        RecyclerView rv = findViewById(R.id.rv_audio);
        rv.setLayoutManager(new LinearLayoutManager(this));
        adapter = new AudioAdapter(this, R.layout.item_audio, audios);
        adapter.setOnItemClickListener((view, position) -> onPick(view, audios.get(position)));
        rv.setAdapter(adapter);
        String perm = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
            loadAudios();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{perm}, REQ_READ);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_READ && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadAudios();
        } else {
            Toast.makeText(this, "需要读取存储权限才能选择本地音频", Toast.LENGTH_SHORT).show();
            showEmpty();
        }
    }

    private void loadAudios() {
        audios.clear();
        String[] columns = {MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATE_ADDED};
        try (Cursor c = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, null, null,
                MediaStore.Audio.Media.DATE_ADDED + " DESC")) {
            while (c != null && c.moveToNext()) {
                AudioItem item = new AudioItem();
                item.name = c.getString(0);
                item.path = c.getString(1);
                item.size = c.getLong(2);
                item.mimeType = c.getString(3) == null ? "" : c.getString(3);
                item.timeLong = c.getLong(4);
                item.artist = c.getString(5);
                item.addTime = c.getLong(6);
                if (item.path != null) {
                    audios.add(item);
                }
            }
        } catch (RuntimeException e) {
            Toast.makeText(this, "读取本地音频失败", Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
        showEmpty();
    }

    private void showEmpty() {
        tvEmpty.setVisibility(audios.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void onPick(View view, AudioItem item) {
        if (!picker.isMultiMode()) {
            picker.toggle(item);
            returnResult();
            return;
        }
        if (!picker.toggle(item)) {
            Toast.makeText(this, "最多选择" + picker.getSelectLimit() + "个", Toast.LENGTH_SHORT).show();
            return;
        }
        view.setActivated(picker.getSelectedAudios().contains(item));
        updateDone();
    }

    private void updateDone() {
        if (doneItem != null) {
            doneItem.setTitle("完成(" + picker.getSelectedAudios().size() + "/" + picker.getSelectLimit() + ")");
            doneItem.setEnabled(!picker.getSelectedAudios().isEmpty());
        }
    }

    private void returnResult() {
        Intent data = new Intent();
        data.putExtra(AudioPicker.EXTRA_RESULT_ITEMS, new ArrayList<>(picker.getSelectedAudios()));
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
