/*
 * Shows tool entries in the item_app row layout, each as a name plus an icon that Glide loads from
 * the entry's icon URL.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Tools;

public class AppAdapter extends BaseSmartAdapter<Tools> {
    private Context context;

    public AppAdapter(Context context, List<Tools> mData) {
        super(context, R.layout.item_app, mData);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, Tools item) {
        holder.setText(R.id.tv_appname, item.getName());
        // Glide loads the image asynchronously into the row's ImageView, tied to the adapter's
        // context.
        Glide.with(context).load(item.getIconUrl()).into((ImageView) holder.getView(R.id.iv_app));
    }
}
