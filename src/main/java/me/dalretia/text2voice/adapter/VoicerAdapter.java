/*
 * Shows Voicer entries in a RecyclerView with name, info text, photo and a VIP badge, and shades
 * the row whose voicer id equals BaseVoiceInfo.fayinren. Item clicks reach the same
 * OnRecyclerViewItemClickListener by two routes. The play icon and the ll_voicer row report the
 * clicked view and the position captured at bind time, and they read the adapter's field when
 * clicked. Taps on the item view itself go through the holder with the position at click time, as
 * do long clicks. Because each holder gets the listeners when it is created, listeners set after
 * that only reach the bind-time handlers.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.CircleImageView;
import me.dalretia.text2voice.view.SmartDialog;

public class VoicerAdapter extends RecyclerView.Adapter<VoicerAdapter.ViewHolder> {
    private Context context;

    private List<Voicer> list;

    private SmartDialog smartDialog;

    private TextView tv_progress;

    private File file;


    public VoicerAdapter(Context context, List<Voicer> list) {
        this.context = context;
        this.list = list;

        smartDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);

        file = new File(Conf.VOICE_PATH);
    }

    @NonNull
    @Override
    public VoicerAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_voicer, viewGroup, false);

        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, final int position) {
        Voicer voicer = list.get(position);

        viewHolder.tv_title.setText(voicer.getName());

        viewHolder.tv_info.setText(voicer.getInfo());

        Glide.with(context).load(voicer.getPhoto()).error(R.drawable.icon_launcher).into(viewHolder.iv_photo);
        viewHolder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    // Passes the tapped view, so the listener can tell a play tap from a row tap
                    // at the same position.
                    mOnItemClickListener.onItemClick(viewHolder.iv_play, position);
                }
            }
        });

        viewHolder.ll_voicer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(viewHolder.ll_voicer, position);
                }
            }
        });
        // getVoicer must not be null. The matching row gets a flat gray background, and other rows
        // get the selector back because holders are reused.
        if (voicer.getVoicer().equals(BaseVoiceInfo.fayinren)) {
            viewHolder.ll_voicer.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            viewHolder.ll_voicer.setBackgroundResource(R.drawable.btn_list_selector);
        }


        if (voicer.isVip()) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_golden);
            // setCompoundDrawables draws only drawables that already have bounds, so they are set
            // here to the drawable's minimum size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());

            viewHolder.tv_title.setCompoundDrawables(null, null, drawable, null);

        } else {
            // Clears any badge left on a reused holder by a VIP row.
            viewHolder.tv_title.setCompoundDrawables(null, null, null, null);
        }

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
        return list.size();
    }


    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_title, tv_info;
        public CircleImageView iv_photo;
        public ImageView iv_play;
        public LinearLayout ll_voicer;

        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(@NonNull View itemView, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_info = itemView.findViewById(R.id.tv_info);
            iv_photo = itemView.findViewById(R.id.iv_photo);
            iv_play = itemView.findViewById(R.id.iv_play);
            ll_voicer = itemView.findViewById(R.id.ll_voicer);
            // These copies are fixed when the holder is created; calling a setter later does not
            // update them.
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
            // Always returns true, which consumes the long press so no click follows it.
            return true;
        }
    }


    //createViewHolder中需要用到的监听
    public static interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    public static interface OnRecyclerViewItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

}
