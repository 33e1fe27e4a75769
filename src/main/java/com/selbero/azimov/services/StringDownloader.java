/*
 * A subclass of HttpRequest that only has to implement onRead. It reads the whole body into bytes
 * and decodes them into mResult; a failed request leaves the result null.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.util.DataUtil;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Downloads the body of the uri as a String, kept unchanged in {@link #result()}.
 */
public class StringDownloader extends HttpRequest {
    private final String mUri;
    private final String mDescription;
    /**
     * Written only by onRead on the worker thread, so result() should be read after the task has
     * ended.
     */
    private String mResult;

    /**
     * @param description names the request in log messages, may be empty
     */
    public StringDownloader(String uri, String description) {
        mUri = uri;
        mDescription = description;
    }

    @Override
    public String description() {
        return mDescription;
    }

    @Override
    public String uri() {
        return mUri;
    }

    /**
     * The body is decoded as UTF-8.
     */
    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // The charset is always UTF-8, whatever the response's Content-Type says, so bytes of
        // another encoding may decode to replacement characters.
        mResult = new String(DataUtil.bytesFromStream(conn.getInputStream()), "UTF-8");
    }

    /**
     * @return the body of a successful answer, or null when the request failed
     */
    public String result() {
        return mResult;
    }
}
