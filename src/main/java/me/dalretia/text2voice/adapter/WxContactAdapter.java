/*
 * Lists the keys of a map from name to WxFile lists, one row per key, showing the key and its file
 * count with a suffix. The key order is taken once in the constructor from the HashMap's key set,
 * so it follows the map's internal order, and keys added to the map later get no row. Clicks give
 * the listener a key and its list, found through the holder's adapter position, and long clicks
 * give the position. Holders receive the listeners when they are created, so the listeners must be
 * set before any rows are created.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.WxFile;

public class WxContactAdapter extends RecyclerView.Adapter<WxContactAdapter.ViewHolder> {
    private Context context;
    private HashMap<String, List<WxFile>> hashList;
    private List<String> keyList;

    public WxContactAdapter(Context context, int layoutId, HashMap<String, List<WxFile>> hashList) {

        this.context = context;
        this.hashList = hashList;
        // Takes a snapshot of the keys so rows can be indexed by position. HashMap gives no
        // defined order, so rows are not sorted.
        this.keyList = new ArrayList<>();
        for (String key : this.hashList.keySet()) {
            keyList.add(key);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_wxcontact, viewGroup, false);

        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);

    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int i) {

        viewHolder.tv_name.setText(keyList.get(i));
        // Shows the list size followed by the suffix, so 3 files shows "3条". Every key must map to
        // a non-null list.
        viewHolder.tv_more.setText(hashList.get(keyList.get(i)).size() + "条");
    }


    public OnRecyclerViewItemClickListener mOnItemClickListener;

    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener longClickListener) {
        this.onRecyclerViewItemLongClickListener = longClickListener;
    }

    @Override
    public int getItemCount() {
        return keyList.size();
    }

    /**
     * A non-static inner class, so it can read the adapter's keyList and hashList when clicked.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_name;
        public TextView tv_more;


        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(@NonNull View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_name = itemView.findViewById(R.id.tv_name);
            tv_more = itemView.findViewById(R.id.tv_more);
            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;

            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(v, keyList.get(getAdapterPosition() - 1), hashList.get(keyList.get(getAdapterPosition() - 1)));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Always returns true, which consumes the long press so no click follows it.
            return true;
        }
    }


    //createViewHolder中需要用到的监听
    public static interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, String title, List<WxFile> list);
    }

    public static interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

}
