/*
 * Binds a list of Voicer entries into a RecyclerView and sizes each item to a quarter of the
 * RecyclerView's measured width. It highlights the entry whose voicer id equals selectedId and
 * shows an animated three-bar sound indicator on the entry whose id equals playingId. setData,
 * setSelected and setPlaying each store their value, with null turned into an empty string, and
 * then rebind every row, so onBindViewHolder recomputes both states for each visible item. A
 * layout-change listener added on attach records the width and triggers a rebind when it changes.
 * Taps go to an optional OnVoicerClickListener together with the bound Voicer.
 */
package me.dalretia.text2voice.adapter;

import android.animation.ValueAnimator;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import me.dalretia.text2voice.R;
import me.dalretia.text2voice.entity.Voicer;
import me.dalretia.text2voice.view.CircleImageView;

public class TopVoicerAdapter extends RecyclerView.Adapter<TopVoicerAdapter.VoicerHolder> {

    /**
     * Receives the Voicer object of the tapped item, not its position.
     */
    public interface OnVoicerClickListener {
        void onVoicerClick(Voicer voicer);
    }

    /**
     * Items that fit across the RecyclerView; each item width is the RecyclerView width divided by
     * this, so 1080 px gives 270 px per item.
     */
    private static final int COLUMN_COUNT = 4;

    private final List<Voicer> data = new ArrayList<>();
    /**
     * Compared against each entry's id on bind. An entry with a null id is treated as "", so it
     * counts as selected while nothing is selected.
     */
    private String selectedId = "";
    private String playingId = "";
    private OnVoicerClickListener listener;
    /**
     * Last nonzero width in pixels seen by the layout listener. It stays 0 until the first layout,
     * and while it is 0 items keep their inflated width.
     */
    private int recyclerWidth = 0;

    public void setOnVoicerClickListener(OnVoicerClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Runs on every layout pass of the RecyclerView, and posting the rebind defers it until
        // after the current pass has finished.
        recyclerView.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = right - left;
            // The width check stops a loop: the rebind lays the list out again, which calls this
            // listener with the same width, and that call then does nothing.
            if (w > 0 && w != recyclerWidth) {
                recyclerWidth = w;
                recyclerView.post(TopVoicerAdapter.this::notifyDataSetChanged);
            }
        });
    }

    /**
     * Copies the caller's elements into this adapter's own list, so later changes to the caller's
     * list are not seen; a null list leaves it empty.
     */
    public void setData(List<Voicer> voicers, String selectedVoicer) {
        data.clear();
        if (voicers != null) {
            data.addAll(voicers);
        }
        selectedId = selectedVoicer == null ? "" : selectedVoicer;
        notifyDataSetChanged();
    }

    public void setSelected(String voicer) {
        selectedId = voicer == null ? "" : voicer;
        notifyDataSetChanged();
    }

    public void setPlaying(String voicer) {
        playingId = voicer == null ? "" : voicer;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public VoicerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_voicer, parent, false);
        return new VoicerHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VoicerHolder holder, int position) {
        // Applies the quarter width to every bound holder, including recycled ones, and sets the
        // layout params only when they differ so no needless relayout is requested.
        if (recyclerWidth > 0) {
            int targetItemWidth = recyclerWidth / COLUMN_COUNT;
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp.width != targetItemWidth) {
                lp.width = targetItemWidth;
                holder.itemView.setLayoutParams(lp);
            }
        }

        Voicer voicer = data.get(position);
        String voicerId = voicer.getVoicer() == null ? "" : voicer.getVoicer();
        // Uses the fixed default label when the name is null or empty.
        holder.tvName.setText(TextUtils.isEmpty(voicer.getName()) ? "发音人" : voicer.getName());

        boolean selected = voicerId.equals(selectedId);
        // Both branches set the border, colour and typeface, because a reused holder still carries
        // the style of its previous row.
        if (selected) {
            holder.ivAvatar.setBorderColor(0xFF1D82D0);
            holder.ivAvatar.setBorderWidth(holder.itemView.getResources().getDimensionPixelSize(R.dimen.voicer_border_width));
            holder.tvName.setTextColor(0xFF1D82D0);
            holder.tvName.setTypeface(null, Typeface.BOLD);
        } else {
            holder.ivAvatar.setBorderColor(0);
            holder.ivAvatar.setBorderWidth(0);
            holder.tvName.setTextColor(0xFF666666);
            holder.tvName.setTypeface(null, Typeface.NORMAL);
        }

        // Glide shows the launcher icon while loading, when the photo is null (fallback) and when
        // loading fails.
        Glide.with(holder.itemView)
                .load(voicer.getPhoto())
                .placeholder(R.drawable.icon_launcher)
                .fallback(R.drawable.icon_launcher)
                .error(R.drawable.icon_launcher)
                .into(holder.ivAvatar);

        // Animation is stopped on non-playing rows because a recycled holder may still be
        // animating from its previous row.
        boolean playing = voicerId.equals(playingId);
        holder.llSound.setVisibility(playing ? View.VISIBLE : View.GONE);
        if (playing) {
            holder.startAnim();
        } else {
            holder.stopAnim();
        }

        // The listener is read at click time, so one set later also reaches rows that are already
        // bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onVoicerClick(voicer);
            }
        });
    }

    @Override
    public void onViewRecycled(@NonNull VoicerHolder holder) {
        super.onViewRecycled(holder);
        // Stops the bars when the holder leaves the screen, so detached views do not keep
        // animating.
        holder.stopAnim();
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class VoicerHolder extends RecyclerView.ViewHolder {
        final LinearLayout llVoicer;
        final CircleImageView ivAvatar;
        final LinearLayout llSound;
        final TextView tvName;
        final View bar1, bar2, bar3;
        /**
         * Non-null only while the bars are animating, which makes startAnim and stopAnim safe to
         * call repeatedly.
         */
        private ValueAnimator[] animators;

        VoicerHolder(@NonNull View itemView) {
            super(itemView);
            llVoicer = itemView.findViewById(R.id.ll_voicer);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            llSound = itemView.findViewById(R.id.ll_sound);
            tvName = itemView.findViewById(R.id.tv_name);
            bar1 = itemView.findViewById(R.id.bar_1);
            bar2 = itemView.findViewById(R.id.bar_2);
            bar3 = itemView.findViewById(R.id.bar_3);
        }

        void startAnim() {
            // Returns early when already running, so rebinding the playing row does not restart
            // the bars.
            if (animators != null) {
                return;
            }
            // Each bar gets a different duration so the three bars pulse out of step.
            animators = new ValueAnimator[]{
                    buildAnimator(bar1, 300L),
                    buildAnimator(bar2, 450L),
                    buildAnimator(bar3, 360L)
            };
            for (ValueAnimator animator : animators) {
                animator.start();
            }
        }

        void stopAnim() {
            if (animators == null) {
                return;
            }
            for (ValueAnimator animator : animators) {
                animator.cancel();
            }
            // Cancel leaves each bar at its last animated scale, so the scale is reset to full
            // height afterwards.
            animators = null;
            bar1.setScaleY(1f);
            bar2.setScaleY(1f);
            bar3.setScaleY(1f);
        }

        private ValueAnimator buildAnimator(View bar, long duration) {
            // Each bar pulses between 40% and full height, reverses every cycle and repeats until
            // cancelled.
            ValueAnimator animator = ValueAnimator.ofFloat(0.4f, 1f);
            animator.setDuration(duration);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.addUpdateListener(anim -> bar.setScaleY((float) anim.getAnimatedValue()));
            return animator;
        }
    }
}
