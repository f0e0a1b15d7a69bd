/*
 * Binds TiCi entries to rows with an optional title, the text, the creation date and a length
 * estimate, plus three actions. Two of the actions write the full list and a derived index into
 * the static Conf fields, then open either the float window or TiCiBanActivity. The third action
 * reports the row position to the delete listener.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.base.Conf;
import me.dalretia.text2voice.entity.TiCi;
import me.dalretia.text2voice.tici.TiCiBanActivity;
import me.dalretia.text2voice.utils.FloatTiCiUtils;
import me.dalretia.text2voice.utils.Utils;

public class TiciAdapter extends BaseSmartAdapter<TiCi> {

    private Context context;
    private OnDelClickListener onDelClickListener;
    private int currentIndex = 0;

    public TiciAdapter(Context context, int layoutResourceId, List<TiCi> data) {
        // The row layout is always item_tici, whatever layout id is passed in.
        super(context, R.layout.item_tici, data);
        this.context = context;
    }

    @Override
    public void bindData(final SmarViewHolder smarViewHolder, TiCi ticiVoice) {

        // Title visibility is reset on every bind, since recycled rows keep their last state.
        if (TextUtils.isEmpty(ticiVoice.getTitle())){
            smarViewHolder.setGone(R.id.tv_title);
        }else{
            smarViewHolder.setVisible(R.id.tv_title);
        }
        smarViewHolder.setText(R.id.tv_title, "" + ticiVoice.getTitle());
        smarViewHolder.setText(R.id.tv_text, "" + ticiVoice.getContent());
        smarViewHolder.setText(R.id.tv_time, Utils.getDate(ticiVoice.getCreatetime()));
        // The count is the content's character count, and the seconds estimate comes from
        // Utils.getMillsText.
        smarViewHolder.setText(R.id.tv_info,ticiVoice.getContent().length()+"个字 约"+ Utils.getMillsText(ticiVoice.getContent().length())+"秒");

        smarViewHolder.getView(R.id.tv_xuanfu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any float view already showing is removed before the new one opens.
                FloatTiCiUtils.removeFloatView(context);
                // The stored index is two below the adapter position (adapter position 5 stores
                // 3). Conf.ticiList is assigned the adapter's data list at the same time.
                Conf.position = smarViewHolder.getAdapterPosition()-2;
                Conf.ticiList = getLists();

                FloatTiCiUtils.showFloatWindow(context);
            }
        });
        smarViewHolder.getView(R.id.tv_ticiban).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Conf.position = smarViewHolder.getAdapterPosition()-2;
                Conf.ticiList = getLists();

                Intent intent = new Intent(context, TiCiBanActivity.class);
                // The entry id is passed as a string extra under the key "id".
                intent.putExtra("id",""+ticiVoice.getId());
                context.startActivity(intent);
            }
        });
        smarViewHolder.getView(R.id.tv_paishe).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null){
                    onDelClickListener.OnDelClickListener(smarViewHolder.getAdapterPosition());
                }
            }
        });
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
