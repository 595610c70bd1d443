package com.dordanor.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.dordanor.core.UIUtil;
import com.dordanor.ui.activities.interfaces.SetViewPagerScrollableInterface;

/**
 * Shares one gesture between itself and a PausableDirectionalViewPager. setViewPager,
 * setScrollableViewPagerInterface and setActivity must all be called before touches arrive,
 * because the touch paths use them without null checks.
 */
public class PausableScollView extends ScrollView {
    private final String TAG = PausableScollView.class.getName();
    protected SetViewPagerScrollableInterface mSetViewPagerScrollableInterface;
    protected PausableDirectionalViewPager mPausableDirectionalViewPager;
    protected Activity mActivity;
    private GestureDetector mFlingDetector;

    // this is the y axis that was last recorded
    protected float lastY = 0;
    /**
     * Once true, the rest of the gesture goes to the pager; only a DOWN clears it.
     */
    protected boolean sentToViewPager = false;
    /**
     * Whether the event being dispatched has already gone to the pager from onTouchEvent.
     */
    private boolean eventSentToViewPager = false;
    protected int actionsSinceDown = 0;
    protected float distanceTraveled = 0;

    public PausableScollView(Context context) {
        super(context);
        mFlingDetector = new GestureDetector(context, new FlingGestureDetector());
    }

