// Stand-in for React Native's Promise (see README): the answer a method hands back to JavaScript.
package com.facebook.react.bridge;

public interface Promise {
    /**
     * Declares only resolve here; React Native's Promise also has reject methods.
     */
    void resolve(Object value);
}
