/*
 * start wraps the output in up to two filters and copies the input through them with DataUtil. The
 * first filter counts progress when a listener is given; the second computes an MD5 digest when a
 * Content-MD5 is set. After the copy, start checks the static interrupt flag and compares the
 * digest with the header. For a gzip download it then inflates the written file into the
 * destination and deletes the gzip file. file_size and streamToStreamInterrupted are static fields
 * of DataUtil, so copies running at the same time share them.
 */
package com.selbero.azimov.services;

import android.text.TextUtils;
import android.util.Base64;

import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.util.DataUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

/**
 * Copies a download body from its input into its output on the calling thread, through
 * DataUtil.stream_from_stream_interruptible, which stops on DataUtil.streamToStreamInterrupted
 * and shows the progress in Database.progressDialogDownload. Then it checks the Content-MD5 of
 * the body, if one was given, and inflates a gzip body into the destination.
 */
public class StreamFromStream {
    private final OutputStream mOutput;
    private final InputStream mInput;
    private final OnProgressListener mListener;
    /**
     * Added to the progress counts, so the listener sees progress for the whole file, not just
     * this body.
     */
    private final long mAlreadyDownloaded;
    private final int mContentLength;
    private final File mDestination;
    /**
     * Null for a plain download; then the output writes straight to the destination.
     */
    private File mGzipFile;
    private String mContentMD5;

    /**
     * @param alreadyDownloaded bytes already on disk before this body, when resuming
     * @param contentLength length of this body, or -1 if unknown
     * @param destination the file the download is for
     */
    public StreamFromStream(OutputStream output, InputStream input, OnProgressListener listener,
            long alreadyDownloaded, int contentLength, File destination) {
        mOutput = output;
        mInput = input;
        mListener = listener;
        mAlreadyDownloaded = alreadyDownloaded;
        mContentLength = contentLength;
        mDestination = destination;
    }

    /**
     * The output writes into this gzip file, which start() inflates into the destination.
     */
    public void setGzipDownload(File gzipFile) {
        mGzipFile = gzipFile;
    }

    /**
     * @param contentMD5 the Content-MD5 header: base64 of the MD5 of the body as sent; null or
     * empty skips the check
     */
    public void setContentMD5(String contentMD5) {
        mContentMD5 = contentMD5;
    }

    /**
     * Copies synchronously; the caller closes both streams afterwards.
     *
     * @throws IOException if the copy fails or is interrupted, or the MD5 does not match (the
     * written file is then deleted)
     */
    public void start() throws IOException {
        OutputStream output = mOutput;
        if (mListener != null) {
            output = new FilterOutputStream(output) {
                // Starts at the bytes already on disk: resuming after 1000 bytes and writing 500
                // reports 1500.
                private long mCount = mAlreadyDownloaded;

                @Override
                public void write(byte[] buffer, int offset, int count) throws IOException {
                    out.write(buffer, offset, count);
                    mCount += count;
                    // The total is alreadyDownloaded + contentLength, e.g. 1000 + 4000 = 5000.
                    // Both values are cast to int, so counts above Integer.MAX_VALUE wrap
                    // negative.
                    mListener.onProgressChange((int) mCount,
                            mContentLength < 0 ? -1 : (int) (mAlreadyDownloaded + mContentLength));
                }
            };
        }
        MessageDigest md5 = null;
        if (!TextUtils.isEmpty(mContentMD5)) {
            try {
                // Every Java platform must provide MD5; the checked exception is rethrown as an
                // IOException to fit start's signature.
                md5 = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.toString());
            }
            // Wrapped last, as the outermost stream, so the digest sees exactly the bytes that the
            // counter and the file receive.
            output = new DigestOutputStream(output, md5);
        }

        // DataUtil reads this static size during the copy, so it is set before every copy.
        DataUtil.file_size = mContentLength;
        DataUtil.stream_from_stream_interruptible(output, mInput);
        // The interruptible copy signals a stop through this static flag; it is checked here so
        // that an interrupted copy ends in an IOException.
        if (DataUtil.streamToStreamInterrupted) {
            throw new IOException("Download interrupted");
        }

        File written = mGzipFile != null ? mGzipFile : mDestination;
        // Content-MD5 covers the bytes of this body as sent, i.e. before inflating.
        if (md5 != null && !MessageDigest.isEqual(md5.digest(), Base64.decode(mContentMD5, Base64.DEFAULT))) {
            written.delete();
            throw new IOException("Content-MD5 mismatch for " + written);
        }

        if (mGzipFile != null) {
            InputStream gzipInput = new GZIPInputStream(new FileInputStream(mGzipFile));
            OutputStream destinationOutput = null;
            try {
                destinationOutput = new FileOutputStream(mDestination);
                // A plain copy with no interrupt check and no progress reports.
                DataUtil.streamFromStream(destinationOutput, gzipInput);
            } finally {
                gzipInput.close();
                if (destinationOutput != null) {
                    destinationOutput.close();
                }
            }
            // Reached only after a successful inflate; if the inflate fails, the gzip file stays
            // on disk.
            mGzipFile.delete();
        }
    }
}
