/*
 * Gives a fixed index of 0 and the application's label as the one name behind it.
 */
package com.mivorio.dev601399.app650281;

import android.content.Context;

/**
 * Names the app in shared texts. getAppIndex gives the index of this app's name among the names
 * getAppName knows; the only name is the application's label, at index 0.
 */
public final class AppInfo {

    public static int getAppIndex(Context context) {
        return 0;
    }

    public static String getAppName(Context context, int index) {
        String[] names = { context.getApplicationInfo().loadLabel(context.getPackageManager()).toString() };
        // The array holds one name, so any index other than 0 throws
        // ArrayIndexOutOfBoundsException.
        return names[index];
    }
}
