// Stand-in for Google Play services (common.api): the status of a Play services call; code 0 is
// success.
package com.google.android.gms.common.api;

public final class Status {

    public static final int SUCCESS_CODE = 0;

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == SUCCESS_CODE;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
