// Stand-in for Google Play services (a sign-in service, not on Maven Central): receives sensor data points.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataPoint;

public interface OnDataPointListener {
    void onDataPoint(DataPoint dataPoint);
}
