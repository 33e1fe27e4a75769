package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Maps v1 MapView, used by the project's store maps. It draws no map and
 * loads no tiles: it keeps a centre and a zoom level, draws its overlays (the pins) and then its
 * child views, and places each child that has {@link MapView.LayoutParams} (the balloons) at the
 * pixel position of its point, by the linear {@link Projection}. A touch is offered to the
 * overlays, topmost first; a drag pans the map, and a tap (a touch that does not move) is offered
 * to the overlays' onTap, topmost first, until one handles it. The API key is not used.
 */
public class MapView extends ViewGroup {

    private final ArrayList<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    private final Projection mProjection = new Projection(this);
    private GeoPoint mCenter = new GeoPoint(0, 0);
    private int mZoomLevel = 1;

    private final int mTouchSlop;
    private float mDownX, mDownY, mLastX, mLastY;
    private boolean mDragging;

    public MapView(Context context, String apiKey) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public MapController getController() {
        return mController;
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public Projection getProjection() {
        return mProjection;
    }

    public int getZoomLevel() {
        return mZoomLevel;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }

    /**
     * A null point leaves the centre as it is (the project passes null when no location is known).
     */
    void setCenter(GeoPoint point) {
        if (point != null) {
            mCenter = point;
            requestLayout();
            invalidate();
        }
    }

    void setZoom(int zoomLevel) {
        mZoomLevel = zoomLevel;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * A child with MapView.LayoutParams is aligned to its point; any other child is put at the
     * top left.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Point point = new Point();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                mProjection.toPixels(params.mPoint, point);
                x = point.x;
                y = point.y;
                switch (params.mAlignment & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.CENTER_HORIZONTAL:
                        x -= width / 2;
                        break;
                    case Gravity.RIGHT:
                        x -= width;
                        break;
                }
                switch (params.mAlignment & Gravity.VERTICAL_GRAVITY_MASK) {
                    case Gravity.CENTER_VERTICAL:
                        y -= height / 2;
                        break;
                    case Gravity.BOTTOM:
                        y -= height;
                        break;
                }
            }
            child.layout(x, y, x + width, y + height);
        }
    }

    /**
     * The overlays are drawn below the child views.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Each overlay is drawn only once, with shadow false. Google Maps v1 draws every overlay
        // twice: first with shadow true to lay down the shadows, then with false.
        for (Overlay overlay : mOverlays) {
            overlay.draw(canvas, this, false);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        for (int i = mOverlays.size() - 1; i >= 0; i--) {
            if (mOverlays.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && (Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop)) {
                    mDragging = true;
                }
                if (mDragging) {
                    // The point under the finger stays under it.
                    setCenter(mProjection.fromPixels(getWidth() / 2 - Math.round(x - mLastX),
                            getHeight() / 2 - Math.round(y - mLastY)));
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    GeoPoint point = mProjection.fromPixels(Math.round(x), Math.round(y));
                    for (int i = mOverlays.size() - 1; i >= 0; i--) {
                        if (mOverlays.get(i).onTap(point, this)) {
                            break;
                        }
                    }
                }
                break;
        }
        return true;
    }

    /**
     * Places a child view at a point of the map.
     */
    public static class LayoutParams extends ViewGroup.LayoutParams {

        /**
         * The child's bottom centre is on the point.
         */
        public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        /**
         * Point and alignment are private and fixed when the params are built. Google Maps v1
         * exposes them as public fields that can be changed before the next layout.
         */
        private final GeoPoint mPoint;
        private final int mAlignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            mPoint = point;
            mAlignment = alignment;
        }
    }
}
