package com.selbero.bcliquor.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.selbero.azimov.view.RowAdapter;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.UserPreferences;

/**
 * Binds product rows from a cursor. Columns are read on the calling thread, and the views are
 * filled from a runnable posted to the UI thread.
 */
public class ProductListCursorAdapter extends RowAdapter {

	/**
	 * Flag indicating that details screen must show only
	 * user ratings
	 */
	private boolean mShowMyRatings;
	
	public ProductListCursorAdapter(Activity activity, Cursor c) {
		super(activity, c);
	} 
		
	public void showMyRatings() {
		mShowMyRatings = true;
	}
		
	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.product_list_item, parent, false);
    }

	@Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        // Every value is copied out of the cursor here. The cursor moves on once bindView returns,
        // so the runnable below may use only these finals.
        final int productSerial = cursor.getInt(cursor.getColumnIndex("_id"));
		final String productName = cursor.getString(cursor.getColumnIndex("name"));
		final int productSkuInt = Product.formatSkuInt(cursor.getString(cursor.getColumnIndex("sku")));
		final String productPrice = cursor.getString(cursor.getColumnIndex("price_original"));
		final String productPriceSpecial = cursor.getString(cursor.getColumnIndex("price_special"));
		final String specialPriceTimeDisplay = cursor.getString(cursor.getColumnIndex("price_special_time_display"));
		final String volume = cursor.getString(cursor.getColumnIndex("volume"));
		final String productPictureUrl = cursor.getString(cursor.getColumnIndex("picture_url"));
		final int favorite = cursor.getInt(cursor.getColumnIndex("favorite"));
		final Float consumerRating = cursor.getFloat(cursor.getColumnIndex("consumer_rating"));
		final Integer featured = cursor.getInt(cursor.getColumnIndex("featured"));
		// The background is set on every bind, because recycled rows keep the last product's
		// colour.
		if (featured != null && featured == 1) {
			view.setBackgroundResource(R.color.product_list_background_featured);
		} else {
			view.setBackgroundResource(R.color.white);
		}
		// Prices are shown only when status is 1.
		final boolean available = cursor.getInt(cursor.getColumnIndex("status")) == 1;
		final View favoriteView = view.findViewById(R.id.favorite);
		final ImageView favoriteImageView = (ImageView)favoriteView.findViewById(R.id.image);
		//reset
		favoriteImageView.setImageResource(R.drawable.favorite_icon_unselected);
		final ImageView thumbnailImageView = (ImageView)view.findViewById(R.id.thumb);
		//reset
		thumbnailImageView.setImageResource(R.drawable.default_product_icon);
		final View label = view.findViewById(R.id.label);
		final TextView primaryLabelView = (TextView)label.findViewById(R.id.primary);
		//reset
		primaryLabelView.setText("");
		final TextView secondarySpecialLabelView = (TextView)label.findViewById(R.id.secondary_special);
		//reset
		secondarySpecialLabelView.setVisibility(View.GONE);
		final TextView secondaryLabelView = (TextView)label.findViewById(R.id.secondary);
		//reset
		secondaryLabelView.setText("");
		final RatingBar ratingBarUser = (RatingBar)label.findViewById(R.id.user_rating);
		//reset
		ratingBarUser.setVisibility(View.GONE);
		final RatingBar ratingBarConsumer = (RatingBar)label.findViewById(R.id.consumer_rating);
		//reset
		ratingBarConsumer.setVisibility(View.GONE);
		//save the tag
		view.setTag(productSerial);
		// perform the population on the UI thread, where no rebind can come between the check
		// below and the listeners and messages it leads to
		view.post(new Runnable() {
			
			@Override
			public void run() {
				// check that view has not been repurposed
				if (view.getTag() == null || (Integer)view.getTag() == productSerial) {
					
					view.setOnClickListener(Product.getProductOnClickListener(context, productName, productSkuInt, productSerial, null));
					populateTextView(primaryLabelView, productName);
					populateImageView(thumbnailImageView, productPictureUrl, R.drawable.default_product_icon);
		 
					Float productRating = null;
           		 
					// populate the rating bars
					if (mShowMyRatings) {
						productRating = UserPreferences.getProductRating(context, productSerial);
						if (productRating != null) {
							populateVisibleView(ratingBarConsumer, false);
							populateVisibleView(ratingBarUser, true);
							populateRatingBar(ratingBarUser, productRating);
						}
					}
					if (productRating == null && consumerRating != null && consumerRating > 0f) {
						productRating = consumerRating;
						populateVisibleView(ratingBarUser, false);
						populateVisibleView(ratingBarConsumer, true);
						populateRatingBar(ratingBarConsumer, productRating);
					}
					if (productRating == null) {
						populateVisibleView(ratingBarUser, false);
						populateVisibleView(ratingBarConsumer, false);
					}
		 
					String secondaryLabel = "";
					boolean priceAdded = false;
           		 
					if (available) {
						// check if price special is not empty
						if (!TextUtils.isEmpty(productPriceSpecial)) {
							priceAdded = true;
							populateVisibleView(secondarySpecialLabelView, true);
							populateTextView(secondarySpecialLabelView, productPriceSpecial);
						} else if (productPrice != null) {
							populateVisibleView(secondarySpecialLabelView, false);
							priceAdded = true;
							secondaryLabel += productPrice;
						}
					}
					// check if volume is set
					if (volume != null) {
						// With regular price "12.99", volume "750" and a rating, the label is
						// "12.99 - 750 - ", and the rating bar follows it.
						if (priceAdded) {
							secondaryLabel += " - ";
						}
						secondaryLabel += volume;
					}
					// check if rating is present
					if (!TextUtils.isEmpty(secondaryLabel) && productRating != null) {
						secondaryLabel += " - ";
					}
					populateTextView(secondaryLabelView, secondaryLabel);
					favoriteView.setOnClickListener(Product.getProductFavoriteOnClickListener(context, productSkuInt, productSerial, favoriteImageView));
					populateImageView(favoriteImageView, null, R.drawable.favorite_icon_unselected);
					if (favorite == 1) {
						// check that the tag is still valid before selecting the image
						if ((Integer)view.getTag() == productSerial) {
							populateImageView(favoriteImageView, null, R.drawable.favorite_icon_selected);
						}
					}
				}
			}
		});
        
    }
}
