/*
 * Lets the user edit the product-list filters for one drink category and hands the result back to
 * the screen that opened it. The category id, an optional title and an optional filter string
 * arrive as intent extras; onCreate builds one row per entry of Filter.getFilters, in that map's
 * order, and then wires the Reset and Apply buttons. There are four kinds of row: range rows with
 * min and max buttons that open value dialogs, multi-select list rows that open a checkbox dialog,
 * single checkbox toggle rows, and a single-choice consumer rating row. Each row reads its
 * starting state from mPreferences without writing it back, and every later user change writes
 * straight into mPreferences. Reset clears every shown row, commits and stays open. Apply commits
 * and finishes. Both set RESULT_OK only when the preferences are not empty, and onPause calls
 * reset() on the preferences once the activity is finishing.
 */
package com.selbero.bcliquor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.adapter.FilterListAdapter;
import com.selbero.bcliquor.model.DrinkCategory;
import com.selbero.bcliquor.model.Filter;
import com.selbero.bcliquor.model.FilterValue;
import com.selbero.bcliquor.model.preferences.ProductListFilterPreferences;
import com.selbero.bcliquor.model.preferences.ProductListFilterPreferences.FilterType;
import com.selbero.bcliquor.model.preferences.ProductListFilterTempPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ProductListFilter_Activity extends BCLiquor_Activity {

    /**
     * Colour resources for the value text. The range default applies when a bound sits at its end
     * of the list, the list default applies when nothing is chosen, and the highlight marks a
     * value that narrows the filter.
     */
    private static final int FILTER_RANGE_VALUE_DEFAULT_COLOR_RES_ID = R.color.text_medium_dark;
    private static final int FILTER_LIST_VALUE_DEFAULT_COLOR_RES_ID = R.color.text_medium;
    private static final int FILTER_VALUE_HIGHLIGHT_COLOR_RES_ID = R.color.product_list_filter_highlight;

    /**
     * Read from the "category_type_id" extra, which gives 0 when it is missing. It is resolved to
     * mCategory and also sent as the numeric value of every analytics event.
     */
    private int mTypeId;
    /**
     * Set only when the intent carries the "use_temporary_filters" key. It makes mPreferences a
     * ProductListFilterTempPreferences built from mTemporaryFilters, and makes getResultIntent
     * return that store's JSON string.
     */
    private boolean mUseTemporaryFilters;
    private String mTemporaryFilters;
    /**
     * Action bar title taken from "list_title"; when it is null, setupNavigationMenu shows the
     * category name instead.
     */
    private String mFilterTitle;
    private DrinkCategory.Type mCategory;
    /**
     * Shared store for all rows. It is read once when each row is built, written on each change,
     * and committed by Reset and Apply.
     */
    private ProductListFilterPreferences mPreferences;
    /**
     * Value lists for the two range rows. The Integer tags on the min and max buttons index into
     * them, and they stay null when the category has no such filter.
     */
    private ArrayList<FilterValue> mPriceFilterValues;
    private ArrayList<FilterValue> mVolumeFilterValues;

    /**
     * The price row's views, kept so resetPriceFilter can redraw the row after the build.
     */
    private TextView mPriceFilterMinLabel;
    private Button mPriceFilterMinButton;
    private TextView mPriceFilterMaxLabel;
    private Button mPriceFilterMaxButton;

    /**
     * The volume row's views, kept for resetVolumeFilter.
     */
    private TextView mVolumeFilterMinLabel;
    private Button mVolumeFilterMinButton;
    private TextView mVolumeFilterMaxLabel;
    private Button mVolumeFilterMaxButton;

    /**
     * Value labels of the list rows, kept so the reset methods can set them back to the "all"
     * text.
     */
    private TextView mTypeFilterLabel;
    private TextView mColorFilterLabel;
    private TextView mVarietalFilterLabel;
    private TextView mCountryFilterLabel;

    /**
     * Checkboxes of the toggle rows; the reset methods uncheck them.
     */
    private CheckBox mOrganicFilterCheckbox;
    private CheckBox mVQAFilterCheckbox;
    private CheckBox mKosherFilterCheckbox;
    private CheckBox mFeaturedFilterCheckbox;
    private CheckBox mLimitedFilterCheckbox;

    /**
     * Value label of the consumer rating row, used by updateConsumerRatingLabel.
     */
    private TextView mConsumerRatingLabel;

    @Override
    protected void analyticsTrack() {
        // Reads the title from the intent itself rather than from mFilterTitle. When a title is
        // present, it runs after the base tracking, overwrites mAnalyticsLabel and sends a second
        // page view with that label appended to the class name.
        String listTitle = null;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                listTitle = extras.getString("list_title");
            }
        }
        super.analyticsTrack();
        if (listTitle != null) {
            mAnalyticsLabel = listTitle;
            AnalyticsUtils.getInstance(this).trackPageView(appendAnalyticsLabel(getClass().getSimpleName()));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before the requiresInit check. When requiresInit is set, the method
        // returns with no filter fields or mPreferences assigned, which is why onPause and
        // setupNavigationMenu test the same flag.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_list_filter);

        if (requiresInit) {
            return;
        }

        Intent intent = getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                mTypeId = extras.getInt("category_type_id");

                // Only the presence of the key switches on temporary mode. A value that is not a
                // string still enables it, but with a null mTemporaryFilters.
                if (extras.containsKey("use_temporary_filters")) {
                    mUseTemporaryFilters = true;
                    mTemporaryFilters = extras.getString("use_temporary_filters");
                }

                mFilterTitle = extras.getString("list_title");
            }
        }

        mIsTopLevel = false;
        // Sets mCategory and mPreferences and builds every row. The Reset and Apply listeners
        // wired next rely on the row fields assigned here.
        initializeFilters();
        initializeButtons();
    }

    @Override
    protected void onPause() {
        // Runs only when the activity is really closing, so a pause for another screen keeps the
        // edits. The call is skipped when requiresInit is set, because mPreferences was never
        // assigned.
        if (!requiresInit && isFinishing()) {
            mPreferences.reset();
        }

        super.onPause();
    }

    /**
     * Otto event handler that closes this screen when a FinishActivity event is posted on the bus.
     */
    @Subscribe
    public void finish(Azimov_Activity.FinishActivity event) {
        finish();
    }

    private void initializeFilters() {
        // Temporary mode builds a fresh store from the passed string. Otherwise the per-category
        // instance from getInstance is used.
        mCategory = DrinkCategory.getType(mTypeId);
        if (mUseTemporaryFilters) {
            mPreferences = new ProductListFilterTempPreferences(this, mCategory, mTemporaryFilters);
        } else {
            mPreferences = ProductListFilterPreferences.getInstance(this, mCategory);
        }

        ViewGroup items = (ViewGroup) findViewById(R.id.items);
        // LinkedHashMap iteration order decides the order of the rows on screen.
        LinkedHashMap<FilterType, Filter> filters = Filter.getFilters(mCategory);

        initializeOrderedFilters(items, filters);
    }

    private void initializeOrderedFilters(ViewGroup items, HashMap<FilterType, Filter> filters) {
        // Each key dispatches to its row builder. Toggle rows need no Filter object, and a
        // FilterType without a case here gets no row.
        for (FilterType filterType : filters.keySet()) {
            switch (filterType) {
                case PRICE: {
                    initializePriceFilter(items, filters.get(filterType), filterType);
                }
                break;
                case VOLUME: {
                    initializeVolumeFilter(items, filters.get(filterType), filterType);
                }
                break;
                case TYPE: {
                    initializeTypeFilter(items, filters.get(filterType), filterType);
                }
                break;
                case COLOUR: {
                    initializeColorFilter(items, filters.get(filterType), filterType);
                }
                break;
                case VARIETAL: {
                    initializeVarietalFilter(items, filters.get(filterType), filterType);
                }
                break;
                case COUNTRY: {
                    initializeCountryFilter(items, filters.get(filterType), filterType);
                }
                break;
                case ORGANIC: {
                    initializeOrganicFilter(items, filterType);
                }
                break;
                case VQA: {
                    initializeVQAFilter(items, filterType);
                }
                break;
                case KOSHER: {
                    initializeKosherFilter(items, filterType);
                }
                break;
                case FEATURED: {
                    initializeFeaturedFilter(items, filterType);
                }
                break;
                case LIMITED_TIME: {
                    initializeLimitedTimeFilter(items, filterType);
                }
                break;
                case MINIMUM_CONSUMER_RATING: {
                    initializeConsumerRatingFilter(items, filters.get(filterType), filterType);
                }
                break;
            }
        }
    }

    private void initializeButtons() {
        View buttons = findViewById(R.id.buttons);

        // Both buttons share one layout with an icon and a label. Reset leaves the screen open,
        // while Apply finishes it.
        initializeButton(buttons.findViewById(R.id.reset), R.drawable.clear_icon_light, R.string.product_list_filter_reset_button_label, getOnResetButtonClickListener());
        initializeButton(buttons.findViewById(R.id.apply), R.drawable.apply_icon, R.string.product_list_filter_apply_button_label, getOnApplyButtonClickListener());
    }

    private void initializeButton(View button, int iconResId, int labelResId, View.OnClickListener onClickListener) {
        ImageView icon = (ImageView) button.findViewById(R.id.icon);
        icon.setImageResource(iconResId);

        TextView label = (TextView) button.findViewById(R.id.label);
        label.setText(labelResId);

        button.setOnClickListener(onClickListener);
    }

    private void initializeRangeFilter(ViewGroup items, FilterType filterType, ArrayList<FilterValue> filterValues,
                                       TextView minLabel, Button minButton, TextView maxLabel, Button maxButton) {

        // Works on indices into filterValues, not on values. The valid bounds run from 0 to size
        // minus 1, and an empty stored list means the full range.
        Integer rangeMin = 0;
        Integer rangeMax = filterValues.size() - 1;
        Integer rangeMinIndex = null;
        Integer rangeMaxIndex = null;

        if (mPreferences.contains(filterType)) {
            // A non-empty stored range is read as [minIndex, maxIndex].
            ArrayList<Integer> range = (ArrayList<Integer>) mPreferences.get(filterType);
            if (!range.isEmpty()) {
                rangeMinIndex = range.get(0);
                rangeMaxIndex = range.get(1);
            }
        }

        // Each bound is checked on its own, so a missing or out-of-range index falls back to its
        // own end. For example, with 5 values a stored [2, 7] becomes min 2 and max 4.
        if (rangeMinIndex == null || rangeMinIndex < rangeMin || rangeMinIndex > rangeMax) {
            rangeMinIndex = rangeMin;
        }

        if (rangeMaxIndex == null || rangeMaxIndex < rangeMin || rangeMaxIndex > rangeMax) {
            rangeMaxIndex = rangeMax;
        }

        // initializing true only draws the buttons and sets their tags; nothing is written to
        // mPreferences.
        updateRangeFilter(filterType, filterValues,
                rangeMinIndex, minLabel, minButton,
                rangeMaxIndex, maxLabel, maxButton, true
        );

        // The row was already added by the caller, so this divider lands below it.
        getLayoutInflater().inflate(R.layout.divider, items, true);
    }

    private void initializeListFilter(ViewGroup items, View filter, FilterType filterType,
                                      ArrayList<FilterValue> filterValues, TextView label, int titleId) {
        // Draws the label from the stored selection without writing it back. A click then opens
        // the multi-select dialog.
        updateListFilter(filterType, label, getListFilterSelectedValues(filterType), true);
        filter.setOnClickListener(getOnListFilterClickListener(titleId, filterType, filterValues, label));

        getLayoutInflater().inflate(R.layout.divider, items, true);
    }

    private void initializeToggleFilter(ViewGroup items, View filter, FilterType filterType, CheckBox toggleCheckbox) {
        // A missing key or a null value both start the box unchecked.
        boolean isChecked = false;
        if (mPreferences.contains(filterType)) {
            Boolean checked = (Boolean) mPreferences.get(filterType);
            if (checked != null) {
                isChecked = checked;
            }
        }

        // The state is restored before the listener is attached, so restoring neither writes to
        // mPreferences nor sends an analytics event.
        toggleCheckbox.setChecked(isChecked);
        toggleCheckbox.setOnCheckedChangeListener(getOnToggleFilterCheckedChangeListener(filterType));
        // A click anywhere on the row toggles the box, and that fires the change listener above.
        filter.setOnClickListener(getOnToggleFilterClickListener(toggleCheckbox));

        getLayoutInflater().inflate(R.layout.divider, items, true);
    }

    private void initializePriceFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // The row is inflated without attaching it and then added by hand. This places it before
        // the divider that initializeRangeFilter appends.
        View priceFilter = getLayoutInflater().inflate(R.layout.filter_range, items, false);

        TextView priceFilterTypeLabel = (TextView) priceFilter.findViewById(R.id.title);
        priceFilterTypeLabel.setText(R.string.product_list_filter_title_price);

        mPriceFilterValues = FilterValue.getFilterValues(mCategory, filter, true);

        View priceFilterMinContainer = priceFilter.findViewById(R.id.min);
        TextView priceFilterMinLabel = (TextView) priceFilterMinContainer.findViewById(R.id.label);
        Button priceFilterMinButton = (Button) priceFilterMinContainer.findViewById(R.id.button);

        View priceFilterMaxContainer = priceFilter.findViewById(R.id.max);
        TextView priceFilterMaxLabel = (TextView) priceFilterMaxContainer.findViewById(R.id.label);
        Button priceFilterMaxButton = (Button) priceFilterMaxContainer.findViewById(R.id.button);

        // Kept in fields so resetPriceFilter can redraw this row later.
        mPriceFilterMinLabel = priceFilterMinLabel;
        mPriceFilterMinButton = priceFilterMinButton;
        mPriceFilterMaxLabel = priceFilterMaxLabel;
        mPriceFilterMaxButton = priceFilterMaxButton;

        items.addView(priceFilter);

        // Must run before the click listeners are used, because it sets the button tags that the
        // dialogs read.
        initializeRangeFilter(items, filterType, mPriceFilterValues,
                mPriceFilterMinLabel, mPriceFilterMinButton,
                mPriceFilterMaxLabel, mPriceFilterMaxButton
        );

        // The plain title goes into the value event label. The lowercased one is used in the
        // button event label and in the dialog title.
        String filterTypeLabel = getString(R.string.product_list_filter_title_price);
        String filterTypeLabelLowerCase = filterTypeLabel.toLowerCase();

        priceFilterMinLabel.setText(getString(R.string.product_list_filter_range_min));

        // The min and max buttons share the value list and all four views; the boolean alone
        // selects which bound a dialog edits.
        priceFilterMinButton.setOnClickListener(getOnRangeFilterButtonClickListener(
                filterTypeLabelLowerCase,
                mPriceFilterValues,
                getOnRangeFilterDialogValueClickListener(
                        filterTypeLabel, filterType, mPriceFilterValues,
                        mPriceFilterMinLabel, mPriceFilterMinButton,
                        mPriceFilterMaxLabel, mPriceFilterMaxButton,
                        true
                ),
                mPriceFilterMinButton, mPriceFilterMaxButton,
                true
        ));

        priceFilterMaxLabel.setText(getString(R.string.product_list_filter_range_max));

        priceFilterMaxButton.setOnClickListener(getOnRangeFilterButtonClickListener(
                filterTypeLabelLowerCase,
                mPriceFilterValues,
                getOnRangeFilterDialogValueClickListener(
                        filterTypeLabel, filterType, mPriceFilterValues,
                        mPriceFilterMinLabel, mPriceFilterMinButton,
                        mPriceFilterMaxLabel, mPriceFilterMaxButton,
                        false
                ),
                mPriceFilterMinButton, mPriceFilterMaxButton,
                false
        ));
    }

    private void initializeVolumeFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // Same build as the price row, with the volume title and values; its views go to the
        // volume fields for resetVolumeFilter.
        View volumeFilter = getLayoutInflater().inflate(R.layout.filter_range, items, false);

        TextView volumeFilterTypeLabel = (TextView) volumeFilter.findViewById(R.id.title);
        volumeFilterTypeLabel.setText(R.string.product_list_filter_title_volume);

        mVolumeFilterValues = FilterValue.getFilterValues(mCategory, filter, true);

        View volumeFilterMinContainer = volumeFilter.findViewById(R.id.min);
        TextView volumeFilterMinLabel = (TextView) volumeFilterMinContainer.findViewById(R.id.label);
        Button volumeFilterMinButton = (Button) volumeFilterMinContainer.findViewById(R.id.button);

        View volumeFilterMaxContainer = volumeFilter.findViewById(R.id.max);
        TextView volumeFilterMaxLabel = (TextView) volumeFilterMaxContainer.findViewById(R.id.label);
        Button volumeFilterMaxButton = (Button) volumeFilterMaxContainer.findViewById(R.id.button);

        mVolumeFilterMinLabel = volumeFilterMinLabel;
        mVolumeFilterMinButton = volumeFilterMinButton;
        mVolumeFilterMaxLabel = volumeFilterMaxLabel;
        mVolumeFilterMaxButton = volumeFilterMaxButton;

        items.addView(volumeFilter);

        initializeRangeFilter(items, filterType, mVolumeFilterValues,
                mVolumeFilterMinLabel, mVolumeFilterMinButton,
                mVolumeFilterMaxLabel, mVolumeFilterMaxButton
        );

        String filterTypeLabel = getString(R.string.product_list_filter_title_volume);
        String filterTypeLabelLowerCase = filterTypeLabel.toLowerCase();

        volumeFilterMinLabel.setText(getString(R.string.product_list_filter_range_min));

        volumeFilterMinButton.setOnClickListener(getOnRangeFilterButtonClickListener(
                filterTypeLabelLowerCase,
                mVolumeFilterValues,
                getOnRangeFilterDialogValueClickListener(
                        filterTypeLabel, filterType, mVolumeFilterValues,
                        mVolumeFilterMinLabel, mVolumeFilterMinButton,
                        mVolumeFilterMaxLabel, mVolumeFilterMaxButton,
                        true
                ),
                mVolumeFilterMinButton, mVolumeFilterMaxButton,
                true
        ));

        volumeFilterMaxLabel.setText(getString(R.string.product_list_filter_range_max));

        volumeFilterMaxButton.setOnClickListener(getOnRangeFilterButtonClickListener(
                filterTypeLabelLowerCase,
                mVolumeFilterValues,
                getOnRangeFilterDialogValueClickListener(
                        filterTypeLabel, filterType, mVolumeFilterValues,
                        mVolumeFilterMinLabel, mVolumeFilterMinButton,
                        mVolumeFilterMaxLabel, mVolumeFilterMaxButton,
                        false
                ),
                mVolumeFilterMinButton, mVolumeFilterMaxButton,
                false
        ));
    }

    private void initializeTypeFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // A list row: it shows a title and a summary label, and a tap opens the checkbox dialog
        // built from this filter's values.
        View typeFilter = getLayoutInflater().inflate(R.layout.filter_list, items, false);

        TextView typeFilterTypeLabel = (TextView) typeFilter.findViewById(R.id.title);
        typeFilterTypeLabel.setText(R.string.product_list_filter_title_type);

        mTypeFilterLabel = (TextView) typeFilter.findViewById(R.id.label);

        items.addView(typeFilter);

        ArrayList<FilterValue> filterValues = FilterValue.getFilterValues(mCategory, filter, false);
        initializeListFilter(items, typeFilter,
                filterType, filterValues, mTypeFilterLabel,
                R.string.product_list_filter_list_dialog_title_type
        );
    }

    private void initializeColorFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // Colour list row built like the type row; only the title, the label field and the dialog
        // title differ.
        View colorFilter = getLayoutInflater().inflate(R.layout.filter_list, items, false);

        TextView colorFilterTypeLabel = (TextView) colorFilter.findViewById(R.id.title);
        colorFilterTypeLabel.setText(R.string.product_list_filter_title_color);

        mColorFilterLabel = (TextView) colorFilter.findViewById(R.id.label);

        items.addView(colorFilter);

        ArrayList<FilterValue> filterValues = FilterValue.getFilterValues(mCategory, filter, false);
        initializeListFilter(items, colorFilter, filterType, filterValues,
                mColorFilterLabel,
                R.string.product_list_filter_list_dialog_title_color
        );
    }

    private void initializeVarietalFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // Varietal list row built like the type row.
        View varietalFilter = getLayoutInflater().inflate(R.layout.filter_list, items, false);

        TextView varietalFilterTypeLabel = (TextView) varietalFilter.findViewById(R.id.title);
        varietalFilterTypeLabel.setText(R.string.product_list_filter_title_varietal);

        mVarietalFilterLabel = (TextView) varietalFilter.findViewById(R.id.label);

        items.addView(varietalFilter);

        ArrayList<FilterValue> filterValues = FilterValue.getFilterValues(mCategory, filter, false);
        initializeListFilter(items, varietalFilter, filterType, filterValues,
                mVarietalFilterLabel,
                R.string.product_list_filter_list_dialog_title_varietal
        );
    }

    private void initializeCountryFilter(ViewGroup items, Filter filter, FilterType filterType) {
        // Country list row built like the type row.
        View countryFilter = getLayoutInflater().inflate(R.layout.filter_list, items, false);

        TextView countryFilterTypeLabel = (TextView) countryFilter.findViewById(R.id.title);
        countryFilterTypeLabel.setText(R.string.product_list_filter_title_country);

        mCountryFilterLabel = (TextView) countryFilter.findViewById(R.id.label);

        items.addView(countryFilter);

        ArrayList<FilterValue> filterValues = FilterValue.getFilterValues(mCategory, filter, false);
        initializeListFilter(items, countryFilter, filterType, filterValues,
                mCountryFilterLabel,
                R.string.product_list_filter_list_dialog_title_country
        );
    }

    private void initializeOrganicFilter(ViewGroup items, FilterType filterType) {
        // A toggle row: a title plus a checkbox whose state is stored as a Boolean under this
        // filter type.
        View organicFilter = getLayoutInflater().inflate(R.layout.filter_toggle, items, false);

        TextView organicFilterTypeLabel = (TextView) organicFilter.findViewById(R.id.title);
        organicFilterTypeLabel.setText(R.string.product_list_filter_title_organic);

        mOrganicFilterCheckbox = (CheckBox) organicFilter.findViewById(R.id.checkbox);

        items.addView(organicFilter);

        initializeToggleFilter(items, organicFilter, filterType,
                mOrganicFilterCheckbox
        );
    }

    private void initializeVQAFilter(ViewGroup items, FilterType filterType) {
        // VQA toggle row built like the organic row.
        View vqaFilter = getLayoutInflater().inflate(R.layout.filter_toggle, items, false);

        TextView vqaFilterTypeLabel = (TextView) vqaFilter.findViewById(R.id.title);
        vqaFilterTypeLabel.setText(R.string.product_list_filter_title_vqa);

        mVQAFilterCheckbox = (CheckBox) vqaFilter.findViewById(R.id.checkbox);

        items.addView(vqaFilter);

        initializeToggleFilter(items, vqaFilter, filterType, mVQAFilterCheckbox);
    }

    private void initializeKosherFilter(ViewGroup items, FilterType filterType) {
        // Kosher toggle row built like the organic row.
        View kosherFilter = getLayoutInflater().inflate(R.layout.filter_toggle, items, false);

        TextView kosherFilterTypeLabel = (TextView) kosherFilter.findViewById(R.id.title);
        kosherFilterTypeLabel.setText(R.string.product_list_filter_title_kosher);

        mKosherFilterCheckbox = (CheckBox) kosherFilter.findViewById(R.id.checkbox);

        items.addView(kosherFilter);

        initializeToggleFilter(items, kosherFilter, filterType, mKosherFilterCheckbox);
    }

    private void initializeFeaturedFilter(ViewGroup items, FilterType filterType) {
        // Featured toggle row built like the organic row.
        View featuredFilter = getLayoutInflater().inflate(R.layout.filter_toggle, items, false);

        TextView featuredFilterTypeLabel = (TextView) featuredFilter.findViewById(R.id.title);
        featuredFilterTypeLabel.setText(R.string.product_list_filter_title_featured);

        mFeaturedFilterCheckbox = (CheckBox) featuredFilter.findViewById(R.id.checkbox);

        items.addView(featuredFilter);

        initializeToggleFilter(items, featuredFilter, filterType,
                mFeaturedFilterCheckbox
        );
    }

    private void initializeLimitedTimeFilter(ViewGroup items, FilterType filterType) {
        // Limited-time toggle row built like the organic row.
        View limitedFilter = getLayoutInflater().inflate(R.layout.filter_toggle, items, false);

        TextView limitedFilterTypeLabel = (TextView) limitedFilter.findViewById(R.id.title);
        limitedFilterTypeLabel.setText(R.string.product_list_filter_title_limited_time);

        mLimitedFilterCheckbox = (CheckBox) limitedFilter.findViewById(R.id.checkbox);

        items.addView(limitedFilter);

        initializeToggleFilter(items, limitedFilter, filterType,
                mLimitedFilterCheckbox
        );
    }

    private void initializeConsumerRatingFilter(ViewGroup items, Filter filter, final FilterType filterType) {
        View consumerRatingFilter = getLayoutInflater().inflate(R.layout.filter_list, items, false);
        TextView consumerRatingFilterTypeLabel = (TextView) consumerRatingFilter.findViewById(R.id.title);
        consumerRatingFilterTypeLabel.setText(R.string.product_list_filter_title_consumer_rating);
        mConsumerRatingLabel = (TextView) consumerRatingFilter.findViewById(R.id.label);
        items.addView(consumerRatingFilter);

        // No stored value leaves the list empty, which the label shows as "all". A stored list is
        // used as it is.
        ArrayList<Integer> selectedValues = new ArrayList<Integer>();
        if (mPreferences.contains(filterType)) {
            selectedValues = (ArrayList<Integer>) mPreferences.get(filterType);
        }

        // initializing true only draws the label. The list-dialog listener set next is overwritten
        // straight after by the star dialog listener.
        updateConsumerRatingLabel(FilterType.MINIMUM_CONSUMER_RATING, selectedValues, true);
        consumerRatingFilter.setOnClickListener(getOnListFilterClickListener(
            R.string.product_list_filter_list_dialog_title_consumer_rating,
            filterType,
            FilterValue.getFilterValues(mCategory, filter, false),
            mConsumerRatingLabel
        ));

        // Replaces the list listener above with a single-choice star rating dialog.
        consumerRatingFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // registerClickable gates the click; when it returns false, no dialog opens.
                if (!registerClickable(view)) {
                    return;
                }

                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                    "List",
                    "Filter Type List",
                    filterType.name(),
                    mTypeId
                );
                Context ctx = ProductListFilter_Activity.this;
                // Six entries, where the position is the minimum star count and position 0 means
                // no minimum.
                final String[] consumerRatingLabels = new String[]{
                    getResources().getString(R.string.product_list_filter_list_all),
                    "1+ stars", "2+ stars", "3+ stars", "4+ stars", "5+ stars"
                };
                AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                    .setTitle(R.string.product_list_filter_list_dialog_title_consumer_rating)
                    .setItems(consumerRatingLabels, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ArrayList<Integer> consumerRating = new ArrayList<Integer>(1);
                            // Picking "3+ stars" gives which 3 and stores [3]. Picking the first
                            // entry leaves the list empty, which clears the filter and sends no
                            // value event.
                            if (which > 0) {
                                consumerRating.add(which);

                                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                                    "List",
                                    "Filter Type List Value",
                                    consumerRatingLabels[which],
                                    mTypeId
                                );
                            }
                            updateConsumerRatingLabel(FilterType.MINIMUM_CONSUMER_RATING, consumerRating, false);
                        }
                    }).create();
                alertDialog.setCancelable(true);
                // The dismiss listener comes from the activity reached through the clicked view's
                // context.
                alertDialog.setOnDismissListener(((BCLiquor_Activity) view.getContext()).getOnDialogDismissListener());
                alertDialog.show();
            }
        });
        getLayoutInflater().inflate(R.layout.divider, items, true);
    }

    private void updateConsumerRatingLabel(FilterType filterType, ArrayList<Integer> selectedValues,
        boolean initializing)
    {
        // Only the first element counts. [4] shows "4+ stars" in the highlight colour, while an
        // empty list or [0] shows the "all" text.
        if (selectedValues.size() > 0 && selectedValues.get(0) > 0) {
            mConsumerRatingLabel.setText(String.valueOf(selectedValues.get(0)) + "+ stars");
            mConsumerRatingLabel.setTextColor(getResources().getColor(FILTER_VALUE_HIGHLIGHT_COLOR_RES_ID));
        } else {
            mConsumerRatingLabel.setText(getString(R.string.product_list_filter_list_all));
            mConsumerRatingLabel.setTextColor(getResources().getColor(FILTER_LIST_VALUE_DEFAULT_COLOR_RES_ID));
        }

        // When saving, a zero or empty rating is stored as an empty list, so "no minimum" always
        // has the same stored form.
        if (!initializing) {
            if (selectedValues.size() > 0 && selectedValues.get(0) > 0) {
                mPreferences.set(filterType, selectedValues);
            } else {
                mPreferences.set(filterType, new ArrayList<Integer>());
            }
        }
    }

    @Override
    protected void setupNavigationMenu() {
        // The base setup runs first. Under requiresInit the method stops before touching mCategory
        // or mFilterTitle, which onCreate never set.
        super.setupNavigationMenu();

        if (requiresInit) {
            return;
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setIcon(R.drawable.product_list_filter_header_icon);

        if (mFilterTitle == null) {
            actionBar.setTitle(DrinkCategory.getName(this, mCategory));
        } else {
            actionBar.setTitle(mFilterTitle);
        }
    }

    private View.OnClickListener getOnResetButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a click event carrying the category id, then clears all rows through
                // resetFilter.
                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                        "Button",
                        "Clicks",
                        "Reset Filter",
                        mTypeId
                );
                resetFilter();
            }
        };
    }

    private View.OnClickListener getOnApplyButtonClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends a click event, then commits and closes through applyFilter.
                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                        "Button",
                        "Clicks",
                        "Apply Filter",
                        mTypeId
                );
                applyFilter();
            }
        };
    }

    private View.OnClickListener getOnRangeFilterButtonClickListener(final String label, final ArrayList<FilterValue> filterValues, final DialogInterface.OnClickListener onClickListener, final Button minButton, final Button maxButton, final boolean min) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When registerClickable refuses the click, no event is sent and no dialog opens.
                if (!registerClickable(view)) {
                    return;
                }

                String eventLabel = (min ? getString(R.string.product_list_filter_range_min) : getString(R.string.product_list_filter_range_max)) + " " + label;

                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                    "List",
                    "Filter Type Range",
                    eventLabel,
                    mTypeId
                );

                // The other button's tag is read at click time, so the dialog always reflects the
                // latest choice made in the opposite dialog.
                int oppositeFilterValueIndex = min
                        ? (Integer) maxButton.getTag()
                        : (Integer) minButton.getTag();

                // The list is cut so the chosen bound cannot cross the other one. The min dialog
                // offers indices 0 to the max tag, and the max dialog offers the min tag to the
                // last index.
                int filterValueIndexRangeMin = min
                        ? 0
                        : oppositeFilterValueIndex;

                int filterValueIndexRangeMax = min
                        ? oppositeFilterValueIndex
                        : filterValues.size() - 1;

                // With 6 values and a min tag of 2, the max dialog lists indices 2 to 5, which is
                // 4 items.
                int filterValueCount = filterValueIndexRangeMax - filterValueIndexRangeMin + 1;
                String[] items = new String[filterValueCount];

                for (int i = 0; i < filterValueCount; i++) {
                    FilterValue value = filterValues.get(filterValueIndexRangeMin + i);
                    String[] valueSplit = value.parseRange();
                    // A min choice shows the first part of parseRange, and a max choice shows the
                    // last part.
                    String itemValue = min ? valueSplit[0] : valueSplit[valueSplit.length - 1];
                    items[i] = itemValue;
                }

                int dialogTitle = min
                        ? R.string.product_list_filter_range_dialog_title_min
                        : R.string.product_list_filter_range_dialog_title_max;

                AlertDialog alertDialog = new AlertDialog.Builder(ProductListFilter_Activity.this)
                        .setTitle(getString(dialogTitle, label))
                        .setItems(items, onClickListener)
                        .create();

                alertDialog.setCancelable(true);
                alertDialog.setOnDismissListener(((BCLiquor_Activity) view.getContext()).getOnDialogDismissListener());

                alertDialog.show();
            }
        };
    }

    /**
     * Turns a dialog position back into an index of filterValues and saves the new range.
     */
    private DialogInterface.OnClickListener getOnRangeFilterDialogValueClickListener(final String label, final FilterType filterType, final ArrayList<FilterValue> filterValues, final TextView minLabel, final Button minButton, final TextView maxLabel, final Button maxButton, final boolean min) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // The tag is read again here, when the value is picked, rather than when the
                // dialog opened.
                int oppositeFilterValueIndex = min
                        ? (Integer) maxButton.getTag()
                        : (Integer) minButton.getTag();

                // The min dialog starts at index 0, so the position is the index itself.
                int filterValueMinIndex = min
                        ? which
                        : oppositeFilterValueIndex;

                // The max dialog lists values starting at the current min index.
                int filterValueMaxIndex = min
                        ? oppositeFilterValueIndex
                        : oppositeFilterValueIndex + which;

                String eventLabel = (min ? getString(R.string.product_list_filter_range_min) : getString(R.string.product_list_filter_range_max)) + " " + label;
                // Names the bound that changed: with a min tag of 2, picking position 1 in the max
                // dialog reports index 3.
                FilterValue filterValue = filterValues.get(min ? filterValueMinIndex : filterValueMaxIndex);
                eventLabel += " " + filterValue.name();

                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                    "List",
                    "Filter Type Range Value",
                    eventLabel,
                    mTypeId
                );

                // initializing false, so the new range is also written to mPreferences.
                updateRangeFilter(filterType, filterValues, filterValueMinIndex, minLabel, minButton, filterValueMaxIndex, maxLabel, maxButton, false);
            }
        };
    }

    private View.OnClickListener getOnListFilterClickListener(final int titleId, final FilterType filterType, final ArrayList<FilterValue> filterValues, final TextView valueLabel) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!registerClickable(view)) {
                    return;
                }

                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                    "List",
                    "Filter Type List",
                    filterType.name(),
                    mTypeId
                );

                Context ctx = ProductListFilter_Activity.this;

                // Inflated with no parent, because the dialog hosts the view.
                View dialogView = getLayoutInflater().inflate(R.layout.product_list_filter_list_dialog, null, false);

                // A fresh copy of the stored indices. Checks made in the dialog reach mPreferences
                // only through the OK listener, so Cancel discards them.
                ArrayList<Integer> selectedValues = getListFilterSelectedValues(filterType);
                final FilterListAdapter filterListAdapter = new FilterListAdapter(ctx, filterValues, selectedValues);

                final CompoundButton.OnCheckedChangeListener filterListAdapterOnCheckedChangeListener = getOnListFilterDialogCheckedChangeListener(filterListAdapter);

                View allItem = dialogView.findViewById(R.id.all);
                CheckBox allItemCheckbox = (CheckBox) allItem.findViewById(R.id.checkbox);

                allItem.setOnClickListener(getOnListFilterDialogClickListener(allItemCheckbox));

                // Sets the "all" box to checked when every value is selected. For example, 8
                // values with 3 selected leave it unchecked.
                updateListFilterDialogAllCheckbox(allItemCheckbox, filterListAdapterOnCheckedChangeListener, filterValues.size(), selectedValues.size());

                FilterListAdapter.OnItemSelectedListener onItemSelectedListener = getOnListFilterDialogItemSelectedListener(allItemCheckbox, filterListAdapterOnCheckedChangeListener, filterValues);

                filterListAdapter.setOnItemSelectedListener(onItemSelectedListener);

                ListView list = (ListView) dialogView.findViewById(R.id.list);
                list.setAdapter(filterListAdapter);

                // OK stores the adapter's selection and updates the row label. Cancel has no
                // listener, so nothing is written.
                DialogInterface.OnClickListener onClickListener = getOnListFilterDialogClickListener(filterType, filterListAdapter, valueLabel);

                AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                        .setTitle(titleId)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, onClickListener)
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();

                alertDialog.setCancelable(true);
                alertDialog.setOnDismissListener(((BCLiquor_Activity) view.getContext()).getOnDialogDismissListener());

                alertDialog.show();
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener getOnListFilterDialogCheckedChangeListener(final FilterListAdapter filterListAdapter) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Checking or unchecking "all" selects or clears every value in the adapter and
                // then redraws the list.
                filterListAdapter.selectAll(checked);
                filterListAdapter.notifyDataSetChanged();
            }
        };
    }

    private View.OnClickListener getOnListFilterDialogClickListener(final CheckBox checkbox) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap anywhere on the "all" row toggles its checkbox, which fires the select-all
                // listener if one is attached.
                checkbox.toggle();
            }
        };
    }

    private FilterListAdapter.OnItemSelectedListener getOnListFilterDialogItemSelectedListener(final CheckBox allItemCheckbox, final CompoundButton.OnCheckedChangeListener checkedChangeListener, final ArrayList<FilterValue> filterValues) {
        return new FilterListAdapter.OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index, boolean selected, int selectedCount) {
                FilterValue value = filterValues.get(index);
                String filterLabel = value.name();

                // An event is sent on every change to an item, whether it was selected or cleared.
                AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                    "List",
                    "Filter Type List Value",
                    filterLabel,
                    mTypeId
                );

                // Keeps "all" in step with the items. Checking the last of 8 gives a selectedCount
                // of 8 and checks the box without calling selectAll.
                updateListFilterDialogAllCheckbox(allItemCheckbox, checkedChangeListener, filterValues.size(), selectedCount);
            }
        };
    }

    private DialogInterface.OnClickListener getOnListFilterDialogClickListener(final FilterType filterType, final FilterListAdapter filterListAdapter, final TextView label) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Writes the adapter's selected indices and redraws the label; an empty selection
                // shows the "all" text.
                updateListFilter(filterType, label, filterListAdapter.getSelectedValues(), false);
                dialogInterface.dismiss();
            }
        };
    }

    private CompoundButton.OnCheckedChangeListener getOnToggleFilterCheckedChangeListener(final FilterType filterType) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // Only checking a box sends an event. Both true and false are stored.
                if (checked) {
                    AnalyticsUtils.getInstance(ProductListFilter_Activity.this).trackEvent(
                        "List",
                        "Filter Type Toggle Value",
                        filterType.name(),
                        mTypeId
                    );
                }

                mPreferences.set(filterType, checked);
            }
        };
    }

    private View.OnClickListener getOnToggleFilterClickListener(final CheckBox checkbox) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Row click forwards to the checkbox, so the change listener does the storing.
                checkbox.toggle();
            }
        };
    }

    private ArrayList<Integer> getListFilterSelectedValues(FilterType filterType) {
        // Returns a new list of the stored indices, or an empty list when the key is missing, so
        // callers never hold the object returned by get.
        ArrayList<Integer> selectedValues = new ArrayList<Integer>();
        if (mPreferences.contains(filterType)) {
            ArrayList<Integer> cachedValue = (ArrayList<Integer>) mPreferences.get(filterType);
            for (Integer index : cachedValue) {
                selectedValues.add(index);
            }
        }
        return selectedValues;
    }

    private Intent getResultIntent() {
        // Outside temporary mode this returns null, and setResult then reports RESULT_OK with no
        // data. In temporary mode it returns the updated string under the same key the caller
        // sent.
        Intent resultIntent = null;
        if (mUseTemporaryFilters) {
            resultIntent = new Intent();
            resultIntent.putExtra("use_temporary_filters", ((ProductListFilterTempPreferences) mPreferences).getJSONString());
        }
        return resultIntent;
    }

    @Override
    protected boolean isSlidingMenuEnabled() {
        return false;
    }

    // --- ActionBarSherlock ---

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        return false;
    }

    // --- Filter Views ---

    private void updateRangeFilter(FilterType filterType, ArrayList<FilterValue> filterValues, int minIndex, TextView minLabel, Button minButton, int maxIndex, TextView maxLabel, Button maxButton, boolean initializing) {
        // Draws both bounds and records their indices as button tags, which the dialog listeners
        // read back.
        String[] minSplit = filterValues.get(minIndex).parseRange();
        String[] maxSplit = filterValues.get(maxIndex).parseRange();

        Resources res = getResources();

        // The min button shows the start of its value's range text, and the max button shows the
        // end of its own.
        minButton.setText(minSplit[0]);
        minButton.setTag(minIndex);

        // Default colour only at the list ends; any narrowed bound is highlighted.
        if (minIndex == 0) {
            minButton.setTextColor(res.getColor(FILTER_RANGE_VALUE_DEFAULT_COLOR_RES_ID));
        } else {
            minButton.setTextColor(res.getColor(FILTER_VALUE_HIGHLIGHT_COLOR_RES_ID));
        }

        maxButton.setText(maxSplit[maxSplit.length - 1]);
        maxButton.setTag(maxIndex);

        if (maxIndex == filterValues.size() - 1) {
            maxButton.setTextColor(res.getColor(FILTER_RANGE_VALUE_DEFAULT_COLOR_RES_ID));
        } else {
            maxButton.setTextColor(res.getColor(FILTER_VALUE_HIGHLIGHT_COLOR_RES_ID));
        }

        if (!initializing) {
            // With 5 values, min 0 and max 4 store [], while min 1 and max 4 store [1, 4].
            ArrayList<Integer> range = new ArrayList<Integer>();

            // A full range is stored as empty.
            if (minIndex != 0 || maxIndex != filterValues.size() - 1) {
                range.add(minIndex);
                range.add(maxIndex);
            }

            mPreferences.set(filterType, range);
        }
    }

    private void updateListFilter(FilterType filterType, TextView label, ArrayList<Integer> selectedValues, boolean initializing) {
        Resources res = getResources();

        // Shows the "all" text for an empty selection; otherwise it formats the count, so 3
        // indices give the "x selected" string with 3.
        if (selectedValues.isEmpty()) {
            label.setText(getString(R.string.product_list_filter_list_all));
            label.setTextColor(res.getColor(FILTER_LIST_VALUE_DEFAULT_COLOR_RES_ID));
        } else {
            label.setText(getString(R.string.product_list_filter_list_x_selected, selectedValues.size()));
            label.setTextColor(res.getColor(FILTER_VALUE_HIGHLIGHT_COLOR_RES_ID));
        }

        // Initial drawing skips the write, and dialog OK and reset do write.
        if (!initializing) {
            mPreferences.set(filterType, selectedValues);
        }
    }

    private void updateListFilterDialogAllCheckbox(CheckBox checkbox, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, int totalItems, int selectedItems) {
        // The listener is detached while the box is set. Otherwise syncing would call selectAll
        // and wipe or fill the user's partial choice; it is attached again afterward.
        checkbox.setOnCheckedChangeListener(null);
        checkbox.setChecked(selectedItems == totalItems);
        checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
    }

    // --- Filter Logic ---

    private void resetFilter() {
        // Only rows that were built are reset; the fields of the other filter types were never
        // assigned and stay null.
        HashMap<FilterType, Filter> filters = Filter.getFilters(mCategory);

        if (filters.containsKey(FilterType.PRICE)) {
            resetPriceFilter();
        }

        if (filters.containsKey(FilterType.VOLUME)) {
            resetVolumeFilter();
        }

        if (filters.containsKey(FilterType.TYPE)) {
            resetTypeFilter();
        }

        if (filters.containsKey(FilterType.COLOUR)) {
            resetColorFilter();
        }

        if (filters.containsKey(FilterType.VARIETAL)) {
            resetVarietalFilter();
        }

        if (filters.containsKey(FilterType.COUNTRY)) {
            resetCountryFilter();
        }

        if (filters.containsKey(FilterType.ORGANIC)) {
            resetOrganicFilter();
        }

        if (filters.containsKey(FilterType.VQA)) {
            resetVQAFilter();
        }

        if (filters.containsKey(FilterType.KOSHER)) {
            resetKosherFilter();
        }

        if (filters.containsKey(FilterType.FEATURED)) {
            resetFeaturedFilter();
        }

        if (filters.containsKey(FilterType.LIMITED_TIME)) {
            resetLimitedTimeFilter();
        }

        if (filters.containsKey(FilterType.MINIMUM_CONSUMER_RATING)) {
            resetConsumerRatingFilter();
        }

        // Whether to report a result is decided by isEmpty(true) before commit() runs.
        boolean setResult = false;

        if (!mPreferences.isEmpty(true)) {
            setResult = true;
        }

        // Saves the cleared values. The screen stays open after a reset.
        mPreferences.commit();

        if (setResult) {
            setResult(Activity.RESULT_OK, getResultIntent());
        }
    }

    private void resetPriceFilter() {
        // Passing both ends makes updateRangeFilter store an empty list and restore the default
        // colours.
        Integer minIndex = 0;
        Integer maxIndex = mPriceFilterValues.size() - 1;

        updateRangeFilter(FilterType.PRICE, mPriceFilterValues,
                minIndex, mPriceFilterMinLabel, mPriceFilterMinButton,
                maxIndex, mPriceFilterMaxLabel, mPriceFilterMaxButton, false
        );
    }

    private void resetVolumeFilter() {
        Integer minIndex = 0;
        Integer maxIndex = mVolumeFilterValues.size() - 1;

        updateRangeFilter(FilterType.VOLUME, mVolumeFilterValues,
                minIndex, mVolumeFilterMinLabel, mVolumeFilterMinButton,
                maxIndex, mVolumeFilterMaxLabel, mVolumeFilterMaxButton, false
        );
    }

    private void resetTypeFilter() {
        // An empty selection both resets the label and clears the stored indices.
        updateListFilter(FilterType.TYPE, mTypeFilterLabel, new ArrayList<Integer>(), false);
    }

    private void resetColorFilter() {
        updateListFilter(FilterType.COLOUR, mColorFilterLabel, new ArrayList<Integer>(), false);
    }

    private void resetVarietalFilter() {
        updateListFilter(FilterType.VARIETAL, mVarietalFilterLabel, new ArrayList<Integer>(), false);
    }

    private void resetCountryFilter() {
        updateListFilter(FilterType.COUNTRY, mCountryFilterLabel, new ArrayList<Integer>(), false);
    }

    private void resetOrganicFilter() {
        // setChecked fires the change listener only if the box was checked, and the listener then
        // stores false.
        mOrganicFilterCheckbox.setChecked(false);
    }

    private void resetFeaturedFilter() {
        mFeaturedFilterCheckbox.setChecked(false);
    }

    private void resetLimitedTimeFilter() {
        mLimitedFilterCheckbox.setChecked(false);
    }

    private void resetVQAFilter() {
        mVQAFilterCheckbox.setChecked(false);
    }

    private void resetKosherFilter() {
        mKosherFilterCheckbox.setChecked(false);
    }

    private void resetConsumerRatingFilter() {
        // An empty list shows the "all" text and stores an empty rating.
        updateConsumerRatingLabel(FilterType.MINIMUM_CONSUMER_RATING, new ArrayList<Integer>(), false);
    }

    private void applyFilter() {
        boolean setResult = false;

        // Uses isEmpty(false), unlike the isEmpty(true) check in resetFilter, and reads it before
        // commit() runs.
        if (!mPreferences.isEmpty(false)) {
            setResult = true;
        }

        mPreferences.commit();

        if (setResult) {
            setResult(Activity.RESULT_OK, getResultIntent());
        }

        // Finishing makes onPause call mPreferences.reset(), which runs after the commit above.
        finish();
    }

}
