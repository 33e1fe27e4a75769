/*
 * Loads a recipe row lazily: every accessor first calls hydrate, which runs the one-row query in
 * do_hydrate and fills the fields. It also binds the recipe into a list row. getNewListItemView
 * inflates the row and stores a ViewHolder, bindListItemView sets the label and a default icon,
 * and loadThumb then asks for the picture. When a downloaded picture arrives, the FileCache
 * listener posts to the main thread and loads it into mListItemView, the row last bound to this
 * recipe. Static queries return recipes that carry only their serial, and getSearchLoader builds
 * the search CursorLoader.
 */
package com.selbero.bcliquor.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.Settings;
import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.RecipeDetails_Activity;

import java.util.ArrayList;

/**
 * Recipe model, on the content database table recipe.
 */
public class Recipe extends DataObject {

	/**
	 * Passed to DataObject together with the serial; the SQL in do_hydrate names the same table
	 * again as a literal.
	 */
	public static final String TABLE_NAME = "recipe";

	/**
	 * The subpath of the server root that is used to view a recipe, if the CONFIG_recipe_url has not been set.
	 */
	public static final String DEFAULT_RECIPE_URL_SUBPATH = "recipe/";

	/**
	 * The description (the recipe text) of the recipe.
	 */
	private String mDescription;

	/**
	 * The RecipeCategory ID of the recipe.
	 */
	private int mCategoryType;

	/**
	 * The serials of the paired products, in the order of the pairings column.
	 */
	private ArrayList<Integer> mPairings = new ArrayList<Integer>();

	/**
	 * This is the last view bound to this recipe. Thumbnail loading acts only on it.
	 */
	private View mListItemView;

	/**
	 * This is set when a thumbnail download was requested, and cleared when a view is rebound with
	 * convertView.
	 */
	private boolean mThumbnailImageRequested;

	public Recipe(int serial) {
		super(serial, TABLE_NAME);
	}

	@Override
	protected void do_hydrate() {
		String sql = "";

		sql += "SELECT ";
		sql += "    name, description, picture_url, picture_big_url, category_type, pairings ";
		sql += "FROM recipe ";
		sql += "WHERE ";
		sql += "    serial = ?1";

		// onRow fills the Recipe that run is given, so the cast inside it holds because run
		// receives this.
		new RowQuery(sql) {
			@Override
			public String signature(DataObject obj) {
				// For serial 7 this returns "hydrate( 7 )".
				return new StringBuffer("hydrate( ").append(obj.serial())
						.append(" )").toString();
			}

			@Override
			public void onRow(DataObject obj, Cursor row) throws SQLException {
				Recipe r = ((Recipe) obj);

				// The reads follow the SELECT column order.
				int i = 0;
				r.mName = SqliteDB.string(row, i++, null);
				r.mDescription = SqliteDB.string(row, i++, null);
				r.mPicture_url = SqliteDB.string(row, i++, null);
				r.mPicture_big_url = SqliteDB.string(row, i++, null);
				r.mCategoryType = SqliteDB.safe_int(row, i++);

				// The pairings column holds product serials joined by commas, e.g. "12,40,7".
				ArrayList<String> pairings = new ArrayList<String>();
				parseStringList(SqliteDB.string(row, i++, null), pairings);
				for (String pairing : pairings) {
					// Integer.parseInt throws NumberFormatException on any entry that is not an
					// integer, and the entries are appended to mPairings in column order.
					r.mPairings.add(Integer.parseInt(pairing));
				}
			}
		}.run(this);
	}

	public String description() {
		hydrate();
		return mDescription;
	}

	/**
	 * The RecipeCategory ID, see {@link RecipeCategory#getType(int)}.
	 */
	public int category_type() {
		hydrate();
		return mCategoryType;
	}

	public int pairing_count() {
		hydrate();
		return mPairings.size();
	}

	/**
	 * The product serial of the i-th pairing.
	 */
	public int pairing(int i) {
		hydrate();
		return mPairings.get(i);
	}

	public String url(Context c) {
		// The configured URL wins over server_root plus "recipe/". The serial is appended with no
		// separator added.
		String recipeUrl = Settings.getString("CONFIG_recipe_url", c.getString(R.string.server_root) + DEFAULT_RECIPE_URL_SUBPATH);
		// With the default, serial 5 gives server_root followed by "recipe/5".
		return recipeUrl + serial();
	}

