/*
 * Keeps the web entry chosen on the entry screen in the app's private "entry" preferences, as an
 * address string and a version string, and rebuilds it on demand. getEntry gives null until an
 * address has been saved. It also reports the installed version name, and starts the entry screen
 * for a result that the calling activity receives under EntryActivity.REQUEST_CODE.
 */
package com.velrora.ranzhiweb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.velrora.ranzhiweb.activities.EntryActivity;
import com.velrora.ranzhiweb.utils.WebEntry;

public class App extends Application {

    private final static String PREFERENCES_ENTRY = "entry";
    private final static String KEY_ADDRESS = "address";
    private final static String KEY_VERSION = "version";

    public String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // Null stands for an unknown version name.
            return null;
        }
    }

    /**
     * The entry saved by the entry screen, or null when none was saved yet.
     */
    public WebEntry getEntry() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_ENTRY, MODE_PRIVATE);
        String address = preferences.getString(KEY_ADDRESS, null);
        if (address == null) {
            return null;
        }
        // A saved address with no saved version gives an entry whose version is null, so its
        // isValid is false.
        return new WebEntry(address, preferences.getString(KEY_VERSION, null));
    }

    public void saveEntry(WebEntry entry) {
        // The entry's address must be set, since it is written with toString. apply writes to disk
        // in the background, while later reads in this process already see the new values.
        getSharedPreferences(PREFERENCES_ENTRY, MODE_PRIVATE).edit()
                .putString(KEY_ADDRESS, entry.getAddress().toString())
                .putString(KEY_VERSION, entry.getVersion())
                .apply();
    }

    public void openEntryActivity(Activity activity) {
        activity.startActivityForResult(new Intent(activity, EntryActivity.class), EntryActivity.REQUEST_CODE);
    }
}
