/*
 * Binds text file entries to rows showing the name, or the title when the name is empty, plus an
 * uppercase format label taken from the name's ending.
 */
package me.dalretia.text2voice.adapter;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import me.dalretia.recyclerview.adapter.BaseSmartAdapter;
import me.dalretia.recyclerview.viewholder.SmarViewHolder;
import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.TextFile;

public class BookAdapter extends BaseSmartAdapter<TextFile> {

    private Context context;

    public BookAdapter(Context context, int layoutId, List<TextFile> list) {
        super(context, layoutId, list);
        this.context = context;
    }

    @Override
    public void bindData(SmarViewHolder holder, TextFile bean) {
        holder.setText(R.id.tv_info, TextUtils.isEmpty(bean.getName()) ? bean.getTitle() : bean.getName());
        // Lowercasing makes the ending check case-insensitive: "Notes.DOCX" ends with "docx" and
        // gets DOCX. A null name gives an empty label. Since "docx" does not end with "doc", the
        // order of the checks does not matter for these two.
        String name = bean.getName() == null ? "" : bean.getName().toLowerCase();
        if (name.endsWith("txt")) {
            holder.setText(R.id.tv_text, "TXT");
        } else if (name.endsWith("doc")) {
            holder.setText(R.id.tv_text, "DOC");
        } else if (name.endsWith("docx")) {
            holder.setText(R.id.tv_text, "DOCX");
        } else if (name.endsWith("pdf")) {
            holder.setText(R.id.tv_text, "PDF");
        } else {
            holder.setText(R.id.tv_text, "");
        }

    }
}
