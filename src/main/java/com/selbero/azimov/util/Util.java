/*
 * Static helpers for an Android app. They read the package's version and debug flag, convert
 * between pixels and density-independent units, and keep a random per-install identifier. They
 * also launch external activities (browser, maps, dialer, email, SMS, store listing, PDF viewer)
 * through intents, most wrapped in a chooser. Other helpers resolve classes by short name, build
 * instances through a no-argument or single-String constructor, and run work on the main thread.
 * The only shared state is the cached identifier, guarded by the class lock in deviceUniqueId.
 */
package com.selbero.azimov.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.GenericListener;
import com.selbero.azimov.model.Model;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

import org.json.JSONException;

/**
 * Globally useful utility functions.
 */
public class Util
{
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	/**
	 * In-memory copy of the identifier. It stays null until the first deviceUniqueId call and is
	 * then reused for the rest of the process.
	 */
	private static String uniqueID = null;

	/**
	 * Looks up the app's own package. If the lookup fails, the stack trace is printed and 0 is
	 * returned.
	 */
	public static int getVersionCode(Context context)
	{
		int vc = 0;
		try
		{
			vc = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}
		return vc;
	}

	/**
	 * Returns an empty string when the package lookup fails.
	 */
	public static String getVersionName(Context context)
	{
		String vn = "";
		try
		{
			vn = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return vn;
	}

	/**
	 * Tests the FLAG_DEBUGGABLE bit of the application's flags. Any other flags set alongside it
	 * do not affect the result, and a failed lookup yields false.
	 */
	public static boolean isDebugBuild(Context context)
	{
		boolean b = false;

		PackageManager pm = context.getPackageManager();
		try
		{
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
			b = (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		}
		catch (NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return b;
	}

	/**
	 * Divides by density and adds 0.5 before truncating, which rounds non-negative values to
	 * the nearest integer: 10 at density 1.5 gives (int) 7.17 = 7.
	 */
	public static int pixelToDp(Context context, int pixels)
	{
		// Scale the value down by the display density, rounding to nearest
		return (int) (pixels / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * applyDimension multiplies by the density and the cast truncates without rounding, unlike
	 * pixelToDp: 5 dp at density 1.5 gives (int) 7.5 = 7.
	 */
	public static int dpToPixel(Context context, int sizeInDp)
	{
		// Convert the dips to pixels, based on density scale
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeInDp, context.getResources()
		        .getDisplayMetrics());
	}

	/**
	 * Synchronized so two threads making the first call cannot each generate a different UUID. It
	 * checks the in-memory cache first, then the preference file and key that are both named
	 * PREF_UNIQUE_ID. Only then does it create a random UUID, written with commit() so the same
	 * value is read back after a restart.
	 */
	public synchronized static String deviceUniqueId(Context ctx)
	{
		if (uniqueID == null)
		{
			SharedPreferences sp = ctx.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
			uniqueID = sp.getString(PREF_UNIQUE_ID, null);
			if (uniqueID == null)
			{
				uniqueID = UUID.randomUUID().toString();
				Editor editor = sp.edit();
				editor.putString(PREF_UNIQUE_ID, uniqueID);
				editor.commit();
			}
		}
		return uniqueID;
	}

	/**
	 * obj must be non-null, because getClass is called on it directly.
	 */
	public static String name(Object obj)
	{
		return obj.getClass().getSimpleName();
	}

	/**
	 * Resolves against the context stored in Model.CONTEXT and delegates to the overload that
	 * takes an explicit Context.
	 */
	@Deprecated
	public static int getResourceId(String resourceType, String resourceName)
	{
		return getResourceId(Model.CONTEXT, resourceType, resourceName);
	}

	/**
	 * getIdentifier returns 0 when no resource of that type and name exists in the app's package,
	 * so callers must check for 0.
	 */
	public static int getResourceId(Context context, String resourceType, String resourceName)
	{
		final String packageName = context.getPackageName();

		return context.getResources().getIdentifier(resourceName, resourceType, packageName);
	}

	public static void browser_intent(Context context, String uri, String chooser_instructions)
	{
		if (null != uri && uri.length() >= 4)
		{
			if (!uri.substring(0, 4).equalsIgnoreCase("http"))
			{
				uri = "http://" + uri;
			}
		}
		// The page view is recorded with the normalized URI before the intent is started.
		AnalyticsUtils.getInstance(context).trackPageView("/Browser/" + uri);
		intent_actionView(context, uri, chooser_instructions);
	}

	/**
	 * Open a PDF using an Intent.
	 * 
	 * @param file
	 */
	public static void openPdf(Context context, File file)
	{
		// A null context or file makes this a no-op. If no activity is found, the
		// ActivityNotFoundException becomes a long toast rather than propagating.
		if ((context != null) && (file != null))
		{
			Uri path = Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(path, "application/pdf");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			try
			{
				context.startActivity(Intent.createChooser(intent, context.getString(R.string.open_using)));
			}
			catch (ActivityNotFoundException e)
			{
				Toast.makeText(context, context.getString(R.string.err_missing_pdf_viewer), Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Open a PDF for a given resource, downloading it to the cache if
	 * necessary.
	 * 
	 * @param context
	 * @param resourceId
	 * @param progressListener
	 */
	public static void openPdf(final Context context, String resourceId, final GenericListener progressListener)
	{
		// Every argument must be non-null and the id non-empty; otherwise nothing happens and the
		// listener is never notified.
		if ((context != null) && (resourceId != null) && (!TextUtils.isEmpty(resourceId))
                && (progressListener != null))
		{
			// Download the pdf in the background if necessary...
			progressListener.onStarted();
			// Used when the file still has to be fetched. Once it has loaded, this reports success
			// and fetches the file again from the cache by its relative URI before opening it.
			FileCache.Listener fileCacheListener = new FileCache.Listener()
			{
				@Override
                public void resourceLoaded(String fileRelativeURI)
				{
					progressListener.onSuccess(null);
					File pdf = Model.Files.getFile(fileRelativeURI, 0, null, true);
					if (context != null)
					{
						openPdf(context, pdf);
					}
				}
			};
			// A non-null result is opened at once. With null, opening waits until resourceLoaded
			// is called on the listener above.
			File pdf = Model.Files.getFile(resourceId, 0, fileCacheListener, true);
			// File exists already, so open it
			if (pdf != null)
			{
				progressListener.onSuccess(null);
				openPdf(context, pdf);
			}
		}
	}

	public static void gmapsDirections_intent(Context context, GeoPoint point, String chooser_instructions)
	{
		// GeoPoint stores microdegrees, so dividing by 1E6 gives decimal degrees, for example
		// 48856600 → 48.8566.
		String uri = "http://maps.google.com/maps?daddr=" + point.getLatitudeE6() / 1E6 + ","
				+ point.getLongitudeE6() / 1E6;
		intent_actionView(context, uri, chooser_instructions);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in. The number is appended after "tel:"
	 * without escaping.
	 */
	public static void dial_intent(Context context, String phone_number, String chooser_instructions)
	{
		String uri = "tel:" + phone_number;
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));

		context.startActivity(Intent.createChooser(intent, chooser_instructions));
	}

	/**
	 * Shared by the browser and maps helpers. ActivityNotFoundException is not caught here.
	 */
	public static void intent_actionView(Context context, String uri, String chooser_instructions)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		context.startActivity(Intent.createChooser(intent, chooser_instructions));
	}

	/**
	 * A non-null attachment is added as a file URI. An empty or null chooser text starts the
	 * intent directly instead of through a chooser.
	 */
	public static void email(Context context, String recipients[], String subject, String emailBody, File attachmentFile,
	        String chooser_instructions)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailBody);
		if (attachmentFile != null)
		{
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(attachmentFile));
		}
		if (!TextUtils.isEmpty(chooser_instructions))
		{
			context.startActivity(Intent.createChooser(emailIntent, chooser_instructions));
		}
		else
		{
			context.startActivity(emailIntent);
		}
	}

	/**
	 * To be called with a mailto link, for example mailto:someone@example.com.
	 * 
	 * @param context
	 * @param emailURI
	 */
	public static void email(Context context, String emailURI)
	{
		// Only URIs starting with "mailto:" are handled; anything else is ignored. The parsed
		// address becomes the single recipient, with no attachment and no chooser.
		if ((context != null) && (!TextUtils.isEmpty(emailURI)) && emailURI.startsWith("mailto:"))
		{
			MailTo mt = MailTo.parse(emailURI);
			if (mt != null)
			{
				email(context, new String[] { mt.getTo() }, mt.getSubject(), mt.getBody(), null, null);
			}
		}
	}

	/**
	 * Opens a view intent on the "sms:" URI, passing the body and, when given, the recipient as
	 * extras.
	 */
	public static void sendSms(Activity activity, String destAddress, String text)
	{
		Intent smsIntent = new Intent(Intent.ACTION_VIEW);
		smsIntent.setData(Uri.parse("sms:"));
		smsIntent.putExtra("sms_body", text);

		if (destAddress != null)
		{
			smsIntent.putExtra("address", destAddress);
		}

		activity.startActivity(smsIntent);
	}

	public static void market(Context context, String chooser_instructions)
	{
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
		        + context.getPackageName()));
		context.startActivity(Intent.createChooser(marketIntent, chooser_instructions));
	}

	/**
	 * Tries three names in order and returns the first class found: the app's root package, then
	 * its fragments subpackage, then the name exactly as given. For example, "Foo" is tried as
	 * com.selbero.azimov.Foo first. The result is null for an empty name or when none of the three
	 * exists.
	 */
	public static Class<?> getClassFromString(String className)
	{
		Class<?> c = null;

		if (!TextUtils.isEmpty(className))
		{
			try
			{
				c = Class.forName("com.selbero.azimov." + className);
			}
			catch (ClassNotFoundException e)
			{
			}

			if (c == null)
			{
				try
				{
					c = Class.forName("com.selbero.azimov.fragments." + className);
				}
				catch (ClassNotFoundException e)
				{
				}
			}

			if (c == null)
			{
				try
				{
					c = Class.forName(className);
				}
				catch (ClassNotFoundException e)
				{
				}
			}
		}

		return c;
	}

	/**
	 * Uses the first zero-parameter constructor in the supplied array; cls appears only in the
	 * error message. If there is no such constructor, or the call fails, a RuntimeException is
	 * thrown.
	 */
	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	public static Object getDefaultConstructorInstance(Class<?> cls, Constructor... constructors)
	{
		Constructor c = null;
		for (Constructor cc : constructors)
		{
			if (cc.getParameterTypes().length == 0)
			{
				c = cc;
				break;
			}
		}

		if (c == null)
		{
			throw new RuntimeException("No default constructor found for class " + cls.getSimpleName());
		}

		try
		{
			return c.newInstance();
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Calls the first constructor that has exactly one String parameter, passing jsonString. If
	 * that constructor throws a JSONException, its trace is printed and null is returned. Any
	 * other failure is rethrown wrapped in a RuntimeException.
	 */
	@SuppressWarnings(
	{ "unchecked", "rawtypes" })
	public static Object getJSONParsingConstructorInstance(String jsonString, Class<?> jsonClass,
	        Constructor... constructors)
	{
		Object json = null;

		Constructor c = null;
		for (Constructor cc : constructors)
		{
			Class[] pt = cc.getParameterTypes();
			if ((pt.length == 1) && (pt[0] == String.class))
			{
				c = cc;
				break;
			}
		}

		if (c == null)
		{
			throw new RuntimeException("No JSON parsing constructor found for class " + jsonClass.getSimpleName());
		}

		try
		{
			json = c.newInstance(jsonString);
		}
		catch (Exception ex)
		{
			// The constructor's own exception arrives wrapped in an InvocationTargetException.
			if (ex instanceof InvocationTargetException && ex.getCause() instanceof JSONException)
			{
				((JSONException) ex.getCause()).printStackTrace();
			}
			else
			{
				throw new RuntimeException(ex);
			}
		}

		return json;

	}

	/**
	 * @return True if currently on main thread, false otherwise
	 */
	public static boolean isOnMainThread()
	{
		// Compares the main looper's thread with the calling thread.
		return Looper.getMainLooper().getThread() == Thread.currentThread();
	}

	/**
	 * Run a given runnable on the UI thread.
	 */
	public static void runOnUiThread(Activity activity, Runnable r)
	{
		// On the main thread the runnable runs synchronously; elsewhere it is queued through the
		// activity. A null or finishing activity drops the runnable silently.
		if (activity != null)
		{
			if (!activity.isFinishing())
			{
				if (isOnMainThread())
				{
					r.run();
				}
				else
				{
					activity.runOnUiThread(r);
				}
			}
		}
	}

	/**
	 * Needs no activity: a Handler bound to the main looper queues the runnable, so this can be
	 * called from any thread. There is no lifecycle check.
	 */
	public static void runOnUiThread(Runnable r)
	{
		if (isOnMainThread())
		{
			r.run();
		}
		else
		{
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(r);
		}
	}

}
