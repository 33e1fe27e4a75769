/*
 * Looks up a product by barcode and opens its detail screen. A barcode comes either from a scanner
 * intent, started right after creation or from the scan button, or from text typed into the input
 * field. Both paths end in search. It trims the code and checks its length, strips leading zeros
 * and asks Product for candidates. It then keeps the first one whose comma-separated UPC list
 * holds an exact match after the same zero stripping. Failures appear as a toast or in the
 * description text, and each outcome is tracked with analytics.
 */
package com.selbero.bcliquor;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.bcliquor.model.Product;

import java.util.ArrayList;

/**
 * Screen to initiate product search via barcode.
 */
public class BarcodeScanner_Activity extends BCLiquor_Activity {

    /**
     * Checked against the trimmed input before leading zeros are stripped, so "000000001" passes
     * and is then searched as "1".
     */
    private static final int MIN_UPC_BARCODE_LENGTH = 9;

    private TextView mDescription;
    private View mScanButton;

    private EditText mInputField;

    /**
     * Otto calls this when a FinishActivity event is posted on a bus this activity is registered
     * with, closing the screen.
     */
    @Subscribe
    public void finish(Azimov_Activity.FinishActivity event) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.barcode_scanner);

        // Views are set up before the scan starts because scan writes into mDescription when the
        // camera is unavailable.
        if(!requiresInit) {
            initializeViews();
            initializeCamera();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than RESULT_OK, including cancellation, is tracked as "Cancelled" and
        // no search runs.
        if(resultCode == RESULT_OK) {
            String barcode = intent.getStringExtra("SCAN_RESULT");

            // track event
            String label = "Success" + barcode;
            int value = 0;
            // The analytics value stays 0 when the code is not a valid int; a 12-digit UPC such as
            // "012345678905" exceeds the int range and so is tracked as 0.
            try {
                value = Integer.parseInt(barcode);
            }
            catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
            AnalyticsUtils.getInstance(this)
                    .trackEvent(
                            "Barcode Scanner",
                            "Scan",
                            label,
                            value);

            // Search starts straight away with the scanned code and goes through the same checks
            // as typed input.
            search(barcode);
        }
        else {
            // track event
            String label = "Cancelled";
            AnalyticsUtils.getInstance(this)
                    .trackEvent(
                            "Barcode Scanner",
                            "Scan",
                            label,
                            0);
        }
    }

    private void initializeViews() {
        mDescription = (TextView) findViewById(R.id.description);

        mScanButton = findViewById(R.id.scan);
        mScanButton.setOnClickListener(getOnScanButtonClickListener());

        mInputField = (EditText) findViewById(R.id.edit);
        mInputField.setOnEditorActionListener(getOnSearchFieldEditorActionListener());
    }

    private void initializeCamera() {
        scan();
    }

    @Override
    protected String getHeaderTitle() {
        return Settings.getString("SEMANTICS_header_title_barcode_scanner");
    }

    private OnEditorActionListener getOnSearchFieldEditorActionListener() {
        return new OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action triggers a search, and the field is registered so repeated
                // actions are ignored while a search is handled.
                if(registerClickable(v)) {
                    String barcode = v.getText().toString();

                    // track event
                    String label = "Manual Barcode Input";
                    int value = 0;
                    try {
                        value = Integer.parseInt(barcode);
                    }
                    catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                    }
                    AnalyticsUtils.getInstance(BarcodeScanner_Activity.this)
                            .trackEvent(
                                    "Clicks",
                                    "Button",
                                    label,
                                    value);

                    // A failed search unregisters the field so the user can correct the code and
                    // try again; after a success it stays registered until onStart clears it.
                    if(!search(barcode)) {
                        unregisterClickable(v);
                    }
                }

                // Always consumes the editor action.
                return true;
            }
        };
    }

    private OnClickListener getOnScanButtonClickListener() {
        return new OnClickListener() {

            public void onClick(View view) {
                if(registerClickable(view)) {

                    // track event
                    String label = getString(R.string.barcode_scanner_button_label_scan);
                    AnalyticsUtils.getInstance(BarcodeScanner_Activity.this)
                            .trackEvent(
                                    "Clicks",
                                    "Button",
                                    label,
                                    0);

                    // The button is released only when the camera check fails, so a retry stays
                    // possible.
                    if(!scan()) {
                        unregisterClickable(view);
                    }
                }
            }
        };
    }

    @Override
    protected boolean addActionBarSherlockMenu(Menu menu) {
        // Only the search button is added here, unlike the base class, which also adds a barcode
        // button.
        menu.add(R.string.header_button_label_search)
                .setIcon(R.drawable.search_icon_light)
                .setOnMenuItemClickListener(getOnSearchMenuItemClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    private boolean search(String query) {
        if (query != null) {
            // A null query skips trimming and is then rejected by the emptiness check below.
            query = query.trim();
        }
        if (TextUtils.isEmpty(query)) {
            Toast.makeText(this, R.string.barcode_scanner_field_error_empty, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Codes shorter than 9 characters are rejected with a toast showing the minimum and never
        // reach the product lookup.
        if (query.length() < MIN_UPC_BARCODE_LENGTH) {
            String sMinSizeRequired =
                    getString(R.string.barcode_scanner_field_error_min_size, MIN_UPC_BARCODE_LENGTH);
            Toast.makeText(this, sMinSizeRequired, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Hides the soft keyboard from whichever view has focus before the result is shown.
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            View focusedView = getCurrentFocus();
            if (focusedView != null) {
                inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // Search for matching UPC

        // remove leading zeros from the UPC
        query = query.replaceFirst("^0+(?!$)", "");

        // Candidates from the lookup are not trusted as exact matches; each one is checked against
        // its full UPC list below. Before the lookup, leading zeros were removed but at least one
        // character kept: "000123" becomes "123" and "000" becomes "0".
        ArrayList<Product> products = Product.getProductsByUPC(query);
        Product matchingProduct = null;

        for(Product product : products) {
            // Check for exact matches
            boolean matched = false;
            // all_upc holds several codes separated by commas, for example "0012345678, 12345678";
            // each entry is trimmed and zero-stripped the same way as the query.
            String[] allUpc = product.all_upc().trim().split(",");
            for(String upc : allUpc) {
                upc = upc.trim()
                        // remove leading zeros from the UPC
                        .replaceFirst("^0+(?!$)", "");

                if (upc.equals(query)) {
                    matched = true;
                    break;
                }
            }

            // The first candidate with an exact match wins; any later ones are not checked.
            if (matched) {
                matchingProduct = product;
                break;
            }
        }

        // With no match the reason is shown in the description text rather than a toast, and false
        // is returned so callers release the clicked view.
        if (matchingProduct == null) {
            // no match
            String label = "Not found" + " " + query;
            AnalyticsUtils.getInstance(this)
                    .trackEvent(
                            "Barcode Scanner",
                            "Search",
                            label,
                            1);

            mDescription.setText(getString(R.string.barcode_scanner_description_error_not_found, query));
            return false;
        }
        else {
            // track event
            String label = "Found" + " " + query;
            AnalyticsUtils.getInstance(this)
                    .trackEvent(
                            "Barcode Scanner",
                            "Search",
                            label,
                            1);

            Intent intent = new Intent(this, ProductDetails_Activity.class);
            // The detail screen is given the matched product's serial, not the scanned UPC.
            intent.putExtra("serial", matchingProduct.serial());
            startActivity(intent);
            return true;
        }
    }

    private boolean scan() {
        // check if camera is available
        boolean problem = false;
        try {
            // Opening and releasing the camera straight away only tests whether it can be used;
            // any exception marks the scanner as unavailable.
            Camera.open().release();
        } catch (Exception ex) {
            ex.printStackTrace();
            problem = true;
        }

        if(problem) {
            String label = "Failed";
            AnalyticsUtils.getInstance(this)
                    .trackEvent(
                            "Barcode Scanner",
                            "Scan",
                            label,
                            0);

            mDescription.setText(getString(R.string.barcode_scanner_description_error_scanner));
            return false;
        }

        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        // Limits the SCAN intent to this app's own package, so only a scanner activity inside the
        // app can receive it; its result arrives in onActivityResult.
        intent.setPackage(getApplicationContext().getPackageName());

        startActivityForResult(intent, 0);
        return true;
    }
}
