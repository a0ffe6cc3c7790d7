// Stand-in for React Native's CatalystInstance (see README): the JavaScript side that the host
// attaches to a ReactApplicationContext, which hands out its modules.
package com.facebook.react.bridge;

/**
 * Declares only getJSModule here; React Native's CatalystInstance declares far more.
 */
public interface CatalystInstance {
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
