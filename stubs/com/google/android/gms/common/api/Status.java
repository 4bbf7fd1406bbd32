// Stand-in for Google Play services (a sign-in service, not on Maven Central): the outcome of a call.
package com.google.android.gms.common.api;

public final class Status {
    public static final Status SUCCESS = new Status(0);
    /** The client was not connected. */
    public static final Status SIGN_IN_REQUIRED = new Status(4);

    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        // Only code 0 succeeds here; Play services also accept negative codes.
        return statusCode == 0;
    }

    @Override
    public String toString() {
        return "Status[" + statusCode + "]";
    }
}
