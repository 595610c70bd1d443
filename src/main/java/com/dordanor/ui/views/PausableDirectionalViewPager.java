/*
 * Extends a directional view pager so that paging can be switched off and touches can be shared
 * with a scroll view inside a page. When the scroll-child flag is set, the pager lets the down and
 * first move of each gesture pass without intercepting, and it reroutes dispatch to the scroll
 * view found by id. It also feeds touches to an injected gesture detector. Outside code sets the
 * flags and the detector through the setters.
 */
package com.dordanor.ui.views;

import android.content.Context;
import android.support.v4.view.DirectionalViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.dordanor.R;

/**
 * The view pagers base preference is to intercept touches that it uses. For us,
 * this means that every motion that happens on any child views must be sent to
 * the view pager as well.
 */
public class PausableDirectionalViewPager extends DirectionalViewPager {
    private final String TAG = PausableDirectionalViewPager.class.getName();

    protected boolean pagingEnabled = true;
    protected boolean viewContainsScrollViewChild = false;
    /**
     * Counts moves since the last down, and only the value 1 is tested.
     */
    protected int actionsSinceDown = 0;

    /**
     * The gesture detector is injected through the setter and stays null until then; onTouchEvent
     * skips it while it is null.
     */
    private GestureDetector mFlingGestureDetector;

    public PausableDirectionalViewPager(Context context) {
        super(context);
    }

    public PausableDirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean interceptWasHandled = false;
        // With a scroll child, the down and the first move are never intercepted, so the child
        // sees the gesture start; from the second move on, events fall through to the normal
        // intercept check.
        if (viewContainsScrollViewChild) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    actionsSinceDown = 0;
                    return interceptWasHandled;
                }
                case MotionEvent.ACTION_MOVE: {
                    actionsSinceDown++;
                    if (actionsSinceDown == 1) {
                        return interceptWasHandled;
                    }
                }
            }
        }
        // With paging off, nothing is intercepted, so children receive every event.
        if (pagingEnabled) {
            interceptWasHandled = super.onInterceptTouchEvent(event);
        }

        return interceptWasHandled;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean result = false;
        try {
            if (pagingEnabled && !viewContainsScrollViewChild) {
                result = super.dispatchTouchEvent(ev);
            } else {
                // If no view has this id, the null result throws, as does a wrong cast, and the
                // catch below falls back to the pager's own dispatch.
                PausableScollView sv = (PausableScollView) findViewById(R.id.sale_section_scrollview);
                result = sv.dispatchTouchEvent(ev);

            }
        } catch (Exception e) {
            result = super.dispatchTouchEvent(ev);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // This stays true if anything below throws, so a failing event is still reported as
        // consumed.
        boolean eventState = true;
        try {
            // The detector runs before the paging check, so it sees events even while paging is
            // off.
            if (viewContainsScrollViewChild && mFlingGestureDetector != null) {
                mFlingGestureDetector.onTouchEvent(event);
            }
            // With paging off, the event is reported as unhandled so it can propagate elsewhere.
            eventState = pagingEnabled ? super.onTouchEvent(event) : false;
        } catch (Exception e) {
        }

        return eventState;
    }

    public void setPagingEnabled(boolean pageEnabled) {
        this.pagingEnabled = pageEnabled;
    }

    public void setViewContainsScrollViewChild(boolean value) {
        this.viewContainsScrollViewChild = value;
    }

    public void setFlingGestureDetector(GestureDetector flingGestureDetector) {
        mFlingGestureDetector = flingGestureDetector;
    }
}
