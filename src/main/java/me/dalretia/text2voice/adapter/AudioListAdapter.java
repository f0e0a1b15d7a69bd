/*
 * Lists saved Text2Voice records with a title and an info line built from the file name, the local
 * file size in megabytes and the author id. A missing or unreadable file leaves the size at 0.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Text2Voice;

/**
 * Description:声音列表适配器
 */
public class AudioListAdapter extends BaseSmartAdapter<Text2Voice> {
    private Context context;
    private DecimalFormat df = new DecimalFormat("#.##");

    public AudioListAdapter(Context context, int layoutResId, List<Text2Voice> data) {
        super(context, layoutResId, data);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Text2Voice audio) {
        // The mark is shown as the title when it is set, and an empty mark falls back to the text
        // content.
        if (audio.getMark().length() == 0) {
            holder.setText(R.id.tv_rank, audio.getContent());
        } else {
            holder.setText(R.id.tv_rank, audio.getMark());
        }
        String filename = audio.getFileName();
        long fileSize = 0;
        // A non-empty MP3 path selects that file for the size. The shown name then replaces the
        // last four characters of the file name with ".mp3", so "abc.wav" becomes "abc.mp3".
        if (audio.getFileMp3Url().length() > 0) {//mp3
            filename = audio.getFileName().substring(0, audio.getFileName().length() - 4) + ".mp3";
            try (FileInputStream fis = new FileInputStream(new File(audio.getFileMp3Url()))) {
                fileSize = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try (FileInputStream fis = new FileInputStream(new File(audio.getFileUrl()))) {
                fileSize = fis.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The info format depends on the author id. A 10-character id shows the path and size
        // only. An id containing "百度", or any id while Conf.user is set, adds the speaker.
        // Otherwise only the speaker is shown. Example: 1572864 bytes / 1024 / 1024 shows "1.5M".
        if (audio.getAuthorId().length() == 10) {
            holder.setText(R.id.tv_info, "Text2Voice/Voice/" + filename + "\n  " + df.format(fileSize / 1024.0 / 1024.0) + "M");
        } else if (audio.getAuthorId().contains("百度")) {
            holder.setText(R.id.tv_info, "Text2Voice/Voice/" + filename + "\n发音人：" + audio.getAuthorId() + "  " + df.format(fileSize / 1024.0 / 1024.0) + "M");
        } else if (Conf.user != null) {
            holder.setText(R.id.tv_info, "Text2Voice/Voice/" + filename + "\n发音人：" + audio.getAuthorId() + "  " + df.format(fileSize / 1024.0 / 1024.0) + "M");
        } else {
            holder.setText(R.id.tv_info, "发音人：" + audio.getAuthorId());
        }
    }
}
