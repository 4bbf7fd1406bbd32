// Stand-in for Google Play services (a sign-in service, not on Maven Central): the names of the access
// scopes the app asks for.
package com.google.android.gms.common;

public final class Scopes {
    public static final String FITNESS_ACTIVITY_WRITE = "fitness.activity.write";
    public static final String FITNESS_BODY_WRITE = "fitness.body.write";
    public static final String FITNESS_LOCATION_WRITE = "fitness.location.write";

    private Scopes() {
    }
}
