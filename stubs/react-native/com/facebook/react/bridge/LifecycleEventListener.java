// Stand-in for React Native's LifecycleEventListener (see README): told of the host's lifecycle.
package com.facebook.react.bridge;

public interface LifecycleEventListener {
    void onHostResume();

    void onHostPause();

    void onHostDestroy();
}
