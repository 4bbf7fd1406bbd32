// Stand-in for Google Play services (a sign-in service, not on Maven Central): a result that the
// stand-in already has, so await and setResultCallback hand it over at once.
package com.google.android.gms.common.api;

import java.util.concurrent.TimeUnit;

public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await(long time, TimeUnit unit) {
        return result;
    }

    public void setResultCallback(ResultCallback<R> callback) {
        // The callback is called at once on this thread, not later.
        callback.onResult(result);
    }
}
