package com.selbero.azimov.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Util class for working with math datatypes and its functions
 *
 *
 */
public class MathUtil {

    /** Helper string for hashUtils */
    static final String HEX = "0123456789abcdef";

    /** The log tag of the class */
    static final String TAG = "MathUtil";

    /**
     * Turn a byte-array into a hex encoded string
     * @param data byte-array to generate the hex string from
     * @return hex encoded string for the supplied byte-array
     */
    public static String hexEncoded(byte[] data) {
        // The output index starts at 0 and advances two slots per input byte; an empty array gives
        // "".
        int offset = 0;
        int end = data.length;
        byte[] hexBytes = new byte[data.length * 2];
        // Each byte becomes two lowercase hex digits, high nibble first. For example, byte 0xAF is
        // -81 as an int, (v >> 4) & 0x0F is 10 and v & 0x0F is 15, so it gives "af".
        for (int j = offset; j < end; ++j) {
            int v = data[j];
            // The mask drops the sign bits that the shift copies in from negative bytes.
            hexBytes[offset++] = (byte)HEX.charAt((v >> 4) & 0x0F);
            hexBytes[offset++] = (byte)HEX.charAt((v >> 0) & 0x0F);
        }
        return new String(hexBytes);
    }

    /** Calculates the sha1 hash of the supplied string
     *
     * @param s the string to hash
     * @return hash of the string
     */
    public static String sha1(String s)
    {
        // Returned unchanged when SHA-1 is unavailable.
        String returnValue = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            md.reset();
            // The bytes come from the platform default charset, so the hash follows that encoding.
            md.update(s.getBytes());

            byte[] raw = md.digest();

            returnValue = hexEncoded(raw);
        }
        catch(NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
        }

        return returnValue;
    }

    /** Method for calculation the md5 has of a file
     *
     * @param fis file stream from which to calculate the has
     * @return the md5 hash of the supplied file
     */
    public static String md5(FileInputStream fis) {
        return hash(fis, "MD5");
    }

    /**
     * Hashes the whole stream with the named MessageDigest algorithm and returns lowercase hex, or
     * "" if the algorithm is unavailable. The stream is always closed before this returns.
     */
    public static String hash(FileInputStream fis, String algorithm) {
        String returnValue = "";

        // initialize message digest
        MessageDigest md;

        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            md = null;
            Log.e("MathUtil", algorithm, e);
        }

            // read the file and update md
        InputStream is = fis;
        try {
            byte[] bytes = new byte[1024];

            is = new DigestInputStream(is, md);
            // DigestInputStream feeds every byte read into md, so the loop only has to drain the
            // stream.
            while (is.read(bytes) != -1) {
                // just read
            }

        } catch (IOException e) {
            Log.e("MathUtil", algorithm, e);
        } finally {
            try {
                // Closing the wrapper also closes fis.
                is.close();
            } catch (IOException e) {
                Log.e("MathUtil", algorithm, e);
            }
        }

        // convert the digest result to a hex string
        if (md != null) {
            byte[] raw = md.digest();
            returnValue = hexEncoded(raw);
        }

        return returnValue;
    }

    /** Method for calculating the md5 sum of a supplied string value
     *
     * @param plainText the string for which to calculate the md5 sum
     * @return the md5 sum of the string
     */
    public static final String md5(final String plainText)
    {
        String returnValue = "";

        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // Uses the platform default charset, as sha1 does.
            md.update(plainText.getBytes());

            byte[] raw = md.digest();

            returnValue = hexEncoded(raw);
        }
        catch(NoSuchAlgorithmException nsae)
        {
            nsae.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Parse integer
     * @param s string to parse into a number
     * @param dValue value returned for null or invalid input
     * @return parsed number, or dValue in case of null or invalid input
     */
    public static Integer parseInteger(String s, Integer dValue) {
        // The input is not trimmed, so " 5" gives dValue. Out-of-range text such as "2147483648"
        // also gives dValue.
        if (s != null) {
            try {
                return Integer.parseInt(s);
            } catch (final NumberFormatException nfe) { }
        }

        return dValue;
    }
}
