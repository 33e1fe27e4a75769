package com.selbero.bcliquor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.ShareUtil;
import com.selbero.bcliquor.model.Product;
import com.selbero.bcliquor.model.UserPreferences;

import java.io.File;

/**
 * Shows one favorites list: its title, an editable description, its products and a share button.
 * The caller passes either a list name or a list serial as an extra.
 */
public class MyCellarListsItemDetails_Activity extends BCLiquor_Activity {
  public static final String DATA_KEY_LIST_NAME = "list_name";
  public static final String DATA_KEY_LIST_SERIAL = "serial";

  private TextView mListTitleView;
  private ViewGroup mProductsContainerView;
  private ViewGroup mProductsView;
  private View mProductsEmptyView;
  private BroadcastReceiver mProductFavoritesBroadcastReciever;
  private String mListName;
  private int mListSerial;
  private boolean mIsProductsInList;
  private View mShareButton;

  @Subscribe
  public void finish(Azimov_Activity.FinishActivity event) {
    finish();
  }

  /**
   * Called when the activity is first created. Responsible for initializing the
   * UI.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.my_cellar_lists_item_details);

    // All setup below is skipped when requiresInit is set. The receiver then stays null, which
    // onResume and onPause both check. initializeProducts runs before initializeShare, so the
    // share button state is set from an already computed product count.
    if (!requiresInit) {
      // Get the list name if set.
      Intent intent = getIntent();
      if (intent != null) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
          // The name wins when both extras are present. With only a name, the serial is that of
          // the first list of that name, which the description, products, rename and delete use.
          if (extras.containsKey(DATA_KEY_LIST_NAME)) {
            mListName = extras.getString(DATA_KEY_LIST_NAME);
            // Names and serials come in the same order.
            int index = UserPreferences.getProductFavoriteListNames(this).indexOf(mListName);
            if (index >= 0) {
              mListSerial = UserPreferences.getProductFavoriteListSerials(this).get(index);
            }

          } else if (extras.containsKey(DATA_KEY_LIST_SERIAL)) {
            mListSerial = extras.getInt(DATA_KEY_LIST_SERIAL);

            // The title is read from storage by serial, so it matches the stored list.
            mListName = UserPreferences.getProductFavoritesListName(this,
                mListSerial);
          }
        }
      }

      // Initialize the product favorites broadcast reciever.
      mProductFavoritesBroadcastReciever = getProductFavoritesBroadcastReceiver();

      // The parent container for all sections.
      ViewGroup contentView = (ViewGroup) findViewById(R.id.content);

      // Initialize the title bar.
      initializeTitle(contentView);

      // Initialize the edit icon in the title bar.
      initializeEditTitle(contentView);

      // Initialize the list description section.
      initializeDescription(contentView);

      // Initialize the product list section.
      initializeProducts(contentView);

      // Initialize the share button at the bottom of the page.
      initializeShare(contentView);
    }
  }

  /**
   * Called when the activity has completed being stopped and is about to be
   * started again.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    // Favorites broadcasts are not received while the activity is stopped.
    productsDataSetChanged();
  }

  /**
   * The activity is visible, therefore the activity is responsible for
   * registering the broadcast reciever to listen for favorite products
   * changes.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (mProductFavoritesBroadcastReciever != null) {
      // Registering here and unregistering in onPause keeps the calls paired. Both use the same
      // null check, because unregistering a receiver that was never registered throws
      // IllegalArgumentException.
      registerReceiver(mProductFavoritesBroadcastReciever, new IntentFilter(
          "com.selbero.bcliquor.PRODUCT_FAVORITES_UPDATED"));
    }
  }

  /**
   * The activity is still visible, but has paused as it is no longer in the
   * foreground. Next step is to invoke onStop when no longer visible, or
   * onResume if restarted.
   */
  @Override
  public void onPause() {
    if (mProductFavoritesBroadcastReciever != null) {
      unregisterReceiver(mProductFavoritesBroadcastReciever);
    }

    super.onPause();
  }

