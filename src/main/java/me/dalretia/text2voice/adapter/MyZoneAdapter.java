/*
 * Backs a ListView of saved voice files, with each row showing the item's content and its size in
 * megabytes. It reuses RecyclerView-style pieces. getView inflates a new item_zone ViewHolder on
 * each call, switches the row's own clicking off, and fills it through onBindViewHolder. The click
 * and long-click listeners set on the adapter are handed only to those holders.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.MyVoice;

public class MyZoneAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<MyVoice> list;
    /**
     * The pattern keeps at most two decimals and drops trailing zeros, so 1.5 is shown rather than
     * 1.50.
     */
    private DecimalFormat df = new DecimalFormat("#.##");
    public MyZoneAdapter(Context context , ArrayList<MyVoice> list) {
        this.context = context;
        this.list = list;

    }

    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_zone, parent, false);
        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final MyVoice item = list.get(position);
        holder.tv_rank.setText(item.getContent());

        // getFileSize holds a byte count as text and must parse as a long; a null or non-numeric
        // value throws NumberFormatException. Example: 1572864 / 1024 / 1024 = 1.5, shown as 1.5M.
        long size=Long.parseLong(item.getFileSize());
        double mb=size/1024.0/1024.0;

        holder.tv_info.setText(df.format(mb)+"M    ");

    }


    // 声明一个自定义item点击接口的变量
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    // 设置item点击监听器
    public void setOnItemClickListener(OnRecyclerViewItemClickListener clickListener) {
        this.mOnItemClickListener = clickListener;
    }

    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    // 设置item长按监听器
    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener longListener) {
        this.onRecyclerViewItemLongClickListener = longListener;
    }

    /**
     * Row count used by getCount, taken straight from the list size.
     */
    public int getItemCount() {
        return list.size();
    }

    // A ListView adapter (PullToRefreshListView): rows leave clicks to the list's own listeners.
    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so the same item can get a different id after the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates and binds a new row.
        ViewHolder holder = onCreateViewHolder(parent, 0);
        // Clickability is switched off after the holder's constructor has turned it on by setting
        // listeners. This order keeps taps going to the ListView's item listeners instead of being
        // swallowed by the row.
        holder.itemView.setClickable(false);
        holder.itemView.setLongClickable(false);
        onBindViewHolder(holder, position);
        return holder.itemView;
    }

    // 定义一个自定义的item点击接口
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    // 定义一个自定义的item长按点击接口
    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Keeps the row's two text views and the listeners the adapter had when the holder was
     * created.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_rank,tv_info;
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener , OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_rank = itemView.findViewById(R.id.tv_rank);
            tv_info = itemView.findViewById(R.id.tv_info);
            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Consumes the long press even when no listener is set.
            return true;
        }
    }

}
