/*
 * Drives a search screen that queries three result types (products, recipes and stores) through
 * cursor loaders against the search content provider. It shows all three sections in one list by
 * merging three adapters. Every edit to the search field restarts all three loaders. Each new
 * loader reads the field's current text, splits it into terms, logs them to analytics and asks the
 * matching model class for a search loader. Finished cursors come back through onLoadFinished and
 * are routed to the adapter chosen by loader id. Section order depends on which screen's class
 * name was passed in the launch extras.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.commonsware.cwac.merge.MergeAdapter;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.adapter.SearchProductsAdapter;
import com.selbero.bcliquor.adapter.SearchRecipesAdapter;
import com.selbero.bcliquor.adapter.SearchStoresAdapter;
import com.selbero.bcliquor.content.SearchContentProvider;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.Recipe;
import com.selbero.bcliquor.model.Store;

public class Search_Activity extends BCLiquor_Activity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids are these ordinals (PRODUCT 0, RECIPE 1, STORE 2), so reordering the constants
	 * changes every id used below.
	 */
	private enum LoaderType {
		PRODUCT, RECIPE, STORE
		;
	}

	public static final String DATA_KEY_SEARCH_TERMS = "search_terms";
	/**
	 * The value is compared with the simple class names of other activities to pick which section
	 * is listed first.
	 */
	public static final String INTENT_SEARCH_FIRST_CLASS = "intent_search_first_class";

	private SearchProductsAdapter mProductsAdapter;
	private SearchRecipesAdapter mRecipesAdapter;
	private SearchStoresAdapter mStoresAdapter;
	private EditText mSearchField;
	private String mInitialSearchTerms;
	/**
	 * Only the product and recipe adapters supply scroll listeners; the list's single scroll
	 * listener forwards each event to both.
	 */
	private AbsListView.OnScrollListener mOnProductsScrollListener;
	private AbsListView.OnScrollListener mOnRecipesScrollListener;

	/**
	 * Called when a FinishActivity event is delivered to this subscriber; it closes the screen
	 * like a normal finish().
	 */
	@Subscribe
	public void finish(Azimov_Activity.FinishActivity event) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// When requiresInit is true, none of the views, adapters or loaders are set up here.
		if (!requiresInit) {
			final Intent intent = getIntent();
			if (intent != null) {
				final Bundle extras = intent.getExtras();
				if (extras != null) {
					mInitialSearchTerms = extras.getString(DATA_KEY_SEARCH_TERMS);
				}
			}
			// The field and the adapters must exist before restartLoaders, because onCreateLoader
			// reads mSearchField and onLoadFinished writes into the adapters.
			initializeButtons();
			initializeSearchField();
			initializeSearchResults();
			restartLoaders();
			// Setting the text fires the TextWatcher, which restarts the loaders again, this time
			// with the initial terms.
			if (mInitialSearchTerms != null) {
				mSearchField.setText(mInitialSearchTerms);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Re-runs all three queries with the field's current text when the screen comes back from
		// being stopped.
		restartLoaders();
	}

	private void restartLoaders() {
		// restartLoader drops any existing loader with the same id and calls onCreateLoader again,
		// so the search terms are read afresh each time.
		getSupportLoaderManager().restartLoader(LoaderType.PRODUCT.ordinal(), null, this);
		getSupportLoaderManager().restartLoader(LoaderType.RECIPE.ordinal(), null, this);
		getSupportLoaderManager().restartLoader(LoaderType.STORE.ordinal(), null, this);
	}

	private void initializeButtons() {
		final View clearButton = findViewById(R.id.clear);
		clearButton.setOnClickListener(getOnClearButtonClickListener());
	}

	private void initializeSearchField() {
		mSearchField = (EditText) findViewById(R.id.input);
		mSearchField.addTextChangedListener(getSearchFieldTextWatcher());
		// Posting defers the focus request to the UI thread's message queue instead of running it
		// during onCreate.
		mSearchField.post(getSearchFieldFocusRunnable());
	}

	private void initializeSearchResults() {
		final MergeAdapter mergeAdapter = new MergeAdapter();
		// The section matching the screen the search was opened from is listed first
		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey(INTENT_SEARCH_FIRST_CLASS)) {
			final String firstClass = getIntent().getExtras().getString(INTENT_SEARCH_FIRST_CLASS);

			// Example: launched from Taste_Activity, the order is recipes, products, stores; with
			// no extra or an unmatched name it is products, recipes, stores.
			if (firstClass.equals(Taste_Activity.class.getSimpleName()) ||
					firstClass.equals(RecipeDetails_Activity.class.getSimpleName())) {
				initRecipesAdapter(mergeAdapter);
				initProductsAdapter(mergeAdapter);
				initStoresAdapter(mergeAdapter);
			} else if (firstClass.equals(Stores_Activity.class.getSimpleName()) ||
					firstClass.equals(StoreDetails_Activity.class.getSimpleName()) ||
					firstClass.equals(StoreList_Activity.class.getSimpleName())) {
				initStoresAdapter(mergeAdapter);
				initProductsAdapter(mergeAdapter);
				initRecipesAdapter(mergeAdapter);
			} else {
				initProductsAdapter(mergeAdapter);
				initRecipesAdapter(mergeAdapter);
				initStoresAdapter(mergeAdapter);
			}
		} else {
			initProductsAdapter(mergeAdapter);
			initRecipesAdapter(mergeAdapter);
			initStoresAdapter(mergeAdapter);
		}

		final ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(mergeAdapter);
		listView.setOnScrollListener(getOnScrollListener());
	}

	private void initProductsAdapter(MergeAdapter mergeAdapter) {
		// Each adapter starts with a null cursor and stays empty until its loader delivers data.
		mProductsAdapter = new SearchProductsAdapter(this, null, 0, mergeAdapter);
		mOnProductsScrollListener = mProductsAdapter.getOnScrollListener();
		mergeAdapter.addAdapter(mProductsAdapter);
	}

	private void initRecipesAdapter(MergeAdapter mergeAdapter) {
		mRecipesAdapter = new SearchRecipesAdapter(this, null, 0, mergeAdapter);
		mOnRecipesScrollListener = mRecipesAdapter.getOnScrollListener();
		mergeAdapter.addAdapter(mRecipesAdapter);
	}

	private void initStoresAdapter(MergeAdapter mergeAdapter) {
		mStoresAdapter = new SearchStoresAdapter(this, null, 0, mergeAdapter);
		// No scroll listener is taken from the stores adapter.
		mergeAdapter.addAdapter(mStoresAdapter);
	}

	@Override
	protected boolean addActionBarSherlockMenu(Menu menu) {
		return false;
	}

	@Override
	protected String getHeaderTitle() {
		return Settings.getString("SEMANTICS_header_title_search");
	}

	private View.OnClickListener getOnClearButtonClickListener() {
		return new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final String label = "Clear Search";
				AnalyticsUtils.getInstance(Search_Activity.this).trackEvent("Clicks", "Button", label, 0);
				// Clearing the text fires the TextWatcher and restarts the loaders. Destroying
				// them right afterwards ends in onLoaderReset, which gives each adapter a null
				// cursor.
				mSearchField.setText(null);
				getSupportLoaderManager().destroyLoader(LoaderType.PRODUCT.ordinal());
				getSupportLoaderManager().destroyLoader(LoaderType.RECIPE.ordinal());
				getSupportLoaderManager().destroyLoader(LoaderType.STORE.ordinal());
			}
		};
	}

	private TextWatcher getSearchFieldTextWatcher() {
		return new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Fires on any edit, including setText, so each keystroke restarts all three
				// queries.
				restartLoaders();
			}
		};
	}

	private Runnable getSearchFieldFocusRunnable() {
		return new Runnable() {
			@Override
			public void run() {
				mSearchField.requestFocus();
			}
		};
	}

	private AbsListView.OnScrollListener getOnScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Both listeners are non-null here because every branch of initializeSearchResults
				// creates both the product and the recipe adapter.
				mOnProductsScrollListener.onScrollStateChanged(view, scrollState);
				mOnRecipesScrollListener.onScrollStateChanged(view, scrollState);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				mOnProductsScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				mOnRecipesScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		};
	}

	private String[] getSearchTerms(LoaderType loaderType) {
		final String text = mSearchField.getText().toString().trim();
		// Example: "gin & tonic_2" becomes "gin   tonic 2" and splits into ["gin", "tonic", "2"].
		// An empty field gives [""], and a leading symbol as in "&gin" gives ["", "gin"].
		final String[] terms = text.replaceAll("[\\W]|_", " ").split("\\s+");
		// split always returns at least one element, so this check is true for any text.
		if (terms.length > 0) {
			final String category = loaderType.name();
			for (String term : terms) {
				// Each restart calls this once per loader type, so each term is logged three
				// times, once under each category.
				AnalyticsUtils.getInstance(this).trackEvent("Search", category, term, 0);
			}
		}
		return terms;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> loader = null;
		if (id == LoaderType.PRODUCT.ordinal()) {
			// The path segment after the provider URI picks the table searched: event_type for
			// products, recipe for recipes, venue for stores.
			final Uri baseUri = SearchContentProvider.CONTENT_URI.buildUpon().appendPath("event_type").build();
			String[] searchTerms = getSearchTerms(LoaderType.PRODUCT);
			loader = Product.getSearchLoader(this, baseUri, searchTerms);
		} else if (id == LoaderType.RECIPE.ordinal()) {
			final Uri baseUri = SearchContentProvider.CONTENT_URI.buildUpon().appendPath("recipe").build();
			String[] searchTerms = getSearchTerms(LoaderType.RECIPE);
			loader = Recipe.getSearchLoader(this, baseUri, searchTerms);
		} else if (id == LoaderType.STORE.ordinal()) {
			final Uri baseUri = SearchContentProvider.CONTENT_URI.buildUpon().appendPath("venue").build();
			String[] searchTerms = getSearchTerms(LoaderType.STORE);
			loader = Store.getSearchLoader(this, baseUri, searchTerms);
		}
		// An id outside the three ordinals gives a null loader.
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader's id, which is the enum ordinal passed to restartLoader, selects which
		// section receives the cursor.
		if (loader.getId() == LoaderType.PRODUCT.ordinal()) {
			mProductsAdapter.swapCursor(cursor);
			// The explicit notify ensures the merged list redraws the changed section.
			mProductsAdapter.notifyDataSetChanged();
		} else if (loader.getId() == LoaderType.RECIPE.ordinal()) {
			mRecipesAdapter.swapCursor(cursor);
			mRecipesAdapter.notifyDataSetChanged();
		} else if (loader.getId() == LoaderType.STORE.ordinal()) {
			mStoresAdapter.swapCursor(cursor);
			mStoresAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (loader.getId() == LoaderType.PRODUCT.ordinal()) {
			// The null cursor empties the section so it no longer holds a cursor the loader is
			// releasing.
			mProductsAdapter.swapCursor(null);
			mProductsAdapter.notifyDataSetChanged();
		} else if (loader.getId() == LoaderType.RECIPE.ordinal()) {
			mRecipesAdapter.swapCursor(null);
			mRecipesAdapter.notifyDataSetChanged();
		} else if (loader.getId() == LoaderType.STORE.ordinal()) {
			mStoresAdapter.swapCursor(null);
			mStoresAdapter.notifyDataSetChanged();
		}
	}

}
