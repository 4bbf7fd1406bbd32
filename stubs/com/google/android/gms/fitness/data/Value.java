// Stand-in for Google Play services (a sign-in service, not on Maven Central): the value of one field.
package com.google.android.gms.fitness.data;

public final class Value {
    private Number value;

    public void setFloat(float value) {
        this.value = value;
    }

    public void setInt(int value) {
        this.value = value;
    }

    /**
     * Converts either stored format, whereas Play services throw on a format mismatch.
     */
    public float asFloat() {
        return value.floatValue();
    }

    public int asInt() {
        return value.intValue();
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
