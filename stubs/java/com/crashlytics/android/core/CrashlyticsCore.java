// Stand-in for Fabric's CrashlyticsCore (not served by any registry): logs reported exceptions
// with android.util.Log under the tag "Crashlytics" instead of sending them to a server.
package com.crashlytics.android.core;

import android.util.Log;

public class CrashlyticsCore {

    private static final String TAG = "Crashlytics";

    public void logException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "logException called with null");
            return;
        }
        Log.e(TAG, "Logged exception: " + throwable, throwable);
    }
}
