/*
 * Sends an HTTP HEAD request with Apache HttpClient and gathers Last-Modified, Content-Length,
 * ETag and gzip encoding into a HeadParams. FileDownloader uses its ETag to decide whether a
 * partial file can be resumed.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.model.DownloadAPI;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;

public class HttpHeadRequest {
    public static final String TAG = "HttpHeadRequest";

    /**
     * Get the content length for a URI, if the URI exists.
     *
     * @param uri
     * @return the length or -1 if the URL does not exist.
     */
    public static int getContentLength(String uri) {
        // -1 covers both a request that threw an IOException and a missing or unparseable
        // Content-Length.
        int contentLength = -1;
        HeadParams headParams = getHttpHead(uri);
        if (headParams != null) {
            contentLength = headParams.contentLength;
        }
        return contentLength;
    }

    /**
     * Returns null only when execute throws an IOException, since HeadParams is created after the
     * response arrives. Absent headers leave the HeadParams defaults.
     */
    public static HeadParams getHttpHead(String uri) {
        HeadParams headParams = null;
        // A new client per call; its connection manager is shut down in finally, so no connection
        // outlives the call.
        HttpClient httpClient = new DefaultHttpClient();
        HttpHead httpHead = new HttpHead(uri);
        httpHead.setHeader("Accept-Encoding", "gzip");
        httpHead.setHeader("Accept", "*/*");
        httpHead.setHeader("User-Agent", DownloadAPI.getUserAgent());
        try {
            HttpResponse response = httpClient.execute(httpHead);

            headParams = new HeadParams();
            Header lastModified = response.getFirstHeader("Last-Modified");
            if (lastModified != null && !TextUtils.isEmpty(lastModified.getValue())) {
                try {
                    // DateUtils parses the standard HTTP date formats into epoch milliseconds; a
                    // failed parse stores 0.
                    headParams.lastModified = DateUtils.parseDate(lastModified.getValue()).getTime();
                } catch (DateParseException e) {
                    headParams.lastModified = 0;
                    Log.e(TAG, "getHttpHead", e);
                }
            }

            Header contentLength = response.getFirstHeader("Content-Length");
            if (contentLength != null && !TextUtils.isEmpty(contentLength.getValue())) {
                try {
                    headParams.contentLength = Integer.parseInt(contentLength.getValue());
                } catch (NumberFormatException e) {
                    headParams.contentLength = -1;
                    Log.e(TAG, "getHttpHead", e);
                }
            }
            Header eTag = response.getFirstHeader("ETag");
            if (eTag != null) {
                headParams.eTag = eTag.getValue();
            }
            final Header gZip = response.getFirstHeader("Content-Encoding");
            if (gZip != null) {
                // Only "gzip", ignoring case, sets isGZip; any other encoding leaves it false.
                headParams.isGZip = "gzip".equalsIgnoreCase(gZip.getValue());
            }
        } catch (IOException e) {
            Log.e(TAG, "getHttpHead", e);
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return headParams;
    }

    /**
     * The defaults mean "unknown": length -1, modification time 0, no ETag and not gzip.
     */
    public static class HeadParams {
        public int contentLength = -1;
        public long lastModified = 0;
        public String eTag = null;
        public boolean isGZip = false;
    }

}
