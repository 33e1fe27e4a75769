package com.selbero.azimov.util;

import android.content.Context;
import android.util.Log;

import com.selbero.azimov.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {
	
    /**
     * Pattern:  <strong>yyyy-MM-dd HH:mm:ss</strong>
     * <p>
     * No timezone is set on this instance; callers needing one should use a copy of the pattern
     * and set it via {@link SimpleDateFormat#setTimeZone(TimeZone)}.
     */		
	public static final SimpleDateFormat ISO_DATETIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	
	private static final String TAG = "DateUtil";
	
	public DateUtil() {}
	
	/**
	 * Logs the milliseconds elapsed since start, tagged with the simple class name of the caller's
	 * runtime class. Pass an instance, not a Class object.
	 */
	public static void time(Object caller, String method, Date start, String note) {
		Date end = new Date();
		long time = end.getTime() - start.getTime();
		final StringBuilder buffer = new StringBuilder(method);
		buffer.append(" Time: ");
		buffer.append(time);
		buffer.append(" Note: ");
		buffer.append(note);
		Log.d(caller.getClass().getSimpleName(), buffer.toString());
	}
	
    /**
     * Builds a new formatter on each call, using the pattern from resources, the default locale
     * and the given zone.
     */
    public static SimpleDateFormat getCustomDayFormat(Context context, TimeZone timezone) {
            SimpleDateFormat eventDate = new SimpleDateFormat(context.getString(R.string.event_list_day_format));
            eventDate.setTimeZone(timezone);
            return eventDate;
    }
    
    public static SimpleDateFormat getCustomTimeFormat(Context context, TimeZone timezone) {
            SimpleDateFormat eventDate = new SimpleDateFormat(context.getString(R.string.event_list_time_format));
            eventDate.setTimeZone(timezone);
            return eventDate;
    }
	
	/**
	 * Parses the string as UTC. On any failure, including null input, it returns the current time
	 * rather than null.
	 */
	public static Date datetime_from_iso(String dateUTC) {
        Date d;
        
		try {
			// Uses a fresh formatter because SimpleDateFormat is not thread-safe and the shared
			// instance has no zone.
			SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATETIME_FORMAT.toPattern(), Locale.US);
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
			d = sdf.parse(dateUTC);
		} catch (Throwable t) {
			Logger.e("DateUtil.datetime_from_iso( " +dateUTC + " )", t);
			d = new Date();
		}
		
		return d;
	}
}