	/**
	 * Create a new list item view OR reuse the last returned list item view ONLY if it this current object is the same.
	 * @see #getNewListItemView(Context, ViewGroup)
	 */
	public View getListItemView(Context context, ViewGroup parent) {
		// Downloads the thumbnail and leaves convertView false, so only the first call inflates
		// and binds; later calls return the same view as it is.
		return getListItemView(context, null, parent, true, false);
	}

	public View getListItemView(Context context, View newView, ViewGroup parent, boolean downloadThumbnailImage) {
		// For adapters that recycle rows: convertView is true, so the given view, or a new one
		// when none is given, is always bound to this recipe.
		return getListItemView(context, newView, parent, downloadThumbnailImage, true);
	}

	/**
	 * With convertView false and a view already bound, the cached view is returned without
	 * rebinding. With convertView true, the passed view is always rebound, and a new view is
	 * inflated only when none is given.
	 */
	private View getListItemView(Context context, View view, ViewGroup parent, boolean downloadThumbnailImage, boolean convertView) {
		// Example: a first call with convertView false inflates and binds a row, and a second such
		// call skips this block and returns that same row.
		if (mListItemView == null || convertView) {
			if (view == null) {
				view = getNewListItemView(context, parent);
			}
			bindListItemView(context, view, downloadThumbnailImage, convertView);
		}
		// Returned from the field, so a call that skips binding still yields the view bound
		// earlier.
		return mListItemView;
	}

