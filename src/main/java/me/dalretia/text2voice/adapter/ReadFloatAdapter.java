/*
 * Lists Text2Voice items in a float window, with an icon for the audio source and the current item
 * highlighted. setIndex stores the highlighted position and rebinds every row, so both the old and
 * the new row change colour.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Text2Voice;

public class ReadFloatAdapter extends BaseSmartAdapter<Text2Voice> {

    private Context context;
    private OnDelClickListener onDelClickListener;
    private boolean show;
    private List<Text2Voice> list;
    private int currentIndex = 0;

    public ReadFloatAdapter(Context context, int layoutResourceId, List<Text2Voice> data, boolean show) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.show = show;
        this.list = data;
    }

    @Override
    public void bindData(final SmarViewHolder smarViewHolder, Text2Voice text2Voice) {

        // Duration is used as the title only when it is longer than one character; for example,
        // "5" falls back to the content.
        String title = text2Voice.getDuration().length() > 1 ? text2Voice.getDuration() : text2Voice.getContent();

        smarViewHolder.setText(R.id.tv_title, Html.fromHtml(title));
        // An empty fileUrl clears the icon. An "http" prefix marks a network voice.
        if (!TextUtils.isEmpty(text2Voice.getFileUrl())){
            if (text2Voice.getFileUrl().startsWith("http")){
                smarViewHolder.setBackgroundResource(R.id.iv_icon,R.drawable.icon_net_voice);
            }else{
                smarViewHolder.setBackgroundResource(R.id.iv_icon,R.drawable.icon_read);
            }
        }else{
            smarViewHolder.setBackgroundResource(R.id.iv_icon,0);
        }
        // Both branches set the colour, because a recycled row may still carry another item's
        // highlight.
        if (currentIndex == smarViewHolder.getAdapterPosition()){
            smarViewHolder.setTextColor(R.id.tv_title,context.getResources().getColor(R.color.float_select_text));
        }else{
            TextView tv_title = (TextView) smarViewHolder.getView(R.id.tv_title);
            // This restores a colour state list, not a single colour, so pressed and other states
            // keep their own colours.
            tv_title.setTextColor(context.getResources().getColorStateList(R.color.float_normal_text));
        }


    }

    public interface OnDelClickListener {
        void OnDelClickListener(int position);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public void setIndex(int index){
        currentIndex = index;
        notifyDataSetChanged();
    }
}
