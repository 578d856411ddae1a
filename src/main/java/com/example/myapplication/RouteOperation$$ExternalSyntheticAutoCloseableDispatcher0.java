/*
 * Releases a resource through the one call that fits its kind: close for AutoCloseable, recycle
 * for TypedArray, release for MediaMetadataRetriever and MediaDrm, and the
 * RouteOperation$$ExternalSyntheticAutoCloseableForwarder1 shutdown path for an ExecutorService.
 * The checks run in order, so a value that is AutoCloseable takes the first branch even when it is
 * also one of the later types.
 */
package com.example.myapplication;

public final class RouteOperation$$ExternalSyntheticAutoCloseableDispatcher0 {
    public static void close(Object dispatchingLocal) throws java.lang.Exception {
        if (dispatchingLocal instanceof java.lang.AutoCloseable) {
            ((java.lang.AutoCloseable) dispatchingLocal).close();
        } else if (dispatchingLocal instanceof java.util.concurrent.ExecutorService) {
            RouteOperation$$ExternalSyntheticAutoCloseableForwarder1.close((java.util.concurrent.ExecutorService) dispatchingLocal);
        } else if (dispatchingLocal instanceof android.content.res.TypedArray) {
            ((android.content.res.TypedArray) dispatchingLocal).recycle();
        } else if (dispatchingLocal instanceof android.media.MediaMetadataRetriever) {
            ((android.media.MediaMetadataRetriever) dispatchingLocal).release();
        } else if (dispatchingLocal instanceof android.media.MediaDrm) {
            ((android.media.MediaDrm) dispatchingLocal).release();
        } else {
            // Null also lands here, because null fails every instanceof test, so null input throws
            // IllegalArgumentException.
            RouteOperation$$ExternalSyntheticThrowIAE2.fail(dispatchingLocal);
        }
    }
}
