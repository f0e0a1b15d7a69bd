// Stand-in for pager2banner's Banner: a looping, self-advancing page strip over a RecyclerView with an IndicatorView.
package com.to.aboomy.pager2banner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The user's adapter is wrapped with one extra page at each end (the last page before the first,
 * the first after the last), so adapter positions of real pages start at 1.
 */
public class Banner extends FrameLayout {
    private static final long INTERVAL = 3000;
    private final RecyclerView pager;
    private final LinearLayoutManager layoutManager;
    private IndicatorView indicator;
    private RecyclerView.Adapter inner;
    private int page = 1;
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (realCount() > 1) {
                pager.smoothScrollToPosition(page + 1);
                postDelayed(this, INTERVAL);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        pager = new RecyclerView(context);
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        pager.setLayoutManager(layoutManager);
        new PagerSnapHelper().attachToRecyclerView(pager);
        pager.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int state) {
                if (state == RecyclerView.SCROLL_STATE_IDLE) {
                    int p = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (p != RecyclerView.NO_POSITION) {
                        select(p);
                    }
                } else if (state == RecyclerView.SCROLL_STATE_DRAGGING) {
                    removeCallbacks(advance);
                    postDelayed(advance, INTERVAL);
                }
            }
        });
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Banner setIndicator(IndicatorView indicator) {
        if (this.indicator != null) {
            removeView(this.indicator);
        }
        this.indicator = indicator;
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
        addView(indicator, lp);
        return this;
    }

    public Banner setAdapter(RecyclerView.Adapter adapter) {
        inner = adapter;
        pager.setAdapter(new LoopAdapter());
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                pager.getAdapter().notifyDataSetChanged();
                select(1);
                pager.scrollToPosition(1);
            }
        });
        select(1);
        pager.scrollToPosition(realCount() > 1 ? 1 : 0);
        return this;
    }

    private int realCount() {
        return inner == null ? 0 : inner.getItemCount();
    }

    /** Lands on position p; the extra end pages jump to the real page they copy. */
    private void select(int p) {
        int n = realCount();
        if (n > 1 && p == 0) {
            p = n;
            pager.scrollToPosition(p);
        } else if (n > 1 && p == n + 1) {
            p = 1;
            pager.scrollToPosition(p);
        }
        page = p;
        if (indicator != null) {
            indicator.setCount(n);
            indicator.setCurrent(n > 1 ? p - 1 : 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        removeCallbacks(advance);
        postDelayed(advance, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(advance);
        super.onDetachedFromWindow();
    }

    @SuppressWarnings("unchecked")
    private class LoopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private int real(int position) {
            int n = realCount();
            return n > 1 ? (position - 1 + n) % n : position;
        }

        @Override
        public int getItemCount() {
            int n = realCount();
            return n > 1 ? n + 2 : n;
        }

        @Override
        public int getItemViewType(int position) {
            return inner.getItemViewType(real(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = inner.onCreateViewHolder(parent, viewType);
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            inner.onBindViewHolder(holder, real(position));
        }
    }
}
