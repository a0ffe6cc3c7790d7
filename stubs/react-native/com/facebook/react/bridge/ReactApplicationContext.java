// Stand-in for React Native's ReactApplicationContext (see README): wraps the app's context,
// keeps the lifecycle listeners, and reaches the JavaScript side that the host attaches.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.util.concurrent.CopyOnWriteArraySet;

public class ReactApplicationContext extends ContextWrapper {
    private final CopyOnWriteArraySet<LifecycleEventListener> lifecycleEventListeners =
            new CopyOnWriteArraySet<>();
    private CatalystInstance catalystInstance;

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    /** The host attaches the JavaScript side. */
    public void initializeWithInstance(CatalystInstance catalystInstance) {
        // Accepts null or a second instance here, whereas React Native throws in both cases.
        this.catalystInstance = catalystInstance;
    }

    public boolean hasActiveCatalystInstance() {
        return catalystInstance != null;
    }

    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        if (catalystInstance == null) {
            throw new IllegalStateException("No JavaScript side is attached");
        }
        return catalystInstance.getJSModule(jsInterface);
    }

    public void addLifecycleEventListener(LifecycleEventListener listener) {
        // React Native also calls onHostResume at once if the host is already resumed.
        lifecycleEventListeners.add(listener);
    }

    /** The host's call when it is destroyed. */
    public void onHostDestroy() {
        for (LifecycleEventListener listener : lifecycleEventListeners) {
            listener.onHostDestroy();
        }
    }
}
