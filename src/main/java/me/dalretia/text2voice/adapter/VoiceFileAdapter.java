/*
 * Binds AudioFile records through BaseSmartAdapter into rows. Each row shows a title of at most
 * 200 characters of the content and an info line with the date, the duration, a transcription type
 * label and the formatted size. Delete requests from the more icon go to an optional
 * OnDelClickListener with the holder's adapter position at click time.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.AudioFile;
import me.dalretia.text2voice.utils.LocalMusicUtils;
import me.dalretia.text2voice.utils.Utils;

public class VoiceFileAdapter extends BaseSmartAdapter<AudioFile> {

    private Context context;

    private OnDelClickListener onDelClickListener;

    public VoiceFileAdapter(Context context, int layoutId, List<AudioFile> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    public void bindData(final SmarViewHolder holder, AudioFile audioFile) {

        String content="";
        // Content longer than 200 characters is cut to its first 200; getContent must not be null.
        if (audioFile.getContent().length()>200){
            content=audioFile.getContent().substring(0,200);
        }else {
            content=audioFile.getContent();
        }

        String typeStr="";

        // Maps the three known type codes to labels; an empty or unknown type leaves the label
        // empty.
        if (!TextUtils.isEmpty(audioFile.getType())){
            if (audioFile.getType().equals("audioFile")){
                typeStr="音频文件转写";
            }else if (audioFile.getType().equals("timingFile")){
                typeStr="实时语音转写";
            }else if (audioFile.getType().equals("shortAudio")){
                typeStr="短语音转写";
            }
        }



        System.out.println("信息："+audioFile.getType()+"  "+audioFile.getDuration()+"   "+ audioFile.getFileTime() );
        // The file time and the file size are parsed as longs, so a null or non-numeric value
        // throws NumberFormatException during binding.
        holder.setText(R.id.tv_info, Utils.getDate(Long.parseLong(audioFile.getFileTime()))+"   "+ LocalMusicUtils.formatTime(audioFile.getDuration()) +"    "+typeStr+"    "+ Formatter.formatFileSize(context, Long.parseLong(audioFile.getFileSize())));
        holder.setText(R.id.tv_title, content);
        holder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the icon is clicked, so it reflects moves since
                // binding. It is -1 (NO_POSITION) if the holder has already been removed.
                if (onDelClickListener != null) {
                    onDelClickListener.OnDelClickListener(holder.getAdapterPosition());
                }
            }
        });
    }


    /**
     * Converts milliseconds to minutes and seconds: 45000 gives "00:45" and 150000 gives "02:30";
     * minutes under ten get a leading zero.
     */
    private String getTimeFormat(long duration) {
        String result = "00:00";
        if (duration < 60 * 1000) {
            result = "00:" + (duration / 1000);
        } else {
            long f = duration / (60 * 1000);
            result = (f > 9 ? "" : "0") + f + ":" + ((duration - f * 60 * 1000) / 1000);
        }
        return result;
    }

    public interface OnDelClickListener {
        public void OnDelClickListener(int position);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }
}
