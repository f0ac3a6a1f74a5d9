// Stand-in for Google Fit's com.google.android.gms.fitness.data.DataType (Play services fitness, a
// sign-in service: plain stand-in): only the data type the app asks access to, known by its name.
package com.google.android.gms.fitness.data;

public final class DataType {

    public static final DataType TYPE_STEP_COUNT_DELTA = new DataType("com.google.step_count.delta");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
