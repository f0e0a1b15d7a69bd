/*
 * Feeds a list widget with Select items, reusing row views through a ViewHolder stored in each
 * view's tag. Each row shows the item's name, a background for its selected state, and a text
 * style chosen from its value and name.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Select;

public class SelectAdapter extends BaseAdapter {

    private Context context;

    private ArrayList<Select> list;


    public SelectAdapter(Context context, ArrayList<Select> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }


    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.item_select, null);
            holder = new ViewHolder();
            holder.tv_name = view.findViewById(R.id.tv_name);
            // The default colours are captured once at inflation, before any change, so a recycled
            // row styled by the other branch can be restored.
            holder.defaultTextColors = holder.tv_name.getTextColors();
            view.setTag(holder);

        } else {
            holder = (ViewHolder) view.getTag();
        }
        Select select = list.get(position);
        holder.tv_name.setText(select.getName());
        // Both backgrounds are set every time, because a recycled view keeps the previous row's
        // look.
        if (select.isSelect()) {
            holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.light_gray));
        } else {
            holder.tv_name.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        // Values containing "text2voice" get a larger bold style in the layout's original colour.
        // Every other row resets size and bold, then picks a colour by whether its name contains a
        // fixed marker.
        if (select.getValue().contains("text2voice")) {
            holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            holder.tv_name.getPaint().setFakeBoldText(true);
            holder.tv_name.setTextColor(holder.defaultTextColors);
        } else {
            holder.tv_name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            holder.tv_name.getPaint().setFakeBoldText(false);
            if (select.getName().contains("百度")) {
                holder.tv_name.setTextColor(context.getResources().getColor(R.color.blue));
            } else {
                holder.tv_name.setTextColor(context.getResources().getColor(R.color.gray));
            }
        }


        return view;
    }

    /**
     * Holds the row's text view and its default colours, so findViewById runs only once per
     * inflated row.
     */
    class ViewHolder {
        TextView tv_name;
        ColorStateList defaultTextColors;
    }
}
