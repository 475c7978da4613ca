/*
 * Collects a stream into memory through an 8 KB buffer and converts between bytes and strings in a
 * named charset.
 */
package cn.garrerex.sdclean.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Stream and text helpers of CloudApiClient.
 */
public class StreamUtils {
    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int readCount;
        try {
            // Stops at end of stream (-1); read(buffer) returns 0 only for an empty buffer, so > 0
            // behaves the same here.
            while ((readCount = in.read(buffer)) > 0) {
                out.write(buffer, 0, readCount);
            }
        } finally {
            // finally closes the stream even when read throws; the exception still propagates to
            // the caller.
            in.close();
        }
        return out.toByteArray();
    }

    public static String readString(InputStream in, String charset) throws IOException {
        // An unknown charset name throws UnsupportedEncodingException, which is an IOException.
        return new String(readBytes(in), charset);
    }

    public static byte[] toBytes(String text, String charset) throws UnsupportedEncodingException {
        return text.getBytes(charset);
    }
}
