/*
 * Shows PlaceBean rows in a dialog, where each bean's selected flag is the only record of the
 * mark. A row tap sets the flag on that bean alone, setDatas sets it from an id, and
 * onClickSelected reports the first marked bean and closes the dialog. The beans are the caller's
 * own objects, so their flags change too.
 */
package me.dalretia.text2voice.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RadioButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;
import me.dalretia.live.beans.PlaceBean;
import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;

/**
 * Picker of one type from a list: a tap marks a row, tv_selected reports the marked one to the
 * listener and closes the dialog.
 */
public class LocalTypeDialog extends Dialog {

    RecyclerView recyclerView;

    private final List<PlaceBean> datas = new ArrayList<>();
    private final BaseSmartAdapter<PlaceBean> adapter;
    private OnTypeSelectedListener onTypeSelectedListener;

    public LocalTypeDialog(Context context) {
        super(context);
        // The title feature has to be requested before setContentView adds content, or the window
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_local_type);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ButterKnife.bind(this);
        adapter = new BaseSmartAdapter<PlaceBean>(context, R.layout.item_local_type, datas) {
            @Override
            public void bindData(SmarViewHolder holder, PlaceBean item) {
                holder.setText(R.id.tv_name, item.getName());
                ((RadioButton) holder.getView(R.id.rb_check)).setChecked(item.isSelected());
            }
        };
        adapter.setOnItemClickListener(new BaseSmartAdapter.OnRecyclerViewItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears every other bean's flag so only the tapped row stays marked; the full
                // refresh redraws the row that lost its mark.
                for (int i = 0; i < datas.size(); i++) {
                    datas.get(i).setSelected(i == position);
                }
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Shows the list with the entry whose id is selectedId marked.
     */
    public void setDatas(List<PlaceBean> list, String selectedId) {
        datas.clear();
        // A null list leaves the dialog empty.
        if (list != null) {
            datas.addAll(list);
        }
        for (PlaceBean bean : datas) {
            // Beans with a null id are never marked. If no id matches, nothing is marked, and
            // repeated ids equal to selectedId mark several rows.
            bean.setSelected(bean.getId() != null && bean.getId().equals(selectedId));
        }
        adapter.notifyDataSetChanged();
    }

    public void setOnTypeSelectedListener(OnTypeSelectedListener listener) {
        this.onTypeSelectedListener = listener;
    }

    /**
     * With nothing marked, the listener is not called but the dialog still closes. With several
     * marked, only the first in list order is reported.
     */
    void onClickSelected(View view) {
        for (PlaceBean bean : datas) {
            if (bean.isSelected()) {
                if (onTypeSelectedListener != null) {
                    onTypeSelectedListener.onTypeSelected(bean);
                }
                break;
            }
        }
        dismiss();
    }

    public interface OnTypeSelectedListener {
        void onTypeSelected(PlaceBean bean);
    }
}
