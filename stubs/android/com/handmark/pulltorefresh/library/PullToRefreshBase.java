// Stand-in for PullToRefresh's PullToRefreshBase: a list whose pull at the top calls onPullDownToRefresh and whose scroll to the end calls onPullUpToRefresh.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

    public enum Mode {
        /**
         * Only these four modes exist here; the PullToRefresh library also has
         * MANUAL_REFRESH_ONLY.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean start() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean end() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    public interface OnRefreshListener2<V extends AbsListView> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    final LoadingLayout header;
    final LoadingLayout footer;
    private final T refreshableView;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener2<T> listener;
    private boolean refreshing;
    private boolean pulling;
    private float downY;

    public PullToRefreshBase(Context context) {
        this(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        header = new LoadingLayout(context, "下拉刷新");
        footer = new LoadingLayout(context, "上拉加载更多");
        refreshableView = createRefreshableView(context, attrs);
        addRefreshableView(refreshableView);
        refreshableView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                // A pull-up refresh here starts as soon as a scroll comes to rest with the last
                // item fully in view, with no drag past the end, whereas the PullToRefresh library
                // waits for the user to pull beyond the end and release.
                if (state == SCROLL_STATE_IDLE && mode.end() && !refreshing && isAtEnd()) {
                    startRefresh(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Places the list with its header above and footer below. */
    protected void addRefreshableView(T view) {
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        this.listener = listener;
    }

    public void setAdapter(ListAdapter adapter) {
        refreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        refreshableView.setOnItemClickListener(l);
    }

    /** Both the header's and the footer's texts. */
    public ILoadingLayout getLoadingLayoutProxy() {
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                header.setLastUpdatedLabel(label);
                footer.setLastUpdatedLabel(label);
            }

            @Override
            public void setHeadTextColor(int color) {
                header.setHeadTextColor(color);
                footer.setHeadTextColor(color);
            }

            @Override
            public void setSubHeadTextColor(int color) {
                header.setSubHeadTextColor(color);
                footer.setSubHeadTextColor(color);
            }
        };
    }

    /** Enters the refreshing state; only with doScroll is the header shown and onPullDownToRefresh called. */
    public void setRefreshing(boolean doScroll) {
        if (doScroll) {
            startRefresh(true);
        } else {
            refreshing = true;
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void onRefreshComplete() {
        // Both indicators collapse at once here, while the PullToRefresh library scrolls the
        // header or footer back with an animation.
        refreshing = false;
        header.reset();
        footer.reset();
    }

    private void startRefresh(boolean fromStart) {
        refreshing = true;
        (fromStart ? header : footer).showRefreshing();
        if (listener != null) {
            if (fromStart) {
                listener.onPullDownToRefresh(this);
            } else {
                listener.onPullUpToRefresh(this);
            }
        }
    }

    private boolean isAtStart() {
        T v = refreshableView;
        return v.getChildCount() == 0 || (v.getFirstVisiblePosition() == 0 && v.getChildAt(0).getTop() >= v.getPaddingTop());
    }

    private boolean isAtEnd() {
        T v = refreshableView;
        int count = v.getAdapter() == null ? 0 : v.getAdapter().getCount();
        return count > 0 && v.getLastVisiblePosition() >= count - 1
                && v.getChildAt(v.getChildCount() - 1).getBottom() <= v.getHeight() - v.getPaddingBottom();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Touch only tracks a pull at the start here; PULL_FROM_END is driven by the scroll
        // listener in the constructor, not by a drag gesture.
        if (!mode.start() || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop && isAtStart()) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return false;
        }
        float dy = Math.max(0, (ev.getY() - downY) / 2);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                header.pull((int) dy);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && header.isPastThreshold((int) dy)) {
                    startRefresh(true);
                } else {
                    header.reset();
                }
                return true;
            default:
                return true;
        }
    }

    /** Pull indicator: a state line and a last-updated line; no height when idle. */
    static class LoadingLayout extends FrameLayout implements ILoadingLayout {
        private final LinearLayout inner;
        private final TextView head;
        private final TextView subHead;
        private final String idleText;
        private final int threshold;

        LoadingLayout(Context context, String idleText) {
            super(context);
            this.idleText = idleText;
            float dp = context.getResources().getDisplayMetrics().density;
            threshold = (int) (60 * dp);
            inner = new LinearLayout(context);
            inner.setOrientation(VERTICAL);
            inner.setGravity(Gravity.CENTER);
            head = new TextView(context);
            subHead = new TextView(context);
            subHead.setTextSize(12);
            subHead.setVisibility(GONE);
            inner.addView(head);
            inner.addView(subHead);
            addView(inner, new LayoutParams(LayoutParams.MATCH_PARENT, threshold));
            reset();
        }

        void pull(int dy) {
            inner.setVisibility(VISIBLE);
            inner.getLayoutParams().height = Math.max(1, dy);
            head.setText(isPastThreshold(dy) ? "释放立即刷新" : idleText);
            inner.requestLayout();
        }

        boolean isPastThreshold(int dy) {
            return dy >= threshold;
        }

        void showRefreshing() {
            inner.setVisibility(VISIBLE);
            inner.getLayoutParams().height = threshold;
            head.setText("正在加载…");
            inner.requestLayout();
        }

        void reset() {
            inner.setVisibility(GONE);
            head.setText(idleText);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            subHead.setText(label);
            subHead.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
        }

        @Override
        public void setHeadTextColor(int color) {
            head.setTextColor(color);
        }

        @Override
        public void setSubHeadTextColor(int color) {
            subHead.setTextColor(color);
        }
    }
}
