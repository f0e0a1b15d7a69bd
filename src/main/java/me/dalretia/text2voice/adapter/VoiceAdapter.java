/*
 * Fills a BaseAdapter list from Text2Voice records, showing each record's content and an info line
 * with a file name, the voicer id and a size in megabytes. It holds the caller's list by reference
 * and does not copy it. getView reuses the ViewHolder stored in the row's tag and opens the
 * record's audio file on every bind to read a byte count. Taps on the more icon call
 * ItemClick.itemListClick with the position and the record.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.text2voice.utils.ItemClick;

/**
 * 语音列表
 */
public class VoiceAdapter extends BaseAdapter {
    private ArrayList<Text2Voice> list;

    private Context context;

    private ItemClick itemClick;

    /**
     * Formats megabytes with at most two decimals, so 1572864 bytes shows as 1.5.
     */
    private DecimalFormat df;

    public VoiceAdapter(Context context, ArrayList<Text2Voice> list, ItemClick itemClick) {
        this.df = new DecimalFormat("#.##");
        this.context = context;
        this.list = list;
        this.itemClick = itemClick;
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
        // The position serves as the id, so ids change when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Inflates and looks up the child views only for a new row; a recycled row brings its
        // holder back through its tag.
        if (view == null) {
            view = View.inflate(context, R.layout.item_voice_list, null);
            holder = new ViewHolder();
            holder.tv_rank = view.findViewById(R.id.tv_rank);
            holder.tv_info = view.findViewById(R.id.tv_info);
            holder.iv_more = view.findViewById(R.id.iv_more);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Text2Voice text2Voice = list.get(position);


        // A new listener is set on each bind, so a recycled row reports its current position and
        // record.
        holder.iv_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemClick.itemListClick(position, text2Voice);
            }
        });

        holder.tv_rank.setText(text2Voice.getContent());

        long length = 0;


        String fileName = text2Voice.getFileName();
        // When an MP3 path is set, the shown name swaps the last four characters for ".mp3", so
        // "note.wav" becomes "note.mp3", and the byte count comes from the MP3 file. getFileMp3Url
        // must not be null.
        if (text2Voice.getFileMp3Url().length() > 0) {

            fileName = text2Voice.getFileName().substring(0, text2Voice.getFileName().length() - 4) + ".mp3";
            try (FileInputStream inputStream = new FileInputStream(new File(text2Voice.getFileMp3Url()))) {
                // The byte count is taken from available() on a fresh stream; on an IOException,
                // such as a missing file, it stays 0 and the row shows 0M.
                length = inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            try (FileInputStream inputStream = new FileInputStream(new File(text2Voice.getFileUrl()))) {
                length = inputStream.available();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String fayinren = text2Voice.getAuthorId() != null ? text2Voice.getAuthorId() : "";
        // The path and size are shown when the voicer id contains "B" or when Conf.user is set;
        // otherwise only the voicer line is shown.
        if (fayinren.contains("B")) {
            // Bytes are divided by 1024 twice to get megabytes, so 2097152 bytes shows as 2M.
            holder.tv_info.setText("... .../Voice/" + fileName + "\n发音人：" + fayinren + "  " + df.format(length / 1024d / 1024d) + "M");
        } else {
            if (Conf.user != null) {
                holder.tv_info.setText("... .../Voice/" + fileName + "\n发音人：" + fayinren + "  " + df.format(length / 1024d / 1024d) + "M");
            } else {
                holder.tv_info.setText("发音人：" + fayinren);
            }
        }

        return view;
    }

    class ViewHolder {
        TextView tv_rank, tv_info;
        ImageView iv_more;
    }
}
