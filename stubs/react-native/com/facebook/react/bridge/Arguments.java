// Stand-in for React Native's Arguments (see README): makes the maps handed to JavaScript.
package com.facebook.react.bridge;

public class Arguments {
    public static WritableMap createMap() {
        // Returns a plain map here, whereas React Native's createMap returns a WritableNativeMap.
        return new WritableMap();
    }
}
