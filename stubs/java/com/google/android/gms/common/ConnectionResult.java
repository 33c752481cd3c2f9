// Stand-in for Google Play services (common): the outcome of a Play services connection or
// availability check. Here Play services always count as available, so nothing is resolvable.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** No failure here can be fixed by a user dialog. */
    public boolean hasResolution() {
        return false;
    }

    /** Nothing to start: there is never a resolution. */
    public void startResolutionForResult(Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
    }
}
