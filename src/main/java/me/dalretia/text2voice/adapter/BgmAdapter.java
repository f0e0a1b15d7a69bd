/*
 * Lists background music tracks with a title and an info line, and highlights the track whose id
 * matches BaseVoiceInfo.bgmMusic. Clicks reach the item-click listener in two ways. Each bind
 * attaches fresh listeners to the play icon and the row layout. Each holder also handles clicks
 * and long clicks on its root view, attached once when it is created. The listeners are public
 * fields that the setters replace.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.BgmMusic;
import me.dalretia.text2voice.utils.BaseVoiceInfo;
import me.dalretia.text2voice.view.CircleImageView;
import me.dalretia.text2voice.view.SmartDialog;

/**
 * Description:背景音乐列表
 */
public class BgmAdapter extends RecyclerView.Adapter<BgmAdapter.ViewHolder> {
    private Context context;
    private List<BgmMusic> list;
    private SmartDialog smartDialog;
    private TextView tv_progress;
    private File file;

    public BgmAdapter(Context context, List<BgmMusic> list) {
        this.context = context;
        this.list = list;
        smartDialog = new SmartDialog(this.context, R.style.loadingDialog, R.layout.layout_loading);
        smartDialog.setCanceledOnTouchOutside(false);
        file = new File(Conf.VOICE_PATH);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_voicer, parent, false);//解析自定义的模板
        // The holder copies both listeners now. A listener set after holders exist therefore
        // reaches only the per-bind handlers, not those holders' root-view handlers.
        return new ViewHolder(view, mOnItemClickListener, onRecyclerViewItemLongClickListener);//传入接口
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        // The listeners below capture the position passed to this bind. They are replaced on every
        // bind, so each row reports the position it was last bound at.
        final BgmMusic bgmMusic = list.get(position);
        //设置标题
        viewHolder.tv_title.setText(bgmMusic.getName());
        viewHolder.tv_info.setText(bgmMusic.getInfo());
        // The photo view is hidden for every track.
        viewHolder.iv_photo.setVisibility(View.GONE);
        viewHolder.iv_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    // The view passed is the play icon here and the row layout below, so the
                    // listener receives which part was tapped. mOnItemClickListener is read at tap
                    // time, so a listener set later is still used.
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
        // BaseVoiceInfo.bgmMusic must be non-null whenever a row binds. A change of selection
        // shows only after the affected rows are rebound, for example through
        // notifyDataSetChanged.
        if (bgmMusic.getId() == BaseVoiceInfo.bgmMusic.getId()) {
            viewHolder.ll_voicer.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            // Every non-selected row gets the selector background back, because a recycled row may
            // still carry the gray from an earlier bind.
            viewHolder.ll_voicer.setBackgroundResource(R.drawable.btn_list_selector);
        }
    }

    /**
     * 将自定义的接口传入Adapter
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    public void setOnItemLongClickListener(OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
        this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
    }

    @Override
    public int getItemCount() {
        return list.size();
    }//这个是必写的，不然会报错

    /**
     * Static holder that keeps its own copies of the two listeners. Root-view clicks and long
     * clicks report getAdapterPosition, read at the moment of the tap.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public TextView tv_title;
        public TextView tv_info;
        public CircleImageView iv_photo;
        public ImageView iv_play;
        public LinearLayout ll_voicer;
        //声明自定义的接口
        private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;
        //声明自定义的接口
        private OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;

        public ViewHolder(View view, OnRecyclerViewItemClickListener onRecyclerViewItemClickListener, OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener) {
            super(view);
            tv_title = view.findViewById(R.id.tv_title);
            tv_info = view.findViewById(R.id.tv_info);
            iv_photo = view.findViewById(R.id.iv_photo);
            iv_play = view.findViewById(R.id.iv_play);
            ll_voicer = view.findViewById(R.id.ll_voicer);

            //对两个接口进行初始化
            this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
            this.onRecyclerViewItemLongClickListener = onRecyclerViewItemLongClickListener;
            //给每一项注册点击和长按事件
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (onRecyclerViewItemClickListener != null) {
                onRecyclerViewItemClickListener.onItemClick(v, getAdapterPosition());//getAdapterPosition()获取该ViewHolder在RecyclerView中的位置
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (onRecyclerViewItemLongClickListener != null) {
                onRecyclerViewItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it, even when no
            // long-click listener is set.
            return true;
        }
    }

    /**
     * 自定义点击监听器接口
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Public and nullable. When it is null, taps on the play icon, the row and the root view are
     * ignored.
     */
    public OnRecyclerViewItemClickListener mOnItemClickListener;

    /**
     * 自定义长按监听器接口
     */
    public interface OnRecyclerViewItemLongClickListener {
        public void onItemLongClick(View view, int position);
    }

    /**
     * Read only when a holder is created, unlike the click listener, which the per-bind handlers
     * also read at tap time.
     */
    public OnRecyclerViewItemLongClickListener onRecyclerViewItemLongClickListener;
}
