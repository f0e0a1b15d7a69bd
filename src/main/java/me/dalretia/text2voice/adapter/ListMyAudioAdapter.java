/*
 * Shows one line of text per VoiceText and highlights the row at currentIndex in blue, with
 * setIndex moving the highlight and redrawing all rows.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.VoiceText;

public class ListMyAudioAdapter extends BaseSmartAdapter<VoiceText> {

    private Context context;
    public ListMyAudioAdapter(Context context, int layout, List<VoiceText> data) {
        super(context, R.layout.item_list, data);
        this.context=context;
    }

    @Override
    public void bindData(SmarViewHolder holder, VoiceText data) {
        // Text is chosen by priority: a non-empty title, else a non-empty description, else the
        // content, cut to its first 59 characters when it is longer than 60. Example: with 100
        // characters of content, an empty title and a null des, characters 0 to 58 are shown.
        // getContent and getTitle are called without null checks, so both must be non-null.
        String text="";
        if (data.getContent().length()>60){
            text=data.getContent().substring(0,59);
        }else{
            text=data.getContent();
        }
        if (data.getTitle().length()>0){
            text=data.getTitle();
        }else{
            if (!TextUtils.isEmpty(data.getDes())){
                text=data.getDes();
            }
        }

        holder.setText(R.id.tv_text, text);

        if (currentIndex==holder.getAdapterPosition()){
            holder.setTextColor(R.id.tv_text,context.getResources().getColor(R.color.blue));
        }else{
            // Non-highlighted rows get the default color list back, undoing blue left on a
            // recycled view.
            TextView textView=(TextView) holder.getView(R.id.tv_text);
            textView.setTextColor(context.getResources().getColorStateList(R.color.text_color));
        }

    }

    private int currentIndex=0;
    public void setIndex(int index){
        currentIndex=index;
        notifyDataSetChanged();
    }
}
