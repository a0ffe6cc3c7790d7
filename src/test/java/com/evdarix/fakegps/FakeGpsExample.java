/*
 * Runs one whole session from start to finish and prints what JavaScript and the user would see.
 * The app op is set first, because without it the service stops itself before any fix. The
 * JavaScript side is attached before any module call, because events go through getJSModule. A GPS
 * listener is registered before the start so that it catches the first fixes. The module's start
 * request then becomes a running service, built from Robolectric's recorded intent. The main
 * looper is advanced so that fixes flow, and the stop request becomes a destroy in the same way.
 */
package com.evdarix.fakegps;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part, run under Robolectric: React Native's calls into the two modules, as the
 * JavaScript screens make them, and Robolectric running the service they start.
 * Not part of the test run: mvn -q test -Dtest=FakeGpsExample
 */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsExample {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        // The user picks this app as mock-location app in the developer options.
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);

        ReactApplicationContext context = new ReactApplicationContext(app);
        // getJSModule throws IllegalStateException until an instance is attached, so this must
        // come before any module that emits events.
        context.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                // Every request gets this printing emitter; cast throws ClassCastException for any
                // interface except RCTDeviceEventEmitter, the only one the lambda implements.
                RCTDeviceEventEmitter emitter = (name, data) -> System.out.println("JavaScript got the event " + name);
                return jsInterface.cast(emitter);
            }
        });
        // Modules are keyed by getName, the way JavaScript looks them up; if two modules shared a
        // name, only the later one would stay in the map.
        Map<String, NativeModule> modules = new HashMap<>();
        for (NativeModule module : new FakeGpsPackage().createNativeModules(context)) {
            modules.put(module.getName(), module);
        }
        ChangeLocationModule changeLocation = (ChangeLocationModule) modules.get("ChangeLocationModule");
        JoystickModule joystick = (JoystickModule) modules.get("JoystickModule");

        // Promise declares only resolve, so a lambda serves as the promise and prints whatever the
        // module resolves.
        changeLocation.checkMockLocationPermission(answer -> System.out.println("checkMockLocationPermission: " + answer));
        changeLocation.isDeveloperOptionsEnabled(answer -> System.out.println("isDeveloperOptionsEnabled: " + answer));

        // A minTime of 0 and a minDistance of 0 ask for every fix. Fixes are delivered on the main
        // looper, which runs only when the test idles it.
        app.getSystemService(LocationManager.class).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0,
                fix -> System.out.println("fix: " + fix.getLatitude() + ", " + fix.getLongitude()),
                Looper.getMainLooper());

        // The arguments are latitude, longitude, notification title, notification text,
        // stop-button label, jitter off and radius 0. The module only requests a service start,
        // which Robolectric records instead of running.
        changeLocation.startChangeLocation(-23.5614, -46.6559, "Fake GPS", "Simulating your location", "Stop", false, 0);
        // The recorded intent is handed to a new service, followed by create and then startCommand
        // with flags 0 and start id 1, the order Android uses.
        ServiceController<LocationService> service = Robolectric
                .buildService(LocationService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
                + " [" + notification.actions[0].title + "]");
        // At one fix every 50 ms, 150 ms of main-looper time prints about three fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));

        joystick.getCurrentCoordinates(answer -> System.out.println("getCurrentCoordinates: " + answer));

        changeLocation.stopChangeLocation();
        // Robolectric records stopService without destroying the service, so destroy() runs
        // onDestroy here, and only when a stop was actually requested.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        // Runs whatever is still queued on the main looper before the test returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
