/*
 * Pairs a key string with a value string in public mutable fields.
 */
package com.valtezo.app.model;

public class KeyValuePair {
    public String key, value;

    public KeyValuePair(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
