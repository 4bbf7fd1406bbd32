// Stand-in for Google Play services (a sign-in service, not on Maven Central): where data comes from.
package com.google.android.gms.fitness.data;

public final class DataSource {
    public static final int TYPE_RAW = 0;

    private final String appPackageName;
    private final String streamName;
    private final DataType dataType;
    private final int type;

    private DataSource(Builder builder) {
        appPackageName = builder.appPackageName;
        streamName = builder.streamName;
        dataType = builder.dataType;
        type = builder.type;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return "DataSource[" + appPackageName + " " + streamName + " " + dataType + " type " + type + "]";
    }

    public static final class Builder {
        private String appPackageName;
        private String streamName;
        private DataType dataType;
        private int type;

        public Builder setAppPackageName(String appPackageName) {
            this.appPackageName = appPackageName;
            return this;
        }

        public Builder setStreamName(String streamName) {
            this.streamName = streamName;
            return this;
        }

        public Builder setDataType(DataType dataType) {
            this.dataType = dataType;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public DataSource build() {
            // Builds even with nothing set, whereas Play services refuse a source without a data
            // type.
            return new DataSource(this);
        }
    }
}
