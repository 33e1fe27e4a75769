/*
 * Binds recipe rows from a cursor. newView inflates a row and stores its image and label views in
 * a Recipe.ViewHolder under a keyed tag. bindView builds a Recipe from the serial in column 0,
 * sets the row's click listener, picks a default thumbnail by category and fills the image and
 * label.
 */
package com.selbero.bcliquor.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.view.RowAdapter;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.model.Recipe;
import com.selbero.bcliquor.model.RecipeCategory;

public class RecipeListCursorAdapter extends RowAdapter {
	
	public RecipeListCursorAdapter(Activity activity, Cursor c) {
		super(activity, c);
	} 
		
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	final LayoutInflater inflater = LayoutInflater.from(context);
        final View rootView = inflater.inflate(R.layout.recipe_list_item, parent, false);
        //save the view holder
        Recipe.ViewHolder viewHolder = new Recipe.ViewHolder();
        viewHolder.thumbnailImageView = (ImageView)rootView.findViewById(R.id.thumb);
		viewHolder.labelView = (TextView)rootView.findViewById(R.id.label);
		// The keyed tag leaves the plain tag free, and bindView checks for this holder before
		// using it.
		rootView.setTag(R.id.tag_view_holder_id, viewHolder);
        return rootView;
    }

	@Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
		Object tag = view.getTag(R.id.tag_view_holder_id);
		// A view without a Recipe.ViewHolder under this key is left as it is.
		if (tag instanceof Recipe.ViewHolder) {
			Recipe.ViewHolder viewHolder = (Recipe.ViewHolder)tag;
			// Only column 0 is read, and the name, category and picture come from the Recipe built
			// from this serial.
			int serial = cursor.getInt(0);
			final Recipe dataObject = new Recipe(serial);
			view.setOnClickListener(Recipe.getRecipeOnClickListener(context, dataObject.name(), serial));
			//default food recipe icon
			int defaultThumbId = R.drawable.default_food_recipe_icon;
			switch (RecipeCategory.getType(dataObject.category_type())) {
				case FOOD: {
					defaultThumbId = R.drawable.default_food_recipe_icon;
					break;
				}
				case DRINK: {
					defaultThumbId = R.drawable.default_drink_recipe_icon;
					break;
				}
			}
			populateImageView(viewHolder.thumbnailImageView, dataObject.picture_url(), defaultThumbId);
			viewHolder.labelView.setText(dataObject.name());
		}
    }
}
