/*
 * Binds each Text2Voice into a single-text row and highlights one row in blue. bindData compares
 * the holder's adapter position with currentIndex. setIndex moves the highlight by storing the new
 * position and redrawing every row through notifyDataSetChanged.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.Html;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Text2Voice;

public class ListAudioAdapter2 extends BaseSmartAdapter<Text2Voice> {

    private Context context;
    public ListAudioAdapter2(Context context, int layout, List<Text2Voice> data) {
        super(context, R.layout.item_list, data);
        this.context=context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Text2Voice data) {
        // A non-empty duration is shown instead of the content. Whichever string is chosen is
        // parsed as HTML, so tags in it render as styling rather than as text.
        holder.setText(R.id.tv_text, Html.fromHtml(data.getDuration().length()>0?data.getDuration():data.getContent()));

        if (currentIndex==holder.getAdapterPosition()){
            holder.setTextColor(R.id.tv_text,context.getResources().getColor(R.color.blue));
        }else{
            // The non-highlighted branch restores the default color state list, because a recycled
            // row may still carry the blue it got at the highlighted position.
            TextView textView=(TextView) holder.getView(R.id.tv_text);
            textView.setTextColor(context.getResources().getColorStateList(R.color.text_color));
        }
    }

    /**
     * Starts at 0, so the first row is highlighted until setIndex is called.
     */
    private int currentIndex=0;
    public void setIndex(int index){
        currentIndex=index;
        notifyDataSetChanged();
    }
}
