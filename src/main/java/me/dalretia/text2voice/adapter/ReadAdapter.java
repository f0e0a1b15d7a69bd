/*
 * Binds saved Text2Voice records to list rows: a title, a meta line with date, character count and
 * voice name, and optional more and play buttons. Pause markers such as "[1秒]" are stripped from
 * the content before it is summarised or counted, so they add no characters. Both buttons report
 * the row's adapter position, read at click time, to listeners set through the setters.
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
import me.dalretia.text2voice.entity.Text2Voice;
import me.dalretia.voiceread.utils.Utils;

public class ReadAdapter extends BaseSmartAdapter<Text2Voice> {

    private static final int SUMMARY_MAX_LENGTH = 80;
    /**
     * These are the markers that cleanContent removes. String.replace matches them literally, not
     * as patterns, so the brackets need no escaping.
     */
    private static final String[] PAUSE_TAGS = {"[0.5秒]", "[1秒]", "[3秒]", "[5秒]", "[10秒]"};

    private Context context;
    private OnDelClickListener onDelClickListener;
    private OnPlayClickListener onPlayClickListener;
    /**
     * Set from the constructor's edit flag; it decides whether the more button is shown.
     */
    private boolean show;
    private List<Text2Voice> list;

    public ReadAdapter(Context context, int layoutResourceId, List<Text2Voice> data, boolean edit) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.show = edit;
        this.list = data;
    }

    @Override
    public void bindData(final SmarViewHolder smarViewHolder, Text2Voice text2Voice) {
        String cleanContent = cleanContent(text2Voice.getContent());
        // The title is the first non-empty of duration, description, or an 80-character summary of
        // the cleaned content. It is parsed as HTML, so any tags in it are rendered rather than
        // shown.
        smarViewHolder.setText(R.id.tv_title, Html.fromHtml(
                !TextUtils.isEmpty(text2Voice.getDuration())
                        ? text2Voice.getDuration()
                        : !TextUtils.isEmpty(text2Voice.getDes())
                        ? text2Voice.getDes()
                        : buildSummary(cleanContent)));
        String date = "";
        // fileTime is a decimal string of milliseconds. A null or non-numeric value makes parsing
        // throw and leaves date empty, so the meta line then starts with the count.
        try {
            date = Utils.getGeneralDate(Long.parseLong(text2Voice.getFileTime()));
        } catch (Exception e) {
        }
        StringBuilder metaBuilder = new StringBuilder();
        if (!TextUtils.isEmpty(date)) {
            metaBuilder.append(date).append("　");
        }
        // A stored positive count wins. Null or zero falls back to the cleaned length, so "[1秒]你好"
        // counts 2.
        int wordCount = text2Voice.getNumLetter() != null && text2Voice.getNumLetter() > 0
                ? text2Voice.getNumLetter()
                : cleanContent.length();
        metaBuilder.append("字数:").append(wordCount);
        if (!TextUtils.isEmpty(text2Voice.getMark())) {
            metaBuilder.append("　发音人:").append(text2Voice.getMark());
        }
        smarViewHolder.setText(R.id.tv_info, metaBuilder.toString());
        smarViewHolder.getView(R.id.iv_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDelClickListener != null) {
                    onDelClickListener.OnDelClickListener(smarViewHolder.getAdapterPosition());
                }
            }
        });
        // Visibility is set on every bind because rows are recycled and would otherwise keep
        // another item's state.
        smarViewHolder.getView(R.id.iv_more).setVisibility(show ? View.VISIBLE : View.GONE);
        View playView = smarViewHolder.getView(R.id.iv_play);
        // The play button is optional in the layout, so layouts without iv_play still bind.
        if (playView != null) {
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onPlayClickListener != null) {
                        onPlayClickListener.onPlayClick(smarViewHolder.getAdapterPosition());
                    }
                }
            });
        }
    }

    private String cleanContent(String content) {
        if (content == null) {
            return "";
        }
        String normalized = content;
        for (String tag : PAUSE_TAGS) {
            normalized = normalized.replace(tag, "");
        }
        return normalized;
    }

    /**
     * For example, 100 characters give the first 80 plus "…", while 80 or fewer are returned
     * unchanged.
     */
    private String buildSummary(String content) {
        if (content.length() <= SUMMARY_MAX_LENGTH) {
            return content;
        }
        return content.substring(0, SUMMARY_MAX_LENGTH) + "…";
    }

    public interface OnDelClickListener {
        void OnDelClickListener(int position);
    }

    public void setOnDelClickListener(OnDelClickListener onDelClickListener) {
        this.onDelClickListener = onDelClickListener;
    }

    public interface OnPlayClickListener {
        void onPlayClick(int position);
    }

    public void setOnPlayClickListener(OnPlayClickListener onPlayClickListener) {
        this.onPlayClickListener = onPlayClickListener;
    }
}
