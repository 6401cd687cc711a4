/*
 * Keeps the application context, not the caller's, statically; getContext returns null until init
 * runs.
 */
package com.wellatro.newssdk.utils;

import android.content.Context;

public class AppUtils {

    private static Context context;

    // 调用方在使用前调用一次
    public static void init(Context context) {
        AppUtils.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
