// Stand-in for Google Play services (a sign-in service, not on Maven Central): a kind of data and its
// fields.
package com.google.android.gms.fitness.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class DataType {
    /**
     * Play services prefix these type names with the package "com.google."; these names lack that
     * prefix.
     */
    public static final DataType TYPE_HEART_RATE_BPM = new DataType("heart_rate.bpm", Field.FIELD_BPM);
    public static final DataType AGGREGATE_STEP_COUNT_DELTA = new DataType("step_count.delta", Field.FIELD_STEPS);
    public static final DataType AGGREGATE_DISTANCE_DELTA = new DataType("distance.delta", Field.FIELD_DISTANCE);
    public static final DataType AGGREGATE_CALORIES_EXPENDED = new DataType("calories.expended", Field.FIELD_CALORIES);

    private final String name;
    private final List<Field> fields;

    private DataType(String name, Field... fields) {
        this.name = name;
        this.fields = Collections.unmodifiableList(Arrays.asList(fields));
    }

    public List<Field> getFields() {
        return fields;
    }

    @Override
    public String toString() {
        return name;
    }
}
