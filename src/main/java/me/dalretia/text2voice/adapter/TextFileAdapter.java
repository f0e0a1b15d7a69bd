/*
 * Lists text documents with their name, size, date added and an icon chosen from the file ending.
 * The more button reports the row position to the delete listener.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.format.Formatter;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.TextFile;
import me.dalretia.text2voice.utils.Utils;

public class TextFileAdapter extends BaseSmartAdapter<TextFile> {
    private Context context;
    private OnDelClickListener onDelClickListener;

    public TextFileAdapter(Context context, int layoutResourceId, List<TextFile> data) {
        super(context, layoutResourceId, data);
        this.context = context;
    }

    @Override
    public void bindData(final SmarViewHolder holder, final TextFile  textFile) {
        holder.setText(R.id.tv_title, textFile.getName());
        // dateAdded is in seconds, and multiplying by 1000L converts it to milliseconds in long
        // arithmetic. formatFileSize turns a byte count into units, for example 2048 bytes into
        // about 2 KB.
        holder.setText(R.id.tv_info,Formatter.formatFileSize(context, textFile.getSize())+"   "+ Utils.getDate(textFile.getDateAdded()*1000L));

        // Matching uses the ending of the lower-cased name, so "A.TXT" and "a.txt" both get the
        // text icon. "docx" is checked separately because "doc" is not its suffix. Other endings
        // set no icon here.
        if (textFile.getName().toLowerCase().endsWith("txt")){
            holder.setImageResource(R.id.iv_icon,R.drawable.icon_txt);
        }else if(textFile.getName().toLowerCase().endsWith("doc") || textFile.getName().toLowerCase().endsWith("docx")){
            holder.setImageResource(R.id.iv_icon,R.drawable.icon_word);
        }else if(textFile.getName().toLowerCase().endsWith("pdf")){
            holder.setImageResource(R.id.iv_icon,R.drawable.icon_pdf);
        }


        holder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null)
                    onDelClickListener.OnDelClickListener(holder.getAdapterPosition());
            }
        });
    }

    public interface OnDelClickListener{
        void OnDelClickListener(int position);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }
}
