/*
 * Binds each TiCiMuBan into a row showing its title, its content and a character count. Taps on
 * the row's more icon go to an optional listener, which receives the row's current adapter
 * position.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.TiCiMuBan;

public class MubanAdapter extends BaseSmartAdapter<TiCiMuBan>{

    public MubanAdapter(Context context, int layout, List<TiCiMuBan> data) {
        super(context, layout, data);
    }

    @Override
    public void bindData(SmarViewHolder holder, TiCiMuBan data) {
        // Null content and a null title become empty strings, so the count line reads 字数:0 instead
        // of failing on length().
        String text;
        if (data.getContent()==null) {
            text= "";
        }else{
            text=data.getContent();
        }

        String title;
        if (data.getTitle()==null) {
            title= "";
        }else{
            title=data.getTitle();
        }

        holder.setText(R.id.tv_title, title);
        holder.setText(R.id.tv_text, text);
        holder.setText(R.id.tv_count,"字数:"+text.length());

        // A new listener is attached on every bind. It reads the adapter position at click time,
        // so the position stays right after rows move. Nothing happens when no OnMoreClickListener
        // has been set.
        holder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (onMoreClickListener!=null)
                    onMoreClickListener.onMoreClick(holder.getAdapterPosition());
            }
        });
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    private OnMoreClickListener onMoreClickListener;

    public interface OnMoreClickListener{
        void onMoreClick(int position);
    }
}
