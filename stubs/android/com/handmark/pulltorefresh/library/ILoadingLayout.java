// Stand-in for PullToRefresh's ILoadingLayout (fork with text colours): the texts of the pull indicator.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    void setLastUpdatedLabel(CharSequence label);

    void setHeadTextColor(int color);

    void setSubHeadTextColor(int color);
}
