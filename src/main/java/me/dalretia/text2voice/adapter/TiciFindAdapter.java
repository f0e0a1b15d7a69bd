/*
 * Binds TiCiMuBan entries to rows showing the title, the text, and a count line with the number of
 * characters and an estimate in seconds.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.TiCiMuBan;
import me.dalretia.text2voice.utils.Utils;

public class TiciFindAdapter extends BaseSmartAdapter<TiCiMuBan> {

    private Context context;
    private int currentIndex = 0;

    public TiciFindAdapter(Context context, int layoutResourceId, List<TiCiMuBan> data) {
        super(context, layoutResourceId, data);
        this.context = context;
    }

    @Override
    public void bindData(final SmarViewHolder smarViewHolder, TiCiMuBan ticiVoice) {

        smarViewHolder.setText(R.id.tv_title, ticiVoice.getTitle() );
        smarViewHolder.setText(R.id.tv_text, ticiVoice.getContent());
        smarViewHolder.setText(R.id.tv_count, ticiVoice.getContent().length()+"个字 约"+ Utils.getMillsText(ticiVoice.getContent().length())+"秒");

    }

    /**
     * Stores a position and calls notifyDataSetChanged, which rebinds every row.
     */
    public void setIndex(int index){
        currentIndex = index;
        notifyDataSetChanged();
    }

}
