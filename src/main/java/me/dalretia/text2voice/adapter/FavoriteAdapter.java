/*
 * Binds favorite items to rows that show an optional title, the content and the creation time, and
 * reports row taps through an OnFavoriteClickListener.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.ShouCang;

public class FavoriteAdapter extends BaseSmartAdapter<ShouCang> {

    /**
     * One formatter shared by all binds, using the default locale and time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

    private OnFavoriteClickListener onFavoriteClickListener;

    public interface OnFavoriteClickListener {
        void onFavoriteClick(ShouCang item);
    }

    public FavoriteAdapter(Context context, int layoutId, List<ShouCang> list) {
        super(context, layoutId, list);
    }

    public void setOnFavoriteClickListener(OnFavoriteClickListener listener) {
        this.onFavoriteClickListener = listener;
    }

    @Override
    public void bindData(SmarViewHolder holder, final ShouCang item) {
        if (item == null) {
            return;
        }

        // 设置标题
        TextView tvTitle = (TextView) holder.getView(R.id.tv_title);
        String title = item.getTitle();
        // The title view is hidden when the title is empty or equals the fixed string in this
        // check, so that value never shows as a heading; the visible branch resets visibility for
        // recycled rows.
        if (!TextUtils.isEmpty(title) && !"详情页".equals(title)) {
            tvTitle.setText(title);
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        // 设置内容
        holder.setText(R.id.tv_content, TextUtils.isEmpty(item.getContent()) ? "" : item.getContent());

        // 设置时间
        String timeText = "";
        // createTime is passed to Date as milliseconds since the epoch; a null value leaves the
        // time blank.
        if (item.getCreateTime() != null) {
            timeText = dateFormat.format(new Date(item.getCreateTime()));
        }
        holder.setText(R.id.tv_time, timeText);

        // 设置点击事件
        holder.getView(R.id.ll_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFavoriteClickListener != null) {
                    onFavoriteClickListener.onFavoriteClick(item);
                }
            }
        });
    }
}
