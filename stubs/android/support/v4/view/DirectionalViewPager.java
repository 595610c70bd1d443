// Stand-in for DirectionalViewPager, the add-on to the support library's ViewPager that pages
// either horizontally or vertically. No Maven registry serves it, so this is own code written from
// its callers: it takes a support PagerAdapter and a ViewPager.OnPageChangeListener like
// ViewPager, pages horizontally by default and vertically after setOrientation(VERTICAL) (the
// values of LinearLayout.HORIZONTAL / VERTICAL), follows drags and flings along that axis and
// settles on a page. setupActivePointerId / invalidateActivePointerId let a child that forwards
// its touch events (a scroll view) hand the gesture over.
package android.support.v4.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;

public class DirectionalViewPager extends ViewGroup {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private static final int INVALID_POINTER = -1;
    private static final int MAX_SETTLE_DURATION = 600; // ms
    private static final int MIN_DISTANCE_FOR_FLING = 25; // dp
    private static final int OFFSCREEN_PAGES = 1;

    private static final Interpolator sInterpolator = new Interpolator() {
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    static class ItemInfo {
        Object object;
        int position;
    }

    private final ArrayList<ItemInfo> mItems = new ArrayList<ItemInfo>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mRestoredCurItem = -1;
    private Parcelable mRestoredAdapterState;
    private int mOrientation = HORIZONTAL;

    private Scroller mScroller;
    private boolean mInLayout;
    private boolean mFirstLayout = true;
    private boolean mPopulatePending;

    private boolean mIsBeingDragged;
    private boolean mIsUnableToDrag;
    private int mTouchSlop;
    private float mInitialMotion;
    private float mLastMotion;
    private float mLastMotionOther;
    private int mActivePointerId = INVALID_POINTER;
    private VelocityTracker mVelocityTracker;
    private int mMinimumVelocity;
    private int mMaximumVelocity;
    private int mFlingDistance;

    private ViewPager.OnPageChangeListener mOnPageChangeListener;
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            dataSetChanged();
        }
    };

    private final Runnable mSettleStep = new Runnable() {
        public void run() {
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                pageScrolled(getAxisScroll());
                if (!mScroller.isFinished()) {
                    postOnAnimation(this);
                    return;
                }
            }
            completeScroll();
        }
    };

    public DirectionalViewPager(Context context) {
        super(context);
        init(context);
    }

    public DirectionalViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setWillNotDraw(false);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        mScroller = new Scroller(context, sInterpolator);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        mFlingDistance = (int) (MIN_DISTANCE_FOR_FLING * context.getResources().getDisplayMetrics().density);
    }

    public void setOrientation(int orientation) {
        if (orientation != HORIZONTAL && orientation != VERTICAL) {
            throw new IllegalArgumentException("Only HORIZONTAL and VERTICAL are supported.");
        }
        if (orientation == mOrientation) {
            return;
        }
        completeScroll();
        mOrientation = orientation;
        scrollTo(0, 0);
        mFirstLayout = true;
        requestLayout();
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
            removeAllViews();
            mCurItem = 0;
            scrollTo(0, 0);
        }
        mAdapter = adapter;
        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mObserver);
            mPopulatePending = false;
            if (mRestoredCurItem >= 0) {
                mAdapter.restoreState(mRestoredAdapterState, getClass().getClassLoader());
                setCurrentItemInternal(mRestoredCurItem, false, true, 0);
                mRestoredCurItem = -1;
                mRestoredAdapterState = null;
            } else {
                populate();
            }
        }
        mFirstLayout = true;
        requestLayout();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setCurrentItem(int item) {
        setCurrentItemInternal(item, !mFirstLayout, false, 0);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false, 0);
    }

    /**
     * Takes over the pointer of the given event (its acting pointer) as the one that drives the
     * drag, as if this pager had seen the event go down itself.
     */
    public void setupActivePointerId(MotionEvent ev) {
        int index = ev.getActionIndex();
        mActivePointerId = ev.getPointerId(index);
        mInitialMotion = mLastMotion = getPrimary(ev, index);
        mLastMotionOther = getOther(ev, index);
    }

    /**
     * Forgets the pointer driving the drag; the next event must go down again.
     */
    public void invalidateActivePointerId() {
        mActivePointerId = INVALID_POINTER;
    }

    private boolean isVertical() {
        return mOrientation == VERTICAL;
    }

    private float getPrimary(MotionEvent ev, int index) {
        return isVertical() ? ev.getY(index) : ev.getX(index);
    }

    private float getOther(MotionEvent ev, int index) {
        return isVertical() ? ev.getX(index) : ev.getY(index);
    }

    private int getPageSize() {
        return isVertical() ? getHeight() : getWidth();
    }

    private int getAxisScroll() {
        return isVertical() ? getScrollY() : getScrollX();
    }

    private void scrollAxisTo(int pos) {
        if (isVertical()) {
            scrollTo(0, pos);
        } else {
            scrollTo(pos, 0);
        }
    }

    private void setScrollState(int newState) {
        if (mScrollState == newState) {
            return;
        }
        mScrollState = newState;
        if (mOnPageChangeListener != null) {
            mOnPageChangeListener.onPageScrollStateChanged(newState);
        }
    }

    void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, int velocity) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        if (!always && mCurItem == item && mItems.size() != 0) {
            return;
        }
        if (item < 0) {
            item = 0;
        } else if (item >= mAdapter.getCount()) {
            item = mAdapter.getCount() - 1;
        }
        final boolean dispatchSelected = mCurItem != item;
        mCurItem = item;
        populate();
        final int dest = getPageSize() * item;
        if (smoothScroll) {
            smoothScrollTo(dest, velocity);
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
        } else {
            if (dispatchSelected && mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(item);
            }
            completeScroll();
            scrollAxisTo(dest);
            pageScrolled(dest);
        }
    }

    private void smoothScrollTo(int dest, int velocity) {
        final int start = getAxisScroll();
        final int delta = dest - start;
        if (delta == 0) {
            completeScroll();
            return;
        }
        setScrollState(ViewPager.SCROLL_STATE_SETTLING);
        final int pageSize = Math.max(1, getPageSize());
        int duration;
        velocity = Math.abs(velocity);
        if (velocity > 0) {
            duration = 4 * Math.round(1000 * Math.abs((float) delta / velocity));
        } else {
            duration = (int) ((1 + (float) Math.abs(delta) / pageSize) * 100);
        }
        duration = Math.min(duration, MAX_SETTLE_DURATION);
        if (isVertical()) {
            mScroller.startScroll(0, start, 0, delta, duration);
        } else {
            mScroller.startScroll(start, 0, delta, 0, duration);
        }
        removeCallbacks(mSettleStep);
        postOnAnimation(mSettleStep);
    }

    private void completeScroll() {
        removeCallbacks(mSettleStep);
        if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
            mScroller.abortAnimation();
            int dest = isVertical() ? mScroller.getFinalY() : mScroller.getFinalX();
            if (dest != getAxisScroll()) {
                scrollAxisTo(dest);
                pageScrolled(dest);
            }
        }
        mPopulatePending = false;
        setScrollState(ViewPager.SCROLL_STATE_IDLE);
        populate();
    }

    private void pageScrolled(int pos) {
        final int pageSize = getPageSize();
        if (pageSize <= 0 || mOnPageChangeListener == null) {
            return;
        }
        final int position = pos / pageSize;
        final int offsetPixels = pos % pageSize;
        mOnPageChangeListener.onPageScrolled(position, (float) offsetPixels / pageSize, offsetPixels);
    }

    void dataSetChanged() {
        if (mAdapter == null) {
            return;
        }
        final int count = mAdapter.getCount();
        boolean changed = false;
        mAdapter.startUpdate(this);
        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            int newPos = mAdapter.getItemPosition(ii.object);
            if (newPos == PagerAdapter.POSITION_UNCHANGED) {
                continue;
            }
            changed = true;
            if (newPos == PagerAdapter.POSITION_NONE || newPos >= count) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else {
                ii.position = newPos;
            }
        }
        mAdapter.finishUpdate(this);
        if (mCurItem >= count) {
            mCurItem = Math.max(0, count - 1);
            changed = true;
        }
        if (changed) {
            sortItems();
            populate();
            scrollAxisTo(mCurItem * getPageSize());
            requestLayout();
        }
    }

    private void sortItems() {
        for (int i = 1; i < mItems.size(); i++) {
            ItemInfo ii = mItems.get(i);
            int j = i - 1;
            while (j >= 0 && mItems.get(j).position > ii.position) {
                mItems.set(j + 1, mItems.get(j));
                j--;
            }
            mItems.set(j + 1, ii);
        }
    }

    /**
     * Makes the adapter hold the current page and its neighbours, and drop the rest.
     */
    void populate() {
        if (mAdapter == null || mPopulatePending || getWindowToken() == null) {
            return;
        }
        mAdapter.startUpdate(this);
        final int count = mAdapter.getCount();
        final int start = Math.max(0, mCurItem - OFFSCREEN_PAGES);
        final int end = Math.min(count - 1, mCurItem + OFFSCREEN_PAGES);

        for (int i = mItems.size() - 1; i >= 0; i--) {
            ItemInfo ii = mItems.get(i);
            if (ii.position < start || ii.position > end) {
                mItems.remove(i);
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                ii.object = mAdapter.instantiateItem(this, pos);
                mItems.add(ii);
            }
        }
        sortItems();
        ItemInfo cur = infoForPosition(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, cur != null ? cur.object : null);
        mAdapter.finishUpdate(this);
    }

    private ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (mInLayout) {
            addViewInLayout(child, index, params);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mFirstLayout = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mSettleStep);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

        // Creates the pages that will be shown before they are measured
        mInLayout = true;
        populate();
        mInLayout = false;

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Pages change size with the view, so land on the current page at once
        removeCallbacks(mSettleStep);
        mScroller.abortAnimation();
        mPopulatePending = false;
        scrollAxisTo(mCurItem * getPageSize());
        setScrollState(ViewPager.SCROLL_STATE_IDLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = r - l;
        final int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            ItemInfo ii = infoForChild(child);
            if (ii == null) {
                continue;
            }
            if (isVertical()) {
                int top = height * ii.position;
                child.layout(0, top, child.getMeasuredWidth(), top + child.getMeasuredHeight());
            } else {
                int left = width * ii.position;
                child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            }
        }
        if (mFirstLayout) {
            mFirstLayout = false;
            scrollAxisTo(mCurItem * getPageSize());
        }
    }

    /**
     * Whether a child under the point can itself scroll along the paging axis by delta.
     */
    private boolean canScroll(View v, boolean checkV, int delta, int x, int y) {
        if (v instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) v;
            final int scrollX = v.getScrollX();
            final int scrollY = v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight()
                        && y + scrollY >= child.getTop() && y + scrollY < child.getBottom()
                        && canScroll(child, true, delta, x + scrollX - child.getLeft(), y + scrollY - child.getTop())) {
                    return true;
                }
            }
        }
        return checkV && (isVertical() ? v.canScrollVertically(-delta) : v.canScrollHorizontally(-delta));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            endDrag();
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN) {
            if (mIsBeingDragged) {
                return true;
            }
            if (mIsUnableToDrag) {
                return false;
            }
        }
        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (mActivePointerId == INVALID_POINTER) {
                    break;
                }
                final int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    break;
                }
                final float primary = getPrimary(ev, index);
                final float delta = primary - mLastMotion;
                final float diff = Math.abs(delta);
                final float otherDiff = Math.abs(getOther(ev, index) - mLastMotionOther);
                if (delta != 0 && canScroll(this, false, (int) delta, (int) ev.getX(index), (int) ev.getY(index))) {
                    // A child scrolls this way itself; leave the gesture to it
                    mLastMotion = primary;
                    mIsUnableToDrag = true;
                    return false;
                }
                if (diff > mTouchSlop && diff > otherDiff) {
                    mIsBeingDragged = true;
                    setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                    mLastMotion = primary;
                } else if (otherDiff > mTouchSlop) {
                    mIsUnableToDrag = true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                setupActivePointerId(ev);
                mIsUnableToDrag = false;
                if (mScrollState == ViewPager.SCROLL_STATE_SETTLING) {
                    // Catch the settling page
                    removeCallbacks(mSettleStep);
                    mScroller.abortAnimation();
                    mPopulatePending = false;
                    mIsBeingDragged = true;
                    setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                } else {
                    completeScroll();
                    mIsBeingDragged = false;
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }
        trackVelocity(ev);
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
            return false;
        }
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                removeCallbacks(mSettleStep);
                mScroller.abortAnimation();
                mPopulatePending = false;
                setupActivePointerId(ev);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                int index = mActivePointerId == INVALID_POINTER ? -1 : ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    // The gesture came without a known pointer; take the acting one
                    setupActivePointerId(ev);
                    break;
                }
                final float primary = getPrimary(ev, index);
                if (!mIsBeingDragged) {
                    final float diff = Math.abs(primary - mLastMotion);
                    final float otherDiff = Math.abs(getOther(ev, index) - mLastMotionOther);
                    if (diff > mTouchSlop && diff > otherDiff) {
                        mIsBeingDragged = true;
                        mLastMotion = primary;
                        setScrollState(ViewPager.SCROLL_STATE_DRAGGING);
                    }
                }
                if (mIsBeingDragged) {
                    final float delta = mLastMotion - primary;
                    mLastMotion = primary;
                    final int pageSize = getPageSize();
                    float scroll = getAxisScroll() + delta;
                    final float lowerBound = Math.max(0, (mCurItem - 1) * pageSize);
                    final float upperBound = Math.min(mCurItem + 1, mAdapter.getCount() - 1) * pageSize;
                    if (scroll < lowerBound) {
                        scroll = lowerBound;
                    } else if (scroll > upperBound) {
                        scroll = upperBound;
                    }
                    // Keep the fraction that the int scroll position drops
                    mLastMotion += scroll - (int) scroll;
                    scrollAxisTo((int) scroll);
                    pageScrolled((int) scroll);
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mIsBeingDragged) {
                    int initialVelocity = 0;
                    float totalDelta = mLastMotion - mInitialMotion;
                    int index = mActivePointerId == INVALID_POINTER ? -1 : ev.findPointerIndex(mActivePointerId);
                    if (index >= 0) {
                        mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                        initialVelocity = (int) (isVertical() ? mVelocityTracker.getYVelocity(mActivePointerId)
                                : mVelocityTracker.getXVelocity(mActivePointerId));
                        totalDelta = getPrimary(ev, index) - mInitialMotion;
                    }
                    mPopulatePending = true;
                    final int pageSize = Math.max(1, getPageSize());
                    final int scroll = getAxisScroll();
                    final int currentPage = scroll / pageSize;
                    final float pageOffset = (float) (scroll % pageSize) / pageSize;
                    final int nextPage = determineTargetPage(currentPage, pageOffset, initialVelocity, (int) totalDelta);
                    setCurrentItemInternal(nextPage, true, true, initialVelocity);
                    mActivePointerId = INVALID_POINTER;
                    endDrag();
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mIsBeingDragged) {
                    setCurrentItemInternal(mCurItem, true, true, 0);
                    mActivePointerId = INVALID_POINTER;
                    endDrag();
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN: {
                setupActivePointerId(ev);
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                onSecondaryPointerUp(ev);
                int index = ev.findPointerIndex(mActivePointerId);
                if (index >= 0) {
                    mLastMotion = getPrimary(ev, index);
                }
                break;
            }
        }
        return true;
    }

    private int determineTargetPage(int currentPage, float pageOffset, int velocity, int delta) {
        int targetPage;
        if (Math.abs(delta) > mFlingDistance && Math.abs(velocity) > mMinimumVelocity) {
            targetPage = velocity > 0 ? currentPage : currentPage + 1;
        } else {
            targetPage = (int) (currentPage + pageOffset + 0.5f);
        }
        return targetPage;
    }

    private void onSecondaryPointerUp(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        if (ev.getPointerId(pointerIndex) == mActivePointerId) {
            // The pointer driving the drag went up; another one takes over
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mLastMotion = getPrimary(ev, newPointerIndex);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
        }
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void endDrag() {
        mIsBeingDragged = false;
        mIsUnableToDrag = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState ss = new SavedState(super.onSaveInstanceState());
        ss.position = mCurItem;
        if (mAdapter != null) {
            ss.adapterState = mAdapter.saveState();
        }
        return ss;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        if (mAdapter != null) {
            mAdapter.restoreState(ss.adapterState, getClass().getClassLoader());
            setCurrentItemInternal(ss.position, false, true, 0);
        } else {
            mRestoredCurItem = ss.position;
            mRestoredAdapterState = ss.adapterState;
        }
    }

    public static class SavedState extends BaseSavedState {
        int position;
        Parcelable adapterState;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        SavedState(Parcel in) {
            super(in);
            position = in.readInt();
            adapterState = in.readParcelable(DirectionalViewPager.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(position);
            out.writeParcelable(adapterState, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
