package me.dalretia.picker.ui.audio;

import android.Manifest;
import android.database.Cursor;
import android.provider.MediaStore;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import me.dalretia.picker.AudioPicker;
import me.dalretia.picker.bean.AudioItem;
import me.dalretia.picker.ui.MediaGridActivity;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.adapter.AudioAdapter;

/**
 * Lists the device's audio files (MediaStore), newest first, one a row; picking works as in
 * MediaGridActivity, with the items under AudioPicker.EXTRA_RESULT_ITEMS.
 */
public class AudioGridActivity extends MediaGridActivity<AudioItem, AudioPicker> {

    public AudioGridActivity() {
        super(AudioPicker.getInstance(), R.layout.activity_audio_grid, R.id.rv_audio, "音频", "个",
                Manifest.permission.READ_MEDIA_AUDIO, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.DATE_ADDED});
    }

    @Override
    protected RecyclerView.Adapter<?> setUpList(RecyclerView rv) {
        rv.setLayoutManager(new LinearLayoutManager(this));
        AudioAdapter adapter = new AudioAdapter(this, R.layout.item_audio, items);
        adapter.setOnItemClickListener((view, position) -> onPick(view, items.get(position)));
        rv.setAdapter(adapter);
        return adapter;
    }

    @Override
    protected AudioItem readItem(Cursor c) {
        AudioItem item = new AudioItem();
        item.name = c.getString(0);
        item.path = c.getString(1);
        item.size = c.getLong(2);
        item.mimeType = c.getString(3) == null ? "" : c.getString(3);
        item.timeLong = c.getLong(4);
        item.artist = c.getString(5);
        item.addTime = c.getLong(6);
        return item.path != null ? item : null;
    }
}
