/*
 * Binds each Read's title, parsed as HTML, into a list row and colours the single row whose
 * adapter position equals currentIndex blue; setIndex moves that highlight and rebinds every row.
 */
package me.dalretia.voiceread.adapter;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.voiceread.entity.Read;

public class ListAudioAdapter extends BaseSmartAdapter<Read> {
    private Context context;
    /**
     * Starts at 0, so the first row is highlighted before any setIndex call.
     */
    private int currentIndex=0;

    public ListAudioAdapter(Context context, int itemViewResId, List<Read> data) {
        super(context,R.layout.item_list, data);
        this.context=context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Read item) {
        holder.setText(R.id.tv_text, Html.fromHtml(item.getTitle()));
        if(currentIndex==holder.getAdapterPosition()){
            holder.setTextColor(R.id.tv_text,context.getResources().getColor(R.color.blue));
        }else {
            ((TextView) holder.getView(R.id.tv_text)).setTextColor(context.getResources().getColorStateList(R.color.text_color));

        }
    }
    /**
     * A full notifyDataSetChanged is what resets the previously blue row to the normal colour
     * list.
     */
    public void setIndex(int i){
        this.currentIndex=i;
        notifyDataSetChanged();
    }
}
