/*
 * Shows a ranked list of users. Each row's text gives the rank from its list position, the
 * nickname and the score, with a golden or silver icon on the right chosen by Utils.isVIP. Row
 * taps and long presses go to listeners that each ViewHolder copies when it is created.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.CoreUser;
import me.dalretia.text2voice.utils.Utils;

public class ListAdapter extends RecyclerView.Adapter<ListAdapter.ViewHolder> {

    private Context context;

    private ArrayList<CoreUser> list;

    public ListAdapter(Context context, ArrayList<CoreUser> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * Copied into each ViewHolder in onCreateViewHolder, so set them before rows are created;
     * later changes reach only holders built afterwards.
     */
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_rank, viewGroup, false);
        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        CoreUser bean = list.get(position);
        // The rank is position + 1, not derived from score, so the list must already be in rank
        // order. Example: position 0, nick "Ann", score 120 gives "1、Ann", a blank line, then an
        // indented "120 积分". A blank nickname leaves only the rank before the score.
        if (bean.getNick().trim().length() > 0) {
            holder.tv_rank.setText((position + 1) + "、" + bean.getNick() + "\n\n     " + bean.getScore() + " 积分");
        } else {
            holder.tv_rank.setText((position + 1) + "、" + "\n\n     " + bean.getScore() + " 积分");
        }

        if (Utils.isVIP(bean)) {
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // first set to its minimum size.
            Drawable vipIcon = context.getResources().getDrawable(R.drawable.ic_vip_mark_golden_large);
            vipIcon.setBounds(0, 0, vipIcon.getMinimumWidth(), vipIcon.getMinimumHeight());
            holder.tv_rank.setCompoundDrawables(null, null, vipIcon, null);
        } else {
            Drawable vipIcon = context.getResources().getDrawable(R.drawable.ic_vip_not_login_silver);
            vipIcon.setBounds(0, 0, vipIcon.getMinimumWidth(), vipIcon.getMinimumHeight());
            holder.tv_rank.setCompoundDrawables(null, null, vipIcon, null);
        }
    }

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener listener) {
        this.onRecyclerViewItemLongClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * getAdapterPosition can return RecyclerView.NO_POSITION while a row is being removed, and
     * listeners receive that value unchanged.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public TextView tv_rank;

        public ViewHolder(View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_rank = itemView.findViewById(R.id.tv_rank);

            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (this.onRecyclerViewItemLongClickListener != null) {
                this.onRecyclerViewItemLongClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Consumes the long press even with no listener, so it never also triggers onClick.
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
