/*
 * Lists account entries as text labels and highlights the row whose adapter position equals the
 * selected index. Labels come from the position, not from the String data. Position 1 reads "全部",
 * and each later position reads "微信 " plus the position minus one, so position 3 shows "微信 2".
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;

/**
 * Description:账号适配器
 */
public class AccountAdapter extends BaseSmartAdapter<String> {
    private Context context;

    public AccountAdapter(Context context, int layoutResId, List<String> data) {
        super(context, layoutResId, data);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, String data) {
        holder.setText(R.id.tv_text, holder.getAdapterPosition() == 1 ? "全部" : "微信 " + (holder.getAdapterPosition() - 1));
        if (currentIndex == holder.getAdapterPosition()) {
            holder.setTextColor(R.id.tv_text, context.getResources().getColor(R.color.blue));
        } else {
            TextView textView = (TextView) holder.getView(R.id.tv_text);
            textView.setTextColor(context.getResources().getColorStateList(R.color.text_color));
        }
    }

    /**
     * Selected adapter position, 0 at first. setIndex rebinds every row, so only the new position
     * turns blue and the other rows return to the text_color state list.
     */
    private int currentIndex = 0;

    public void setIndex(int index) {
        currentIndex = index;
        notifyDataSetChanged();
    }
}
