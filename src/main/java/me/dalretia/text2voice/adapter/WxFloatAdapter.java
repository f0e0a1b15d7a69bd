/*
 * Shows WxFile names in a list and marks one row as selected by its text colour. currentIndex
 * holds the selected position. bindData compares each row's adapter position with it, and setIndex
 * moves the selection and redraws every row.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.WxFile;

public class WxFloatAdapter extends BaseSmartAdapter<WxFile> {

    private OnDelClickListener onDelClickListener;
    private Context context;
    private boolean show;
    private List<WxFile> list;
    /**
     * Starts at 0, so the first row is highlighted until setIndex is called.
     */
    private int currentIndex = 0;

    public WxFloatAdapter(Context context, int layoutResId, List<WxFile> data, boolean show) {
        super(context, layoutResId, data);
        this.context = context;
        this.show = show;
        this.list = data;
    }

    @Override
    public void bindData(SmarViewHolder viewHolder, final WxFile model) {
        viewHolder.setText(R.id.tv_title, model.getName());
        // The selected row gets one fixed colour. The other rows take a colour state list, so
        // their text colour can follow view state such as pressed.
        if (currentIndex == viewHolder.getAdapterPosition()) {
            viewHolder.setTextColor(R.id.tv_title, context.getResources().getColor(R.color.float_select_text));
        } else {
            TextView text = (TextView) viewHolder.getView(R.id.tv_title);
            text.setTextColor(context.getResources().getColorStateList(R.color.float_normal_text));
        }
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public void setIndex(int index) {
        this.currentIndex = index;
        this.notifyDataSetChanged();
    }

    public interface OnDelClickListener {
        void OnDelClickListener(int pos);
    }
}