  /**
   * Initializes the title bar.
   */
  private void initializeTitle(ViewGroup contentView) {
    mListTitleView = (TextView) contentView.findViewById(R.id.title);
    mListTitleView.setText(mListName);
  }

  /**
   * Initializes the edit icon in the title bar.
   */
  private void initializeEditTitle(ViewGroup contentView) {
    ImageView editView = (ImageView) contentView.findViewById(R.id.edit);
    editView.setOnClickListener(getOnRenameListClickListener());
  }

  /**
   * Initializes the list description section.
   */
  private void initializeDescription(ViewGroup contentView) {
    // The parent container for the list description section.
    ViewGroup descriptionContainerView = (ViewGroup) contentView
        .findViewById(R.id.description);

    // Label for the list description section.
    final TextView labelView = (TextView) ((ViewGroup) descriptionContainerView
        .findViewById(R.id.title)).findViewById(R.id.label);

    // Set the label.
    labelView.setText(R.string.my_cellar_lists_details_subtitle_description);

    // Initialize the description view.
    ViewGroup descriptionView = (ViewGroup) getLayoutInflater().inflate(
        R.layout.my_cellar_lists_item_details_description,
        descriptionContainerView, false);

    // An editable view listens for changes and saves the data accordingly.
    final EditText contentEditView = (EditText) descriptionView
        .findViewById(R.id.content);
    // The watcher is attached before the stored text is set below, so that setText also fires
    // afterTextChanged and writes the same description back once.
    contentEditView.addTextChangedListener(new TextWatcher() {

      @Override
      public void onTextChanged(CharSequence s, int start, int before,
          int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count,
          int after) {
      }

      @Override
      public void afterTextChanged(Editable text) {
        // Saves on every edit, with no debounce. Each keystroke is one write for this list serial.
        UserPreferences.updateFavoriteListDescription(getBaseContext(),
            mListSerial, text.toString());
      }
    });

    // Set the text content.
    String listDescription = UserPreferences.getProductFavoritesListDescription(this, mListSerial);
    // A null or empty stored description leaves the field with its layout default.
    if (!TextUtils.isEmpty(listDescription)) {
      contentEditView.setText(listDescription);
    }
    
    // Add the description view.
    descriptionContainerView.addView(descriptionView);
  }
  
  /**
   * Initializes the product list section.
   */
  private void initializeProducts(ViewGroup contentView) {
    // The parent container for the list products section.
    ViewGroup productsContainerView = (ViewGroup) contentView
        .findViewById(R.id.products);

    // Label for the list products section.
    TextView labelView = (TextView) ((ViewGroup) productsContainerView
        .findViewById(R.id.title)).findViewById(R.id.label);

    labelView.setText(R.string.my_cellar_lists_details_subtitle_products);

    // Initialize the product list.
    mProductsContainerView = (ViewGroup) getLayoutInflater().inflate(
        R.layout.my_cellar_lists_item_details_products, productsContainerView,
        false);

    // This is the container that productsDataSetChanged clears and refills each time.
    mProductsView = (ViewGroup) mProductsContainerView.findViewById(R.id.content);

    mProductsEmptyView = mProductsContainerView.findViewById(android.R.id.empty);

    productsContainerView.addView(mProductsContainerView);

    // Trigger products data set changed in order to populate products.
    productsDataSetChanged();
  }

  /**
   * Initializes the share button at the bottom of the page.
   */
  private void initializeShare(ViewGroup contentView) {
    mShareButton = contentView.findViewById(R.id.share);
    mShareButton.setOnClickListener(getShareOnClickListener());

    ((TextView) mShareButton.findViewById(R.id.label)).setText(getString(
        R.string.share_this_x, getString(R.string.share_label_list)));

    // The button stays disabled while the list has no products.
    updateShareState();
  }

  @Override
  protected boolean addActionBarSherlockMenu(Menu menu) {
    // Delete List.
    menu.add(R.string.my_cellar_lists_del_dialog_title)
        .setIcon(R.drawable.trash_icon)
        .setOnMenuItemClickListener(getOnTrashMenuItemClickListener())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

    return true;
  }

