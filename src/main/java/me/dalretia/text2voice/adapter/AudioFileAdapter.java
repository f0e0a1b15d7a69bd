/*
 * Lists local songs with a title and an info line of duration, file suffix and human-readable
 * size. A tap on each row's iv_play view is passed to the registered OnDelClickListener with the
 * row's current position. The listener may throw IOException, which is caught and printed here.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import java.io.IOException;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Song;
import me.dalretia.text2voice.utils.LocalMusicUtils;

/**
 * Description:本地音乐文件适配器
 */
public class AudioFileAdapter extends BaseSmartAdapter<Song> {
    private Context context;

    public AudioFileAdapter(Context context, int layoutResId, List<Song> data) {
        super(context, layoutResId, data);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Song audioItem) {
        // The suffix is the text after the last dot. With no dot, the start index equals the name
        // length, so the suffix is empty. Example: "song.mp3" gives "mp3" and "song" gives "".
        String suffix = audioItem.getName().substring(audioItem.getName().lastIndexOf(".") == -1 ? audioItem.getName().length() : audioItem.getName().lastIndexOf(".") + 1);
        // The time, or "未知" when the duration is unknown, is shown first,
        // followed by the suffix and the size.
        holder.setText(R.id.tv_info, (audioItem.getDuration() > 0 ? LocalMusicUtils.formatTime(audioItem.getDuration()) : "未知") + "    " + suffix + "    " + Formatter.formatFileSize(context, audioItem.getSize()));
        holder.setText(R.id.tv_title, audioItem.getName());
        // The position is read at tap time rather than at bind time, so it stays correct after
        // rows above are inserted or removed. Nothing is called when no listener is set.
        holder.getView(R.id.iv_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onDelClickListener != null) {
                    try {
                        onDelClickListener.OnDelClickListener(holder.getAdapterPosition());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private String getTimeFormat(long time) {
        if (time >= 1000 * 60) {
            long m = time / (1000 * 60);
            return new StringBuilder().append(m > 9 ? "" : "0").append(m).append(":").toString()
                    + (time - m * 60 * 1000) / 1000;
        } else {
            return "00:" + (time / 1000);
        }
    }

    /**
     * Holds a single listener, which each setOnDelClickListener call replaces. Setting null turns
     * off tap forwarding.
     */
    private OnDelClickListener onDelClickListener;

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public interface OnDelClickListener {
        public void OnDelClickListener(int pos) throws IOException;
    }
}
