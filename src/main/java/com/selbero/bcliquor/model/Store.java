/*
 * Represents one venue row and turns its data into what a store list shows. Accessors call the
 * inherited hydrate() before reading fields that do_hydrate fills from the venue table by serial.
 * Opening status comes from the holidays, store_holiday_hours and store_weekday_hours tables:
 * getAvailability() picks today's hours, convertStoreHours parses them and
 * getStoreHoursNextFormatted compares them with the current time. The result is cached as an
 * Availability label and color. List rows are inflated by getNewListItemView and filled by
 * bindListItemView, and static helpers build the SQL for store lists, distance ordering and text
 * search.
 */
package com.selbero.bcliquor.model;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.model.DataObject;
import com.selbero.azimov.model.Database;
import com.selbero.azimov.util.AnalyticsUtils;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.bcliquor.BCLiquor_Activity;
import com.selbero.bcliquor.R;
import com.selbero.bcliquor.StoreDetails_Activity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store extends DataObject {

    /**
     * Shape of hour values as stored, e.g. "09:00:00"; convertStoreHour parses with it only after
     * the regex below has accepted the text.
     */
    private static final String       STORE_HOURS_TIME_FORMAT               = "HH:mm:ss";
    /**
     * Display form of an hour: "17:30:00" becomes "5:30 PM" in an English locale, with the am/pm
     * text taken from the default locale.
     */
    private static final String       STORE_HOURS_OUTPUT_TIME_FORMAT        = "h:mm aa";

    /**
     * Checks only two digits per part, not their ranges, so "25:00:00" passes and is left to
     * SimpleDateFormat, which is lenient by default and rolls it over into the next day.
     */
    private static final Pattern      STORE_HOURS_TIME_REGEX_PATTERN        = Pattern.compile("^\\d{2}:\\d{2}:\\d{2}$");

    /** Maximum distance to display as a list item in Km **/
    public static final float         STORE_MAXIMUM_DISTANCE                = 100f;

    /** Table name */
    public static final String        TABLE_NAME                            = "venue";

    private String                    mAddressCity;
    private String                    mAddressCountry;
    private String                    mAddressProvince;
    private String                    mAddressStreet;
    private String                    mAddressZip;
    private int                       mCategoryId;
    private Double                    mGPSLatitude;
    private Double                    mGPSLongitude;
    /**
     * Last view bound by bindListItemView; getListItemView returns it unchanged when it is asked
     * not to accept a convert view.
     */
    private View                      mListItemView;
    private String                    mNameIndex;
    private String                    mPhoneNumber;
    private boolean                   mSignatureStore;
    private String                    mDescription;
    /**
     * Filled by do_hydrate with one (open, close) pair per StoreDay from the venue columns;
     * store_hours reads its hours from store_weekday_hours rather than from this map.
     */
    private HashMap<StoreDay, Pair<String, String>> mStoreHours = new HashMap<StoreDay, Pair<String, String>>();
    /**
     * Stock per product id, filled only through setProductStock; do_hydrate does not load it.
     */
    private HashMap<Integer, Integer> mProductStock             = new HashMap<Integer, Integer>();
    /**
     * When set by getStoreDistanceComparator this is in metres, as Location.distanceTo returns,
     * which is why bindListItemView divides it by 1000 before comparing against the kilometre
     * limit.
     */
    private Float                     mDistance;
    /**
     * Filled by the first getAvailability(Context) call; nothing in this class clears it, so later
     * calls on the same Store return the same label and color even after the opening or closing
     * hour passes.
     */
    private Availability              mAvailability;

    /**
     * One parser and formatter shared by the hour methods; each use applies its own pattern first,
     * because convertStoreHour leaves it on the storage pattern and the formatting methods leave
     * it on the output pattern.
     */
    private SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat();

    public Store(int serial) {
        super(serial, Store.TABLE_NAME);
        // Parsing and formatting then both use the device zone, so a parsed "09:00:00" and the
        // current Calendar describe the same local time of day.
        mSimpleDateFormat.setTimeZone(TimeZone.getDefault());
    }

    /**
     * Loads every column for this serial with one row query. onRow reads by position, so the
     * SELECT order is the contract: column 0 is name, 13 is is_signature_store and 14 to 29 are
     * open/close pairs from Monday through holidays.
     */
    protected void do_hydrate() {

        String sql = "";
        sql += "SELECT ";
        sql += "    name, name_index, gps_lat, gps_long, phone, picture_url, description, ";
        sql += "    address_street, address_city, address_province, address_country, address_zip, ";
        sql += "    venue_category_ref, is_signature_store, ";
        sql += "    monOpen, monClose, tueOpen, tueClose, wedOpen, wedClose, thuOpen, thuClose, ";
        sql += "    friOpen, friClose, satOpen, satClose, sunOpen, sunClose, holOpen, holClose ";
        sql += "FROM venue ";
        sql += "WHERE ";
        sql += "    serial = ?1";
        
        new RowQuery(sql) {

            @Override
            public String signature(DataObject obj) {
                // Identifies this query by serial, e.g. "hydrate( 42 )" for the store with serial
                // 42.
                return new StringBuffer("hydrate( ")
                        .append(obj.serial())
                        .append(" )")
                        .toString();
            }

            @Override
            public void onRow(DataObject obj, Cursor row)
                    throws SQLException {

                Store store = (Store) obj;
                
                // mName and mPicture_url are not declared in this class; they are inherited from
                // DataObject and filled here alongside this class's own fields.
                store.mName = SqliteDB.string(row, 0, null);
                store.mNameIndex = SqliteDB.string(row, 1, null);
                store.mGPSLatitude = SqliteDB.doubleObj(row, 2);
                store.mGPSLongitude = SqliteDB.doubleObj(row, 3);
                store.mPhoneNumber = SqliteDB.string(row, 4, null);
                store.mPicture_url = SqliteDB.string(row, 5, null);
                store.mDescription = SqliteDB.string(row, 6, null);
                
                // physical address
                store.mAddressStreet = SqliteDB.string(row, 7, null);
                store.mAddressCity = SqliteDB.string(row, 8, null);
                store.mAddressProvince = SqliteDB.string(row, 9, null);
                store.mAddressCountry = SqliteDB.string(row, 10, null);
                store.mAddressZip = SqliteDB.string(row, 11, null);
                
                store.mCategoryId = SqliteDB.safe_int(row, 12);
                store.mSignatureStore = SqliteDB.int_as_bool(row, 13);
                
                // hours
                store.mStoreHours.put(StoreDay.Monday, Pair.create(SqliteDB.string(row, 14, null), SqliteDB.string(row, 15, null)));
                store.mStoreHours.put(StoreDay.Tuesday, Pair.create(SqliteDB.string(row, 16, null), SqliteDB.string(row, 17, null)));
                store.mStoreHours.put(StoreDay.Wednesday, Pair.create(SqliteDB.string(row, 18, null), SqliteDB.string(row, 19, null)));
                store.mStoreHours.put(StoreDay.Thursday, Pair.create(SqliteDB.string(row, 20, null), SqliteDB.string(row, 21, null)));
                store.mStoreHours.put(StoreDay.Friday, Pair.create(SqliteDB.string(row, 22, null), SqliteDB.string(row, 23, null)));
                store.mStoreHours.put(StoreDay.Saturday, Pair.create(SqliteDB.string(row, 24, null), SqliteDB.string(row, 25, null)));
                store.mStoreHours.put(StoreDay.Sunday, Pair.create(SqliteDB.string(row, 26, null), SqliteDB.string(row, 27, null)));
                // HOLIDAYS takes the last pair, holOpen and holClose, matching columns 28 and 29.
                store.mStoreHours.put(StoreDay.HOLIDAYS, Pair.create(SqliteDB.string(row, 28, null), SqliteDB.string(row, 29, null)));
            }
        }.run(this);
    }

    /**
     * Calls hydrate() before returning the field, as do the accessors below, so a Store made from
     * a serial alone, as in getStores, goes through it before any field is read.
     */
    public String name_index() {
        hydrate();
        return mNameIndex;
    }

    public Double gps_latitude() {
        hydrate();
        return mGPSLatitude;
    }

    public Double gps_longitude() {
        hydrate();
        return mGPSLongitude;
    }

    public String phone_number() {
        hydrate();
        return mPhoneNumber;
    }

    public String description() {
        hydrate();
        return mDescription;    	
    }
    
    public String address_street() {
        hydrate();
        return mAddressStreet;
    }

    public String address_city() {
        hydrate();
        return mAddressCity;
    }

    public String address_province() {
        hydrate();
        return mAddressProvince;
    }

    public String address_country() {
        hydrate();
        return mAddressCountry;
    }
    
    public String address_zip() {
        hydrate();
        return mAddressZip;
    }
    
    public int category_id() {
        hydrate();
        return mCategoryId;
    }
    
    public boolean is_signature_store() {
        hydrate();
        return mSignatureStore;
    }
    
    /**
     * Returns up to three holidays whose upcoming value is later than SQLite's CURRENT_TIMESTAMP,
     * soonest first, each with this store's hours filled by getHolidayStoreHours.
     */
    public ArrayList<Holiday> getNextHolidays(){
    	ArrayList<Holiday> holidays = new ArrayList<Holiday>();

    	SqliteDB db = Database.getDB();
    	// With no database the list is returned empty, never null.
    	if(db != null){
            Cursor cursor = db.query("SELECT name, upcoming, serial FROM holidays WHERE upcoming > CURRENT_TIMESTAMP ORDER BY upcoming LIMIT 3");
            if(cursor != null){
                while(cursor.moveToNext()){
                    Holiday holiday = new Holiday();
                    
                    try {
                		holiday.name = cursor.getString(0);
	                	holiday.date = cursor.getString(1);	                	
	                	long holiday_serial = cursor.getLong(2);
	                		                		                	
	                	holiday = getHolidayStoreHours(holiday, holiday_serial);	                	
	                	holidays.add(holiday);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                cursor.close();
            }    		
    	}
    	
    	return holidays;
    }
    
    /**
     * Fills hourOpen and hourClose of the given holiday from the first store_holiday_hours row for
     * this venue and holiday, then returns the same object. With no row, both fields keep their
     * previous values (null for a new Holiday), which getAvailability() then treats as closed.
     */
    public Holiday getHolidayStoreHours(Holiday holiday, long holiday_serial){
    	SqliteDB db = Database.getDB();
    	Cursor hoursCursor = db.query("SELECT open, close FROM store_holiday_hours WHERE venue_ref=" + this.serial() + " AND holiday_ref=" + holiday_serial);
    	if(hoursCursor != null) {
            if (hoursCursor.moveToFirst()) {
            	
            	try {
            		String open = hoursCursor.getString(0);
            		String close = hoursCursor.getString(1);
            		
            		holiday.hourOpen = open;
            		holiday.hourClose = close;
            		
				} catch (Exception e) {
					e.printStackTrace();
				}             	
            }	    		
            
            hoursCursor.close();
    	}
    	
    	return holiday;
    }

    /**
     * Returns ((open, close), comment) for one day from store_weekday_hours, using the hours table
     * rather than the values do_hydrate stored in mStoreHours.
     */
    public Pair<Pair<String, String>, String> store_hours(StoreDay storeDay) {
        hydrate();
        
        // A venue with no row has no hours and no comment, which its callers show as closed.
        Pair<Pair<String, String>, String> storeHours = new Pair<Pair<String, String>, String>(
                new Pair<String, String>(null, null), null);
        
        SqliteDB db = Database.getDB();
        if(db != null){
	        // Column names come from the first three letters of the enum name: Wednesday gives
	        // "wed", so the query reads wedOpen, wedClose and wedComment, and HOLIDAYS gives
	        // "hol". Renaming an enum constant therefore changes which columns are queried.
	        String day3Letters = storeDay.name().substring(0, 3).toLowerCase(Locale.US);
	        
	        String open = day3Letters + "Open";
	        String close = day3Letters + "Close";
	        String comment = day3Letters + "Comment";
	        
	        Cursor cursor = db.query("SELECT " + open + "," + close + "," + comment + " FROM store_weekday_hours WHERE venue_ref=" + this.serial());
	        if(cursor != null){
	            // Every row overwrites the previous result, so if one venue has several rows the
	            // last one wins. No rows, or no database, gives no hours.
	            while(cursor.moveToNext()){
	                try {
	                	String hourOpen = cursor.getString(0);
	                	String hourClose = cursor.getString(1);
	                	String dayComment = cursor.getString(2);
	                	
	                	Pair<String, String> hours = new Pair<String, String>(hourOpen, hourClose);
	                	storeHours = new Pair<Pair<String, String>, String>(hours, dayComment);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                }
	            }
	            
	            cursor.close();
	        }        
        }
        
        return storeHours;
    }
    
    /**
     * A product id never passed to setProductStock also yields 0, so callers cannot tell unknown
     * stock apart from none in stock.
     */
    public int getProductStock(int productId) {
        return mProductStock.containsKey(productId) ?
                // Integer may be null even if it contains a key.
                // Autoboxing does not deal with nulls very gracefully.
                (mProductStock.get(productId) != null ? mProductStock.get(productId) : 0) :
                0;
    }
    
    public void setProductStock(int productId, int productStock) {
        mProductStock.put(productId, productStock);
    }
    
    public Float getDistance() {
        return mDistance;
    }
    
    public void setDistance(Float distance) {
        mDistance = distance;
    }
    
    /**
     * Passes no stock and no convert view, so the row shows the street address, and a view already
     * bound to this store is reused without rebinding.
     */
    public View getListItemView(Context context, ViewGroup parent) {
        // The cast selects the (Context, ViewGroup, Integer) overload; a bare null would also fit
        // (Context, View, ViewGroup), because parent is itself a View.
        return getListItemView(context, parent, (Integer) null);
    }
    
    /**
     * Suited to adapters: the recycled view is always rebound, since another store may have filled
     * it last.
     */
    public View getListItemView(Context context, View convertView, ViewGroup parent) {
        return getListItemView(context, convertView, parent, (Integer) null);
    }
    
    /**
     * Same as the two-argument form but with a stock count, which replaces the street address in
     * the secondary label.
     */
    public View getListItemView(Context context, ViewGroup parent, Integer productStock) {
        return getListItemView(context, null, parent, productStock, false);
    }
    
    /**
     * Passing true makes the view always bound to this store, whether it is recycled or newly
     * inflated.
     */
    public View getListItemView(Context context, View convertView, ViewGroup parent, Integer productStock) {
        return getListItemView(context, convertView, parent, productStock, true);
        
    }
    
    /**
     * Returns an appropriate list item view, inflating a new one if necessary.
     */
    private View getListItemView(Context context, View convertView, ViewGroup parent, Integer productStock, boolean acceptConvertView) {

        View v = null;
        
        // A cached view is returned as is, keeping the stock text and availability from its last
        // binding. Otherwise a view is inflated when none is offered and then bound, which also
        // makes it this store's cached view.
        if (mListItemView != null && !acceptConvertView) {
            v = mListItemView;
            
        } else {
            if (convertView == null) {
                convertView = getNewListItemView(context, parent);
            }
    
            bindListItemView(context, convertView, productStock, acceptConvertView);
            v = convertView;
        }
        
        return v;
    }
    
    /**
     * Scans every holiday and returns the serial of the first whose upcoming value, read as local
     * time, falls on today according to DateUtils.isToday; returns null when none matches or there
     * is no database. Each call scans the table again, and getAvailability(Context) can call it
     * twice.
     */
    public Long getHolidaySerialIfToday(){
    	Long holidaySerial = null;
    	
    	SqliteDB db = Database.getDB();
    	if(db != null){
            Cursor cursor = db.query("SELECT upcoming, serial FROM holidays");
            if(cursor != null){
                while(cursor.moveToNext()){
                    try {
                    	String dateString = cursor.getString(0);
                    	
                    	SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                    	sdf1.setTimeZone(TimeZone.getDefault());
                    	Date myDate = sdf1.parse(dateString);
                    	                		                	
	                	if(DateUtils.isToday(myDate.getTime())){	                		                		                		                	
	                		holidaySerial = cursor.getLong(1);
	                		break;
	                	}
                    } catch (ParseException e) {
                        // A value that does not fit the pattern is logged and its row skipped, so
                        // later holidays are still checked.
                        e.printStackTrace();
                    }
                }
                
            	cursor.close();
    		}            
    	}
    	
    	return holidaySerial;
    }

    /**
     * Result of getAvailability(Context): available is true only in the open case, label is the
     * text shown and color is a resolved color value, not a resource id. A new instance means
     * closed.
     */
    static public class Availability {
        public boolean available;
        public String label;
        public int color;
    }
    
    /**
     * Builds the label and color once per Store and caches them in mAvailability. No usable hours
     * for now means closed, with the holiday label when today is a holiday; before opening gives
     * "closed until" the opening time; during opening hours gives "open until" the closing time.
     */
    public Availability getAvailability(Context context) {
        
        Availability availability;
                
        if(mAvailability != null){
        	availability = mAvailability;
        } else{
        	availability = new Availability();
        
	        Pair<Boolean, String> availabilityTime = getAvailability();
	        Resources resources = context.getResources();
	        
	        if (availabilityTime == null) {
	        	Long holidaySerial = getHolidaySerialIfToday();	        	
	        	// The holiday label is a literal string, while the other labels come from
	        	// resources.
	        	availability.label = holidaySerial != null ? "Holiday - Closed" : context.getString(R.string.closed);
	        	availability.color = resources.getColor(R.color.store_closed_color);
	        	
	        } else {
	            Boolean open = availabilityTime.first;
	            String time = availabilityTime.second;
	            
	            if (open) {
	                availability.available = true;
	                availability.label = context.getString(R.string.open_until, time);
	                availability.color = resources.getColor(R.color.store_open_color);
	                
	            } else {
	                availability.label = context.getString(R.string.closed_until, time);
	                availability.color = resources.getColor(R.color.store_closed_color);
	                
	            }
	        }
	        
	        mAvailability = availability;	        
        }
        
        return availability;
    }
    
    /**
     * Returns (open?, time) for the current moment using today's hours, or null when the store is
     * closed for the rest of the day or has no usable hours. A holiday today takes priority over
     * the weekday hours; its comment slot is "" and only the hours pair is used.
     */
    public Pair<Boolean, String> getAvailability(){
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        
        Pair<Pair<String, String>, String> storeHoursString = null;
        
        Long holidaySerial = getHolidaySerialIfToday();
        
        if(holidaySerial != null){
        	Holiday holiday = new Holiday();
        	holiday = getHolidayStoreHours(holiday, holidaySerial);
        	storeHoursString = new Pair<Pair<String,String>, String>(new Pair<String, String>(holiday.hourOpen, holiday.hourClose), "");
        } else{
			// DAY_OF_WEEK always yields one of the seven constants, so the default branch is only
			// reached if the switch is incomplete.
			switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                storeHoursString = store_hours(StoreDay.Sunday);
                break;
                
            case Calendar.MONDAY:
                storeHoursString = store_hours(StoreDay.Monday);
                break;
                
            case Calendar.TUESDAY:
                storeHoursString = store_hours(StoreDay.Tuesday);
                break;
                
            case Calendar.WEDNESDAY:
                storeHoursString = store_hours(StoreDay.Wednesday);
                break;
                
            case Calendar.THURSDAY:
                storeHoursString = store_hours(StoreDay.Thursday);
                break;
                
            case Calendar.FRIDAY:
                storeHoursString = store_hours(StoreDay.Friday);
                break;
                
            case Calendar.SATURDAY:
                storeHoursString = store_hours(StoreDay.Saturday);
                break;
                
            default:
                return null;
            }
        }

        // Both branches leave storeHoursString non-null with a non-null first member, though its
        // open and close strings can be null, which getStoreHoursNextFormatted turns into a null
        // result.
        return getStoreHoursNextFormatted(storeHoursString.first, calendar);    	
    }
    
    /**
     * Returns both times upper-cased, e.g. ("09:00:00", "21:00:00") gives ("9:00 AM", "9:00 PM")
     * in an English locale; returns null if either side is missing or fails the format check.
     */
    public Pair<String, String> getStoreHoursFormatted(Pair<String, String> storeHoursString, Calendar calendar) {

        // Convert stored store hours to calendar data type.
        Pair<Calendar, Calendar> storeHoursCalendar = convertStoreHours(storeHoursString);
        Calendar openStoreHoursCalendar = storeHoursCalendar.first;
        Calendar closedStoreHoursCalendar = storeHoursCalendar.second;

        Pair<String, String> storeHoursPair = null;
        
        if ((openStoreHoursCalendar != null) && (closedStoreHoursCalendar != null)) {
            // Set current date in stored hours calendar for date comparison.
            openStoreHoursCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            closedStoreHoursCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // Applied after convertStoreHours, because parsing leaves the shared format on the
            // storage pattern.
            mSimpleDateFormat.applyPattern(Store.STORE_HOURS_OUTPUT_TIME_FORMAT);
                        
            storeHoursPair = Pair.create(
        		mSimpleDateFormat.format(openStoreHoursCalendar.getTime()).toUpperCase(Locale.US),
        		mSimpleDateFormat.format(closedStoreHoursCalendar.getTime()).toUpperCase(Locale.US)
	        );
        }
        
        return storeHoursPair;
    }
    
    /**
     * Returns (false, opening time) before opening, (true, closing time) strictly between opening
     * and closing, and null otherwise, including after closing. With hours 10:00:00 to 18:00:00,
     * 08:15 gives (false, "10:00 AM"), 13:00 gives (true, "6:00 PM") and 19:00 gives null, shown
     * as closed. Unlike getStoreHoursFormatted, the text is not upper-cased.
     */
    public Pair<Boolean, String> getStoreHoursNextFormatted(Pair<String, String> storeHoursString, Calendar calendar) {

        // Convert stored store hours to calendar data type.
        Pair<Calendar, Calendar> storeHoursCalendar = convertStoreHours(storeHoursString);
        Calendar openStoreHoursCalendar = storeHoursCalendar.first;
        Calendar closedStoreHoursCalendar = storeHoursCalendar.second;

        Pair<Boolean, String> storeHoursPair = null;
        
        if ((openStoreHoursCalendar != null) && (closedStoreHoursCalendar != null)) {
            // Set current date in stored hours calendar for date comparison.
            openStoreHoursCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
            // Parsed hours lie on the epoch day; copying today's year, month and day while keeping
            // the hour fields makes before and after compare times of day only.
            closedStoreHoursCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            // Applied after conversion for the same reason as in getStoreHoursFormatted: parsing
            // switched the shared format to the storage pattern.
            mSimpleDateFormat.applyPattern(Store.STORE_HOURS_OUTPUT_TIME_FORMAT);
                        
            if (calendar.before(openStoreHoursCalendar)) {
		        storeHoursPair = Pair.create(
            		false,
            		mSimpleDateFormat.format(openStoreHoursCalendar.getTime())
    	        );
	        
	
	        } else if (calendar.after(openStoreHoursCalendar)
	                && calendar.before(closedStoreHoursCalendar)) {           
	            storeHoursPair = Pair.create(
            		true,
            		mSimpleDateFormat.format(closedStoreHoursCalendar.getTime())
		        );
	        }
        }
        
        return storeHoursPair;
    }
    
    /**
     * The availability passed in is the one computed when the row was bound, so the details screen
     * receives that label even if the hour has since changed.
     */
    public static View.OnClickListener getStoreOnClickListener(final Context context, final Availability availability, final String storeName, final int storeSerial) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The view's context must be a BCLiquor_Activity; the click proceeds only when its
                // registerClickable returns true, and only then are the analytics event sent and
                // the details screen started.
                if (((BCLiquor_Activity) v.getContext()).registerClickable(v)) {
                    AnalyticsUtils.getInstance(context).trackEvent("List", "Store List Item", storeName, storeSerial);
                    
                    Bundle extras = new Bundle();
                    extras.putInt("serial", storeSerial);
                    extras.putBoolean("available", availability.available);
                    extras.putString("availability", availability.label);
                    
                    Intent intent = new Intent(context, StoreDetails_Activity.class);
                    intent.putExtras(extras);
                    
                    context.startActivity(intent);
                }
            }
        };
    }
    
    /**
     * Parses each side on its own, so a missing or malformed side becomes null while the other may
     * still be set. The returned pair itself is never null; a null input gives (null, null), so
     * callers check both members.
     */
    public Pair<Calendar, Calendar> convertStoreHours(Pair<String, String> storeHours) {
        Calendar openStoreHoursCalendar = null;
        Calendar closedStoreHoursCalendar = null;
        
        if (storeHours != null) {
            Date openStoreHoursDate = convertStoreHour(storeHours.first);
            if (openStoreHoursDate != null) {
                // Each side gets its own Calendar, so the caller can change its date without
                // affecting the other.
                openStoreHoursCalendar = Calendar.getInstance(TimeZone.getDefault());
                openStoreHoursCalendar.setTime(openStoreHoursDate);
            }
            
            Date closedStoreHoursDate = convertStoreHour(storeHours.second);
            if (closedStoreHoursDate != null) {
                closedStoreHoursCalendar = Calendar.getInstance(TimeZone.getDefault());
                closedStoreHoursCalendar.setTime(closedStoreHoursDate);
            }
        }
        
        return Pair.create(openStoreHoursCalendar, closedStoreHoursCalendar);
    }
    
    /**
     * Trims the text and requires the exact HH:mm:ss shape before parsing, so "  09:00:00 " is
     * accepted while "9:00" or "09:00" give null instead of a parse with shifted fields. A parse
     * failure is logged and also gives null.
     */
    private Date convertStoreHour(String storeHour) {
        Date date = null;
        
        if (storeHour != null) {
            storeHour = storeHour.trim();
            
            Matcher matcher = Store.STORE_HOURS_TIME_REGEX_PATTERN.matcher(storeHour);
            
            if (matcher.matches()) {
                // Leaves the shared format on the storage pattern; the formatting methods re-apply
                // the output pattern after calling this.
                mSimpleDateFormat.applyPattern(Store.STORE_HOURS_TIME_FORMAT);
                try {
                    date = mSimpleDateFormat.parse(storeHour);
                } catch (ParseException pe) {
                    pe.printStackTrace();
                }
            }
        }
        
        return date;
    }
    
    /**
     * This method is used when customizing the list item view based on its desired content.
     */
    public void bindListItemView(Context context, View convertView, Integer productStock, boolean acceptConvertView) {
        // Caches this view as the store's list view, even when an adapter later rebinds the same
        // view to another store.
        mListItemView = convertView;
        // Relies on the ViewHolder tag set by getNewListItemView; a view inflated any other way
        // has no such tag and cannot be bound.
        ViewHolder viewHolder = (ViewHolder) convertView.getTag();

        if (is_signature_store()) {
            viewHolder.thumbnailImageView.setImageResource(R.drawable.signature_store_icon);
        } else {
            viewHolder.thumbnailImageView.setImageResource(R.drawable.default_store_icon);
        }
        
        viewHolder.primaryLabelView.setText(name());
        
        String secondaryLabel = "";
        
        Float distance = getDistance();
        if (distance != null) {
            // Metres to kilometres: 2345 m becomes 2.345 and prints as "2.3", followed by the unit
            // and a dash; at 100 km or more the distance is left out altogether.
            distance = distance / 1000;
            if (distance < Store.STORE_MAXIMUM_DISTANCE) {
                secondaryLabel += String.format("%.1f %s - ", distance, context.getString(R.string.store_distance_unit));
            }
        }
        
        // Null stock shows the street address; any stock count, including 0, shows the in-stock
        // text instead.
        if (productStock == null) {
            secondaryLabel += address_street();
        } else {
            secondaryLabel += context.getString(R.string.product_in_stock, productStock);
        }

        viewHolder.secondaryLabelView.setText(secondaryLabel);
        
        // Comes from the cache after the first call, so the label, its color and the click
        // listener below all use the same value.
        Availability availability = getAvailability(context);
        
        viewHolder.ternaryLabelView.setText(availability.label);
        viewHolder.ternaryLabelView.setTextColor(availability.color);
        
        convertView.setOnClickListener(getStoreOnClickListener(context, availability, name(), serial()));
    }
    
    /**
     * Builds the list query over the comma-separated serials, which are inserted verbatim inside
     * IN ( ... ). The distance column is a squared-degree measure meant only for ordering: (dlat)²
     * + (dlon)² times cos² of the latitude. At latitude 60, cos² is 0.25, so one degree of
     * longitude counts like half a degree of latitude.
     */
    public static String getStoresQuery(int categoryId, Double gpsLatitude, Double gpsLongitude, String storesSerialAvailable) {
        String sql;
        boolean location = (gpsLatitude != null) && (gpsLongitude != null);
        
        // Without a location, 0 is used so the SQL still has numbers in it; cos(0) is 1, and the
        // ORDER BY below then sorts by name alone.
        if (!location) {
            gpsLatitude = 0.0;
            gpsLongitude = 0.0;
        }
        
        // Scales the longitude difference by the latitude for the approximate distance.
        double lonFactor = Math.pow(Math.cos(Math.toRadians(gpsLatitude)), 2);

        sql = "";
        sql += "SELECT serial AS _id, gps_lat, gps_long, " + gpsLatitude + " AS latitude, " + gpsLongitude + " AS longitude, ( " + gpsLatitude + " - gps_lat) * ( " + gpsLatitude + " - gps_lat) + ( " + gpsLongitude + " - gps_long) * ( " + gpsLongitude + " - gps_long) * " + lonFactor + " AS distance FROM venue ";
        sql += " WHERE serial IN (" + storesSerialAvailable + ")";   
        // A categoryId of 0 or below means every category.
        if (categoryId > 0) {
            sql += "   AND venue_category_ref = " + categoryId + " ";
        }
        if (location) {
            sql += " ORDER BY distance, name ASC ";
        } else {
            sql += " ORDER BY name ASC ";
        }        
                
        return sql;
    }

    /**
     * Each Store is created from its serial alone; its other fields load through the accessors'
     * hydrate() calls. Stores come back ordered by name, a row that throws is logged and skipped,
     * and no database gives an empty list.
     */
    public static ArrayList<Store> getStores(int categoryId) {
        ArrayList<Store> items = new ArrayList<Store>();
        
        String sql = Store.getStoresQuery(categoryId);
        
        SqliteDB db = Database.getDB();
        if(db != null){
            Cursor cursor = db.query(sql);
            if(cursor != null){
                while(cursor.moveToNext()){
                    try {
                        Store store = new Store(cursor.getInt(0));
                        items.add(store);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            
                cursor.close();
            }        
        }
        
        return items;
    }
    
    /**
     * Same query and error handling as getStores, but keeps only the serials without building
     * Store objects.
     */
    public static ArrayList<Integer> getStoresSerials(int categoryId) {
        ArrayList<Integer> items = new ArrayList<Integer>();
                        
        SqliteDB db = Database.getDB();
        if(db != null){
            String sql = Store.getStoresQuery(categoryId);
            
            Cursor cursor = db.query(sql);
            if(cursor != null){
                while(cursor.moveToNext()){
                    try {
                        items.add(cursor.getInt(0));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            
                cursor.close();
            }        
        }
        
        return items;
    }
    
    /**
     * Selects only serials ordered by name, adding a WHERE clause only for a positive category id.
     */
    public static String getStoresQuery(int categoryId) {
        String sql = "";
        sql += "SELECT serial AS _id FROM venue ";
        if (categoryId > 0) {
            sql += "WHERE ";
            sql += "    venue_category_ref = " + categoryId + " ";
        }
        sql += "ORDER BY name ASC ";
        
        return sql;
    }

    /**
     * Orders stores by distance in metres from srcLocation. A computed distance is saved on the
     * store with setDistance, so later comparisons and bindListItemView reuse it, and a distance
     * already set is never recomputed even for a different srcLocation. The Float.MAX_VALUE used
     * for missing coordinates is not saved, so stores without coordinates compare equal to each
     * other.
     */
    public static Comparator<Store> getStoreDistanceComparator(final Location srcLocation) {
        return new Comparator<Store>() {

            @Override
            public int compare(Store store1, Store store2) {
                Location dstLocation;
                
                Float distance1 = store1.getDistance();
                // A venue with no coordinates sorts after every venue that has them.
                if (distance1 == null && (store1.gps_latitude() == null || store1.gps_longitude() == null)) {
                    distance1 = Float.MAX_VALUE;
                }
                if (distance1 == null) {
                    dstLocation = new Location("");
                    dstLocation.setLongitude(store1.gps_longitude());
                    dstLocation.setLatitude(store1.gps_latitude());
                    distance1 = srcLocation.distanceTo(dstLocation);
                    store1.setDistance(distance1);
                }
                Float distance2 = store2.getDistance();
                // A venue with no coordinates sorts after every venue that has them.
                if (distance2 == null && (store2.gps_latitude() == null || store2.gps_longitude() == null)) {
                    distance2 = Float.MAX_VALUE;
                }
                if (distance2 == null) {
                    dstLocation = new Location("");
                    dstLocation.setLongitude(store2.gps_longitude());
                    dstLocation.setLatitude(store2.gps_latitude());
                    distance2 = srcLocation.distanceTo(dstLocation);
                    store2.setDistance(distance2);
                }
                
                // Explicit three-way comparison: equal distances give 0, so the sort keeps their
                // existing order.
                return distance1 < distance2 ? -1 : distance1 > distance2 ? 1 : 0;
            }
        };
    }
    
    /**
     * Constant names matter because store_hours builds column names from their first three
     * letters; their order is not used in this class.
     */
    public enum StoreDay {
        Monday,
        Tuesday,
        Wednesday,
        Thursday,
        Friday,
        Saturday,
        Sunday,
        HOLIDAYS
    }
    
    /**
     * Plain holder filled by getNextHolidays and getHolidayStoreHours; date keeps the raw upcoming
     * text from the holidays table.
     */
    static public class Holiday {
    	public String name;
    	public String date;
    	public String hourOpen;
    	public String hourClose;
    	
    	/**
    	 * Reads date in the yyyy-MM-dd'T'HH:mm:ss form as local time and prints the short weekday,
    	 * month, day and year using the default locale. Any exception, including a null or
    	 * malformed date, is caught and gives "".
    	 */
    	public String getDateFormatted(){
    		
    		String dateFormatted = "";
    		
    		try {
    			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            	sdf1.setTimeZone(TimeZone.getDefault());
            	Date myDate = sdf1.parse(date);
            	            	
        		SimpleDateFormat sdf = new SimpleDateFormat("E MMM d, yyyy");
        		sdf.setTimeZone(TimeZone.getDefault());

        		dateFormatted = sdf.format(myDate);        		
            } catch (Exception e) {
                e.printStackTrace();
            }
    		
    		return dateFormatted;
    	}
    }
    
    /**
     * Inflates without attaching, so the parent's layout params apply while the adapter adds the
     * view itself. The three labels are found once inside the label child and kept as the tag that
     * bindListItemView reads.
     */
    static public View getNewListItemView(Context context, ViewGroup parent) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.store_list_item, parent, false);
        ViewHolder viewHolder = new ViewHolder();
        
        viewHolder.thumbnailImageView = (ImageView) itemView.findViewById(R.id.icon);
        View label = itemView.findViewById(R.id.label);
        viewHolder.primaryLabelView = (TextView) label.findViewById(R.id.primary);
        viewHolder.secondaryLabelView = (TextView) label.findViewById(R.id.secondary);
        viewHolder.ternaryLabelView = (TextView) label.findViewById(R.id.ternary);
        
        itemView.setTag(viewHolder);
        return itemView;
    }
    
    /**
     * Every non-empty constraint becomes a parenthesised OR of LIKE '%term%' over the five fields,
     * and constraints are joined with AND. For ("main", "van") the selection is "(name like
     * '%main%' OR address_street like '%main%' ...) AND (name like '%van%' OR ...) ".
     */
    public static CursorLoader getSearchLoader(Context context, Uri contentUri, String... constraints) {
        boolean lookup = false;
        boolean first = true;
        
        String[] searchFields = {
                "name",
                "address_street",
                "address_city",
                "address_province",
                "address_country",
        };
        
        String sql = "";
        for (String constraint : constraints) {
            if (!TextUtils.isEmpty(constraint)) {
                if (first) {
                    first = false;
                } else {
                    sql += "AND ";
                }
                
                sql += "(";
                
                // Quotes are doubled so the term stays inside the SQL string literal.
                String escapedConstraint = constraint.replace("'", "''");
                            
                boolean firstWhere = true;
                for (String searchField : searchFields) {
                    if (firstWhere) {
                        firstWhere = false;
                    } else {
                        sql += "OR ";
                    }
                    
                    // Only quotes are escaped, so a % or _ typed in a term still acts as a LIKE
                    // wildcard.
                    sql += searchField + " like '%" + escapedConstraint + "%' ";
                }
                
                sql += ") ";
                
                // Records that at least one clause was added, which decides whether any rows are
                // requested.
                lookup = true;
            }
        }
        
        // Add indexed projection for search results.
        String[] projection = {
                "serial AS _id",
        };
        
        // With no non-empty constraint the selection is the empty string.
        String selection = sql;
        String[] selectionArgs = null;
        String sortOrder = "name";
        
        if (!lookup) {
            sortOrder += " LIMIT 0"; // do not return any result for empty search string
        }
        
        return new CursorLoader(context, contentUri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * One per inflated row, attached as the view's tag, so binding does not repeat findViewById.
     */
    private static class ViewHolder {
        
        public ImageView thumbnailImageView;
        public TextView primaryLabelView;
        public TextView secondaryLabelView;
        public TextView ternaryLabelView;
        
    }
}
