/*
 * Supplies a plain ScrollView as the refreshable view and reports it ready to pull only when
 * scrolled to the top. The end check compares the scroll offset with the first child's height
 * minus the ScrollView's own height.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that refreshes on a pull from its top. The children given in a layout go into the
 * ScrollView.
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

    public PullToRefreshScrollView(Context context) {
        super(context);
    }

    public PullToRefreshScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
        return new ScrollView(context);
    }

    @Override
    protected boolean isReadyForPullStart() {
        // Only at scroll offset 0 does a downward drag show the header; anywhere else the
        // ScrollView scrolls.
        return mRefreshableView.getScrollY() == 0;
    }

    @Override
    protected boolean isReadyForPullEnd() {
        // With no child, the end counts as reached. A 1000 px child in a 400 px view is at its end
        // from offset 600.
        return mRefreshableView.getChildCount() == 0
                || mRefreshableView.getScrollY() >= mRefreshableView.getChildAt(0).getHeight() - mRefreshableView.getHeight();
    }
}
