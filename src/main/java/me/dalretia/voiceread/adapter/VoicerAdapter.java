/*
 * Shows the list of Voicer entries as rows with name, info, a photo loaded by Glide, a VIP icon,
 * and a background that marks the entry matching BaseVoiceInfo.voicer. Clicks on the play icon and
 * on the row layout go to mOnItemClickListener with the position bound. Clicks and long clicks on
 * the whole item view go through the ViewHolder with its current adapter position. Both listeners
 * are handed to each ViewHolder when it is created, so they should be set before the RecyclerView
 * creates rows.
 */
package me.dalretia.voiceread.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.view.CircleImageView;
import me.dalretia.text2voice.view.SmartDialog;
import me.dalretia.voiceread.base.BaseVoiceInfo;
import me.dalretia.voiceread.base.Conf;

public class VoicerAdapter extends RecyclerView.Adapter<VoicerAdapter.ViewHolder> {
    private List<Voicer> list;
    private Context context;
    /**
     * Read at click time by the play and layout listeners, so replacing it later still takes
     * effect for those two views.
     */
    public OnRecyclerViewItemClickListener mOnItemClickListener;
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;
    private SmartDialog smartDialog;
    private TextView tv_progress;


    private File file;

    public VoicerAdapter(Context context, List<Voicer> list) {
        this.context = context;
        this.list = list;
        // A loading dialog built once per adapter that a touch outside cannot close.
        smartDialog = new SmartDialog(context, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        file=new File(Conf.VOICE_PATH);

    }

    /**
     * 创建ViewHolder
     */
    @Override
    public VoicerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voicer, parent, false);
        // The holder keeps the listener references passed here; a listener set after this row
        // exists never reaches its whole-row click or long click.
        return new VoicerAdapter.ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);
    }

    /**
     * 设置值
     */
    @Override
    public void onBindViewHolder(final VoicerAdapter.ViewHolder viewHolder, final int position) {
        final Voicer voicer = list.get(position);

        viewHolder.tv_title.setText(voicer.getName() + " ");
        viewHolder.tv_info.setText(voicer.getInfo());
        // If the photo cannot be loaded, the launcher icon is shown instead.
        Glide.with(context).load(voicer.getPhoto()).error(R.mipmap.ic_launcher).into(viewHolder.iv_photo);
        if (voicer.isVip()) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.icon_golden);
            // setCompoundDrawables uses the drawable's bounds as they are, so without this the
            // icon would be drawn at zero size.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            viewHolder.tv_title.setCompoundDrawables(null, null, drawable, null);
        }else{
            // Rows are recycled, so the icon must be cleared explicitly or a non-VIP row could
            // keep it from an earlier bind.
            viewHolder.tv_title.setCompoundDrawables(null, null, null, null);
        }
        viewHolder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // position is the value captured at bind, not getAdapterPosition, so it can
                    // differ from the current one if items move without a rebind.
                    mOnItemClickListener.onItemClick(viewHolder.iv_play, position);
                }
            }
        });
        viewHolder.ll_voicer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(viewHolder.ll_voicer, position);
                }
            }
        });
        // Until a voicer is chosen (BaseVoiceInfo.voicer null, as on SetActivity's first visit) no row is marked.
        if (BaseVoiceInfo.voicer != null && voicer.getVoicer().equals(BaseVoiceInfo.voicer.getVoicer())) {
            viewHolder.ll_voicer.setBackgroundColor(context.getResources().getColor(R.color.light_gray_list));
        }else{
            // Resetting here keeps a recycled row from staying marked after the selection changes.
            viewHolder.ll_voicer.setBackgroundResource(R.drawable.btn_list_selector);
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
        // Counts the list as passed in, so changes to that list show only after a notify call.
        return list.size();
    }

    /**
     * 自定义的ViewHolder，持有每个Item的的所有界面元素
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_title;
        public TextView tv_info;
        public CircleImageView iv_photo;
        public ImageView iv_play;
        public LinearLayout ll_voicer;
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(View view, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener,
                          OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_info = view.findViewById(R.id.tv_info);
            iv_photo = view.findViewById(com.luck.picture.lib.R.id.iv_photo);
            iv_play = view.findViewById(R.id.iv_play);
            ll_voicer = view.findViewById(R.id.ll_voicer);
            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press so a normal click is not also delivered.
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
