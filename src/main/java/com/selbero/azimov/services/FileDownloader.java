/*
 * Downloads a URI into a destination file and resumes partial downloads when it can. Response
 * headers are serialized to a sibling ".header" file. runRequest compares the saved ETag and
 * Content-Length with the partial file on disk, and when a HEAD request returns the same ETag it
 * sets a byte Range before the superclass runs the request. onSendHeaders then sends either that
 * Range or conditional headers built from the saved headers. onRead checks the ETag of a 206
 * answer, saves the headers of a full answer, and hands the body streams to StreamFromStream,
 * writing to a ".gzip" sibling when the body is gzip-encoded.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;
import android.util.Log;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.MathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileDownloader extends HttpRequest {
    private static final String TAG = "FileDownloader";
    /**
     * Appended to the destination's absolute path, so "a/b.png" keeps its headers in
     * "a/b.png.header"; loadHeadersFromFile and saveHeadersToFile both use this path.
     */
    private static final String HEADER_FILE_SUFFIX = ".header";
    private final String mUri;
    /**
     * Nothing here assigns it, so it stays true and every request without a Range carries
     * If-Modified-Since or If-None-Match when the local data allows.
     */
    private boolean mSendValidationHeader = true;
    /**
     * Null until runRequest finds a resumable partial file, then holds a value such as
     * "bytes=400-" for onSendHeaders.
     */
    private String mRange;
    private final File mDestination;
    private OnProgressListener mFirstFileDownloadingListener;
    private StreamFromStream mStreamFromStream;

    public FileDownloader(File _dest, String _uri) {
        mDestination = _dest;
        mUri = _uri;
    }

    @Override
    public String description() {
        return "File: " + mUri;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    protected boolean runRequest() {
        // Without saved headers there is no ETag to compare, so the request runs as a full
        // download.
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();
        if (headerFieldsLocal != null) {
            String localHeaderETag = getHeaderFieldString(headerFieldsLocal, "ETag");
            Integer localHeaderContentLength = MathUtil.parseInteger(getHeaderFieldString(headerFieldsLocal, "Content-Length"),
                    null);
            // Resuming is only considered when the saved ETag is non-empty and the saved
            // Content-Length parses to a positive number.
            if (!TextUtils.isEmpty(localHeaderETag) && localHeaderContentLength != null && localHeaderContentLength > 0) {
                boolean isGZip = isContentEncodingGZip(headerFieldsLocal);
                File currentDownloadedFile;
                // onRead writes gzip bodies to the ".gzip" sibling, so the partial length must be
                // measured there and not on the destination.
                if (isGZip) {
                    currentDownloadedFile = new File(mDestination.getAbsolutePath() + ".gzip");
                } else {
                    currentDownloadedFile = mDestination;
                }
                if (currentDownloadedFile.exists()) {
                    long localFileLength = currentDownloadedFile.length();
                    // Example: saved Content-Length 1000 and 400 bytes on disk give mRange
                    // "bytes=400-". If the file already has 1000 bytes or more, no Range is set
                    // and the normal conditional request is sent.
                    if (localHeaderContentLength > localFileLength) {
                        // must check remote header now if file even exists and check the eTag
                        HttpHeadRequest.HeadParams headerFieldsRemote = HttpHeadRequest.getHttpHead(uri());
                        if (headerFieldsRemote != null && headerFieldsRemote.eTag != null && localHeaderETag
                                .equalsIgnoreCase(headerFieldsRemote.eTag)) {
                            // we are go for part download ...
                            mRange = "bytes=" + localFileLength + '-';
                        } else {
                            // When the HEAD request fails or its ETag differs, the partial data
                            // cannot be continued. It is deleted and false is returned without
                            // calling super.runRequest, so this call sends no GET. A later call
                            // finds no partial file and starts from zero.
                            currentDownloadedFile.delete();
                            return false;
                        }
                    }
                }
            }
        }
        return super.runRequest();
    }

    private boolean isContentEncodingGZip(Map<String, List<String>> headerFieldsLocal) {
        boolean isGZip = false;
        // Only the exact value "gzip", in any case, counts here.
        String localHeaderContentEncoding = getHeaderFieldString(headerFieldsLocal, "Content-Encoding");
        if (localHeaderContentEncoding != null) {
            isGZip = localHeaderContentEncoding.equalsIgnoreCase("gzip");
        }
        return isGZip;
    }

    @Override
    protected boolean onSendHeaders(HttpURLConnection conn) throws IOException {
        // support GZIP?
        conn.setRequestProperty("Accept-Encoding", "gzip");

        // now check if we would like to use resume download or use validation headers ...
        if (mRange == null) {
            // A Range request and the validation headers are exclusive: exactly one of them is
            // added before the superclass sends its own headers.
            if (mSendValidationHeader) {
                sendValidationHeaders(conn);
            }
        } else {
            // request range download
            conn.setRequestProperty("Range", mRange);
        }
        return super.onSendHeaders(conn);
    }

    protected void sendValidationHeaders(HttpURLConnection conn) {
        // send last modified + eTag values ...
        // load headers from disk
        Map<String, List<String>> headerFieldsLocal = loadHeadersFromFile();

        // obtain the last modified
        if (mDestination.exists()) {
            // If-Modified-Since is only sent when the destination exists. It prefers the server's
            // saved Last-Modified and otherwise falls back to the file's own modification time as
            // a GMT date string.
            String lastModified;
            if (headerFieldsLocal != null) {
                lastModified = getHeaderFieldString(headerFieldsLocal, "Last-Modified");
            } else {
                lastModified = new Date(mDestination.lastModified()).toGMTString();
            }
            conn.setRequestProperty("If-Modified-Since", lastModified);
        }

        // send eTag
        String localETag = getHeaderFieldString(headerFieldsLocal, "ETag");
        if (localETag != null) {
            // If-None-Match value corresponds to ETag
            conn.setRequestProperty("If-None-Match", localETag);
        }
    }

    /**
     * Returns a fresh HashMap copy of the serialized headers, or null when the header file is
     * absent or cannot be read. Read errors are logged, not thrown.
     */
    private Map<String, List<String>> loadHeadersFromFile() {
        // load the headers if we have them
        HashMap<String, List<String>> stringListMapTemp = null;
        String fileHeaderPath = mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX;
        File fileHeader = new File(fileHeaderPath);
        if (fileHeader.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(fileHeaderPath);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            }
            try {
                ObjectInputStream in = new ObjectInputStream(fis);
                // The cast is unchecked. It relies on saveHeadersToFile having written a HashMap
                // of String to List of String.
                stringListMapTemp = (HashMap<String, List<String>>) in.readObject();
                in.close();
            } catch (IOException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "loadHeadersFromFile", e);
            }
        }
        Map<String, List<String>> headerFieldsLocal;
        if (stringListMapTemp != null) {
            headerFieldsLocal = new HashMap<String, List<String>>();
            headerFieldsLocal.putAll(stringListMapTemp);
        } else {
            headerFieldsLocal = null;
        }
        return headerFieldsLocal;
    }

    /**
     * Returns the first value of the field, or null when the map is null, the field is absent or
     * its list is empty. Keys are matched in any case, since the saved HashMap keeps the names as
     * the server sent them, e.g. in lowercase over HTTP/2.
     */
    private String getHeaderFieldString(Map<String, List<String>> headerFields, String field) {
        // The exact-key lookup is tried first. The loop only fills values when that lookup failed,
        // and then only from the first key that matches ignoring case. A null key never matches.
        String value = null;
        if (headerFields != null) {
            List<String> values = headerFields.get(field);
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                if (values == null && field.equalsIgnoreCase(header.getKey())) {
                    values = header.getValue();
                }
            }
            if (values != null && values.size() > 0) {
                value = values.get(0);
            }
        }
        return value;
    }

    @Override
    protected boolean onResponseCode(int response_code, HttpURLConnection conn) throws IOException {
        return super.onResponseCode(response_code, conn);
    }

    @Override
    protected void onFinish(boolean success) {
    }

    @Override
    public void onRead(HttpURLConnection conn) throws IOException {
        // The body is only read when the superclass reports no error response; otherwise nothing
        // is written.
        String errorResponse = errorResponse();
        if (TextUtils.isEmpty(errorResponse)) {
            InputStream input = null;
            FileOutputStream output = null;
            try {
                input = conn.getInputStream();
                int contentLength = conn.getContentLength();
                String headerContentEncoding = conn.getHeaderField("Content-Encoding");
                String headerContentMD5 = conn.getHeaderField("Content-MD5");
                String headerETag = conn.getHeaderField("ETag");

                // check if resume download
                boolean isResuming = conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL;
                // A 206 answer must carry an ETag equal, ignoring case, to the saved one.
                // Otherwise onRead returns before opening any output, and the finally block closes
                // the input stream.
                if (isResuming) {
                    // check our etag is valid
                    if (headerETag == null) {
                        return;
                    }
                    String localETag = null;
                    Map<String, List<String>> headerFieldsLocal;
                    headerFieldsLocal = loadHeadersFromFile();
                    if (headerFieldsLocal != null) {
                        localETag = getHeaderFieldString(headerFieldsLocal, "ETag");
                    }
                    if (localETag == null || !localETag.equalsIgnoreCase(headerETag)) {
                        // invalid etag
                        return;
                    }
                }
                // save the file headers
                Map<String, List<String>> headerFieldsRemote = conn.getHeaderFields();
                // Headers are saved before the body, so an interrupted download still leaves an
                // ETag and Content-Length for the next resume check. A 206 keeps the saved headers
                // of the full answer, since its Content-Length counts only the remaining part.
                if (!isResuming) {
                    // The saved headers are replaced on a full answer, which overwrites any older
                    // ".header" file.
                    saveHeadersToFile(headerFieldsRemote);
                }
                // open a stream from an input and outputstream
                boolean isGzip = false;
                File fileOutputStreamDestination = mDestination;
                // Both "gzip" and "x-gzip" send the body to the ".gzip" sibling, which is then
                // handed to StreamFromStream through setGzipDownload.
                if ("gzip".equalsIgnoreCase(headerContentEncoding) || "x-gzip".equalsIgnoreCase(headerContentEncoding)) {
                    isGzip = true;
                    fileOutputStreamDestination = new File(mDestination.getAbsolutePath() + ".gzip");
                }
                // used to check download resuming
                if (!fileOutputStreamDestination.exists()) {
                    // An empty file is created when absent, so the length read below and the
                    // output stream both work on an existing file.
                    fileOutputStreamDestination.createNewFile();
                }
                // When resuming, the length already on disk is passed as the downloaded count. The
                // output appends only when resuming and otherwise overwrites from zero.
                long contentDownloaded = isResuming ? fileOutputStreamDestination.length() : 0;
                // Example: resuming with 400 bytes on disk passes 400 as already downloaded and
                // appends. A 200 answer passes 0 and truncates the file.
                output = new FileOutputStream(fileOutputStreamDestination, isResuming);
                // copy the input into the output
                mStreamFromStream = new StreamFromStream(output, input, mFirstFileDownloadingListener,
                        contentDownloaded,
                        contentLength, mDestination);
                if (isGzip) {
                    mStreamFromStream.setGzipDownload(fileOutputStreamDestination);
                }
                // Content-MD5 is null when the server did not send that header.
                mStreamFromStream.setContentMD5(headerContentMD5);
                mStreamFromStream.start();
            } finally {
                // Both streams are closed after start() returns or throws. Close failures are
                // logged so they do not hide an earlier exception.
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        Log.e(TAG, "onRead could not close output", e);
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Log.e(TAG, "onRead could not close input", e);
                    }
                }
            }
        }


    }

    private void saveHeadersToFile(Map<String, List<String>> headerFields) {
        // convert to a serializeable map
        Map<String, List<String>> headerFieldsSerializeable = new HashMap<>();
        // A HashMap is Serializable, so the headers are copied into one before writeObject,
        // whatever map type the connection returned.
        headerFieldsSerializeable.putAll(headerFields);
        FileOutputStream fos = null;
        try {
            // The same path that loadHeadersFromFile reads. An existing header file is
            // overwritten.
            fos = new FileOutputStream(mDestination.getAbsolutePath() + HEADER_FILE_SUFFIX);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveHeadersToFile", e);
        }
        try {
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(headerFieldsSerializeable);
            out.close();
        } catch (IOException e) {
            Log.e(TAG, "saveHeadersToFile", e);
        }
    }
}
