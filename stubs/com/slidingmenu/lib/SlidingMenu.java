package com.slidingmenu.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library's menu view, used by the project's Azimov_Activity through
 * {@link com.slidingmenu.lib.app.SlidingFragmentActivity}. It does not slide: the activity lays it
 * over its content, and it holds the behind view at the left edge, setBehindWidth pixels wide.
 * showBehind makes it visible and showAbove hides it again and then fires the OnClosedListener,
 * at once, with no animation. While hidden it stays laid out (INVISIBLE, not GONE), so the rows
 * of a list in the behind view exist, as they do under a real sliding menu. There is no swipe to
 * open. While the menu shows it takes every touch that its views leave: a tap beside the behind
 * view closes the menu unless the above touch mode is -1, and with the behind touch mode -1 the
 * behind view gets no touches at all.
 */
public class SlidingMenu extends FrameLayout {

    /**
     * Told when the menu has closed.
     */
    public interface OnClosedListener {
        public void onClosed();
    }

    /**
     * Holds the behind view; its width is the behind width.
     */
    private final FrameLayout mBehind;
    private boolean mSlidingEnabled = true;
    private int mTouchModeAbove;
    private int mTouchModeBehind;
    private OnClosedListener mOnClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        // The content stays below the menu, so the menu gets the window's background.
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        mBehind.setBackground(a.getDrawable(0));
        a.recycle();
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.LEFT));
        setVisibility(INVISIBLE);
    }

    /**
     * Puts the view into the menu, replacing any earlier one. Null params fill the menu.
     */
    public void setBehindContentView(View view, ViewGroup.LayoutParams params) {
        mBehind.removeAllViews();
        if (params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
        mBehind.addView(view, params);
    }

    public void setBehindWidth(int width) {
        mBehind.getLayoutParams().width = width;
        mBehind.requestLayout();
    }

    /**
     * With sliding disabled the menu does not open.
     */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setTouchModeBehind(int mode) {
        mTouchModeBehind = mode;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public boolean isBehindShowing() {
        return getVisibility() == VISIBLE;
    }

    /**
     * Opens the menu.
     */
    public void showBehind() {
        if (mSlidingEnabled) {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Closes the menu if it is open, then tells the listener.
     */
    public void showAbove() {
        if (isBehindShowing()) {
            setVisibility(INVISIBLE);
            // Read once, since the listener may replace itself.
            OnClosedListener listener = mOnClosedListener;
            if (listener != null) {
                listener.onClosed();
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mTouchModeBehind == -1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getActionMasked() == MotionEvent.ACTION_UP) && (mTouchModeAbove != -1)
                && (event.getX() >= mBehind.getRight())) {
            showAbove();
        }
        return true;
    }
}
