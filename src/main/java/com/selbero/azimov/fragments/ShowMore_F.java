/*
 * Shows an optional title, a content view inflated from a layout resource passed in the arguments,
 * and a toggle button below it. When the content's measured height exceeds the collapse size, the
 * container is clipped to that size and the button switches it between clipped and full height.
 * Setup runs once from onActivityCreated. Each measurement runs in a one-shot global layout
 * listener that updateLayoutHeight registers. The full height is cached in the content container's
 * tag and shared by the layout listener and the click path, along with the flags mShowingMore and
 * mHasMore and the content's saved bottom margin and padding.
 */
package com.selbero.azimov.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;

/**
 * This fragment displays a collapsed content view with a trailing 'Show more' button.
 * When the button is clicked the full content is shown and the button becomes 'Show less'.
 * <p/>
 * It can be used to display a view that has a larger height than we want to display when for
 * instance showing list of elements. 
 * Application will display a rather short view with a button that when clicked will extend the view
 * to full size.
 * 
 */
public class ShowMore_F extends Azimov_F {

    /**
     * Argument keys read in onActivityCreated. The int entries (layout, icons, collapse size,
     * content id) default to 0 when absent. The title and labels default to null, which hides that
     * piece of the view.
     */
    public static final String ARGS_TITLE = "show_more_title";
    public static final String ARGS_COLLAPSE_SIZE = "show_more_collapse_size";
    public static final String ARGS_CONTENT_LAYOUT_RES_ID = "show_more_content_layout_res_id";
    public static final String ARGS_CONTENT_ID = "show_more_content_id";
    public static final String ARGS_BUTTON_MORE_LABEL = "show_more_button_more_label";
    public static final String ARGS_BUTTON_MORE_ICON = "show_more_button_more_icon";
    public static final String ARGS_BUTTON_LESS_LABEL = "show_more_button_less_label";
    public static final String ARGS_BUTTON_LESS_ICON = "show_more_button_less_icon";

    private View mButton;
    private View mContent;
    private ImageView mButtonIcon;
    private TextView mButtonLabel;
    private ViewGroup mContentContainer;

    private String mTitle;
    private int mContentId;
    private int mCollapseSize; // Minimum size to show (layout height)
    /**
     * Bottom margin and padding of the content as first laid out. They are zeroed while collapsed
     * and restored from these values when expanded or when nothing needs collapsing.
     */
    private int mContentBottomMargin;
    private int mContentBottomPadding;

    private int mButtonMoreIconResId;
    private String mButtonMoreLabel;
    private int mButtonLessIconResId;
    private String mButtonLessLabel;

    /**
     * mShowingMore is true while expanded. mHasMore is true while collapsed with content beyond
     * mCollapseSize, so the button shows its 'more' label and icon. Both flip together on each
     * click.
     */
    private boolean mShowingMore = false;
    private boolean mHasMore = false;

    // Listener for the show more
    private OnShowMoreListener mListener;

    /**
     * Last orientation seen, so that only an orientation change triggers a new measurement.
     */
    private int mOrientation;

    /**
     * Kept so the bottom margin can be changed in place. It stays null when the container hands
     * out layout params without margins.
     */
    private ViewGroup.MarginLayoutParams mContentMarginLayoutParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_show_more, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle args = getArguments();
        // Without arguments none of the views are looked up and no listener is set, so only the
        // bare inflated layout is shown.
        if (args != null) {

            mTitle = args.getString(ARGS_TITLE);

            mContentId = args.getInt(ARGS_CONTENT_ID, 0);

            mCollapseSize = args.getInt(ARGS_COLLAPSE_SIZE, 0);

            mButtonMoreLabel = args.getString(ARGS_BUTTON_MORE_LABEL);
            mButtonMoreIconResId = args.getInt(ARGS_BUTTON_MORE_ICON, 0);
            mButtonLessLabel = args.getString(ARGS_BUTTON_LESS_LABEL);
            mButtonLessIconResId = args.getInt(ARGS_BUTTON_LESS_ICON, 0);

            int contentLayoutId = args.getInt(ARGS_CONTENT_LAYOUT_RES_ID, 0);

            Activity activity = getActivity();

            // Inflated with no parent, so the content has no layout params until initializeContent
            // adds it to the container.
            if (contentLayoutId > 0) {

                mContent = activity.getLayoutInflater().inflate(contentLayoutId, null, false);

                // The activity can fill the content view before it is added and measured.
                // mContentId tells it which fragment is asking.
                if (activity instanceof OnShowMoreContentInitializingListener) {
                    ((OnShowMoreContentInitializingListener) activity).onShowMoreContentInitializing(mContentId, mContent);
                }

            }

            if (activity instanceof OnShowMoreListener) {
                mListener = (OnShowMoreListener) activity;
            }

            initialize();
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only an orientation change re-measures. mOrientation is updated afterwards so the next
        // change is compared against this one.
        boolean shouldUpdateLayoutHeight = newConfig.orientation != mOrientation;
        if (shouldUpdateLayoutHeight) {
            updateLayoutHeight();
        }

        mOrientation = newConfig.orientation;
    }

