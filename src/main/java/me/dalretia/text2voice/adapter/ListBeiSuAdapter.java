/*
 * Shows plain strings in single-text rows and highlights the row at currentIndex in blue. setIndex
 * moves the highlight and rebinds every row. Every other row is reset to the default color state
 * list, so recycled views lose a stale highlight.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;

public class ListBeiSuAdapter extends BaseSmartAdapter<String> {

    private Context context;
    public ListBeiSuAdapter(Context context, int layout, List<String> data) {
        super(context, R.layout.item_list, data);
        this.context=context;
    }

    @Override
    public void bindData(SmarViewHolder holder, String data) {
        holder.setText(R.id.tv_text, data);
        if (currentIndex==holder.getAdapterPosition()){
            holder.setTextColor(R.id.tv_text,context.getResources().getColor(R.color.blue));
        }else{
            TextView textView=(TextView) holder.getView(R.id.tv_text);
            textView.setTextColor(context.getResources().getColorStateList(R.color.text_color));
        }
    }

    /**
     * Defaults to 0, so the first string is highlighted before any setIndex call.
     */
    private int currentIndex=0;
    public void setIndex(int index){
        currentIndex=index;
        notifyDataSetChanged();
    }
}
