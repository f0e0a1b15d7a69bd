/*
 * Shows a list of Text2Voice entries in the item_gridview layout, each with the user's nickname
 * and the entry's content. The click and long-click listeners are handed to each ViewHolder when
 * it is created. The holder then reports the tapped row's adapter position back through them.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Text2Voice;

public class ZoneAdapter extends RecyclerView.Adapter<ZoneAdapter.ViewHolder> {

    private Context c;
    private ArrayList<Text2Voice> pics;
    /**
     * Read only in onCreateViewHolder, so set it before rows are created; holders made earlier
     * keep the listener they were given.
     */
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    /**
     * Keeps a reference to the caller's list, which getItemCount and onBindViewHolder read
     * directly; changes to it appear only after a notify call on this adapter.
     */
    public ZoneAdapter(Context c, ArrayList<Text2Voice> pics) {
        this.c = c;
        this.pics = pics;
    }

    @Override
    public ZoneAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gridview, parent, false);
        return new ZoneAdapter.ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(ZoneAdapter.ViewHolder holder, int position) {
        // position indexes pics directly, and getUser() must be non-null for every entry or this
        // throws.
        Text2Voice vo = pics.get(position);
        if (vo.getUser().getNick().length() < 1) {
            holder.tv_name.setText(vo.getUser().getNick());
        } else {
            holder.tv_name.setText(vo.getUser().getNick());
        }
        holder.tv_content.setText(vo.getContent());
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
        this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return pics.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener {
        public TextView tv_name,tv_content;
        public ImageView iv_pic;
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(View view, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener,
                          OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(view);
            tv_name = view.findViewById(R.id.tv_name);
            tv_content = view.findViewById(R.id.tv_content);
            iv_pic = view.findViewById(R.id.iv_pic);

            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
            // The whole row view is the tap target, and both callbacks go through this holder.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewItemClickListener != null) {
                // getAdapterPosition gives RecyclerView.NO_POSITION (-1) when the row is tapped
                // while its position is being updated.
                onRecyclerViewItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returns true even with no listener, so a long press is consumed and does not also
            // fire onClick.
            return true;
        }
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }
}
