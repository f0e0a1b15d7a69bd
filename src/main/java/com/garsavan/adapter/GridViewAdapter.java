/*
 * Fills a grid with one cell per Pic in the given list, showing its name as text and its image
 * loaded from a local file path through the shared ImageLoader singleton. The list is kept by
 * reference, so changes made by the caller appear once the grid redraws. Cells are reused: each
 * new cell stores its view lookups in a holder attached as its tag, so a recycled cell skips
 * inflation and id lookups.
 */
package com.garsavan.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garsavan.text2pic.entity.Pic;

import java.util.ArrayList;

import me.dalretia.text2voice.R;

public class GridViewAdapter extends BaseAdapter {

    private Context c;
    private ArrayList<Pic> pics;
    private ImageLoader loader;
    
    public GridViewAdapter(Context c,ArrayList<Pic> pics){
        this.c = c;
    this.pics = pics;
    loader = ImageLoader.getInstance();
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
        return position;
}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    // Only a brand-new cell is inflated and has its holder built; a recycled view already carries
    // its holder in its tag, so the getTag cast below works in both cases.
    if(null == convertView){
    convertView = View.inflate(c, R.layout.item_gridview, null);
    ViewHolder vh = new ViewHolder();
    vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
    vh.iv_pic = (ImageView) convertView.findViewById(R.id.iv_pic);
    convertView.setTag(vh);
}
ViewHolder holder =(ViewHolder) convertView.getTag();

    Pic pic = pics.get(position);
    holder.tv_name.setText(pic.getName());
    // The file scheme prefix makes the loader read the stored path from local storage rather than
    // from the network.
    loader.displayImage("file:///"+pic.getUrl(), holder.iv_pic);
    
return convertView;
}
    class ViewHolder{
        TextView tv_name;
    ImageView iv_pic;
    }

}
