/*
 * Binds notes to rows with the content, a time formatted by Utils.getDate and a title shown only
 * when it isn't blank.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Notes;
import me.dalretia.voiceread.utils.Utils;

public class JishiAdapter extends BaseSmartAdapter<Notes> {

    private Context context;

    public JishiAdapter(Context context, int layoutId, List<Notes> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Notes bean) {
        // Whitespace-only titles count as blank and hide the title view; the other branch sets it
        // visible again because recycled rows may carry a hidden title.
        if (bean.getTitle().trim().length() == 0) {
            holder.getView(R.id.tv_title).setVisibility(View.GONE);
            holder.setText(R.id.tv_content, bean.getContent());
        } else {
            holder.getView(R.id.tv_title).setVisibility(View.VISIBLE);
            holder.setText(R.id.tv_title, bean.getTitle());
            holder.setText(R.id.tv_content, bean.getContent());
        }
        holder.setText(R.id.tv_time, Utils.getDate(bean.getTime()));
    }
}
