/*
 * Shows the products of one drink category as a list, drawn from SQL built from the category,
 * optional search terms, stored or temporary filter preferences and the chosen sort order.
 * onCreate reads the intent extras, picks the preference store, sets up the header, sort spinner
 * and adapter, then restarts the loader. onCreateLoader builds the query through
 * getFilterProductsSql, and onLoadFinished swaps the cursor into the adapter and writes the
 * subtitle. Sort changes, rating events, favorites broadcasts and an OK result from the filter
 * screen all restart the same loader, so the SQL is rebuilt each time. getFilterProductsSql also
 * resets and recounts mNbFiltersApplied, which updateSubtitle reads after the load.
 */
package com.selbero.bcliquor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SqlCursorLoader;
import com.selbero.bcliquor.adapter.ProductListCursorAdapter;
import com.selbero.bcliquor.adapter.ProductListSortAdapter;
import com.selbero.bcliquor.model.DrinkCategory;
import com.selbero.bcliquor.model.Filter;
import com.selbero.bcliquor.model.FilterValue;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.UserPreferences;
import com.selbero.bcliquor.model.preferences.ProductListFilterPreferences;
import com.selbero.bcliquor.model.preferences.ProductListFilterTempPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public class ProductList_Activity extends BCLiquor_Activity implements LoaderManager.LoaderCallbacks<Cursor>{
	/**
	 * Id of the only loader; onCreateLoader returns null for any other id.
	 */
	private final int LOADER = 0;
	public static final String DATA_KEY_SEARCH_FILTERS = "search_filters";
	public static final String DATA_KEY_CATEGORY_TYPE_ID = "category_type_id";
	public static final String DATA_KEY_TITLE = "list_title";
	/**
	 * Its presence in the extras, not its value, switches this screen to temporary filters; the
	 * same key carries the filter string to the filter screen and back.
	 */
	public static final String DATA_KEY_TEMPORARY_FILTERS = "use_temporary_filters";

	private TextView mSubtitle;
	private Button mFilterButton;
	private Spinner mSortSpinner;
	private ArrayList<SortType> mSortItems;
	private ProductListCursorAdapter mCursorAdapter;
	/**
	 * Either the shared per-category preferences or a temporary set built from a string; the
	 * filter SQL and the filter button icon both read it.
	 */
	private ProductListFilterPreferences mPreferences;
	private BroadcastReceiver mProductFavoritesBroadcastReciever;
	
	private String mFilterString;
	/**
	 * Reset and recounted on every query build; each selected value of a set filter counts once,
	 * and every other stored filter counts once.
	 */
	private int mNbFiltersApplied;
	
	private int mTypeId;
	private String mListTitle;	
	
	private DrinkCategory.Type mCategory;
	private String[] mSearchFilters;
	
	private boolean mUseTemporaryFilters;
	private String mTemporaryFilters;
	
	/**
	 * Event-bus handler that closes this screen when a FinishActivity event is posted.
	 */
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity finish){	
		finish();
	}
	
	@Override
	protected void analyticsTrack(){
		Intent intent = getIntent();
		
		Integer typeId = null;		
		
		Bundle data;
		// Bundle.getInt returns 0 when the key is absent, so typeId is set whenever extras exist
		// and stays null only without them.
		if(intent != null && (data = intent.getExtras()) != null){
			typeId = data.getInt(DATA_KEY_CATEGORY_TYPE_ID);
		} 

		super.analyticsTrack();
		
		// The base tracking call runs first, then a second page view is sent with the category
		// name as label.
		if(typeId != null){
			mAnalyticsLabel = DrinkCategory.getName(this, typeId);	

			AnalyticsUtils.getInstance(this).trackPageView(appendAnalyticsLabel(getClass().getSimpleName()));
		}			
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.product_list);

		// When the flag is set, setup stops here; onResume and onPause test the same flag, so they
		// skip the receiver that was not created.
		if(requiresInit) return;
		
		Intent intent = getIntent();
		
		Bundle data;
		if(intent != null && (data = intent.getExtras()) != null){
			
			// Without this extra the id is 0, which DrinkCategory.getType then maps to a category.
			mTypeId = data.getInt(DATA_KEY_CATEGORY_TYPE_ID);
			if(data.containsKey(DATA_KEY_TEMPORARY_FILTERS)){
				mUseTemporaryFilters = true;
				mTemporaryFilters = data.getString(DATA_KEY_TEMPORARY_FILTERS);
			}
			mSearchFilters = data.getStringArray(DATA_KEY_SEARCH_FILTERS);
			mListTitle = data.getString(DATA_KEY_TITLE);
		}

		// refreshes the list when the product favorites are updated
		mProductFavoritesBroadcastReciever = getProductFavoritesBroadcastReceiver();		

		// mCategory must be set before the preferences, the header title and the SQL, which all
		// use it.
		mCategory = DrinkCategory.getType(mTypeId);					
		
		// we load the preferences
		if(mUseTemporaryFilters){
			mPreferences = new ProductListFilterTempPreferences(this, mCategory, mTemporaryFilters);
		} else{
			mPreferences = ProductListFilterPreferences.getInstance(this, mCategory);			
		}
		
		initializeHeader();
		
		// The spinner must exist before refreshList, because getOrderSql reads its selected
		// position while the query is built.
		initializeSortSpinner();
		
		ListView listView = (ListView)findViewById(R.id.list);
		// The adapter starts with no cursor; onLoadFinished swaps in each result.
		mCursorAdapter = new ProductListCursorAdapter(this, null);
		listView.setAdapter(mCursorAdapter);
		
		// refresh the list
		refreshList();
	}
	
	/**
	 * Ratings feed both the rating sort and the minimum-rating filter, so any rating change reruns
	 * the query.
	 */
	@Subscribe
	public void onRatingChanged(UserPreferences.RatingChanged event){
		refreshList();
	}
	
	
	@Override
	public void onResume(){
		super.onResume();
		
		if(requiresInit) return;
		
		// Registered here and unregistered in onPause, so favorites broadcasts refresh the list
		// only while the screen is in the foreground.
		registerReceiver(mProductFavoritesBroadcastReciever, new IntentFilter("com.selbero.bcliquor.PRODUCT_FAVORITES_UPDATED"));
	}
	
	@Override
	public void onPause(){
		if(!requiresInit) unregisterReceiver(mProductFavoritesBroadcastReciever);
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// the filters may have changed, reload them
		if(resultCode == RESULT_OK){
			
			if(intent != null){				
				Bundle bundle;
				if((bundle = intent.getExtras()) != null){
					if(mUseTemporaryFilters){
						mTemporaryFilters = bundle.getString(DATA_KEY_TEMPORARY_FILTERS);
						mPreferences = new ProductListFilterTempPreferences(this, mCategory, mTemporaryFilters); 
					}
				}
			}
			updateFilterButtonIcon();
			
			refreshList();
		}
	}	

	private void initializeHeader(){
		View header = findViewById(R.id.header);
		
		// initialize the header title and subtitle			
		initializeTitle(header);		

		initializeSubtitle(header);	
		
		initializeFilter(header);
	}
	
	private void initializeTitle(View header){
		TextView title = (TextView) header.findViewById(R.id.title);
		// A title passed in the extras wins over the category name.
		if(mListTitle == null){
			title.setText(DrinkCategory.getName(this, mCategory));
		} else{
			title.setText(mListTitle);
		}		
	}
	
	private void initializeSubtitle(View header){
		mSubtitle = (TextView) header.findViewById(R.id.subtitle);
	}
	
	private void initializeFilter(View header){
		mFilterButton = (Button)header.findViewById(R.id.filter);
		mFilterButton.setOnClickListener(getOnFilterButtonClickListener());
		
		updateFilterButtonIcon();		
	}
	
	private void refreshList(){
		LoaderManager loaderManager = getSupportLoaderManager();
		
		// restartLoader, not initLoader, so a new SqlCursorLoader with freshly built SQL replaces
		// the previous one every time.
		loaderManager.restartLoader(LOADER, null, this);
	}
	
	private void initializeSortSpinner(){
		// list of sort types
		mSortItems = new ArrayList<SortType>();
		mSortItems.add(SortType.PRICE_ASC);
		mSortItems.add(SortType.PRICE_DESC);
		mSortItems.add(SortType.NAME_ASC);		
		mSortItems.add(SortType.RATING_DESC);
		
		// list of the displayable sort type names
		int nbSortItems = mSortItems.size();
		String[] data = new String[nbSortItems];
		for(int i = 0; i < nbSortItems; ++i){
			data[i] = getSortTypeName(mSortItems.get(i));
		}
		
		ProductListSortAdapter adapter = new ProductListSortAdapter(this, data);
		mSortSpinner = (Spinner)findViewById(R.id.spinner);
		mSortSpinner.setAdapter(adapter);
		// Position 2 is NAME_ASC in the list above, so the list starts sorted by name; the
		// listener is attached only after this.
		mSortSpinner.setSelection(2, false);
		mSortSpinner.setOnItemSelectedListener(getOnSortItemSelectedListener());
	}	
	
	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_products");
	}
	
	private BroadcastReceiver getProductFavoritesBroadcastReceiver(){
		return new BroadcastReceiver() {							
			@Override
			public void onReceive(Context context, Intent intent) {		
				refreshList();
			}
		};		
	}
	
	private View.OnClickListener getOnFilterButtonClickListener(){
		return new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The click proceeds only when registerClickable accepts it.
				if(registerClickable(v)){			
					String label = ProductList_Activity.this.getString(R.string.product_list_filter_button_label);
					int value = mTypeId;
					AnalyticsUtils.getInstance(ProductList_Activity.this).trackEvent("Click", "Button", label, value);
					
					Intent intent = new Intent(ProductList_Activity.this, ProductListFilter_Activity.class);
					intent.putExtra(DATA_KEY_CATEGORY_TYPE_ID, mTypeId);
					
					if(mUseTemporaryFilters){
						// The cast holds because mUseTemporaryFilters is only true when onCreate
						// or onActivityResult built ProductListFilterTempPreferences.
						intent.putExtra(DATA_KEY_TEMPORARY_FILTERS, ((ProductListFilterTempPreferences)mPreferences).getJSONString());
					}
					
					if(mListTitle != null){
						intent.putExtra(DATA_KEY_TITLE, mListTitle);						
					}
					
					// onActivityResult does not check this request code, only the result code.
					startActivityForResult(intent, 0);
				}
			}
		};
	}
	
	/**
	 * Returns null for a null type or for NAME_DESC, which has no display string here.
	 */
	private String getSortTypeName(SortType type){
		String name = null;

		if(type != null){
			int stringId = 0;
			
			switch(type){
				case NAME_ASC:
					stringId = R.string.product_list_sort_name_asc;
					break;
				case PRICE_ASC:
					stringId = R.string.product_list_sort_price_asc;
					break;
				case PRICE_DESC:
					stringId = R.string.product_list_sort_price_desc;
					break;
				case RATING_DESC:
					stringId = R.string.product_list_sort_ratings_desc;
					break;
				default:
					break;
			}

			if(stringId != 0){
				name = getString(stringId);
			}
		}

		return name;
	}
	
	private AdapterView.OnItemSelectedListener getOnSortItemSelectedListener(){		
		return new AdapterView.OnItemSelectedListener() {						
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {				
			}
			
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int position,
					long id) {					
				// Spinner positions match mSortItems because the adapter's strings were built in
				// the same order.
				String label = mSortItems.get(position).name();
				int value = mTypeId;
				AnalyticsUtils.getInstance(ProductList_Activity.this).trackEvent("List", "Sort Option", label, value);
								
				refreshList();				
			}
		};
	}
	
	/**
	 * Base product query joined to the category link tables, kept to the current category and to
	 * rows with status 1, plus search terms when given. Every filter clause repeats this whole
	 * query so all INTERSECT operands have the same columns.
	 */
	private String getRootSql(){
		String sql = "";
		sql += Product.getProductListBaseQuery(this);
		sql += " JOIN event_categories_types_link AS ectl ON et.serial = ectl.event_type"; 
		sql += " JOIN event_category AS ec ON ec.serial = ectl.event_category";
		sql += " WHERE ";

		sql += " ec.top_filter_ref = " + DrinkCategory.getTypeId(mCategory);
		sql += " AND et.status = 1 ";
		
		// restrict to the search terms, if any
		if(mSearchFilters != null){
			// The preceding clause ends with a space, so this AND is separated from it.
			sql += "AND ";
			sql += Product.getSearchSelectionSQL("et", mSearchFilters);						
		}
				
		return sql;
	}
	
	/**
	 * Builds one INTERSECT operand keeping products whose category is any of the given ids under
	 * this filter; ids {4, 9} give "ec.serial IN (4, 9)". Callers pass only non-empty sets, so the
	 * IN list is never empty.
	 */
	private String getFilterSql(Filter filter, HashSet<Integer> filterValueIds){
		

		String filterValuesSQL = "";
		for(Integer id : filterValueIds){
			
			if(filterValuesSQL.length() != 0){
				filterValuesSQL += ", ";
			}
			
			filterValuesSQL += id;
		}
		
		String sql = "";
		sql += "INTERSECT ";
		sql += getRootSql() + " AND ";
		sql += "ec.event_category_filter_ref = " + filter.serial() + " AND ";
		sql += "ec.serial IN (" + filterValuesSQL + ") ";
		
		return sql;
	}

	
	/**
	 * Maps the spinner's selected SortType to an ORDER BY clause; RATING_DESC breaks ties by name.
	 * An empty string is returned if no case sets orderSQL.
	 */
	private String getOrderSql(){
		String sql  = "";			
		
		String orderSQL = null;
		int sortItemIndex = mSortSpinner.getSelectedItemPosition();
		SortType sortType = mSortItems.get(sortItemIndex);
		
		switch(sortType){			
			case NAME_ASC:
				orderSQL = "name ASC ";
				break;
			case NAME_DESC:
				orderSQL = "name DESC ";
				break;
			case PRICE_ASC:
				orderSQL = "price ASC ";
				break;
			case PRICE_DESC:
				orderSQL = "price DESC ";
				break;
			case RATING_DESC:
				orderSQL = "consumer_rating DESC, name ASC ";
				break;
		}
					
		if(orderSQL != null){
			sql += "ORDER BY ";
			sql += orderSQL;
		}
		
		return sql;
	}
	
	private void updateFilterButtonIcon(){
		int resId;
		
		// Disabled icon when no filter is stored, enabled icon otherwise.
		if(mPreferences.isEmpty(false)){
			resId = R.drawable.filter_button_icon_disabled;
		} else{
			resId = R.drawable.filter_button_icon_enabled;	
		}				
		
		// icon size and padding set in code
		Resources resources = getResources();
		int iconSize = resources.getDimensionPixelSize(R.dimen.icon_small);
		int drawablePadding = resources.getDimensionPixelOffset(R.dimen.spacing_small);
		Drawable icon = resources.getDrawable(resId);
		// setCompoundDrawables uses the drawable's bounds as they are, so the size must be set
		// before it.
		icon.setBounds(0, 0, iconSize, iconSize);
		mFilterButton.setCompoundDrawables(icon, null, null, null);
		mFilterButton.setCompoundDrawablePadding(drawablePadding);		
	}

	
	/**
	 * Adds ", " only between entries, never before the first.
	 */
	private void appendFilterValueString(StringBuilder builder, String string){
		if(builder.length() != 0){
			builder.append(", ");
		}
		builder.append(string);
	}
	
	/**
	 * Joins the first part of the lower value's parsed range with the last part of the upper one;
	 * if they parse to ["10","20"] and ["50","100"], the label is "10 - 100".
	 */
	private void appendRangeFilterValueString(StringBuilder builder, int minRangeIndex, int maxRangeIndex, ArrayList<Integer> filterValueIds){
		String[] minDisplayValues = new FilterValue(filterValueIds.get(minRangeIndex)).parseRange();
		String[] maxDisplayValues =  new FilterValue(filterValueIds.get(maxRangeIndex)).parseRange();
		
		String finalDisplayValue = "";							
		finalDisplayValue += minDisplayValues[0];
		finalDisplayValue += " - ";
		finalDisplayValue += maxDisplayValues[maxDisplayValues.length - 1];
		
		appendFilterValueString(builder, finalDisplayValue);
	}
	
	private void appendSetFilterValueString(StringBuilder builder, ArrayList<Integer> filterSelectionIndices, ArrayList<Integer> filterValueIds){
		for(Integer selectionIndex : filterSelectionIndices){		
			// Selection indices past the end of the value list are skipped.
			if(selectionIndex < filterValueIds.size()){
				int filterValueId = filterValueIds.get(selectionIndex);														
				FilterValue filterValueObj = new FilterValue(filterValueId);
				appendFilterValueString(builder, filterValueObj.name());
			}
		}						
	}
	
	private void appendFlagFilterValueString(StringBuilder builder, ArrayList<Integer> filterValueIds){
		// Flag filters show only the name of their first value; callers check that the list is
		// non-empty.
		int filterValueId = filterValueIds.get(0);												
		FilterValue filterValueObj = new FilterValue(filterValueId);
		
		appendFilterValueString(builder, filterValueObj.name());
	}
	
	/**
	 * Starts from the root query and appends one INTERSECT per active filter, so a product must
	 * pass every filter; ORDER BY comes last and applies to the whole compound result.
	 */
	private String getFilterProductsSql(){		
		StringBuilder filterStringBuilder = new StringBuilder();		
		mNbFiltersApplied = 0;
		
		String sql = getRootSql();
				
		// LinkedHashMap keeps the filters' order, which sets the order of labels in the
		// description.
		LinkedHashMap<ProductListFilterPreferences.FilterType, Filter> filters = Filter.getFilters(mCategory);
		for(ProductListFilterPreferences.FilterType filterType : filters.keySet()){
			
			if(filterType == null)continue;
			
			HashSet<Integer> filterValueIds = new HashSet<Integer>();
			
			Filter filter = filters.get(filterType);
			
			// Filter types with no stored preference add neither a clause nor a count.
			if(mPreferences.contains(filterType)){
				Object preference = mPreferences.get(filterType);
				
				switch(filterType){
					case PRICE:
					case VOLUME:
					{
						++mNbFiltersApplied;
						
						@SuppressWarnings("unchecked")
						ArrayList<Integer> rangeValues = (ArrayList<Integer>) preference;
						ArrayList<Integer> allRangeFilterValueIds = FilterValue.getFilterValueIds(mCategory, filter, true, true);
					
						// The preference holds two indices into the full list of range values.
						int minRangeIndex = rangeValues.get(0);
						int maxRangeIndex = rangeValues.get(1);
						
						// Only a range narrower than the full list adds a label and ids; with 5
						// values, indices 0 and 4 add nothing, while 1 and 4 add the ids at
						// positions 1 to 4 inclusive.
						if(minRangeIndex > 0 || maxRangeIndex < allRangeFilterValueIds.size() - 1){
 							appendRangeFilterValueString(filterStringBuilder, minRangeIndex, maxRangeIndex, allRangeFilterValueIds);
							
							for(int i = minRangeIndex; i <= maxRangeIndex; ++i){													
								filterValueIds.add(allRangeFilterValueIds.get(i));
							}
						}						
						
						break;
					}								
					case TYPE:
					case COLOUR:
					case VARIETAL:
					case COUNTRY:
					{
						@SuppressWarnings("unchecked")
						ArrayList<Integer> filterSelectionIndices = (ArrayList<Integer>) preference;
						
						ArrayList<Integer> allSetFilterValueIds = FilterValue.getFilterValueIds(mCategory, filter, true, false);
						
						if(allSetFilterValueIds.size() > 0) appendSetFilterValueString(filterStringBuilder, filterSelectionIndices, allSetFilterValueIds);
						// Values chosen within one filter are combined through the IN list, so any
						// of them matches; out-of-range indices still count but add no id.
						for(Integer selectionIndex : filterSelectionIndices){
							++mNbFiltersApplied;
							
							if(allSetFilterValueIds.size() > selectionIndex){													
								filterValueIds.add(allSetFilterValueIds.get(selectionIndex));
							}
						}
						
						break;
					}					
					case ORGANIC:
					case VQA:
					case KOSHER:
					case FEATURED:
					{
						++mNbFiltersApplied;
						
						ArrayList<Integer> flagFilterValueIds = FilterValue.getFilterValueIds(mCategory, filter, false, false);
						
						if(flagFilterValueIds.size() > 0) appendFlagFilterValueString(filterStringBuilder, flagFilterValueIds);
						
						// Flag filters test the et column named after the enum constant, so
						// ORGANIC adds "et.ORGANIC = 1"; the flag's value id is used only for its
						// label.
						sql += "INTERSECT ";
						sql += getRootSql() + " AND ";
						sql += "et." + filterType.name() + " = 1 ";

						break;
					}
					case LIMITED_TIME:
					{
						++mNbFiltersApplied;
						
						ArrayList<Integer> flagFilterValueIds = FilterValue.getFilterValueIds(mCategory, filter, false, false);
						
						if(flagFilterValueIds.size() > 0) appendFlagFilterValueString(filterStringBuilder, flagFilterValueIds);
						
						sql += "INTERSECT ";
						sql += getRootSql() + " AND ";
						// limited time products are those with a special price
						sql += "length(et.price_special) > 0 ";

						break;
					}
					case MINIMUM_CONSUMER_RATING:
					{
						++mNbFiltersApplied;
						
						@SuppressWarnings("unchecked")
						ArrayList<Integer> values = (ArrayList<Integer>) preference;
						
						// The first element is the minimum rating; 3 gives the label "3+ stars"
						// and the clause "consumer_rating >= 3".
						int minRating = values.get(0);
						
						appendFilterValueString(filterStringBuilder, minRating + "+ stars");
						
						sql += "INTERSECT ";
						sql += getRootSql() + " AND ";
						sql += "consumer_rating >= " + minRating + " ";
						
						break;
					}
				}
				
			}
			
			// Only range and set filters fill filterValueIds; the other cases already appended
			// their clause inside the switch.
			if(!filterValueIds.isEmpty()){
				sql += getFilterSql(filter, filterValueIds);								
			}
		}
		
		mFilterString = filterStringBuilder.toString();				
		sql += getOrderSql();
				
		return sql;
	}
	
	/**
	 * Shows the row count, plus the applied-filter count from the last query build when it is
	 * above zero.
	 */
	private void updateSubtitle(Cursor cursor){
		

		String subtitle = getString(R.string.product_list_subtitle,  cursor.getCount());
			
		if(mNbFiltersApplied > 0){								
			subtitle += " - ";
			subtitle += getResources().getQuantityString(R.plurals.product_list_filter_nb_applied, mNbFiltersApplied, mNbFiltersApplied);
		}
		
		mSubtitle.setText(subtitle);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> uiLoader = null;
		
		switch(id){
			case LOADER:
				// The SQL is built when the loader is created, so each restart picks up the
				// current sort, preferences and temporary filters.
				uiLoader = new SqlCursorLoader(this, Database.getDB().get_sqlite_database(), getFilterProductsSql(), null);
				break;			
		}
				
		return uiLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results arriving after the screen starts finishing are ignored, and a null cursor leaves
		// the current list shown.
		if(isFinishing()) return;
	
		if(cursor == null) return;
		
		mCursorAdapter.swapCursor(cursor);
		updateSubtitle(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {		
	}
	
	/**
	 * NAME_DESC has an ORDER BY mapping but is neither offered in the spinner nor given a display
	 * name.
	 */
	public enum SortType{
		NAME_ASC, NAME_DESC, PRICE_ASC, PRICE_DESC, RATING_DESC		
	}
}
