/*
 * Gives React Native two native modules, both bound to the same context, and no view managers;
 * JavaScript then finds each module by the name it reports.
 */
package com.evdarix.fakegps;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registra os módulos nativos que o JavaScript chama pelo nome.
 */
public class FakeGpsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new list and new module instances, so every context gets its own
        // modules.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ChangeLocationModule(reactContext));
        modules.add(new JoystickModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The app draws no native views, so this is an empty, immutable list.
        return Collections.emptyList();
    }
}
