/*
 * Supplies Pic entries to an AdapterView such as a GridView, building each cell from item_gridview
 * and loading its picture with Glide.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Pic;

public class GridViewAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Pic> pics;

    public GridViewAdapter(Context context, ArrayList<Pic> pics) {
        this.context = context;
        this.pics = pics;
    }

    @Override
    public int getCount() {
        return pics.size();
    }

    @Override
    public Object getItem(int position) {
        return pics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are just positions, so they do not stay with an item when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new cell gets a ViewHolder stored as its tag, and a recycled cell gets its holder back
        // from the tag, so findViewById runs only once per cell.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.item_gridview, null);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.iv_pic = convertView.findViewById(R.id.iv_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Pic pic = pics.get(position);
        holder.tv_name.setText(pic.getName());
        // A recycled image view gets a new Glide load that replaces the one from its previous
        // position.
        Glide.with(context).load(pic.getUrl()).into(holder.iv_pic);
        return convertView;
    }

    class ViewHolder {
        TextView tv_name;
        ImageView iv_pic;
    }
}
