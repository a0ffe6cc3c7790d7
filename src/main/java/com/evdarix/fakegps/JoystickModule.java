package com.evdarix.fakegps;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

public class JoystickModule extends ReactContextBaseJavaModule {

    JoystickModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "JoystickModule";
    }

    @ReactMethod
    public void showOverlay(double stepMeters) {
        Intent i = new Intent(getReactApplicationContext(), LocationService.class);
        i.setAction(LocationService.ACTION_SHOW_JOYSTICK);
        i.putExtra("stepMeters", stepMeters);
        getReactApplicationContext().startService(i);
    }

    @ReactMethod
    public void hideOverlay() {
        Intent i = new Intent(getReactApplicationContext(), LocationService.class);
        i.setAction(LocationService.ACTION_HIDE_JOYSTICK);
        getReactApplicationContext().startService(i);
    }

    @ReactMethod
    public void hasOverlayPermission(Promise promise) {
        boolean hasPermission = Settings.canDrawOverlays(getReactApplicationContext());
        promise.resolve(hasPermission);
    }

    @ReactMethod
    public void requestOverlayPermission() {
        Intent intent = new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getReactApplicationContext().getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getReactApplicationContext().startActivity(intent);
    }

    @ReactMethod
    public void getCurrentCoordinates(Promise promise) {
        WritableMap coords = Arguments.createMap();
        coords.putDouble("latitude", LocationService.getCurrentLatitude());
        coords.putDouble("longitude", LocationService.getCurrentLongitude());
        promise.resolve(coords);
    }
}
