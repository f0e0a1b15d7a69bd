package me.dalretia.text2voice.adapter;

import android.content.Context;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;

/**
 * Rows of the players' sleep-timer sheet: one label per choice, in the order the players' onItemClick reads.
 */
public class ListTimerAdapter extends BaseSmartAdapter<String> {

    public ListTimerAdapter(Context context, int layout, List<String> data) {
        super(context, layout, data);
    }

    @Override
    public void bindData(SmarViewHolder holder, String data) {
        holder.setText(R.id.tv_text, data);
    }
}
