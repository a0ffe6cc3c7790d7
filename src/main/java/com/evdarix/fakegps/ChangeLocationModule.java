package com.evdarix.fakegps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ChangeLocationModule extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private LocationManager locationManager;
    private final String provider = LocationManager.GPS_PROVIDER;

    private ReactApplicationContext reactContext;
    private BroadcastReceiver serviceStoppedReceiver;

    @Override
    public String getName(){
        return "ChangeLocationModule";
    }

    ChangeLocationModule (ReactApplicationContext context) {
        super(context);
        this.reactContext = context;
        this.locationManager = (LocationManager) getReactApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        context.addLifecycleEventListener(this);
        registerServiceStoppedReceiver();
    }

    private void registerServiceStoppedReceiver() {
        serviceStoppedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (LocationService.ACTION_SERVICE_STOPPED.equals(intent.getAction())) {
                    sendEvent("onLocationServiceStopped");
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocationService.ACTION_SERVICE_STOPPED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            reactContext.registerReceiver(serviceStoppedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            reactContext.registerReceiver(serviceStoppedReceiver, filter);
        }
    }

    private void sendEvent(String eventName) {
        if (reactContext.hasActiveCatalystInstance()) {
            reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, null);
        }
    }

    @Override
    public void onHostResume() {
        // The React context can outlive a destroyed host, so register again when it comes back
        if (serviceStoppedReceiver == null) {
            registerServiceStoppedReceiver();
        }
    }

    @Override
    public void onHostPause() {
    }

    @Override
    public void onHostDestroy() {
        stopChangeLocation();
        if (serviceStoppedReceiver != null) {
            try {
                reactContext.unregisterReceiver(serviceStoppedReceiver);
            } catch (Exception ignored) {}
            serviceStoppedReceiver = null;
        }
    }

    @ReactMethod
    public void checkMockLocationPermission(Promise promise) {
        try {
            if (locationManager == null) {
                promise.resolve(false);
                return;
            }

            // First, remove the test provider in case we still hold it
            try {
                locationManager.removeTestProvider(provider);
            } catch (Exception ignored) {
                // No provider to remove, that's fine
            }

            // Now try to ADD the test provider - this fails without mock location access
            locationManager.addTestProvider(
                    provider,
                    false,  // requiresNetwork
                    false,  // requiresSatellite
                    false,  // requiresCell
                    false,  // hasMonetaryCost
                    true,   // supportsAltitude
                    true,   // supportsSpeed
                    true,   // supportsBearing
                    android.location.Criteria.POWER_LOW,
                    android.location.Criteria.ACCURACY_FINE);

            // If we got here, the provider was added successfully
            // Now remove it so we don't leave it hanging
            locationManager.removeTestProvider(provider);

            // Permission is granted if we could add the provider
            promise.resolve(true);

        } catch (SecurityException e) {
            promise.resolve(false);
        } catch (IllegalArgumentException e) {
            promise.resolve(false);
        } catch (Exception e) {
            // Any other exception means we couldn't get the permission
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void isDeveloperOptionsEnabled(Promise promise) {
        try {
            int devEnabled = Settings.Global.getInt(
                    reactContext.getContentResolver(),
                    Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0);
            promise.resolve(devEnabled == 1);
        } catch (Exception e) {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void startChangeLocation(double latitude, double longitude, String title, String message, String btnStop, boolean jitterEnabled, double jitterRadius) {
        Intent i = new Intent(getReactApplicationContext(), LocationService.class);
        i.putExtra("latitude", latitude);
        i.putExtra("longitude", longitude);
        i.putExtra("title", title);
        i.putExtra("message", message);
        i.putExtra("btnStop", btnStop);
        i.putExtra("jitterEnabled", jitterEnabled);
        i.putExtra("jitterRadius", jitterRadius);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getReactApplicationContext().startForegroundService(i);
        } else {
            getReactApplicationContext().startService(i);
        }
    }

    @ReactMethod
    public void stopChangeLocation() {
        Intent i = new Intent(getReactApplicationContext(), LocationService.class);
        getReactApplicationContext().stopService(i);
    }
}
