/*
 * Binds VoiceText records to rows showing a title and an info line of voice name, content length
 * and creation date. The more button reports the row position to the delete listener.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.VoiceText;
import me.dalretia.voiceread.utils.Utils;

public class ReadListAdapter extends BaseSmartAdapter<VoiceText> {
    private Context context;
    private OnDelClickListener onDelClickListener;
    private List<VoiceText> list;
    public ReadListAdapter(Context context, int layoutResourceId, List<VoiceText> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.list = data;
    }

    @Override
    public void bindData(final SmarViewHolder smarViewHolder, VoiceText content) {

        String title = null;
        // Content over 100 characters is cut to its first 99 (150 characters give 99); 100 or
        // fewer stay whole. A non-empty title or description replaces this text below.
        if (content.getContent().length() > 100) {
            title = content.getContent().substring(0, 99);
        } else {
            title = content.getContent();
        }
        if (content.getTitle().length() > 0){
            title = content.getTitle();
        }else if(!TextUtils.isEmpty(content.getDes())){
            title = content.getDes();
        }
        smarViewHolder.setText(R.id.tv_title, Html.fromHtml(title));
        // The count is the raw content length, including any markup characters.
        smarViewHolder.setText(R.id.tv_info,content.getVoicername()+"    字数:" + content.getContent().length() +"   "+ Utils.getGeneralDate(content.getCreatetime()));
        smarViewHolder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null)
                    onDelClickListener.OnDelClickListener(smarViewHolder.getAdapterPosition());
            }
        });
        // The more button is always shown, unlike in the edit-flagged list adapter.
        smarViewHolder.getView(R.id.iv_more).setVisibility(View.VISIBLE);
        smarViewHolder.setBackgroundResource(R.id.iv_icon,R.drawable.icon_net_voice);
    }

    public interface OnDelClickListener {
        void OnDelClickListener(int position);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }
}
