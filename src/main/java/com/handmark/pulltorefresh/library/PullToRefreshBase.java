/*
 * Stacks a header above a subclass-made view in a vertical LinearLayout and runs a four-state
 * machine: reset, pull to refresh, release to refresh and refreshing. Touch handling starts a drag
 * only on a downward move past the touch slop while the subclass reports the view at its start.
 * The finger's travel, divided by FRICTION, becomes the header height. setState alone changes the
 * state: it sizes the header, sets its label and image, and on refreshing calls the listener.
 * Subclasses supply the view and the readiness checks, and may save extra state through the onPtr
 * hooks.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A header above a refreshable view T. Pulling T down from its start shows the header; letting go
 * past the header's height starts a refresh, which lasts until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START
    }

    public enum AnimationStyle {
        ROTATE
    }

    public enum Orientation {
        VERTICAL
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /**
     * Finger travel is divided by this, so a 240 px pull makes a header 120 px tall.
     */
    private static final float FRICTION = 2.0f;
    /**
     * Header height in dp while refreshing, and also the pull needed to reach the release state;
     * headerSize turns it into pixels.
     */
    private static final int HEADER_DP = 60;
    /**
     * Key of the LinearLayout's own saved state inside the Bundle that onSaveInstanceState
     * returns.
     */
    private static final String STATE_SUPER = "ptr_super";

    /**
     * The values kept in mState.
     */
    private static final int STATE_RESET = 0;
    private static final int STATE_PULL_TO_REFRESH = 1;
    private static final int STATE_RELEASE_TO_REFRESH = 2;
    private static final int STATE_REFRESHING = 3;

    protected T mRefreshableView;
    private LoadingLayout mHeader;
    private Mode mMode;
    private int mState = STATE_RESET;
    /**
     * When false, every touch during a refresh is taken and dropped, so the content cannot scroll.
     */
    private boolean mScrollingWhileRefreshing = false;
    private boolean mIsBeingDragged = false;
    /**
     * Where the last ACTION_DOWN landed; drag distances are measured from here.
     */
    private float mInitialX, mInitialY;
    private int mTouchSlop;
    private OnRefreshListener<T> mOnRefreshListener;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        super(context);
        init(context, null, mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context);
        init(context, null, mode);
    }

    private void init(Context context, AttributeSet attrs, Mode mode) {
        setOrientation(VERTICAL);
        mMode = mode;
        // Pixels a finger must move before a move can count as a drag.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mHeader = new LoadingLayout(context);
        // Called from the constructor, before a subclass's own field initializers have run, so the
        // subclass method must not rely on its fields.
        mRefreshableView = createRefreshableView(context, attrs);
        // The header starts 0 tall. super.addView puts both children on this layout itself, header
        // first, so it sits above the content.
        super.addView(mHeader, -1, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        super.addView(mRefreshableView, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Puts the pull label and arrow on the header from the start.
        setState(STATE_RESET);
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    /**
     * Children that a layout gives this view go into the refreshable view.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The header and the refreshable view stay on this layout; any other child goes into the
        // refreshable view when that is a ViewGroup, as ScrollView is.
        if (mRefreshableView instanceof ViewGroup && child != mHeader && child != mRefreshableView) {
            ((ViewGroup) mRefreshableView).addView(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    public final T getRefreshableView() {
        return mRefreshableView;
    }

    /**
     * Both flags are ignored; there is only one header, so every call returns it.
     */
    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        return mHeader;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        mOnRefreshListener = listener;
    }

    public final Mode getCurrentMode() {
        return mMode;
    }

    public final void setMode(Mode mode) {
        mMode = mode;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        mScrollingWhileRefreshing = allowScrollingWhileRefreshing;
    }

    public final boolean isRefreshing() {
        return mState == STATE_REFRESHING;
    }

    /**
     * Starts a refresh from code, whatever the mode.
     */
    public final void setRefreshing() {
        // A refresh already running is not restarted, so the listener is called once per refresh.
        if (!isRefreshing()) {
            setState(STATE_REFRESHING);
        }
    }

    public final void onRefreshComplete() {
        // Only a running refresh is ended; in any other state the header is left as the drag has
        // it.
        if (isRefreshing()) {
            setState(STATE_RESET);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // In DISABLED mode every touch passes to the content.
        if (mMode == Mode.DISABLED) {
            return false;
        }
        // During a refresh, touches are taken unless scrolling is allowed, in which case they go
        // on to the content.
        if (isRefreshing()) {
            return !mScrollingWhileRefreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears any old drag and records the start point for startDragging.
                mInitialX = event.getX();
                mInitialY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                startDragging(event);
                break;
        }
        // Once a drag starts, returning true takes the rest of the gesture from the content, so
        // later moves come to onTouchEvent.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mMode == Mode.DISABLED) {
            return false;
        }
        if (isRefreshing()) {
            return !mScrollingWhileRefreshing;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mInitialX = event.getX();
                mInitialY = event.getY();
                // The down event is taken only when the content is at its start, so only then do
                // later moves of the gesture reach this method.
                return isReadyForPullStart();
            case MotionEvent.ACTION_MOVE:
                startDragging(event);
                if (mIsBeingDragged) {
                    // Upward travel counts as 0. At density 2 the header size is 120 px; a finger
                    // 300 px below the start gives 150, which is at least 120, so the state
                    // becomes release to refresh.
                    int distance = Math.round(Math.max(0, event.getY() - mInitialY) / FRICTION);
                    setHeaderHeight(distance);
                    int state = distance >= headerSize() ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH;
                    // setState runs only on a change, so the label and image are not reset on
                    // every move.
                    if (state != mState) {
                        setState(state);
                    }
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsBeingDragged) {
                    mIsBeingDragged = false;
                    // Letting go in the release state starts a refresh; letting go short of it
                    // resets the header to height 0.
                    setState(mState == STATE_RELEASE_TO_REFRESH ? STATE_REFRESHING : STATE_RESET);
                    return true;
                }
                break;
        }
        return false;
    }

    private void startDragging(MotionEvent event) {
        float dy = event.getY() - mInitialY;
        // A drag needs the content at its start and a move that is downward, longer than the slop
        // and more vertical than sideways. With a slop of 16, a move 20 down and 30 sideways does
        // not start one.
        if (!mIsBeingDragged && isReadyForPullStart() && dy > mTouchSlop && dy > Math.abs(event.getX() - mInitialX)) {
            mIsBeingDragged = true;
        }
    }

    private int headerSize() {
        // For example, 60 dp at density 3 is 180 px.
        return Math.round(HEADER_DP * getResources().getDisplayMetrics().density);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = mHeader.getLayoutParams();
        params.height = height;
        mHeader.setLayoutParams(params);
        // A height of 0 also hides the header, so it takes no space.
        mHeader.setVisibility(height > 0 ? VISIBLE : GONE);
    }

    private void setState(int state) {
        // mState is set before the listener runs, so a listener may call onRefreshComplete
        // directly and still find isRefreshing true.
        mState = state;
        switch (state) {
            case STATE_RESET:
                setHeaderHeight(0);
                mHeader.show(mHeader.mPullLabel, mHeader.mArrowDrawable, 0);
                break;
            case STATE_PULL_TO_REFRESH:
                mHeader.show(mHeader.mPullLabel, mHeader.mArrowDrawable, 0);
                break;
            case STATE_RELEASE_TO_REFRESH:
                // The arrow is turned 180 degrees from its pull position to mark that letting go
                // will refresh.
                mHeader.show(mHeader.mReleaseLabel, mHeader.mArrowDrawable, 180);
                break;
            case STATE_REFRESHING:
                // The header snaps to its full size, however far the finger went.
                setHeaderHeight(headerSize());
                mHeader.show(mHeader.mRefreshingLabel, mHeader.mLoadingDrawable, 0);
                if (mOnRefreshListener != null) {
                    mOnRefreshListener.onRefresh(this);
                }
                break;
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // Subclass state shares this Bundle with the LinearLayout's own state, which is stored
        // under STATE_SUPER.
        onPtrSaveInstanceState(bundle);
        bundle.putParcelable(STATE_SUPER, super.onSaveInstanceState());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // A state that is not a Bundle was not saved by this class and goes straight to
        // LinearLayout.
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable(STATE_SUPER));
            onPtrRestoreInstanceState(bundle);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    protected void onPtrSaveInstanceState(Bundle saveState) {
    }

    protected void onPtrRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The header: an arrow or loading image beside the state label and the last-updated label.
     */
    private static class LoadingLayout extends LinearLayout implements ILoadingLayout {
        private final ImageView mImage;
        private final TextView mLabel;
        private final TextView mSubLabel;
        /**
         * The labels start empty, so the header shows no text until the setters are called.
         */
        private CharSequence mPullLabel = "";
        private CharSequence mReleaseLabel = "";
        private CharSequence mRefreshingLabel = "";
        private Drawable mArrowDrawable;
        private Drawable mLoadingDrawable;

        LoadingLayout(Context context) {
            super(context);
            setGravity(Gravity.CENTER);
            mImage = new ImageView(context);
            mArrowDrawable = context.getResources().getDrawable(R.drawable.arrow_down);
            mLoadingDrawable = context.getResources().getDrawable(R.drawable.loading);
            addView(mImage);
            LinearLayout labels = new LinearLayout(context);
            labels.setOrientation(VERTICAL);
            labels.setGravity(Gravity.CENTER_HORIZONTAL);
            mLabel = new TextView(context);
            mSubLabel = new TextView(context);
            labels.addView(mLabel);
            labels.addView(mSubLabel);
            addView(labels);
        }

        /**
         * rotation is in degrees and is applied to whichever image is passed in.
         */
        void show(CharSequence label, Drawable image, float rotation) {
            mLabel.setText(label);
            mImage.setImageDrawable(image);
            mImage.setRotation(rotation);
        }

        @Override
        public void setLastUpdatedLabel(CharSequence label) {
            mSubLabel.setText(label);
        }

        /**
         * This setter and the ones below only store the value; the header shows it at the next
         * setState through show.
         */
        @Override
        public void setLoadingDrawable(Drawable drawable) {
            mLoadingDrawable = drawable;
        }

        @Override
        public void setArrowDrawable(Drawable drawable) {
            mArrowDrawable = drawable;
        }

        @Override
        public void setPullLabel(CharSequence pullLabel) {
            mPullLabel = pullLabel;
        }

        @Override
        public void setRefreshingLabel(CharSequence refreshingLabel) {
            mRefreshingLabel = refreshingLabel;
        }

        @Override
        public void setReleaseLabel(CharSequence releaseLabel) {
            mReleaseLabel = releaseLabel;
        }
    }
}
