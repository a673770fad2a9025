/*
 * A ListView that accepts only a prodSectionListAdapter and acts as a nested-scrolling child, so
 * an enclosing nested-scrolling parent can take part in vertical drags. onTouchEvent offers each
 * drag to the parent before and after the list scrolls. It keeps a running window offset so touch
 * coordinates stay consistent while the list itself moves on screen. onScroll passes the first
 * visible row to the adapter, which updates section views and the floating title. Every
 * constructor calls commonInitialisation, which creates mChildHelper before any nested-scrolling
 * method can run.
 */
package com.lorsavan.martmanSunmart01;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

public class prodSectionListView extends ListView implements NestedScrollingChild {
    private View transparentView;
    private ProgressBar autoLoadProgress;

    public prodSectionListView(Context context, AttributeSet att, int style) {
        super(context, att, style);
        commonInitialisation();
    }

    public prodSectionListView(Context context, AttributeSet att) {
        super(context, att);
        commonInitialisation();
    }

    public prodSectionListView(Context context) {
        super(context, null);
        commonInitialisation();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, which delegates to it.
     */
    protected final void commonInitialisation() {
        setVerticalFadingEdgeEnabled(false);
        setFadingEdgeLength(0);
        mChildHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Has the AbsListView.OnScrollListener signature, but this class does not register itself as a
     * listener, so it runs only when other code calls it. When headers or footers are present,
     * getAdapter returns a HeaderViewListAdapter, which is unwrapped to reach the section adapter.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        prodSectionListAdapter adapter;
        ListAdapter listAdapter = getAdapter();
        if (listAdapter instanceof HeaderViewListAdapter) {
            adapter = (prodSectionListAdapter)((HeaderViewListAdapter) listAdapter).getWrappedAdapter();
        } else {
            adapter = (prodSectionListAdapter)getAdapter();
        }
        if(adapter != null){
            adapter.makeSectionInvisibleIfFirstInList(firstVisibleItem);
        }
    }

    /**
     * Rejects any non-null adapter that is not a prodSectionListAdapter, so the casts in onScroll
     * hold. The parent check runs after super.setAdapter, so the adapter is already installed when
     * the IllegalStateException is thrown.
     */
    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter clears the list.
        if (adapter != null && !(adapter instanceof prodSectionListAdapter))
            throw new IllegalArgumentException("The adapter needds to be of type "
                    + prodSectionListAdapter.class + " and is " + adapter.getClass());
        super.setAdapter(adapter);
        if (!(getParent() instanceof FrameLayout)) {
            throw new IllegalStateException("Section List should have FrameLayout as parent!");
        }

    }


    private NestedScrollingChildHelper mChildHelper;
    /**
     * Y of the previous touch event, in the offset-adjusted coordinates of the event copy.
     */
    private int mLastY;
    private final int[] mScrollOffset = new int[2];
    private final int[] mScrollConsumed = new int[2];
    /**
     * Total distance the view has moved in its window through nested scrolling since the last
     * ACTION_DOWN. It is added to every event so y stays in the coordinates the drag began in.
     */
    private int mNestedOffsetY;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        // Works on a copy so the offsets applied below leave the caller's event unchanged.
        final MotionEvent eventCopy = MotionEvent.obtain(event);

        final int action = MotionEventCompat.getActionMasked(eventCopy);

        if (action == MotionEvent.ACTION_DOWN) {
            mNestedOffsetY = 0;
        }
        eventCopy.offsetLocation(0, mNestedOffsetY);
        int y = (int) eventCopy.getY();
        int dy = 0;

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up. The parent gets first claim: if mLastY
                // is 500 and y is 480, dy is 20, and when the parent consumes 8, only 12 is
                // reported as unconsumed after the list scrolls.
                dy = mLastY - y;
                // Start processing scroll before ListView
                if (dispatchNestedPreScroll(0, dy, mScrollConsumed, mScrollOffset)) {
                    dy -= mScrollConsumed[1];
                    mLastY = y - mScrollOffset[1];
                    eventCopy.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                } else {
                    mLastY = y;
                }
                // The list scrolls with the adjusted copy, between the pre-scroll and post-scroll
                // dispatches.
                returnValue = super.onTouchEvent(eventCopy);
                // Process scroll after ListView
                if (dispatchNestedScroll(0, mScrollOffset[1], 0, dy, mScrollOffset)) {
                    eventCopy.offsetLocation(0, mScrollOffset[1]);
                    mNestedOffsetY += mScrollOffset[1];
                    mLastY -= mScrollOffset[1];
                }
                break;

            // A new gesture resets mNestedOffsetY above and records the starting y before opening
            // a vertical nested scroll.
            case MotionEvent.ACTION_DOWN:
                returnValue = super.onTouchEvent(eventCopy);
                mLastY = y;
                // Start a new nested scroll
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_CANCEL:
                returnValue = super.onTouchEvent(eventCopy);
                stopNestedScroll();
                break;

            // UP, like CANCEL, ends the nested scroll after the list has handled the event.
            // Actions with no case here are not passed to ListView, and the method returns false
            // for them.
            case MotionEvent.ACTION_UP:
                // start fling at current velocity
                returnValue = super.onTouchEvent(eventCopy);
                stopNestedScroll();

        }
        return returnValue;
    }

    // NestedScrollingChild
    public void setNestedScrollingEnabled(boolean enabled) {
        mChildHelper.setNestedScrollingEnabled(enabled);
    }

    public boolean isNestedScrollingEnabled() {
        return mChildHelper.isNestedScrollingEnabled();
    }

    public boolean startNestedScroll(int axes) {
        return mChildHelper.startNestedScroll(axes);
    }

    public void stopNestedScroll() {
        mChildHelper.stopNestedScroll();
    }

    public boolean hasNestedScrollingParent() {
        return mChildHelper.hasNestedScrollingParent();
    }

    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed,
                                        int dyUnconsumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed,
                offsetInWindow);
    }

    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return mChildHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return mChildHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return mChildHelper.dispatchNestedPreFling(velocityX, velocityY);
    }



}
