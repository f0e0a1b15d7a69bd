/*
 * Shows scanned code records in a RecyclerView, one row per QCode with its type label, content and
 * formatted time. The adapter holds the click and long-click listeners, but each ViewHolder copies
 * them when it is created. They must therefore be set before the list is first laid out; a
 * listener set later reaches only holders created after that. Each ViewHolder registers itself on
 * its row view and forwards taps with the row's current adapter position.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.QCode;
import me.dalretia.text2voice.utils.Utils;

public class QRCodeAdapter extends RecyclerView.Adapter<QRCodeAdapter.ViewHolder> {

    private Context context;
    private ArrayList<QCode> list;
    /**
     * One instance is reused for every row. SimpleDateFormat is not thread-safe, which is
     * acceptable here because RecyclerView binds rows on the UI thread.
     */
    private SimpleDateFormat simpleDateFormat;

    public OnRecyclerViewItemClickListener mOnItemClickListener;
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

    public QRCodeAdapter(Context context, ArrayList<QCode> list) {
        simpleDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
        this.context = context;
        this.list = list;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_qrcode, parent, false);
        // The listener references are captured here, when the holder is created, not looked up
        // when a click happens.
        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
        QCode qCode = list.get(position);
        holder.tv_type.setText(Utils.getCodeType(qCode.getType()));
        holder.tv_content.setText(qCode.getContent());
        // getTime() is treated as epoch milliseconds, since that is what Date(long) expects.
        holder.tv_time.setText("" + simpleDateFormat.format(new Date(qCode.getTime())));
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
     * Implements both click interfaces itself, so one object per row handles taps and long presses
     * without extra listener allocations.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        public TextView tv_type;
        public TextView tv_content;
        public TextView tv_time;
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(@NonNull View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_type = itemView.findViewById(R.id.tv_type);
            tv_content = itemView.findViewById(R.id.tv_content);
            tv_time = itemView.findViewById(R.id.tv_time);
            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewItemClickListener != null) {
                // The position is read at click time, so it matches the item after insertions or
                // removals. It can be RecyclerView.NO_POSITION (-1) while the item is being
                // removed.
                onRecyclerViewItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so a normal click does not also fire
            // afterwards, even when no long-click listener is set.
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
