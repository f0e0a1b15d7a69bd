/*
 * Lists generated audio files by name and shows the row at currentIndex in blue; setIndex moves
 * the highlight by storing a new index and rebinding all rows.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Text2Voice;

public class ListAudioAdapter extends BaseSmartAdapter<Text2Voice> {

    private Context context;
    private int currentIndex = 0;

    public ListAudioAdapter(Context context, int layoutId, List<Text2Voice> list) {
        super(context, R.layout.item_list, list);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Text2Voice bean) {
        holder.setText(R.id.tv_text, bean.getFileName());
        // Logs the highlight index and both holder positions on every bind.
        Log.i("info", "位置：" + currentIndex + "  " + holder.getAdapterPosition() + " " + holder.getLayoutPosition());
        // The else branch restores the normal color state list because a recycled row may still be
        // blue from an earlier bind. Example: after setIndex(2), row 2 turns blue and all other
        // rows revert.
        if (currentIndex == holder.getAdapterPosition()) {
            holder.setTextColor(R.id.tv_text, context.getResources().getColor(R.color.blue));
        } else {
            ((TextView) holder.getView(R.id.tv_text)).setTextColor(context.getResources().getColorStateList(R.color.text_color));
        }
    }

    public void setIndex(int index) {
        this.currentIndex = index;
        notifyDataSetChanged();
    }
}
