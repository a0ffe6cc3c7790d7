// Stand-in for React Native's DeviceEventManagerModule (see README): only the event emitter.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

/**
 * Not a native module here, unlike React Native's class of the same name.
 */
public class DeviceEventManagerModule {
    /** The JavaScript side's DeviceEventEmitter, reached through ReactApplicationContext.getJSModule. */
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
