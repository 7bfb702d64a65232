/*
 * Callers reach the header through PullToRefreshBase.getLoadingLayoutProxy; the pull, release and
 * refreshing labels are shown as the header's state changes.
 */
package com.handmark.pulltorefresh.library;

import android.graphics.drawable.Drawable;

/**
 * The pull-to-refresh header's labels, images and background.
 */
public interface ILoadingLayout {

    void setLastUpdatedLabel(CharSequence label);

    void setLoadingDrawable(Drawable drawable);

    void setArrowDrawable(Drawable drawable);

    void setBackground(Drawable background);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
