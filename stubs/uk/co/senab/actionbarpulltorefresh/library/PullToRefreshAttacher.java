// Stand-in for ActionBar-PullToRefresh's PullToRefreshAttacher (the 0.x "attacher" API), which no
// Maven registry serves. Own code written from its callers: get(Activity, Options) gives the
// activity's attacher; a view given to addRefreshableView is watched, and when the user pulls it
// down from its top far enough and lets go, the header layout (Options.headerLayout) shows
// "refreshing" and the listener's onRefreshStarted(view) is called; setRefreshComplete() hides the
// header again. The header's views are found by the library's resource names (ptr_text,
// ptr_progress, pull_to_refresh_*_label) in the app's resources, where present.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.WeakHashMap;

public class PullToRefreshAttacher {

    /**
     * Called when a pull on a refreshable view has been released past the threshold.
     */
    public interface OnRefreshListener {
        public void onRefreshStarted(View view);
    }

    public static class Options {
        /**
         * Layout shown at the top of the screen while pulling and refreshing; 0 for a plain one.
         */
        public int headerLayout = 0;
    }

    private static final WeakHashMap<Activity, PullToRefreshAttacher> ATTACHERS = new WeakHashMap<Activity, PullToRefreshAttacher>();

    /**
     * Part of the refreshable view's height that a pull must travel to start a refresh.
     */
    private static final float REFRESH_DISTANCE_RATIO = 0.25f;

    private final Activity mActivity;
    private final View mHeaderView;
    private final TextView mHeaderText;
    private final ProgressBar mHeaderProgress;
    private final int mTouchSlop;
    private final WeakHashMap<View, OnRefreshListener> mRefreshableViews = new WeakHashMap<View, OnRefreshListener>();

    private boolean mIsRefreshing = false;
    private boolean mIsPulling = false;
    private boolean mCanPull = false;
    private float mInitialY;

    public static PullToRefreshAttacher get(Activity activity, Options options) {
        PullToRefreshAttacher attacher = ATTACHERS.get(activity);
        if (attacher == null) {
            attacher = new PullToRefreshAttacher(activity, options != null ? options : new Options());
            ATTACHERS.put(activity, attacher);
        }
        return attacher;
    }

    protected PullToRefreshAttacher(Activity activity, Options options) {
        mActivity = activity;
        mTouchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();

        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View header;
        if (options.headerLayout != 0) {
            header = LayoutInflater.from(activity).inflate(options.headerLayout, content, false);
        } else {
            TextView text = new TextView(activity);
            text.setGravity(Gravity.CENTER);
            header = text;
        }
        mHeaderView = header;
        View text = header.findViewById(resourceId(activity, "ptr_text", "id"));
        mHeaderText = text instanceof TextView ? (TextView) text : (header instanceof TextView ? (TextView) header : null);
        View progress = header.findViewById(resourceId(activity, "ptr_progress", "id"));
        mHeaderProgress = progress instanceof ProgressBar ? (ProgressBar) progress : null;

        mHeaderView.setVisibility(View.GONE);
        // The header sits at the top of the activity's content view, below the action bar, where
        // the library lays it over the action bar itself.
        content.addView(mHeaderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    private static int resourceId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Watches the view for pulls; adding the same view again only replaces its listener.
     */
    public void addRefreshableView(View view, OnRefreshListener listener) {
        mRefreshableViews.put(view, listener);
        view.setOnTouchListener(mTouchListener);
    }

    public void setRefreshComplete() {
        mIsRefreshing = false;
        mIsPulling = false;
        mHeaderView.setVisibility(View.GONE);
    }

    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (mIsRefreshing) {
                return false;
            }
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mCanPull = !view.canScrollVertically(-1);
                    mIsPulling = false;
                    mInitialY = event.getY();
                    return false;
                case MotionEvent.ACTION_MOVE: {
                    if (!mCanPull) {
                        return false;
                    }
                    float dy = event.getY() - mInitialY;
                    if (!mIsPulling) {
                        if (dy > mTouchSlop && !view.canScrollVertically(-1)) {
                            mIsPulling = true;
                            mInitialY = event.getY();
                            dy = 0;
                            mHeaderView.setVisibility(View.VISIBLE);
                            if (mHeaderProgress != null) {
                                // The progress bar stays hidden while the user pulls and shows
                                // only once a refresh starts, where the library fills it in step
                                // with the pull.
                                mHeaderProgress.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            if (dy < -mTouchSlop) {
                                mCanPull = false;
                            }
                            return false;
                        }
                    }
                    setHeaderText(dy >= refreshDistance(view) ? "pull_to_refresh_release_label" : "pull_to_refresh_pull_label");
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (!mIsPulling) {
                        return false;
                    }
                    mIsPulling = false;
                    float dy = event.getY() - mInitialY;
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && dy >= refreshDistance(view)) {
                        startRefresh(view);
                    } else {
                        mHeaderView.setVisibility(View.GONE);
                    }
                    return true;
                }
            }
            return false;
        }
    };

    private float refreshDistance(View view) {
        return Math.max(mTouchSlop * 2, view.getHeight() * REFRESH_DISTANCE_RATIO);
    }

    private void startRefresh(View view) {
        mIsRefreshing = true;
        mHeaderView.setVisibility(View.VISIBLE);
        setHeaderText("pull_to_refresh_refreshing_label");
        if (mHeaderProgress != null) {
            mHeaderProgress.setIndeterminate(true);
            mHeaderProgress.setVisibility(View.VISIBLE);
        }
        OnRefreshListener listener = mRefreshableViews.get(view);
        if (listener != null) {
            listener.onRefreshStarted(view);
        }
    }

    private void setHeaderText(String labelName) {
        int id = resourceId(mActivity, labelName, "string");
        if (mHeaderText != null && id != 0) {
            mHeaderText.setText(id);
        }
    }
}