  @Override
  protected String getHeaderTitle() {
    return Settings.getString("SEMANTICS_header_title_my_cellar");
  }

  private String getShareButtonLabel() {
    return getString(R.string.share_this_x,
        getString(R.string.share_label_list));
  }

  private BroadcastReceiver getProductFavoritesBroadcastReceiver() {
    return new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        // Update the products list.
        productsDataSetChanged();
      }
    };
  }

  private View.OnClickListener getShareOnClickListener() {
    return new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Only respond to clicks if the activity is resumed and the view
        // has not yet been clicked.
        if (registerClickable(v)) {
          // The same label is both the analytics label here and the action in the share item
          // tracking.
          String shareTitle = getShareButtonLabel();

          // Track the share action.
          AnalyticsUtils.getInstance(MyCellarListsItemDetails_Activity.this).trackEvent(
              "Clicks", "Button", shareTitle, 0);

          // Display the share dialog.
          ShareType[] shareTypes = ShareType.values();
          final int shareTypesLength = shareTypes.length;

          // Dialog items follow ShareType.values() order. The item listener maps `which` back
          // through the same array, so the two stay consistent as long as both use values().
          CharSequence[] shareTypeNames = new CharSequence[shareTypesLength];

          for (int i = 0; i < shareTypesLength; i++) {
            shareTypeNames[i] = shareTypes[i].name();
          }

          AlertDialog dialog = new AlertDialog.Builder(MyCellarListsItemDetails_Activity.this).setTitle(
              R.string.share_dialog_title).setItems(shareTypeNames,
              getShareItemOnClickListener()).create();

          // Allow back button to close this dialog only.
          dialog.setCancelable(true);

          // Register the dialog with the activity.
          dialog.setOnDismissListener(((BCLiquor_Activity) v.getContext()).getOnDialogDismissListener());

          dialog.show();
        }
      }
    };
  }

  private DialogInterface.OnClickListener getShareItemOnClickListener() {
    return new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        ShareType[] shareTypes = ShareType.values();
        final int shareTypesLength = shareTypes.length;

        // Guards against positions outside the enum, so an unexpected index does nothing.
        if (which >= 0 && which < shareTypesLength) {
          // Set the activity and the action.
          Activity activity = MyCellarListsItemDetails_Activity.this;
          ShareType type = shareTypes[which];
          String action = getShareButtonLabel();
          String label = type.name();

          // Track the share item click.
          AnalyticsUtils.getInstance(activity).trackEvent(
              "List", action, label, 0);

          // Get the app store url and the website url.
          String appStoreUrl = Settings.getString("INFO_app_store_url", null);
          String webUrl = Settings.getString("INFO_website_url", null);

          switch (shareTypes[which]) {
            case Email:
              // Collect all the products in the product list.
              String productsText = "";
              Product product;

              Cursor c = UserPreferences.getProductFavorites(getBaseContext(),
                  mListSerial);
              int productSerial;
              while (c.moveToNext()) {
                // Column 0 of the favorites cursor holds the product serial.
                productSerial = c.getInt(0);
                product = new Product(productSerial);
                // Each product adds one share_list_item line built from its name, price, volume
                // and url. An empty list leaves productsText as "".
                productsText += getString(R.string.share_list_item,
                    product.name(), product.price(), product.volume(),
                    product.url(getApplicationContext()));
              }
              // The cursor is reused below for the Facebook case, so it must be closed before
              // being reassigned.
              c.close();

              // Get the subject and message.
              String subject = getString(R.string.share_list_subject);
              String message = getString(R.string.share_list_message,
                  mListName, productsText);

              // No attachment.
              File attachment = null;

              // Share the product via email.
              ShareUtil.shareViaEmail(activity, subject, message, attachment);
              break;
            case Facebook:
              // Set the application name.
              String name = getString(R.string.share_list_title);

              // Use the web url over the store url if it is available.
              final String link;
              // Prefers the website url and falls back to the app store url, which can still be
              // null.
              if (TextUtils.isEmpty(webUrl)) {
                link = appStoreUrl;
              } else {
                link = webUrl;
              }
              
              // Set the title of the list.
              String caption = mListName;

              // Collect all the product names in the product list
              StringBuilder productNames = new StringBuilder();

              c = UserPreferences.getProductFavorites(getBaseContext(),
                  mListSerial);

              while (c.moveToNext()) {
                productSerial = c.getInt(0);
                product = new Product(productSerial);
                // Joins the names with commas, e.g. three products give "A, B, C".
                if (productNames.length() != 0) {
                  productNames.append(", ");
                }
                productNames.append(product.name());
              }
              c.close();

              // Include the client and partner serials in the picture url.
              final String picture = getString(R.string.app_picture_url,
                  activity.getString(R.string.cid),
                  activity.getString(R.string.pid));
              final String pictureLink;
              // Same fallback as link: the website url when set, otherwise the picture url.
              if (TextUtils.isEmpty(webUrl)) {
                pictureLink = picture;
              } else {
                pictureLink = webUrl;
              }

              // Display the share via facebook dialog.
              ShareUtil.shareViaFacebook(activity, name, link, caption,
                  productNames.toString(), picture, pictureLink);
              break;
          }
        }
      }
    };
  }

  private View.OnClickListener getOnRenameListClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (registerClickable(v)) {
          // Get the title string.
          final String dialogTitle = getString(R.string.my_cellar_lists_rename_dialog_title);

          // Track the rename list action.
          AnalyticsUtils.getInstance(MyCellarListsItemDetails_Activity.this).trackEvent(
              "Clicks", "Button", dialogTitle, 0);

          // The rename list dialog's content view.
          View dialogView = getLayoutInflater().inflate(
              R.layout.my_cellar_lists_rename, null, false);

          // Trigger the rename list dialog for an existing list.
          AlertDialog dialog = new AlertDialog.Builder(MyCellarListsItemDetails_Activity.this).setTitle(
              dialogTitle).setView(dialogView).setPositiveButton(
              android.R.string.ok, null).setNegativeButton(
              android.R.string.cancel, null).create();

          // Get the view tree observer from the content view.
          ViewTreeObserver vto = dialogView.getViewTreeObserver();
          // The listener is added before show(). The dialog's buttons exist only after show(), and
          // getButton returns null before that.
          if (vto.isAlive()) {
            // Set the pre draw listener for the view tree observer.
            vto.addOnPreDrawListener(getRenameListDialogOnPreDrawListener(
                dialogView, dialog));
          }

          dialog.setCancelable(true);

          // Register the dialog with the activity.
          dialog.setOnDismissListener(((BCLiquor_Activity) v.getContext()).getOnDialogDismissListener());

          dialog.show();
        }
      }
    };
  }

  private ViewTreeObserver.OnPreDrawListener getRenameListDialogOnPreDrawListener(
      final View view, final AlertDialog dialog) {
    return new ViewTreeObserver.OnPreDrawListener() {
      @Override
      public boolean onPreDraw() {
        ViewTreeObserver vto = view.getViewTreeObserver();

        if (vto.isAlive()) {
          // Removes itself so the positive button handler is installed once, not on every redraw.
          vto.removeOnPreDrawListener(this);
        }

        // Set the OnClick to prevent the dialog from closing.
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // Replacing the positive button's click handler stops AlertDialog from dismissing
        // automatically. The dialog closes only through dismiss() below, Cancel or back.
        positiveButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Get the name field.
            EditText nameView = (EditText) dialog.findViewById(R.id.name);

            String listName = nameView.getText().toString().trim();

            // Only execute if the name is different than that of the
            // existing name.
            if (!mListName.equals(listName)) {
              // Validate the name.
              if (TextUtils.isEmpty(listName)) {
                // Invalid list name so display error.
                Toast.makeText(MyCellarListsItemDetails_Activity.this,
                    R.string.my_cellar_lists_rename_dialog_error_invalid,
                    Toast.LENGTH_SHORT).show();

              } else if (!UserPreferences.updateFavoriteListName(
                  getBaseContext(), mListSerial, listName)) {
                // Display unknown error when update operation failed.
                Toast.makeText(MyCellarListsItemDetails_Activity.this,
                    R.string.my_cellar_lists_rename_dialog_error_unknown,
                    Toast.LENGTH_SHORT).show();

              } else {
                // The field and title are updated only after the stored rename succeeded.
                mListName = listName;
                mListTitleView.setText(listName);
                dialog.dismiss();
              }
            } else {
              // The name is unchanged, so there is nothing to store.
              dialog.dismiss();
            }
          }
        });

        // Do not cancel the pre draw.
        return true;
      }
    };
  }

  private MenuItem.OnMenuItemClickListener getOnTrashMenuItemClickListener() {
    return new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        // Get the title string.
        String dialogTitle = getString(R.string.my_cellar_lists_del_dialog_title);

        // Track the delete list dialog action.
        AnalyticsUtils.getInstance(MyCellarListsItemDetails_Activity.this).trackEvent(
            "Clicks", "Header Button", dialogTitle, 0);

        // Trigger the delete list dialog.
        AlertDialog dialog = new AlertDialog.Builder(MyCellarListsItemDetails_Activity.this).setTitle(
            dialogTitle).setMessage(
            getString(R.string.my_cellar_lists_details_del_dialog_message,
                mListName)).setPositiveButton(android.R.string.ok,
            getDelDialogOnClickListener()).setNegativeButton(
            android.R.string.cancel, null).create();

        dialog.setCancelable(true);
        dialog.show();
        return true;
      }
    };
  }

  private DialogInterface.OnClickListener getDelDialogOnClickListener() {
    return new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialogInterface, int which) {
        String dialogTitle = getString(R.string.my_cellar_lists_del_dialog_title);

        // Track the delete list confirmation.
        AnalyticsUtils.getInstance(MyCellarListsItemDetails_Activity.this).trackEvent(
            "Clicks", "Dialog Confirmation", dialogTitle, 0);

        // The list is deleted at once with no undo, then this screen closes because its list is
        // gone.
        UserPreferences.deleteFavoriteList(getBaseContext(), mListSerial);
        finish();
      }
    };
  }

  private void productsDataSetChanged() {
    // Rebuilds the rows from scratch on every call: at creation, on restart and on each favorites
    // broadcast.
    mProductsView.removeAllViews();

    // Collect all the products in the product list.
    View productView;
    Cursor c = UserPreferences.getProductFavorites(this, mListSerial);

    // Stored so updateShareState can use it even when called later, from initializeShare.
    mIsProductsInList = c.getCount() > 0;

    if (mIsProductsInList) {
      mProductsView.setVisibility(View.VISIBLE);
      mProductsEmptyView.setVisibility(View.GONE);

      int serial;
      Product product;
      while (c.moveToNext()) {
        serial = c.getInt(0);
        product = new Product(serial);

        productView = product.getListItemView(this, mProductsView);

        // The divider is hidden on the first row, so dividers only sit between items.
        productView.findViewById(R.id.divider).setVisibility(
            c.getPosition() == 0 ? View.GONE : View.VISIBLE);

        mProductsView.addView(productView);
      }
    } else {
      mProductsView.setVisibility(View.GONE);
      mProductsEmptyView.setVisibility(View.VISIBLE);
    }
    c.close();

    // Update the state of the share button.
    updateShareState();
  }

  /**
   * mShareButton is still null during the first call from initializeProducts. initializeShare
   * calls this again once the button exists.
   */
  private void updateShareState() {
    if (mShareButton != null) {
      mShareButton.setEnabled(mIsProductsInList);
    }
  }

  /**
   * Constant names are shown as-is in the share dialog and sent as the analytics label.
   * Declaration order is the dialog order.
   */
  private enum ShareType {
    Facebook, Email;
  }
}
