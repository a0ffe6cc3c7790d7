// Stand-in for the device's mock-location provider (see README). Robolectric's LocationManager
// has no test providers; this shadow keeps them device-wide, as a device does: only the app chosen
// as mock-location app (the app op OPSTR_MOCK_LOCATION) may use them, and each fix of an enabled
// test provider reaches the location listeners and getLastKnownLocation.
package com.evdarix.fakegps.device;

import android.app.AppOpsManager;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.HashSet;
import java.util.Set;

@Implements(LocationManager.class)
public class ShadowMockLocationManager extends ShadowLocationManager {
    private static final Set<String> testProviders = new HashSet<>();
    private static final Set<String> enabledTestProviders = new HashSet<>();

    /**
     * Every property argument is ignored here, whereas Android keeps them as the test provider's
     * properties.
     */
    @Implementation
    protected void addTestProvider(String provider, boolean requiresNetwork,
            boolean requiresSatellite, boolean requiresCell, boolean hasMonetaryCost,
            boolean supportsAltitude, boolean supportsSpeed, boolean supportsBearing,
            int powerRequirement, int accuracy) {
        checkMockLocationApp();
        testProviders.add(provider);
    }

    @Implementation
    protected void setTestProviderEnabled(String provider, boolean enabled) {
        checkTestProvider(provider);
        if (enabled) {
            enabledTestProviders.add(provider);
        } else {
            enabledTestProviders.remove(provider);
        }
    }

    @Implementation
    protected void setTestProviderLocation(String provider, Location location) {
        checkTestProvider(provider);
        if (!location.isComplete()) {
            throw new IllegalArgumentException("Incomplete location, missing accuracy or time: " + location);
        }
        if (enabledTestProviders.contains(provider)) {
            simulateLocation(location);
        }
    }

    @Implementation
    protected void removeTestProvider(String provider) {
        checkTestProvider(provider);
        testProviders.remove(provider);
        enabledTestProviders.remove(provider);
    }

    private static void checkTestProvider(String provider) {
        checkMockLocationApp();
        if (!testProviders.contains(provider)) {
            throw new IllegalArgumentException("Provider \"" + provider + "\" unknown");
        }
    }

    private static void checkMockLocationApp() {
        Application app = RuntimeEnvironment.getApplication();
        int mode = app.getSystemService(AppOpsManager.class).unsafeCheckOpNoThrow(
                AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), app.getPackageName());
        if (mode != AppOpsManager.MODE_ALLOWED) {
            throw new SecurityException(app.getPackageName() + " is not allowed to mock locations");
        }
    }

    @Resetter
    public static void reset() {
        ShadowLocationManager.reset();
        testProviders.clear();
        enabledTestProviders.clear();
    }
}
