/*
 * Base class for HTTP requests. run opens an HttpURLConnection to uri() with timeouts and a user
 * agent, passes the connection through three overridable steps and always ends in onFinish.
 * Subclasses supply uri, description and onRead. The status code, the message and the error body
 * are kept in fields for the caller to read after run.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.model.DownloadAPI;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A GET request to {@link #uri()}, run as a {@link Task} on a worker thread. The steps are
 * {@link #onSendHeaders}, {@link #onResponseCode} and {@link #onRead}; each of the first two can
 * stop the request by returning false. {@link #onFinish} is called last, on the same worker
 * thread, so subclasses that touch views must move to the UI thread themselves.
 */
public abstract class HttpRequest extends Task {
    private static final String TAG = "HttpRequest";
    /** Timeouts in milliseconds used when none (or 0) was set. */
    private static final int DEFAULT_CONNECT_TIMEOUT = 20000;
    private static final int DEFAULT_READ_TIMEOUT = 30000;

    /**
     * A value of 0 or below means the DEFAULT_ constant is used.
     */
    private int mConnectTimeout;
    private int mReadTimeout;
    /**
     * Stays 0 when no response code was read, e.g. after a connect timeout or a malformed uri.
     */
    private int mErrCode;
    private String mErrMsg;
    /**
     * Only set for a non-2xx answer that came with an error stream.
     */
    private String mErrorResponse;

    public abstract String uri();

    /**
     * Runs the request, then calls onFinish with its outcome, even when runRequest returned early.
     */
    @Override
    public void run() {
        // Starts false, so onFinish reports failure if runRequest throws an unchecked exception;
        // the exception still propagates after onFinish returns.
        boolean success = false;
        try {
            success = runRequest();
        } finally {
            onFinish(success);
        }
    }

    /**
     * Opens the connection and runs the steps. An IOException is logged and kept in err_msg.
     *
     * @return true when every step went through and the answer was a 2xx
     */
    protected boolean runRequest() {
        boolean success = false;
        HttpURLConnection conn = null;
        try {
            // A malformed uri throws MalformedURLException, an IOException, so it ends up in the
            // catch below. uri() is called again for the log line.
            conn = (HttpURLConnection) new URL(uri()).openConnection();
            // For example, setConnectTimeout(0) gives 20000 ms and setConnectTimeout(5000) gives
            // 5000 ms.
            conn.setConnectTimeout(mConnectTimeout > 0 ? mConnectTimeout : DEFAULT_CONNECT_TIMEOUT);
            conn.setReadTimeout(mReadTimeout > 0 ? mReadTimeout : DEFAULT_READ_TIMEOUT);
            // Set before getResponseCode sends the request; headers cannot change after that.
            conn.setRequestProperty("User-Agent", DownloadAPI.getUserAgent());
            // Short-circuit order: getResponseCode, which sends the request, runs only if
            // onSendHeaders returned true, and onRead runs only if both steps returned true.
            if (onSendHeaders(conn) && onResponseCode(conn.getResponseCode(), conn)) {
                onRead(conn);
                // Set only after onRead returns, so an IOException while reading the body counts
                // as failure.
                success = true;
            }
        } catch (IOException e) {
            // Replaces any status message kept by onResponseCode, e.g. when reading the body fails
            // after a 200.
            mErrMsg = e.toString();
            Logger.e(TAG, description() + " " + uri() + ": " + e);
        } finally {
            if (conn != null) {
                // Runs on success and on failure, so onRead must be done with the stream before it
                // returns.
                conn.disconnect();
            }
        }
        return success;
    }

    /**
     * Sets request headers before the request is sent. The default sends nothing more and goes on.
     *
     * @return false to stop the request
     */
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        return true;
    }

    /**
     * Keeps the code and message of the answer. A 2xx (206 included) goes on to onRead; anything
     * else stops the request and keeps the body of the error stream as errorResponse.
     *
     * @return false to stop the request
     */
    protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException {
        mErrCode = response_code;
        mErrMsg = conn.getResponseMessage();
        // For example, 204 and 206 go on to onRead, while 304 and 404 stop the request.
        boolean success = response_code >= 200 && response_code < 300;
        if (!success) {
            // Null when the server sent no body with the error, and errorResponse then stays null.
            InputStream errorStream = conn.getErrorStream();
            if (errorStream != null) {
                mErrorResponse = DataUtil.stringFromStream(errorStream);
            }
        }
        return success;
    }

    /**
     * Reads the body of a successful answer.
     */
    protected abstract void onRead(HttpURLConnection conn) throws IOException;

    /**
     * Called last, on the worker thread. The default does nothing.
     *
     * @param success true when the request went through and its body was read
     */
    protected void onFinish(boolean success) {
    }

    /**
     * @param timeout in milliseconds; 0 keeps the default
     */
    public void setConnectTimeout(int timeout) {
        mConnectTimeout = timeout;
    }

    /**
     * @param timeout in milliseconds; 0 keeps the default
     */
    public void setReadTimeout(int timeout) {
        mReadTimeout = timeout;
    }

    /**
     * @return the HTTP status code of the answer, or 0 when none came
     */
    public int err_code() {
        return mErrCode;
    }

    /**
     * @return the status message of the answer, or the IOException that stopped the request
     */
    public String err_msg() {
        return mErrMsg;
    }

    /**
     * @return the body sent with an error status, or null when there was none
     */
    public String errorResponse() {
        return mErrorResponse;
    }
}
