/*
 * Always throws an IllegalArgumentException with no message, whatever the argument.
 */
package com.example.myapplication;

public final class RouteOperation$$ExternalSyntheticThrowIAE2 {
    public static void fail(Object dispatchingLocal) {
        throw new IllegalArgumentException();
    }
}
