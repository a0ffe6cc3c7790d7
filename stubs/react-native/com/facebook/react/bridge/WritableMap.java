// Stand-in for React Native's WritableMap (see README): a map handed to JavaScript.
package com.facebook.react.bridge;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A class here, whereas React Native's WritableMap is an interface.
 */
public class WritableMap {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public double getDouble(String key) {
        return (Double) values.get(key);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
