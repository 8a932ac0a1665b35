/*
 * Writes debug messages to logcat under the tag MiveTro.
 */
package com.mivetro.utilities;

public class Log {
    public static void log(String message) {
        android.util.Log.d("MiveTro", message);
    }
}
