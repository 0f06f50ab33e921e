/*
 * Finds the on-screen name of an activity listed in the activity_000_classes resource array, using
 * the package manager to read the label that the manifest gives it.
 */
package com.soldetro.bazziminenewsongs;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

public final class AppHelper {
    private AppHelper() {
    }

    /**
     * The label of the activity named at index of activity_000_classes, or "" when the index is
     * out of range or the activity is not in the manifest.
     */
    public static String nameOfActivity(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        // Guards the array index, so a negative or too-large index never reaches the package
        // manager.
        if (index < 0 || index >= classNames.length) {
            return "";
        }
        PackageManager pm = context.getPackageManager();
        try {
            // Builds the class name as package name plus "." plus the entry, so an entry must be a
            // name relative to the app package.
            ComponentName name = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
            return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
