// Stand-in for Google Fit's com.google.android.gms.fitness.FitnessOptions (Play services fitness, a
// sign-in service: plain stand-in): the data types and access an app asks the user's Google
// account for, kept as "<data type name>:read" / ":write" entries.
package com.google.android.gms.fitness;

import com.google.android.gms.fitness.data.DataType;

import java.util.ArrayList;

public final class FitnessOptions {

    public static final int ACCESS_READ = 0;

    final ArrayList<String> scopes;

    private FitnessOptions(ArrayList<String> scopes) {
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Stand-in only: what the sign-in stand-in asks the user to allow. */
    public ArrayList<String> getScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private final ArrayList<String> scopes = new ArrayList<>();

        public Builder addDataType(DataType dataType, int accessType) {
            scopes.add(dataType.getName() + (accessType == ACCESS_READ ? ":read" : ":write"));
            return this;
        }

        public FitnessOptions build() {
            return new FitnessOptions(scopes);
        }
    }
}
