/*
 * Binds Pic entries to grid cells: Glide loads each picture URL into the cell's image view and the
 * name goes into its label.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Pic;

public class GridAdapter extends BaseSmartAdapter<Pic> {

    private Context context;

    public GridAdapter(Context context, int layoutId, List<Pic> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Pic bean) {
        // Glide ties the request to context, and loading into a recycled view replaces that view's
        // earlier request.
        Glide.with(context).load(bean.getUrl()).into((ImageView) holder.getView(R.id.iv_pic));
        holder.setText(R.id.tv_name, bean.getName());
    }
}
