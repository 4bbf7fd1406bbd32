// Stand-in for Google Play services (a sign-in service, not on Maven Central): what a sensor listener
// asks for.
package com.google.android.gms.fitness.request;

import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;

import java.util.concurrent.TimeUnit;

public final class SensorRequest {
    private final DataSource dataSource;
    private final DataType dataType;
    private final long samplingRateMillis;

    private SensorRequest(Builder builder) {
        dataSource = builder.dataSource;
        dataType = builder.dataType;
        samplingRateMillis = builder.samplingRateMillis;
    }

    @Override
    public String toString() {
        return "SensorRequest[" + dataSource + ", " + dataType + ", every " + samplingRateMillis + " ms]";
    }

    public static final class Builder {
        private DataSource dataSource;
        private DataType dataType;
        private long samplingRateMillis;

        public Builder setDataSource(DataSource dataSource) {
            this.dataSource = dataSource;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setSamplingRate(long interval, TimeUnit unit) {
            samplingRateMillis = unit.toMillis(interval);
            return this;
        }

        public SensorRequest build() {
            // Builds even with nothing set, whereas Play services require a data source or a data
            // type.
            return new SensorRequest(this);
        }
    }
}
