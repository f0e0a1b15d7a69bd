/*
 * Fills each news row's title and intro text from a News item, inflating whatever layout id the
 * caller passes to the base adapter.
 */
package me.dalretia.voiceread.adapter;

import android.content.Context;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.voiceread.entity.News;

public class NewsAdapter extends BaseSmartAdapter<News> {

    public NewsAdapter(Context context, int itemViewResId, List<News> data) {
        super(context, itemViewResId, data);
    }

    @Override
    public void bindData(SmarViewHolder holder, News item) {
        // Title and intro are set as plain text, not parsed as HTML.
        holder.setText(R.id.tv_title, item.getTitle());
        holder.setText(R.id.tv_info, item.getIntro());
    }
}
