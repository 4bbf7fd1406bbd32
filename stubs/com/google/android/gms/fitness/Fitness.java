// Stand-in for Google Play services (a sign-in service, not on Maven Central): the Fit APIs. The
// history keeps each data set inserted through a connected client, in a list a test can read;
// there are no sensors, so a sensor listener is accepted and never called.
package com.google.android.gms.fitness;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.request.OnDataPointListener;
import com.google.android.gms.fitness.request.SensorRequest;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Fitness {
    public static final Api<Void> SENSORS_API = new Api<>("Fitness.SENSORS_API");
    public static final Api<Void> HISTORY_API = new Api<>("Fitness.HISTORY_API");
    public static final Api<Void> RECORDING_API = new Api<>("Fitness.RECORDING_API");

    public static final History HistoryApi = new History();
    public static final Sensors SensorsApi = new Sensors();

    private Fitness() {
    }

    private static Status statusOf(GoogleApiClient client) {
        return client != null && client.isConnected() ? Status.SUCCESS : Status.SIGN_IN_REQUIRED;
    }

    public static final class History {
        private final List<DataSet> inserted = new CopyOnWriteArrayList<>();

        public PendingResult<Status> insertData(GoogleApiClient client, DataSet dataSet) {
            Status status = statusOf(client);
            if (status.isSuccess()) {
                inserted.add(dataSet);
            }
            return new PendingResult<>(status);
        }

        public List<DataSet> getInsertedData() {
            return inserted;
        }
    }

    public static final class Sensors {
        public PendingResult<Status> add(GoogleApiClient client, SensorRequest request, OnDataPointListener listener) {
            return new PendingResult<>(statusOf(client));
        }
    }
}
