/*
 * Encodes and decodes URL-safe Base64 without padding or line breaks through Android's Base64. It
 * falls back to java.util.Base64 only when the Android call fails with a not-mocked error, as the
 * stub Android library raises on a plain JVM. Other runtime errors, including a rejection of
 * malformed input, are rethrown unchanged.
 */
package com.example.myapplication;

import android.util.Base64;

import java.lang.reflect.InvocationTargetException;

final class DoorUrlBase64 {
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private DoorUrlBase64() {
    }

    static byte[] decode(String value) {
        try {
            return Base64.decode(value, FLAGS);
        } catch (RuntimeException exception) {
            if (!isUnmockedAndroidBase64(exception)) throw exception;
            return javaDecoder(value);
        }
    }

    static String encode(byte[] value) {
        try {
            return Base64.encodeToString(value, FLAGS);
        } catch (RuntimeException exception) {
            if (!isUnmockedAndroidBase64(exception)) throw exception;
            return javaEncoder(value);
        }
    }

    private static boolean isUnmockedAndroidBase64(RuntimeException exception) {
        // Recognized by message text alone; an exception with a null message is never treated as
        // the stub error.
        return exception.getMessage() != null
                && exception.getMessage().contains("not mocked");
    }

    private static byte[] javaDecoder(String value) {
        try {
            // Resolved by name and invoked reflectively, so this class holds no compile-time
            // reference to java.util.Base64.
            Class<?> type = Class.forName("java.util.Base64");
            Object decoder = type.getMethod("getUrlDecoder").invoke(null);
            return (byte[]) decoder.getClass()
                    .getMethod("decode", String.class)
                    .invoke(decoder, value);
        } catch (InvocationTargetException exception) {
            // Unwraps the reflective wrapper so malformed input raises the decoder's own
            // IllegalArgumentException rather than an InvocationTargetException.
            Throwable cause = exception.getCause();
            if (cause instanceof IllegalArgumentException) {
                throw (IllegalArgumentException) cause;
            }
            throw new IllegalArgumentException("BASE64_INVALID", cause);
        } catch (Exception exception) {
            throw new IllegalArgumentException("BASE64_INVALID", exception);
        }
    }

    private static String javaEncoder(byte[] value) {
        try {
            Class<?> type = Class.forName("java.util.Base64");
            Object encoder = type.getMethod("getUrlEncoder").invoke(null);
            // withoutPadding mirrors NO_PADDING, so one input byte encodes to two characters with
            // no trailing equals signs; the URL encoder also never inserts line breaks, matching
            // NO_WRAP.
            Object unpadded = encoder.getClass().getMethod("withoutPadding").invoke(encoder);
            return (String) unpadded.getClass()
                    .getMethod("encodeToString", byte[].class)
                    .invoke(unpadded, value);
        } catch (Exception exception) {
            throw new IllegalArgumentException("BASE64_INVALID", exception);
        }
    }
}
