/*
 * Offers static verbose, debug, info, warning and error methods, each with and without a
 * Throwable. All of them have empty bodies, so calls produce no output. The private constructor
 * stops the class from being instantiated.
 */
package com.simple.android.cutter.util;

// Logging helper whose calls are no-ops.
public class DebugLog {
    public static final String TAG = "Cutter";

    private DebugLog() {
    }

    /**
     * Suppresses the IDE inspection that would flag each parameter that the empty body never
     * reads.
     */
    @SuppressWarnings("UnusedParameters")
    public static void v(String msg) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void v(String msg, Throwable e) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void d(String msg) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void d(String msg, Throwable e) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void i(String msg) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void i(String msg, Throwable e) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void w(String msg) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void w(String msg, Throwable e) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void e(String msg) {
    }

    @SuppressWarnings("UnusedParameters")
    public static void e(String msg, Throwable e) {
    }
}