	public static View.OnClickListener getRecipeOnClickListener(final Context context, final String recipeName, final int recipeSerial) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click is acted on only when the activity accepts it through registerClickable.
				if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
					AnalyticsUtils.getInstance(context).trackEvent("List", "Recipe List Item", recipeName, recipeSerial);
					Intent intent = new Intent(context, RecipeDetails_Activity.class);
					intent.putExtra("serial", recipeSerial);
					context.startActivity(intent);
				}
			}
		};
	}

	public void bindListItemView(Context context, View view, boolean downloadThumbnailImage, boolean convertView) {
		// Set first, because loadThumb and the download callback both draw into mListItemView.
		mListItemView = view;
		// A rebound view may belong to another recipe, so its thumbnail must be requested again.
		if (convertView) {
			mThumbnailImageRequested = false;
		}

		ViewHolder vh = (ViewHolder) view.getTag(R.id.tag_view_holder_id);
		// Listeners are replaced on every bind so a reused row acts for this recipe.
		view.setOnClickListener(getRecipeOnClickListener(context, name(), serial()));

		vh.labelView.setText(name());

		// The default icon of the category is applied first so a reused row never shows the
		// previous recipe's picture while the thumbnail loads.
		int defaultThumbId = R.drawable.default_food_recipe_icon;
		// The food icon chosen before the switch stays for FOOD, and DRINK replaces it with the
		// drink icon.
		switch (RecipeCategory.getType(category_type())) {
			case FOOD:
				defaultThumbId = R.drawable.default_food_recipe_icon;
				break;
			case DRINK:
				defaultThumbId = R.drawable.default_drink_recipe_icon;
				break;
		}
		vh.thumbnailImageView.setImageResource(defaultThumbId);
		// The default icon is replaced here only when picture hands back a bitmap at once.
		loadThumb(context, downloadThumbnailImage);
	}

	private FileCache.Listener getThumbLoadedListener(final Context context) {
		return new FileCache.Listener() {
			@Override
			public void resourceLoaded(String filename) {
				// The views must be updated on the main thread, so the cache callback is posted to
				// the main looper.
				new Handler(context.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						// The thumbnail is reloaded from the cache into the row last bound to this
						// recipe.
						loadThumb(picture((FileCache.Listener) null));
					}
				});
			}
		};
	}

	public void loadThumb(Context context, boolean downloadThumbnailImage) {
		// The flag stops repeated download requests for the same binding. Only the download path
		// sets it, so the non-download path can run again.
		if (!mThumbnailImageRequested && mListItemView != null) {
			Bitmap thumb;
			// Example: after a download request, binding again without convertView leaves the flag
			// set, so this block is skipped and no second request is made.
			if (downloadThumbnailImage) {
				mThumbnailImageRequested = true;
				thumb = picture(getThumbLoadedListener(context));
			} else {
				thumb = picture();
			}
			// A null bitmap leaves the default icon showing until the listener reports the file.
			if (thumb != null) {
				loadThumb(thumb);
			}
		}
	}

	private void loadThumb(Bitmap thumb) {
		// loadThumb(Context, boolean) checked mListItemView for null before any path that reaches
		// here.
		ViewHolder vh = (ViewHolder) mListItemView.getTag(R.id.tag_view_holder_id);
		vh.thumbnailImageView.setImageBitmap(thumb);
	}

	public boolean isThumbnailImageRequested() {
		return mThumbnailImageRequested;
	}

	/**
	 * The recipes paired with a product, by name. The serial must be a whole entry of the
	 * pairings column: 42 matches "1,42,9" but not "1,142".
	 */
	public static ArrayList<Recipe> getPairings(int productSerial) {
		// Wrapping the column in commas lets one pattern match the first, middle and last entries:
		// "42" becomes ",42,", which matches "%,42,%".
		String sql = "SELECT serial FROM recipe WHERE ',' || pairings || ',' LIKE ? ORDER BY name";
		return getRecipes(sql, new String[] { "%," + productSerial + ",%" });
	}

	/**
	 * At most max featured recipes of a category, by name.
	 */
	public static ArrayList<Recipe> getFeatured(RecipeCategory.Type type, int max) {
		String sql = "SELECT serial FROM recipe WHERE featured = 1 AND category_type = ? ORDER BY name LIMIT ?";
		// Both values are bound as strings; for FOOD and max 5 the arguments are "1" and "5".
		return getRecipes(sql, new String[] { String.valueOf(RecipeCategory.getTypeId(type)), String.valueOf(max) });
	}

	/**
	 * Recipe objects carry only their serial here, read from column 0.
	 */
	private static ArrayList<Recipe> getRecipes(String sql, String[] selectionArgs) {
		ArrayList<Recipe> recipes = new ArrayList<Recipe>();
		Cursor cursor = Database.getDB().query(sql, selectionArgs);
		while (cursor.moveToNext()) {
			recipes.add(new Recipe(cursor.getInt(0)));
		}
		cursor.close();
		return recipes;
	}

	/**
	 * Each non-empty term must match the name or the description. With no term the sort order is
	 * used to force zero rows.
	 */
	public static CursorLoader getSearchLoader(Context context, Uri contentUri, String ...queries) {
		// The serial is given the alias _id, the column name that cursor adapters require.
		String[] projection = { "serial AS _id" };
		String selection = "";
		ArrayList<String> selectionArgs = new ArrayList<String>();
		for (String q : queries) {
			if (!TextUtils.isEmpty(q)) {
				if (!selectionArgs.isEmpty()) {
					// AND goes before every term after the first, so two terms give two bracketed
					// conditions joined by AND.
					selection += "AND ";
				}
				selection += "(name LIKE ? OR description LIKE ?) ";
				// Each term is bound twice, once for name and once for description; a term "gin"
				// becomes "%gin%", which matches it anywhere in the text.
				selectionArgs.add("%" + q + "%");
				selectionArgs.add("%" + q + "%");
			}
		}
		String orderBy = "name";
		if (selectionArgs.isEmpty()) {
			orderBy += " LIMIT 0"; // Hack to return empty cursor
		}
		// When contentUri is SearchContentProvider's, its last segment picks the table and orderBy
		// reaches the SQL unchanged, which is how LIMIT 0 takes effect.
		return new CursorLoader(context, contentUri, projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]), orderBy);
	}

	/**
	 * The ViewHolder is stored under the tag key R.id.tag_view_holder_id, as RecipeListCursorAdapter
	 * does for the same layout. bindListItemView and loadThumb read it from there, so rows must come
	 * from this method.
	 */
	public static View getNewListItemView(Context context, ViewGroup parent) {
		// attachToRoot is false so the parent's layout params apply while the view itself is left
		// for the caller to add.
		final View view = LayoutInflater.from(context).inflate(R.layout.recipe_list_item, parent, false);

		final ViewHolder vh = new ViewHolder();
		vh.thumbnailImageView = (ImageView) view.findViewById(R.id.thumb);
		vh.labelView = (TextView) view.findViewById(R.id.label);

		view.setTag(R.id.tag_view_holder_id, vh);

		return view;
	}

	/**
	 * Holds the two row views so binding skips findViewById; it is static, so it keeps no
	 * reference to a Recipe.
	 */
	public static class ViewHolder {
		public ImageView thumbnailImageView;
		public TextView labelView;
	}
}
