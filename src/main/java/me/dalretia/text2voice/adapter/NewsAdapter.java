/*
 * A ListView adapter over a News list the caller supplies, reusing each row view and refilling
 * both texts on every bind.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.News;

/**
 * Rows of the share community list: title and intro of each post.
 */
public class NewsAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The adapter keeps the caller's list without copying it, so changes to that list appear after
     * notifyDataSetChanged.
     */
    private final ArrayList<News> list;

    public NewsAdapter(Context context, ArrayList<News> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the ListView adds the row itself, and passing parent
            // still applies its layout params.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        }
        // A reused row still holds the old texts, so both are set on every call.
        News news = list.get(position);
        ((TextView) convertView.findViewById(R.id.tv_title)).setText(news.getTitle());
        ((TextView) convertView.findViewById(R.id.tv_info)).setText(news.getIntro());
        return convertView;
    }
}