    public PausableScollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFlingDetector = new GestureDetector(context, new FlingGestureDetector());
    }

    public PausableScollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFlingDetector = new GestureDetector(context, new FlingGestureDetector());
    }

    class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            try {
                // Flings slower than 100 px/s are ignored; faster ones scroll at half speed with
                // the sign flipped, e.g. velocityY 3000 gives fling(-1500). Returning false leaves
                // the event unconsumed.
                if (Math.abs(velocityY) > 100) {
                    fling(-(int) Math.floor(velocityY / 2));
                }
            } catch (Exception e) {
                // nothing
            }
            return false;
        }
    }

    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        boolean eventWasHandledInIntercept = true;
        final int action = event.getAction();
        switch (action) {
            // DOWN is always intercepted and returns before captureIntercept runs, so lastY and
            // the distance are not touched here.
            case MotionEvent.ACTION_DOWN: {
                actionsSinceDown = 0;
                // set the cursor on the view pager as well.
                mPausableDirectionalViewPager.setupActivePointerId(event);
                return eventWasHandledInIntercept;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mPausableDirectionalViewPager.invalidateActivePointerId();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                mPausableDirectionalViewPager.setupActivePointerId(event);
                break;
            }
        }

        // captureIntercept updates lastY and distanceTraveled, so each extra call per event shifts
        // later decisions.
        if (captureIntercept(event)) {
            mSetViewPagerScrollableInterface.updateViewPagerScrollable(false);
            eventWasHandledInIntercept = super.onInterceptTouchEvent(event);
        } else {
            mSetViewPagerScrollableInterface.updateViewPagerScrollable(true);
            eventWasHandledInIntercept = false;
        }
        return eventWasHandledInIntercept;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventWasHandled = true;
        // relay the touch event to our gesture detector
        mFlingDetector.onTouchEvent(event);

        // see if there is a finger down and reset our viewpager distribution
        // flag
        resetSentToViewPager(event);
        final int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                actionsSinceDown = 0;
                distanceTraveled = 0;
                // set the cursor on the view pager as well.
                mPausableDirectionalViewPager.setupActivePointerId(event);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                mPausableDirectionalViewPager.invalidateActivePointerId();
                // UP and CANCEL reach the break below; MOVE only counts.
                distanceTraveled = 0;
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                actionsSinceDown++;
            }
        }
        // Once the gesture belongs to the pager, this view stops scrolling until the next DOWN.
        if (captureIntercept(event) && !sentToViewPager) {
            mSetViewPagerScrollableInterface.updateViewPagerScrollable(false);
            eventWasHandled = super.onTouchEvent(event);

            // if we didn't handle the event forward it to the view pager.
            if (!eventWasHandled) {
                eventWasHandled = false;
                sendTouchEventToPager(event);
            }

        } else {
            mSetViewPagerScrollableInterface.updateViewPagerScrollable(true);
            eventWasHandled = false;
            sendTouchEventToPager(event);
        }
        return eventWasHandled;
    }

    private void calculateDistanceTraveled(float y) {
        // Sums absolute vertical travel, so back-and-forth motion adds up: 100 px down then 100 px
        // up gives 200.
        distanceTraveled += Math.abs(y - lastY);
    }

    /**
     * From the third move onward, a gesture with under 200 px of summed travel goes to the pager.
     * With 3 moves, 150 px qualifies and 250 px does not.
     */
    private boolean sendTouchEventToPager(MotionEvent ev) {
        boolean result = false;
        // once routed to the view pager, keep sending the rest of the gesture there.
        if (sentToViewPager || (actionsSinceDown > 2 && distanceTraveled < 200)) {
            sentToViewPager = true;
            eventSentToViewPager = true;
            result = mPausableDirectionalViewPager.onTouchEvent(ev);
        }
        return result;
    }

    // always report the event as dispatched.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Clearing the flag before dispatch lets a new DOWN start undecided.
        resetSentToViewPager(ev);
        eventSentToViewPager = false;

        // forward to the view pager if it wasn't consumed here or the gesture
        // already belongs to the view pager, unless onTouchEvent already forwarded it.
        if ((!super.dispatchTouchEvent(ev) || sentToViewPager) && !eventSentToViewPager) {
            sendTouchEventToPager(ev);
        }

        return true;
    }

    public void setScrollableViewPagerInterface(
            SetViewPagerScrollableInterface svpsi) {
        mSetViewPagerScrollableInterface = svpsi;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    public void setViewPager(PausableDirectionalViewPager mPausableDirectionalViewPager) {

        // Hands the pager this view's fling detector so that flings on the pager scroll this view.
        this.mPausableDirectionalViewPager = mPausableDirectionalViewPager;
        mPausableDirectionalViewPager.setFlingGestureDetector(mFlingDetector);
    }

    private void resetSentToViewPager(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            sentToViewPager = false;
        }
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY);
    }

    /**
     * Decides whether the scroll view should handle the event, based on its
     * scroll position and the direction of the movement.
     */
    private boolean captureIntercept(MotionEvent ev) {
        boolean result = false;

        // get the raw value of the Y axis.
        float newY = ev.getRawY();

        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // set the cursor on the view pager as well.
                mPausableDirectionalViewPager.setupActivePointerId(ev);
                break;
            }
            case MotionEvent.ACTION_UP: {
                mPausableDirectionalViewPager.invalidateActivePointerId();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                calculateDistanceTraveled(newY);
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                mPausableDirectionalViewPager.invalidateActivePointerId();
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                mPausableDirectionalViewPager.setupActivePointerId(ev);
                break;
            }
            default: {
            }
            break;
        }

        // size of the entire screen
        Point screenSize = UIUtil.getScreenSize(mActivity);

        // size of the total height of the view elements in the scroll view
        // (ALL OF THEM)
        int height = getChildAt(0).getHeight();

        int sh = screenSize.y;

        // threshold for defining a "bottom"
        int heightNormal = 0;

        // see where the scroll is in comparison to the total height
        int scrollY = getScrollY();

        // comparison variables for determining the full height space available
        // on the device for the scrollable container.
        int scrollHeight = getHeight();
        // How far the content can scroll, e.g. a 2000 px child in a 1200 px view gives 800.
        int delta2 = height - scrollHeight;

        // At the top with the finger moving down, the event goes to the pager. A lastY of 0 counts
        // as no previous sample, so a real raw Y of 0 is treated the same way.
        boolean bottom1 = (getScrollY() == 0 && newY > lastY && lastY != 0);
        // Keeps the event while there is scrollable content past the current scrollY, except on
        // UP.
        boolean bottom2 = (delta2 > heightNormal && delta2 > scrollY) && ev.getAction() != MotionEvent.ACTION_UP;
        // Moving down while scrolled away from the top keeps the event here.
        boolean bottom3 = lastY < newY && getScrollY() > 0;
        // bottom1 is checked first, so a downward drag at the top goes to the pager even when
        // bottom2 holds. Every branch records newY as lastY.
        if (bottom1) {
            result = false;

            // reset last Y position.
            lastY = newY;
        } else if (bottom2) {
            lastY = newY;
            result = true;
        } else if (bottom3) {
            lastY = newY;
            result = true;
        } else {
            lastY = newY;
        }

        return result;
    }
}
