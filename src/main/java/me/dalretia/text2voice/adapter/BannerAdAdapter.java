/*
 * Shows banner ads as images from local drawable resources and reports image taps by position to
 * one optional listener. Each ViewHolder captures the listener when it is created. So the listener
 * should be set before the RecyclerView creates its holders, because holders made earlier keep the
 * old, possibly null, listener.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.BannerAd;

/**
 * Description:广告图片适配器
 */
public class BannerAdAdapter extends RecyclerView.Adapter<BannerAdAdapter.ViewHolder> {
    private Context context;
    private List<BannerAd> mDatas;

    public BannerAdAdapter(Context context, List<BannerAd> mDatas) {
        this.context = context;
        this.mDatas = mDatas;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_imagebanner, parent, false);//解析自定义的模板
        return new ViewHolder(view, onRecyclerViewItemClickListener);//传入接口
    }

    /**
     * Each holder attaches its click handler once, in its constructor. The handler reads the
     * position at tap time through getAdapterPosition, so binding never has to attach it again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_image;

        public ViewHolder(View view, final OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
            super(view);
            iv_image = view.findViewById(R.id.iv_banner);
            iv_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onRecyclerViewItemClickListener != null) {
                        // getAdapterPosition returns NO_POSITION (-1) when the holder has been
                        // removed before the tap is handled, and that value is passed on as is.
                        onRecyclerViewItemClickListener.onItemClick(getAdapterPosition());
                    }
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        // getImageRes must return a drawable resource id. The image is set directly, with no
        // loading library.
        viewHolder.iv_image.setImageResource(mDatas.get(position).getImageRes());
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(int position);
    }

    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }
}
