// Stand-in for Google Play services (a sign-in service, not on Maven Central): receives a result.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
