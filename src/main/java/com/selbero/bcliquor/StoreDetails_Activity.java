/*
 * Shows one store's details: a header with the store name and a signature-store marker, an info
 * block with address and phone rows whose icons start directions or dialing, a weekly schedule
 * with upcoming holiday hours, and a map with a single store marker. onCreate rebuilds the Store
 * from the "serial" extra and builds the static views once. The map is attached in onStart and
 * snapshotted in onPause, and the zoom, center and overlay fields carry over between these calls.
 * Every setup step is skipped while requiresInit is set.
 */
package com.selbero.bcliquor;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.squareup.otto.Subscribe;
import com.selbero.azimov.Azimov_Activity;
import com.selbero.azimov.Settings;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.LocationUtil;
import com.selbero.azimov.util.Util;
import com.selbero.azimov.util.ViewUtil;
import com.selbero.bcliquor.model.Store;
import com.selbero.bcliquor.model.Store.StoreDay;
import com.selbero.bcliquor.view.maps.CustomMapItemizedOverlay;
import com.selbero.bcliquor.view.maps.CustomMapOverlay;
import com.selbero.bcliquor.view.maps.CustomMapView;
import com.selbero.bcliquor.view.maps.StoresItemizedOverlay;
import com.selbero.bcliquor.view.maps.StoresOverlayItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class StoreDetails_Activity extends BCLiquor_Activity {
  /**
   * Extra keys that onCreate reads into mAvailable and mAvailability.
   */
  public static final String KEY_AVAILABLE = "available";
  public static final String KEY_AVAILABILITY = "availability";

  /**
   * Pattern for weekday hours. An opening time of 09:00 formats as "9:00 AM" once the result is
   * uppercased.
   */
  private static final String STORE_HOURS_OUTPUT_TIME_FORMAT = "h:mm aa";
  /**
   * Fallback used only when Settings has no CONFIG_store_details_default_map_zoom value.
   */
  private static final int DEFAULT_MAP_ZOOM = 14;

  private Store                 mStore;

  private boolean               mAvailable;
  private String                mAvailability;

  /**
   * Null until the first initializeMapController or cacheMap call. After that it holds the last
   * center, so a restart keeps the user's pan instead of re-centering on the store.
   */
  private GeoPoint              mMapCenter;
  /**
   * Same caching rule as mMapCenter, applied to zoom.
   */
  private Integer               mMapZoomLevel;
  /**
   * Looked up once and then reused. cacheMap sets the map snapshot as its background.
   */
  private ViewGroup             mMapViewContainer;
  private MapView               mMapView;
  private CustomMapOverlay      mMapOverlay;
  /**
   * Created on the first onStart and reused afterwards, so balloon state survives stop/start
   * cycles.
   */
  private StoresItemizedOverlay mStoresItemizedOverlay;
  private StoresOverlayItem     mStoresOverlayItem;

  /**
   * Closes this screen when a FinishActivity event is delivered through the Otto bus.
   */
  @Subscribe
  public void finish(Azimov_Activity.FinishActivity event) {
    finish();
  }

  /**
   * Builds its own Store from the serial extra instead of relying on mStore. It calls super first,
   * then relabels with the store name and sends a second page view. With extras present but no
   * serial, getInt yields 0 and a Store is still built from 0.
   */
  @Override
  protected void analyticsTrack() {
    // we need to set the store before we can access its name
    Store store = null;
    final Intent intent = getIntent();
    if (intent != null) {
      final Bundle extras = intent.getExtras();
      if (extras != null) {
        store = new Store(extras.getInt("serial"));
      }
    }
    super.analyticsTrack();
    if (store != null) {
      mAnalyticsLabel = store.name();
      AnalyticsUtils.getInstance(this).trackPageView(
          appendAnalyticsLabel(getClass().getSimpleName()));
    }
  }

  /**
   * The layout is always set. Extras and views are only handled when requiresInit is false.
   * initialize dereferences mStore, so the serial extra must be present by then.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.store_details);

    if (!requiresInit) {
      final Intent intent = getIntent();
      if (intent != null) {
        final Bundle extras = intent.getExtras();
        if (extras != null) {
          mStore = new Store(extras.getInt("serial"));
          mAvailable = extras.getBoolean(KEY_AVAILABLE);
          mAvailability = extras.getString(KEY_AVAILABILITY);
        }
      }

      initialize();
    }
  }

  /**
   * The map is (re)attached on every start, after onCreate has set mStore.
   */
  @Override
  protected void onStart() {
    super.onStart();

    if (!requiresInit) {
      initializeMap();
    }
  }

  /**
   * The snapshot is taken before super.onPause while the map view is still attached and showing.
   */
  @Override
  public void onPause() {
    if (!requiresInit) {
      cacheMap();
    }
    super.onPause();
  }

  /**
   * The header and content are built here once. The map is left to onStart.
   */
  private void initialize() {
    final View header = findViewById(R.id.header);
    initializeTitle(header);
    initializeIcon(header);
    initializeSubTitle(header);

    final ViewGroup content = (ViewGroup) findViewById(R.id.content);
    initializeInfo(content);
    initializeSchedule(content);
  }

  private void initializeTitle(View parent) {
    final TextView title = (TextView) parent.findViewById(R.id.title);
    
    title.setText(mStore.name());
  }

  /**
   * The icon and the subtitle both follow is_signature_store, so they are shown or hidden
   * together.
   */
  private void initializeIcon(View parent) {
    final ImageView icon = (ImageView) parent.findViewById(R.id.icon);
    if (mStore.is_signature_store()) {
      icon.setVisibility(View.VISIBLE);
    } else {
      icon.setVisibility(View.GONE);
    }
  }

  private void initializeSubTitle(View parent) {
    final TextView subTitle = (TextView) parent.findViewById(R.id.subtitle);
    if (mStore.is_signature_store()) {
      subTitle.setVisibility(View.VISIBLE);
    } else {
      subTitle.setVisibility(View.GONE);
    }
  }

  /**
   * The map view is fetched through CustomMapView.getInstance on each start and added to the
   * container. Overlays must be added before the controller sets zoom and center.
   */
  private void initializeMap() {
    // cache the reference to save on multiple initializations
    if (mMapViewContainer == null) {
      mMapViewContainer = (ViewGroup) findViewById(R.id.map);
    }
    mMapView = CustomMapView.getInstance(this);
    mMapViewContainer.addView(mMapView);

    initializeMapOverlays();
    initializeMapController();
  }

  private void initializeMapOverlays() {
    initializeMapOverlay();
    initializeMapStoreOverlay();
  }

  /**
   * The overlay and its listener are created once. The same instance is added to the map view's
   * overlay list on each start.
   */
  private void initializeMapOverlay() {
    if (mMapOverlay == null) {
      mMapOverlay = new CustomMapOverlay(this);
      mMapOverlay.setOnClickListener(getOnMapOverlayClickListener());
    }
    // no need to reset the overlay click listener
    mMapView.getOverlays().add(mMapOverlay);
  }

  /**
   * On the first call this creates the store marker, sets auto-center with animation for showing
   * and no flags for hiding, and opens the store's balloon. Later calls reuse the overlay and
   * restore whatever balloons were open.
   */
  private void initializeMapStoreOverlay() {
    if (mStoresItemizedOverlay == null) {
      mStoresOverlayItem = new StoresOverlayItem(mStore);
      mStoresItemizedOverlay = new StoresItemizedOverlay(this, mMapView,
          getOnOverlayItemClickListener());
      mStoresItemizedOverlay.setShowFlags(CustomMapItemizedOverlay.FLAG_AUTO_CENTER_OVERLAY
          | CustomMapItemizedOverlay.FLAG_ANIMATE_AUTO_CENTER_OVERLAY);
      mStoresItemizedOverlay.setHideFlags(0);
      mStoresItemizedOverlay.addOverlay(mStoresOverlayItem);
      mStoresItemizedOverlay.showBalloon(mStoresOverlayItem,
          CustomMapItemizedOverlay.FLAG_AUTO_CENTER_OVERLAY);
    } else {
      // restore balloon state
      mStoresItemizedOverlay.restoreBalloons();
    }

    // the overlay is added to the map view on every start
    mMapView.getOverlays().add(mStoresItemizedOverlay);
  }

  /**
   * Zoom and center come from Settings and the store's coordinates on first use. After a cacheMap
   * call they come from the cached values instead.
   */
  private void initializeMapController() {
    final MapController mapController = mMapView.getController();
    if (mMapZoomLevel == null) {
      mMapZoomLevel = Settings.getInt(
          "CONFIG_store_details_default_map_zoom",
          DEFAULT_MAP_ZOOM);
    }
    mapController.setZoom(mMapZoomLevel);

    if (mMapCenter == null) {
      mMapCenter = LocationUtil.geoPointFromLatLon(
          mStore.gps_latitude(), mStore.gps_longitude());
    }
    mapController.setCenter(mMapCenter);
  }

  /**
   * The info layout is inflated without attaching (false) so the address row, divider and phone
   * row can be added to it first. The finished group is then added to the info section. The
   * divider is inflated with attach true, which places it between the two rows.
   */
  private void initializeInfo(ViewGroup parent) {
    final ViewGroup info = (ViewGroup) parent.findViewById(R.id.info);
    ((TextView) ((ViewGroup) info.findViewById(R.id.title))
        .findViewById(R.id.label))
        .setText(R.string.store_details_subtitle_info);

    final LayoutInflater layoutInflater = getLayoutInflater();
    final ViewGroup viewGroup = (ViewGroup)
        layoutInflater.inflate(R.layout.store_details_info, info, false);

    initializeAddress(viewGroup);
    layoutInflater.inflate(R.layout.divider, viewGroup, true);
    initializePhone(viewGroup);

    info.addView(viewGroup);
  }

  /**
   * Joins the non-empty parts in street, city, province, country, zip order. For example, parts
   * "A", "", "C", "", "E" give "A, C, E".
   */
  private void initializeAddress(ViewGroup parent) {
    String addressString = "";
    addressString = appendAddressString(addressString, mStore.address_street());
    addressString = appendAddressString(addressString, mStore.address_city());
    addressString = appendAddressString(addressString, mStore.address_province());
    addressString = appendAddressString(addressString, mStore.address_country());
    addressString = appendAddressString(addressString, mStore.address_zip());
    addStoreDetailsInfoItem(parent, addressString,
        R.drawable.directions_icon, getAddressActionOnClickListener());
  }

  private void initializePhone(ViewGroup parent) {
    addStoreDetailsInfoItem(parent, mStore.phone_number(),
        R.drawable.phone_icon, getPhoneActionOnClickListener());
  }

  /**
   * Adds Monday through Sunday in order, then the HOLIDAYS entry, which adds rows only if holidays
   * exist. The disclaimer comes last, and only then is the finished group attached to the schedule
   * section.
   */
  private void initializeSchedule(ViewGroup parent) {
    final ViewGroup schedule = (ViewGroup) parent.findViewById(R.id.schedule);
    ((TextView) schedule.findViewById(R.id.label))
        .setText(R.string.store_details_subtitle_schedule);

    final ViewGroup viewGroup = (ViewGroup) getLayoutInflater().inflate(
        R.layout.store_details_schedule, schedule, false);

    addStoreDetailsScheduleItem(viewGroup, StoreDay.Monday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Tuesday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Wednesday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Thursday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Friday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Saturday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.Sunday);
    addStoreDetailsScheduleItem(viewGroup, StoreDay.HOLIDAYS);

    TextView tvDisclaimer = new TextView(getApplicationContext());
    tvDisclaimer.setText("\r\n\r\nStore hours are subject to change without notice. Select stores may be open on certain holidays.\r\n\r\nPlease check with the store to confirm holiday hours.");
    tvDisclaimer.setTextColor(getResources().getColor(R.color.text_medium_dark));
    viewGroup.addView(tvDisclaimer);
    schedule.addView(viewGroup);
  }

  /**
   * Puts the store description in a TextView padded by 10dp (converted to pixels) under the
   * description section's label.
   */
  private void initializeDescription(ViewGroup parent) {
    final ViewGroup description = (ViewGroup) parent.findViewById(
        R.id.description_layout);
    ((TextView) description.findViewById(R.id.label))
        .setText(R.string.store_details_subtitle_description);

    final TextView descriptionTV = new TextView(this);
    descriptionTV.setText(mStore.description());
    final int padding = Util.dpToPixel(this, 10);
    descriptionTV.setPadding(padding, padding, padding, padding);
    description.addView(descriptionTV);
  }

  @Override
  protected String getHeaderTitle() {
    return Settings.getString("SEMANTICS_header_title_stores");
  }

  /**
   * A tap anywhere on the map closes every balloon of the store overlay, and the handler returns
   * true.
   */
  private CustomMapOverlay.OnClickListener getOnMapOverlayClickListener() {
    return new CustomMapOverlay.OnClickListener() {
      @Override
      public boolean onClick(
          GeoPoint geoPoint, MapView mapView) {
        mStoresItemizedOverlay.hideAllBalloons();
        return true;
      }
    };
  }

  /**
   * A marker tap opens that item's balloon, and a tap on the balloon closes it again.
   */
  private CustomMapItemizedOverlay.OnOverlayItemClickListener getOnOverlayItemClickListener() {
    return new CustomMapItemizedOverlay.OnOverlayItemClickListener() {
      @Override
      public void onMarkerClick(OverlayItem overlayItem,
          ItemizedOverlay itemizedOverlay) {
        mStoresItemizedOverlay.showBalloon(overlayItem);
      }

      @Override
      public void onBalloonClick(View balloonView,
          OverlayItem overlayItem, ItemizedOverlay itemizedOverlay) {
        mStoresItemizedOverlay.hideBalloon(overlayItem);
      }
    };
  }

  /**
   * Adds a single search action that is always shown in the action bar.
   */
  @Override
  protected boolean addActionBarSherlockMenu(Menu menu) {
    menu.add(R.string.header_button_label_search)
        .setIcon(R.drawable.search_icon_light)
        .setOnMenuItemClickListener(getOnSearchMenuItemClickListener())
        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    return true;
  }

  /**
   * Inflates a row without attaching it, sets the label and icon image, then appends the row to
   * parent. Only the icon container receives the click listener, not the whole row.
   */
  private void addStoreDetailsInfoItem(ViewGroup parent, String labelString,
      int iconResId, View.OnClickListener iconClickListener) {
    final View child = getLayoutInflater().inflate(
        R.layout.store_details_info_item, parent, false);
    final TextView label = (TextView) child.findViewById(R.id.label);
    label.setText(labelString);

    final ViewGroup icon = (ViewGroup) child.findViewById(R.id.icon);
    icon.setOnClickListener(iconClickListener);
    final ImageView image = (ImageView) icon.findViewById(R.id.image);
    image.setImageResource(iconResId);

    parent.addView(child);
  }

  /**
   * HOLIDAYS adds a heading plus one row per upcoming holiday, and nothing at all when the list is
   * empty. A holiday shows formatted hours only when both its open and close strings are non-null;
   * otherwise it shows "Closed". Every other day converts the (open, close) strings to Calendars,
   * and it is treated as closed unless both are non-null. An example row is "Monday: 9:00 AM -
   * 6:00 PM" with any notes on an indented second line.
   */
  private void addStoreDetailsScheduleItem(ViewGroup parent, StoreDay dayOfWeek) {
    if (dayOfWeek == StoreDay.HOLIDAYS) {
      final ArrayList<Store.Holiday> nextHolidays = mStore.getNextHolidays();
      if (! nextHolidays.isEmpty()) {
        TextView tvHolidays = new TextView(getApplicationContext());
        tvHolidays.setText("\r\n\r\nHOLIDAY HOURS");
        tvHolidays.setTextColor(getResources().getColor(R.color.text_medium_dark));
        parent.addView(tvHolidays);
        for (Store.Holiday holiday : nextHolidays) {
          TextView tvHoliday = new TextView(getApplicationContext());
          String date = holiday.getDateFormatted();
          if (holiday.hourOpen != null && holiday.hourClose != null) {
            Pair<String, String> storeHoursFormatted = mStore.getStoreHoursFormatted(
                new Pair<String, String>(holiday.hourOpen, holiday.hourClose), Calendar.getInstance());
            tvHoliday.setText("\r\n" + holiday.name + ": " + storeHoursFormatted.first + " - " + storeHoursFormatted.second + "\r\n  " + date);
          } else {
            tvHoliday.setText("\r\n" + holiday.name + ": " + "Closed" + "\r\n  " + date);
          }
          tvHoliday.setTextColor(getResources().getColor(R.color.text_medium_dark));
          parent.addView(tvHoliday);
        }
      }

    } else {
      TextView tvDay = new TextView(getApplicationContext());

      final Pair<Pair<String, String>, String> storeHoursPair =
          mStore.store_hours(dayOfWeek);
      final Pair<String, String> storeHours = storeHoursPair.first;
      final Pair<Calendar, Calendar> storeHoursCalendar =
          mStore.convertStoreHours(storeHours);
      final Calendar openStoreHoursCalendar = storeHoursCalendar.first,
               closedStoreHoursCalendar = storeHoursCalendar.second;
      final StringBuilder sbHours;
      if (openStoreHoursCalendar != null && closedStoreHoursCalendar != null) {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
            STORE_HOURS_OUTPUT_TIME_FORMAT);
        simpleDateFormat.setTimeZone(TimeZone.getDefault());
        String openHoursString = simpleDateFormat.format(
            openStoreHoursCalendar.getTime());
        openHoursString += " - ";
        openHoursString += simpleDateFormat.format(
            closedStoreHoursCalendar.getTime());
        // Uppercasing with Locale.US forces the AM/PM markers to capitals whatever the default
        // locale returns.
        sbHours = new StringBuilder(openHoursString.toUpperCase(Locale.US));
      } else {
        // Normalizes the closed string to a capital first letter, so "CLOSED" or "closed" both
        // become "Closed".
        sbHours = new StringBuilder(getString(R.string.closed).toLowerCase());
        sbHours.setCharAt(0, Character.toUpperCase(sbHours.charAt(0)));
      }
      // name() gives the enum constant's name, which becomes the row's day label.
      String text = dayOfWeek.name() + ": " + sbHours;
      // append the notes if present
      if (! TextUtils.isEmpty(storeHoursPair.second)) {
        text += "\r\n  " + storeHoursPair.second;
      }
      tvDay.setText(text);
      tvDay.setTextColor(getResources().getColor(R.color.text_medium_dark));

      parent.addView(tvDay);
    }
  }

  /**
   * Converts degrees to the microdegree ints GeoPoint expects, truncating toward zero. For
   * example, 49.25 becomes 49250000.
   */
  private GeoPoint getGeoLocation() {
    return new GeoPoint(
        (int) (mStore.gps_latitude() * 1E6),
        (int) (mStore.gps_longitude() * 1E6));
  }

  /**
   * Records the click with the store serial as the event value, then starts directions to the
   * store's coordinates.
   */
  private View.OnClickListener getAddressActionOnClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // track the event
        String label = "Store Address";
        final int value = mStore.serial();
        AnalyticsUtils.getInstance(StoreDetails_Activity.this).trackEvent(
                "Clicks",
                "Button",
                label,
                value);

        Util.gmapsDirections_intent(StoreDetails_Activity.this,
            getGeoLocation(),
            getString(R.string.Directions) + "...");
      }
    };
  }

  /**
   * Unlike the address action, this puts the store name into the event label and sends a fixed
   * value of 1, then starts a dial intent with the store's number.
   */
  private View.OnClickListener getPhoneActionOnClickListener() {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // track the event; for the label we want the call related label plus
        // the object it pertains to
        
        String label = "Store Phone Number";
        String value = mStore.name();
        AnalyticsUtils.getInstance(StoreDetails_Activity.this).trackEvent(
                "Clicks",
                "Button",
                label + " " + value,
                1);

        Util.dial_intent(StoreDetails_Activity.this,
            mStore.phone_number(),
            getString(R.string.Call) + "...");
      }
    };
  }

  /**
   * A separator is added only between two non-empty pieces, so empty parts never leave a leading
   * or doubled ", ".
   */
  private String appendAddressString(String addressString, String part) {
    if (! TextUtils.isEmpty(part)) {
      if (! TextUtils.isEmpty(addressString)) {
        addressString += ", ";
      }
      addressString += part;
    }
    return addressString;
  }

  /**
   * Saves zoom and center for the next initializeMapController call, then captures the map into a
   * bitmap. The bitmap becomes the container's background.
   */
  private void cacheMap() {
    mMapZoomLevel = mMapView.getZoomLevel();
    mMapCenter = mMapView.getMapCenter();

    // cache the map contents into a bitmap that will be 'kept' in memory
    // until the user returns to this activity
    final Bitmap bitmap = ViewUtil.captureBitmap(mMapView);

    final BitmapDrawable bitmapDrawable = new BitmapDrawable(
        getResources(), bitmap);
    mMapViewContainer.setBackgroundDrawable(bitmapDrawable);
  }
}
