/*
 * Writes debug messages under one fixed tag through Android's Log.d.
 */
package com.jallatec.migecs.elgtsgs;

import android.util.Log;

public class Logger {
    public static void log(String msg) {
        Log.d("elgtsgs", msg);
    }
}
