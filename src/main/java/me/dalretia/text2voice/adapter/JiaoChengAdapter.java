/*
 * Binds tutorial entries to rows with a title, content and source label, plus an image that Glide
 * loads only when an image URL is present.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.JiaoCheng;

public class JiaoChengAdapter extends BaseSmartAdapter<JiaoCheng> {

    private Context context;
    private int currentIndex = 0;

    public JiaoChengAdapter(Context context, int layoutId, List<JiaoCheng> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, JiaoCheng bean) {
        holder.setText(R.id.tv_title, bean.getTitle());
        holder.setText(R.id.tv_text, bean.getContent());

        // An empty or null URL hides the image with GONE so no blank space remains; the other
        // branch calls setVisible because a recycled row may have been hidden.
        if (!TextUtils.isEmpty(bean.getImageUrl())) {
            holder.setVisible(R.id.iv_image);
            Glide.with(context).load(bean.getImageUrl()).into((ImageView) holder.getView(R.id.iv_image));
        } else {
            holder.setGone(R.id.iv_image);
        }
        holder.setText(R.id.tv_type, bean.getSourcefrom());
    }

    /**
     * Stores the index and rebinds every row.
     */
    public void setIndex(int index) {
        this.currentIndex = index;
        notifyDataSetChanged();
    }
}
