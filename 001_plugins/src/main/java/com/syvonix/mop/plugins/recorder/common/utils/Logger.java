package com.syvonix.mop.plugins.recorder.common.utils;

import android.util.Log;

import java.util.Locale;

/**
 * The recorder's log; messages are String.format patterns.
 */
public class Logger {

    public static void d(String tag, String format, Object... args) {
        Log.d(tag, String.format(Locale.US, String.valueOf(format), args));
    }

    public static void e(String tag, String format, Object... args) {
        Log.e(tag, String.format(Locale.US, String.valueOf(format), args));
    }

    public static void e(Throwable t, String tag, String format, Object... args) {
        Log.e(tag, String.format(Locale.US, String.valueOf(format), args), t);
    }
}
