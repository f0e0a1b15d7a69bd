/*
 * Binds stored Read entries into rows showing a title, a line with the mark, text length and date,
 * and a more button whose clicks go to an OnDelClickListener with the row's current position. The
 * show flag, fixed at construction, decides whether that button appears at all.
 */
package me.dalretia.voiceread.adapter;

import android.content.Context;
import android.text.Html;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.voiceread.db.DBManager;
import me.dalretia.voiceread.entity.Read;
import me.dalretia.voiceread.utils.Utils;

public class ReadAdapter extends BaseSmartAdapter<Read> {
    private Context context;
    private boolean show;
    private DBManager dbManager;
    private List<Read> list;
    private OnDelClickListener onDelClickListener;

    public ReadAdapter(Context context, int layoutId, List<Read> list, boolean show) {
        super(context, layoutId, list);
        this.context = context;
        this.show = show;
        dbManager = new DBManager(context);
        this.list = list;
    }

    @Override
    public void bindData(SmarViewHolder smarViewHolder, Read bean) {
        String info= "";
        // Content over 100 characters is cut to its first 99, so a 150-character text gives 99
        // characters while one of exactly 100 stays whole; getContent must not return null here.
        if(bean.getContent().length()>100)info=bean.getContent().substring(0,99);else info=bean.getContent();
        // An empty title falls back to that excerpt, which is then parsed as HTML like a real
        // title.
        String title = bean.getTitle().length()>0?bean.getTitle():info;
        smarViewHolder.setText(R.id.tv_title, Html.fromHtml(title));
        smarViewHolder.setText(R.id.tv_info, bean.getMark()+"    字数:"+bean.getContent().length()+"   " + Utils.getGeneralDate(bean.getTime()));
        smarViewHolder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null) {
                    // The position is read at click time, so it follows moves made after the row
                    // was bound.
                    onDelClickListener.OnDelClickListener(smarViewHolder.getAdapterPosition());
                }
            }
        });
        smarViewHolder.getView(R.id.iv_more).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public interface OnDelClickListener {
        void OnDelClickListener(int position);
    }
}
