package com.selbero.bcliquor;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.commonsware.cwac.merge.MergeAdapter;
import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;

/**
 * Base class for drink/recipe details.
 */
public abstract class AbsDetails_Activity extends BCLiquor_Activity {

    /** The merge adapter. */
    protected MergeAdapter mergeAdapter;

    /** The header view. */
    protected View mHeader;

    /** The full header image. */
    protected View mImageFullLayout;

    /** The header bitmap. */
    protected Bitmap mHeaderImage;

    /** The share card button view. */
    protected View shareButtonView;

    /**
     * The header bitmap is recycled in onPause, so it must be loaded again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initializeImage();
    }

    /**
     * Both image views are cleared before the bitmap is recycled, so no view is left drawing a
     * recycled bitmap.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // unset view's bitmaps
        ((ImageView) mHeader.findViewById(R.id.image)).setImageBitmap(null);
        ((ImageView) mImageFullLayout.findViewById(R.id.image_full)).setImageBitmap(null);

        // handle bitmap
        if(mHeaderImage != null) {
            mHeaderImage.recycle();
            // Nulling the field keeps a second onPause from recycling the same bitmap again.
            mHeaderImage = null;
        }
    }

    /**
     * Initializes the header image if available.
     */
    protected abstract void initializeImage();

    /**
     * @return the image loaded listener that updates the header image.
     */
    protected FileCache.Listener getHeaderImageLoadedListener() {
        return new FileCache.Listener() {

            @Override
            public void resourceLoaded(String url) {
                // A null bitmap leaves the header as it was: no zoom icon, overlay or click
                // listeners.
                final Bitmap bitmap = ImageUtil.loadBitmapFromUrl(url, HttpQueue.PRIORITY_RESOURCE, null);

                if(bitmap != null) {
                    updateImages(bitmap);
                }
            }
        };
    }

    /**
     * Updates the header image.
     * @param bitmap the image
     */
    protected void updateImages(final Bitmap bitmap) {
        // The field is assigned before the UI update is posted, so onPause can recycle this bitmap
        // even if the runnable has not run yet; the runnable then leaves the views alone.
        mHeaderImage = bitmap;

        // The cache listener may call from a background thread, and views may only be touched on
        // the UI thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Recycled by onPause before this ran: onResume loads the image again.
                if (bitmap.isRecycled()) {
                    return;
                }
                ImageView imageView = (ImageView) mHeader.findViewById(R.id.image);
                imageView.setImageBitmap(bitmap);

                ImageView zoomView = (ImageView) mHeader.findViewById(R.id.zoom);
                zoomView.setVisibility(View.VISIBLE);

                View overlayView = mHeader.findViewById(R.id.overlay);
                overlayView.setVisibility(View.VISIBLE);
                // The header and full-image click listeners are attached only once an image
                // exists, so taps before that do nothing.
                overlayView.setOnClickListener(getHeaderImageOnClickListener());

                ((ImageView) mImageFullLayout.findViewById(R.id.image_full)).setImageBitmap(bitmap);
                mImageFullLayout.setOnClickListener(getFullImageOnClickListener());
            }
        });
    }

    /**
     * @return the on click listener for the header image.
     */
    protected abstract OnClickListener getHeaderImageOnClickListener();

    /**
     * @return the on click listener for the full image layout.
     */
    protected abstract OnClickListener getFullImageOnClickListener();

    protected View makeTitle(int resId) {
        // Integer.toHexString drops leading zeros, so this is a full #AARRGGBB string only when
        // alpha is non-zero; 0xFF3366CC gives "#ff3366cc".
        return ViewUtil.makeListHeaderItem(
                this,
                resId,
                "#FFFFFFFF",
                "#" + Integer.toHexString(getResources().getColor(R.color.app_primary)));
    }

    protected void addMargin(MergeAdapter mergeAdapter) {
        // Adds a fixed 10 dp spacer row.
        mergeAdapter.addView(ViewUtil.makeEmptyListViewItemDp(this, 10));
    }

    /**
     * Creates a expandeble text view.
     * @param context the context
     * @param text the text
     * @param numChars the number of chars shown by default
     * @return the {@link View}
     */
    public static View makeExpandableTextView(Context context, String text, int numChars) {
        // The button tag holds the state: true means the full text is showing. The text must be
        // non-null, and it is cut only when it is longer than numChars.
        LayoutInflater inflater = LayoutInflater.from(context);
        final View parent = inflater.inflate(com.selbero.azimov.R.layout.expandable_text, null, false);
        parent.setBackgroundResource(R.color.background_medium);
        final View button = parent.findViewById(com.selbero.azimov.R.id.expandBtn);
        final TextView textView = (TextView) parent.findViewById(com.selbero.azimov.R.id.textview);
        textView.setVisibility(View.VISIBLE);
        textView.setBackgroundResource(R.color.white);
        textView.setTextColor(context.getResources().getColor(R.color.black));
        int padding = Util.dpToPixel(context, 10);
        textView.setPadding(padding, padding, padding, padding);

        TextView showMore = (TextView) button.findViewById(com.selbero.azimov.R.id.label);
        final String showMoreLabel = context.getString(
                R.string.show_full_x, context.getString(R.string.show_more_label_recipe));
        showMore.setText(showMoreLabel);
        showMore.setTextColor(context.getResources().getColor(R.color.black));

        OnClickListener onClickListener = new OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView showMore = (TextView) button.findViewById(com.selbero.azimov.R.id.label);
                ImageView showMoreArrow = (ImageView) button.findViewById(com.selbero.azimov.R.id.image);

                // The tag is true when the full text is shown, so true collapses the text and
                // false expands it.
                boolean expanded = (Boolean) v.getTag();
                if(expanded) {
                    v.setTag(false);
                    textView.setText(text.substring(0, numChars) + "...");
                    button.setVisibility(View.VISIBLE);

                    showMore.setText(showMoreLabel);
                    showMoreArrow.setImageResource(R.drawable.show_more_icon);
                }
                else {
                    v.setTag(true);
                    textView.setText(text);
                    String showLessLabel = context.getString(R.string.show_less);

                    showMore.setText(showLessLabel);
                    showMoreArrow.setImageResource(R.drawable.show_less_icon);
                }

                // setText drops earlier link spans, so links are added again after each change.
                Linkify.addLinks(textView, Linkify.WEB_URLS);
            }
        };

        // Only text longer than numChars is cut. With numChars 200, 250 chars show the first 200
        // plus "...", while exactly 200 chars show whole.
        if (text.length() > numChars) {
            button.setTag(false);
            textView.setText(text.substring(0, numChars) + "...");
            button.setVisibility(View.VISIBLE);
        }
        else {
            // Short text has the button hidden, so this tag is never toggled.
            button.setTag(true);
            textView.setText(text);
            button.setVisibility(View.GONE);
        }
        Linkify.addLinks(textView, Linkify.WEB_URLS);

        button.setOnClickListener(onClickListener);

        return parent;
    }

    /**
     * Initializes the share card button.
     */
    protected void initializeShare() {
        shareButtonView.setOnClickListener(getShareOnClickListener());

        TextView shareLabelView = (TextView) shareButtonView.findViewById(R.id.label);
        shareLabelView.setText(getShareButtonLabel());
    }

    /**
     * @return the on click listener for the share button.
     */
    protected abstract OnClickListener getShareOnClickListener();

    /**
     * @return the share button label.
     */
    protected abstract String getShareButtonLabel();
}
