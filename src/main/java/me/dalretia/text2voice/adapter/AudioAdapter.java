/*
 * Shows picked audio items as path, file name and length labels, with the length formatted from
 * milliseconds as mm:ss.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;

import java.util.List;

import me.dalretia.picker.bean.AudioItem;
import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;

/**
 * Description:背景音乐适配器
 */
public class AudioAdapter extends BaseSmartAdapter<AudioItem> {
    private Context context;

    public AudioAdapter(Context context, int layoutResId, List<AudioItem> data) {
        super(context, layoutResId, data);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, AudioItem audioItem) {
        holder.setText(R.id.tv_path, "路径：" + audioItem.path);
        holder.setText(R.id.tv_title, "文件名：" + audioItem.name);
        // When the duration is zero, the artist field is shown in place of a time.
        holder.setText(R.id.tv_long, "时长：" + ((audioItem.timeLong != 0) ? getTimeFormat(audioItem.timeLong) : audioItem.artist));
    }

    /**
     * Splits milliseconds into whole minutes and leftover seconds and pads each with a zero when
     * it is below 10. Example: 125000 ms gives m = 2 and (125000 - 120000) / 1000 = 5, so the
     * result is "02:05". 45000 ms gives "00:45". Minutes have no upper cap, so 100 minutes prints
     * "100:00".
     */
    private String getTimeFormat(long time) {
        if (time >= 1000 * 60) {
            long m = time / (1000 * 60);
            return new StringBuilder().append(m > 9 ? "" : "0").append(m).append(":").toString()
                    + ((time - m * 60 * 1000) / 1000 > 9 ? "" : "0") + (time - m * 60 * 1000) / 1000;
        } else {
            return "00:" + (time / 1000 > 9 ? "" : "0") + (time / 1000);
        }
    }
}