    private void initialize() {

        // Recorded before measuring so onConfigurationChanged has a baseline. The title, content
        // and button must be set up before updateLayoutHeight, whose listener uses the container
        // and button fields.
        mOrientation = getResources().getConfiguration().orientation;

        // Init the title
        initializeTitle();

        // Init content
        initializeContent();

        // Init button
        initializeButton();

        updateLayoutHeight();
    }

    private void initializeTitle() {
        View titleView = getView().findViewById(R.id.show_more_title);

        if (mTitle == null) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);

            TextView label = (TextView) titleView.findViewById(R.id.label);
            label.setText(mTitle);
        }

    }

    private void initializeContent() {
        mContentContainer = (ViewGroup) getView().findViewById(R.id.show_more_content);
        if (mContent != null) {
            mContentContainer.addView(mContent);

            ViewGroup.LayoutParams contentLayoutParams = mContent.getLayoutParams();
            // addView with no params makes the container generate defaults, so whether the content
            // has margins depends on the container's type.
            if (contentLayoutParams instanceof ViewGroup.MarginLayoutParams) {
                mContentMarginLayoutParams = (ViewGroup.MarginLayoutParams)contentLayoutParams;

                // Keep bottom margin (if any) for bottom margin adjustments
                mContentBottomMargin = ((ViewGroup.MarginLayoutParams)contentLayoutParams).bottomMargin;
            }

            // Check the bottom padding for any
            mContentBottomPadding = mContent.getPaddingBottom();
        }
    }

    /**
     * Initialze the button at bottom of content
     */
    private void initializeButton() {
        mButton = getView().findViewById(R.id.show_more_button);
        mButton.setOnClickListener(getButtonOnClickListener());

        View content = mButton.findViewById(R.id.content);
        mButtonLabel = (TextView) content.findViewById(R.id.label);
        mButtonIcon = (ImageView) content.findViewById(R.id.icon);

        // Initially hide the button
        showButton(false);
    }

    private View.OnClickListener getButtonOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state is toggled before the listener is called, so the listener receives the
                // new state: true just after expanding.
                performShowMore();

                if (mListener != null) {
                    mListener.onShowMore(mContentId, v, isShowingMore());
                }
            }
        };
    }

    protected ViewTreeObserver.OnGlobalLayoutListener getOnGlobalLayoutListener() {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Removed at once so the listener runs for a single layout pass. Each
                // updateLayoutHeight call adds a fresh one.
                ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeGlobalOnLayoutListener(this);
                }

                // Measured while the container height is WRAP_CONTENT, so this is the content's
                // full height.
                int expandedHeight = mContentContainer.getMeasuredHeight();

                // Example: with mCollapseSize 200 and a measured 500, the button is shown and the
                // container clipped to 200. With a measured 150 the button is hidden and nothing
                // is clipped.
                boolean shouldShowButton = expandedHeight > mCollapseSize;

                if (shouldShowButton) {

                    // If collapsed, restrict the container to the collapse size
                    if (!isShowingMore()) {
                        mContentContainer.getLayoutParams().height = mCollapseSize;

                        // A non-null cache means an earlier pass ran, and a collapsed content
                        // still has its bottom margin and padding zeroed, so this measure lacks
                        // them. For example, margin 10 and padding 8 turn a measured 482 back into
                        // 500.
                        if (getCachedContentHeight() != null) {
                            // Adjust the height if need based on the margins
                            expandedHeight += (mContentBottomMargin + mContentBottomPadding);
                        }
                    }

                    // Stored in the container's tag so performShowMore can expand to it.
                    setCachedContentHeight(expandedHeight);

                    showButton(true);

                    // Adjusting bottom margin/padding
                    toggleContentBottomMargin(!isShowingMore());
                    // A true flag sets the bottom margin and padding to 0, which happens only
                    // while collapsed. Expanded content keeps its original values.
                    toggleContentBottomPadding(!isShowingMore());

                    // hasMore is set to the inverse of the expanded state, which decides the label
                    // and icon updateButtonContent picks.
                    setHasMore(!isShowingMore());

                    updateButtonContent();

                    // Invoke the more listener
                    if (mListener != null) {
                        // The listener is told the current state after every measurement, not only
                        // after clicks.
                        mListener.onShowMore(mContentId, mButton, isShowingMore());
                    }


                } else {
                    // Clear the cached content height
                    setCachedContentHeight(null);

                    // Hide the button
                    showButton(false);

                    // Adjusting bottom margin/padding
                    toggleContentBottomMargin(false);
                    // Nothing is clipped, so the original bottom margin and padding are restored.
                    toggleContentBottomPadding(false);

                    setHasMore(false);
                }
            }
        };
    }

    public int getContentId() {
        return mContentId;
    }

    public View getContentView() {
        return mContent;
    }

    protected void setCachedContentHeight(Integer value) {
        // The container's tag holds the full height. Null means no content exceeded the collapse
        // size on the last measure.
        mContentContainer.setTag(value);
    }

    protected Integer getCachedContentHeight() {
        return (Integer) mContentContainer.getTag();
    }

    protected int getCollapseSize() {
        return mCollapseSize;
    }

    protected void setHasMore(boolean hasMore) {
        mHasMore = hasMore;
    }

    public boolean hasMore() {
        return mHasMore;
    }

    protected void setShowingMore(boolean showing) {
        mShowingMore = showing;
    }

    public boolean isShowingMore() {
        return mShowingMore;
    }

    protected void showButton(boolean shouldShow) {
        mButton.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    protected void performShowMore() {
        // Now toggle the visibility and size of the view
        if (isShowingMore()) {
            // Collapsing restores the clip. Expanding uses the cached full height, which a layout
            // pass has set whenever the button is visible.
            mContentContainer.getLayoutParams().height = mCollapseSize;
        } else {
            mContentContainer.getLayoutParams().height = getCachedContentHeight();
        }

        // Adjusting bottom margin/padding
        toggleContentBottomMargin(isShowingMore());
        // The flag is the state before toggling: collapsing zeroes margin and padding, and
        // expanding restores them.
        toggleContentBottomPadding(isShowingMore());

        // Both flags flip together, keeping hasMore the inverse of showingMore while the button is
        // visible.
        setShowingMore(!isShowingMore());

        // Toggle the 'more' property
        setHasMore(!hasMore());

        // Update the button text/icon
        updateButtonContent();
    }

    private void toggleContentBottomPadding(boolean flag) {
        if (mContent != null) {
            int bottomPadding = flag ? 0 : mContentBottomPadding;

            mContent.setPadding(mContent.getPaddingLeft(),
                    mContent.getPaddingTop(),
                    mContent.getPaddingRight(),
                    bottomPadding);
        }
    }

    private void toggleContentBottomMargin(boolean flag) {
        if (mContentMarginLayoutParams != null) {
            int bottomMargin = flag ? 0 : mContentBottomMargin;

            mContentMarginLayoutParams.bottomMargin = bottomMargin;
        }
    }

    protected void updateLayoutHeight() {
        // Each time we have to check if the full text would be displayed, as it may vary
        // depending on the amount of data to display
        ViewTreeObserver viewTreeObserver = getView().getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            // The listener reads the container's size on the next global layout pass. The height
            // reset below lets that pass measure the full content.
            viewTreeObserver.addOnGlobalLayoutListener(getOnGlobalLayoutListener());
        }

        // Reset the view to the full size
        mContentContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected void updateButtonContent() {
        String label;
        int resId;
        // hasMore selects the 'more' label and icon, otherwise the 'less' ones. A null label hides
        // the text, and an icon id of 0 or below hides the icon.
        if (hasMore()) {
            label = mButtonMoreLabel;
            resId = mButtonMoreIconResId;
        } else {
            label = mButtonLessLabel;
            resId = mButtonLessIconResId;
        }

        // Show/Hide the Label
        if (label == null) {
            mButtonLabel.setVisibility(View.GONE);
        } else {

            mButtonLabel.setVisibility(View.VISIBLE);
            mButtonLabel.setText(label);
        }

        // Show/Hide the icon
        if (resId > 0) {
            mButtonIcon.setVisibility(View.VISIBLE);
            mButtonIcon.setImageResource(resId);
        } else {
            mButtonIcon.setVisibility(View.GONE);
        }
    }


    /**
     * Lets the activity fill the inflated content view before it is added to the container.
     */
    public interface OnShowMoreContentInitializingListener {
        public void onShowMoreContentInitializing(int id, View contentView);
    }

    public interface OnShowMoreListener {
        /**
         * enabled is the expanded state at the time of the call.
         */
        public void onShowMore(int id, View anchorView, boolean enabled);
    }
}
