/*
 * Builds the server URLs for database version, changelist, size and content requests, and wraps
 * each in a downloader subclass that fixes its URL when constructed. Every default URL starts from
 * buildServerRoot followed by "xomo/api/". Most builders first check a string resource that, when
 * non-empty, replaces or prefixes the default path. getUserAgent assembles a client identification
 * string from app version and device details.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.selbero.azimov.R;
import com.selbero.azimov.services.FileDownloader;
import com.selbero.azimov.services.StringDownloader;
import com.selbero.azimov.util.Util;

/**
 * 
 * Api definition
 * 
 */
public final class DownloadAPI {
	/**
	 * When non-empty, buildServerRoot returns this in place of the server_root resource; null or
	 * empty falls back to the resource.
	 */
	public static String DEBUG_API_ROOT = null;
	
	/**
	 * Yields "BCLiquor <versionName> rv:<versionCode> (Android; <device model> OS <sdk int>;
	 * <locale>)". Version data is read through Model.CONTEXT, which Model.initDirectories sets.
	 * The locale is the system one, not the app's.
	 */
	public static String getUserAgent(){
		StringBuilder sb = new StringBuilder();
		sb.append("BCLiquor")
		  .append(" ")
		  .append(Util.getVersionName(Model.CONTEXT))
		  .append(" rv:")
		  .append(Util.getVersionCode(Model.CONTEXT))
		  .append(" (Android; ")
		  .append(Build.MODEL)
		  .append(" OS ")
		  .append(Build.VERSION.SDK_INT)
		  .append("; ")
		  .append(Resources.getSystem().getConfiguration().locale)
		  .append(")");
		return sb.toString();
	}

	/**
	 * 
	 * DB version uri
	 */
	public static String db_version_uri(final Context context, final String pid) {
		String uri = context.getString(R.string.API_version_uri);
		if (uri.equals("")) {
			// With pid "42" this gives getApiRoot() + "42/dblatestversion/".
			uri = DownloadAPI.getApiRoot(context) + pid + "/dblatestversion/";
		}
		return uri;
	}
	
	public static String dbChangelistUri(final Context context, final String PID, int version) {
		String uri = context.getString(R.string.custom_changelist_db);
		// A custom changelist prefix gets only the version appended, so version 7 gives prefix +
		// "7/"; the pid is ignored on that path.
		if(!TextUtils.isEmpty(uri)) {
			uri += version +"/";
		} else {
			uri = DownloadAPI.getApiRoot(context) + PID + "/dbwithversion/" + version + "/";
		}
		return uri;
	}
	
	/**
	 * 
	 * DB size uri
	 */
	public static String db_size_uri(final Context context, final String pid, final String cid) {
		return DownloadAPI.getApiRoot(context)
			+ "?method=db_size"
			+ "&cid=" + cid
			+ "&pid=" + pid;
	}

	/**
	 * 
	 * DB content uri
	 */
	public static String db_content_uri(final Context context, final String pid, final String cid) {
		String uri = context.getString(R.string.API_content_uri);
		// Precedence is API_content_uri if non-empty, else custom_download_db if non-empty, else
		// getApiRoot() + pid + "/db/".
		if (uri.equals("")) {
			// try custom download db
			uri = context.getString(R.string.custom_download_db);
			if( !TextUtils.isEmpty(uri) ) {
				//try custom uri for db download
			} else {
				uri = DownloadAPI.getApiRoot(context) + pid + "/db/";
			}
		}
		return uri;
	}
	
	/**
	 * 
	 * Api root
	 * 
	 */
	public static String getApiRoot(final Context context) {

		// The server root is joined directly to "xomo/api/", so it must end with a path separator.
		return buildServerRoot(context) + "xomo/api/";
	}
	
	public static String buildServerRoot(final Context context) {

		return !TextUtils.isEmpty(DEBUG_API_ROOT) ? DEBUG_API_ROOT : context.getString(R.string.server_root);
	}

	/**
	 * 
	 * dbVersion
	 * 
	 */
	public static class dbVersion extends StringDownloader {

		public dbVersion(final Context context, final String pid) {
			// The URL is computed once here, so a later change to DEBUG_API_ROOT doesn't affect a
			// request object that already exists.
			super(db_version_uri(context, pid), "DB Version Request");
		}
	}

	/**
	 * 
	 * db download class
	 * 
	 */
	public static class dbContent extends FileDownloader {

		public dbContent(final Context context, final String pid, final String cid) {
			super( Database.getTempDbPath(), db_content_uri(context, pid, cid) );
		}
	}
	
	public static class dbSize extends StringDownloader {

		public dbSize(final Context context, final String pid, final String cid) {
			super( db_size_uri(context, pid, cid), "DB Size Request");
		}
	}
	
	public static class dbChangelist extends StringDownloader {

		public dbChangelist(final Context context, final String pid, int version) {
			super( dbChangelistUri(context, pid, version), "DB changelist request");
		}
	}
}
