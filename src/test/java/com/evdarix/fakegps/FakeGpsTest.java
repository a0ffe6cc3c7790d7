/*
 * Drives each job that JavaScript can ask for through the real modules under Robolectric. A fake
 * JavaScript side records event names, and a GPS listener records every fix. setUp builds the
 * modules from FakeGpsPackage and chooses this app as mock-location app. Helpers turn module calls
 * into service starts by replaying Robolectric's recorded intents into one LocationService
 * controller, and they advance the paused main looper so the 50 ms fix loop runs. Each test reads
 * its results back through promises, the notification, the window manager's views and the
 * collected fixes.
 */
package com.evdarix.fakegps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/** Each job through the modules that FakeGpsPackage hands to React Native, and the service they start. */
@RunWith(RobolectricTestRunner.class)
public class FakeGpsTest {
    private static final double LAT = 60.1699;
    private static final double LNG = 24.9384;
    /**
     * The tests convert meters to degrees with this sphere figure; for example, a 0.25 m step
     * north is 0.25 / 111320 ≈ 2.246e-6 degrees of latitude.
     */
    private static final double METERS_PER_DEGREE = 111320.0;

    private Application app;
    private ReactApplicationContext context;
    private ChangeLocationModule changeLocation;
    private JoystickModule joystick;
    /**
     * One controller serves the whole test, so every later intent reaches the same LocationService
     * instance, just as Android keeps a single instance running; startId counts the deliveries.
     */
    private ServiceController<LocationService> service;
    private int startId;
    /**
     * The names of the events the modules send to JavaScript, in the order they arrive.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Every GPS fix the listener receives, in order; tests clear this list so that they count only
     * the fixes after a given point.
     */
    private final List<Location> fixes = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app is chosen before the modules exist so that starts succeed; tests that need the
        // choice withdrawn change it afterwards.
        setMockLocationApp(true);
        context = new ReactApplicationContext(app);
        context.initializeWithInstance(new CatalystInstance() {
            @Override
            public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
                RCTDeviceEventEmitter emitter = (name, data) -> events.add(name);
                return jsInterface.cast(emitter);
            }
        });
        for (NativeModule module : new FakeGpsPackage().createNativeModules(context)) {
            if (module.getName().equals("ChangeLocationModule")) changeLocation = (ChangeLocationModule) module;
            if (module.getName().equals("JoystickModule")) joystick = (JoystickModule) module;
        }
        // The listener is registered on the main looper, so fixes arrive only while a test idles
        // it.
        app.getSystemService(LocationManager.class).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0, 0, fixes::add, Looper.getMainLooper());
    }

    // ===== Helpers =====

    /** The user's choice of this app as mock-location app in the developer options. */
    private void setMockLocationApp(boolean chosen) {
        app.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(),
                chosen ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Delivers an intent to the one LocationService, creating it first, as Android does. */
    private LocationService deliver(Intent intent) {
        // Android creates a service once and only calls onStartCommand for later starts. So the
        // first delivery builds and creates the service, and later deliveries swap in the new
        // intent.
        if (service == null) {
            service = Robolectric.buildService(LocationService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        // The pre-increment gives start ids 1, 2, 3 as deliveries happen; flags 0 means a plain
        // start.
        return service.startCommand(0, ++startId).get();
    }

    private LocationService runStartedService() {
        // getNextStartedService removes the oldest recorded start, so each call pairs with exactly
        // one module call that started the service.
        return deliver(shadowOf(app).getNextStartedService());
    }

    private LocationService start(boolean jitterEnabled, double jitterRadius) {
        changeLocation.startChangeLocation(LAT, LNG, "Fake GPS", "Simulating", "Stop", jitterEnabled, jitterRadius);
        return runStartedService();
    }

    /**
     * A stop comes either from stopService, which Robolectric records, or from the service's own
     * stopSelf. Robolectric destroys the service in neither case, so destroy() does Android's part
     * here. idle(0) then runs the work that is already due.
     */
    private void destroyIfStopped() {
        if (shadowOf(app).getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf()) {
            service.destroy();
        }
        idle(0);
    }

    private void assertNoMoreFixes() {
        // The list is cleared first so that only fixes after the stop count; 500 ms is ten 50 ms
        // periods, so a loop that is still running would add some.
        fixes.clear();
        idle(500);
        assertTrue(fixes.isEmpty());
    }

    private static void idle(long millis) {
        // Robolectric's main looper is paused; idleFor moves its clock forward and runs only the
        // tasks due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The lambda acts as the Promise and writes through a one-element array. The result is null if
     * the module resolves only later, after the call has returned.
     */
    private static Object answer(Consumer<Promise> call) {
        Object[] answer = new Object[1];
        call.accept(value -> answer[0] = value);
        return answer[0];
    }

    private WritableMap coordinates() {
        return (WritableMap) answer(joystick::getCurrentCoordinates);
    }

    private List<View> overlays() {
        WindowManager windowManager = app.getSystemService(WindowManager.class);
        // The views added to the WindowManager, as Robolectric's shadow tracks them; the joystick
        // overlay is the only kind of view these tests add.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** Starts at the point, then shows the joystick with a step of 5 m, and returns it. */
    private View showJoystick() {
        // Without overlay permission, showOverlay adds no view, so the permission is granted
        // first.
        ShadowSettings.setCanDrawOverlays(true);
        start(false, 0);
        joystick.showOverlay(5);
        // showOverlay also goes through a service start, so its recorded intent is delivered to
        // the same LocationService.
        runStartedService();
        idle(0);
        return overlays().get(0);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // x and y are in the view's own pixels, and metaState is 0; the event is recycled to
        // Android's pool once it has been dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private int notificationCount() {
        // The notifications currently posted, as counted by Robolectric's NotificationManager
        // shadow.
        return shadowOf(app.getSystemService(NotificationManager.class)).size();
    }

    // ===== The jobs =====

    @Test
    public void checkMockLocationPermissionAnswersTheMockLocationAppChoice() {
        // assertEquals compares Objects here: true is boxed to Boolean.TRUE, so the module must
        // resolve a Boolean, not a string or a number.
        assertEquals(true, answer(changeLocation::checkMockLocationPermission));
        setMockLocationApp(false);
        assertEquals(false, answer(changeLocation::checkMockLocationPermission));
    }

    @Test
    public void isDeveloperOptionsEnabledFollowsTheGlobalSetting() {
        // The setting starts unset under Robolectric, and the module must read an unset value as
        // off.
        assertEquals(false, answer(changeLocation::isDeveloperOptionsEnabled));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        assertEquals(true, answer(changeLocation::isDeveloperOptionsEnabled));
    }

    @Test
    public void startChangeLocationShowsTheNotificationAndFeedsAFixEvery50ms() {
        // Jitter is off and the radius is 0, so every fix must equal the point exactly, hence the
        // delta of 0 below.
        LocationService running = start(false, 0);

        Notification notification = shadowOf(running).getLastForegroundNotification();
        assertEquals("Fake GPS", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Simulating", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Stop", notification.actions[0].title.toString());

        fixes.clear();
        // 500 ms at one fix every 50 ms must give exactly ten fixes; a different period or an
        // extra fix fails the count.
        idle(500);
        assertEquals(10, fixes.size());
        for (Location fix : fixes) {
            assertEquals(LAT, fix.getLatitude(), 0);
            assertEquals(LNG, fix.getLongitude(), 0);
        }
    }

    @Test
    public void jitterKeepsEachFixWithinTheRadiusAndVariesIt() {
        start(true, 10);
        // Jitter is on with a 10 m radius; the fixes are not cleared, so every fix since the start
        // is checked.
        idle(500);
        float[] meters = new float[1];
        for (Location fix : fixes) {
            Location.distanceBetween(LAT, LNG, fix.getLatitude(), fix.getLongitude(), meters);
            // The service's 111320 m a degree is a sphere's: on the ellipsoid, under 0.5% off.
            assertTrue(meters[0] + " m", meters[0] <= 10 * 1.005);
        }
        // More than one latitude among about ten fixes shows that jitter moves the point rather
        // than keeping it fixed.
        assertTrue(fixes.stream().map(Location::getLatitude).distinct().count() > 1);
    }

    @Test
    public void stopChangeLocationEndsTheFixesNotificationAndProviderAndTellsJavaScript() {
        start(false, 0);
        assertEquals(1, notificationCount());

        changeLocation.stopChangeLocation();
        // Robolectric only records the module's stop request; destroyIfStopped runs onDestroy so
        // that the service's cleanup happens.
        destroyIfStopped();
        assertNoMoreFixes();
        assertEquals(0, notificationCount());
        // Exactly one event is expected, so either a second stop notice or a missing one fails.
        assertEquals(List.of("onLocationServiceStopped"), events);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The device shadow throws IllegalArgumentException for an unknown provider, so this
        // passes only if the service has already removed its GPS test provider.
        assertThrows(IllegalArgumentException.class,
                () -> locationManager.removeTestProvider(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void theNotificationsStopActionStopsTheService() {
        LocationService running = start(false, 0);
        Notification notification = shadowOf(running).getLastForegroundNotification();

        // The stop action's saved intent is delivered back to the running service, as a tap on the
        // button would deliver it; the service must react with stopSelf.
        deliver(shadowOf(notification.actions[0].actionIntent).getSavedIntent());
        assertTrue(shadowOf(running).isStoppedBySelf());
        destroyIfStopped();
        assertNoMoreFixes();
        assertEquals(List.of("onLocationServiceStopped"), events);
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() {
        Notification notification = shadowOf(start(false, 0)).getLastForegroundNotification();
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        // contentIntent must be an activity PendingIntent whose intent names MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theJoystickMovesThePointAndItsBarMovesTheWindow() {
        View view = showJoystick();
        assertEquals(1, overlays().size());
        // The test places the knob's resting point at the middle of a square, as wide as the view,
        // at the view's bottom; for example, a 200 × 260 view puts it at (100, 160).
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() - view.getWidth() / 2f;
        // At full deflection, one 50 ms tick with a 5 m step is expected to move the point 5 ×
        // 0.05 = 0.25 m.
        double step = 5 * 0.05;

        // Far past the ring: the deflection is capped at full scale, north for up.
        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        // A move 1000 px up is far outside the ring, so the deflection is clamped to full scale.
        touch(view, MotionEvent.ACTION_MOVE, cx, cy - 1000);
        idle(50);
        // 0.25 / 111320 ≈ 2.246e-6 degrees north; the 1e-12 tolerance leaves room only for
        // rounding, and the longitude stays exactly LNG.
        assertEquals(LAT + step / METERS_PER_DEGREE, coordinates().getDouble("latitude"), 1e-12);
        assertEquals(LNG, coordinates().getDouble("longitude"), 0);

        touch(view, MotionEvent.ACTION_MOVE, cx + 1000, cy);
        idle(50);
        // A degree of longitude shrinks with the cosine of the latitude, taken at the already
        // moved latitude: cos(60.17°) ≈ 0.4974, so 0.25 m east is about 4.51e-6 degrees. Only one
        // east tick is expected within the 50 ms.
        double eastPerStep = step / (METERS_PER_DEGREE * Math.cos(Math.toRadians(LAT + step / METERS_PER_DEGREE)));
        assertEquals(LNG + eastPerStep, coordinates().getDouble("longitude"), 1e-12);
        // The knob is released here; the fixes below are read after the release.
        touch(view, MotionEvent.ACTION_UP, cx + 1000, cy);

        // The fixes follow the moved point.
        fixes.clear();
        idle(50);
        // The first fix after the move must carry the moved point exactly.
        assertEquals(coordinates().getDouble("longitude"), fixes.get(0).getLongitude(), 0);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
        int x = params.x;
        int y = params.y;
        // y = 5 lands in the bar at the top, so a drag of (+30, +40) moves the window's x and y by
        // the same amounts, with no idle needed.
        touch(view, MotionEvent.ACTION_DOWN, cx, 5);
        touch(view, MotionEvent.ACTION_MOVE, cx + 30, 45);
        assertEquals(x + 30, params.x);
        assertEquals(y + 40, params.y);
    }

    @Test
    public void hideOverlayRemovesTheJoystick() {
        ShadowSettings.setCanDrawOverlays(true);
        // showOverlay and hideOverlay each reach the service as a start, so each one is followed
        // by delivering its intent.
        joystick.showOverlay(5);
        runStartedService();
        joystick.hideOverlay();
        runStartedService();
        // Runs what the delivery queued before the views are counted.
        idle(0);
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void hasOverlayPermissionAnswersTheSetting() {
        ShadowSettings.setCanDrawOverlays(false);
        // The answer follows canDrawOverlays, which ShadowSettings controls in the test.
        assertEquals(false, answer(joystick::hasOverlayPermission));
        ShadowSettings.setCanDrawOverlays(true);
        assertEquals(true, answer(joystick::hasOverlayPermission));
    }

    @Test
    public void requestOverlayPermissionOpensTheSystemScreenForThisApp() {
        // The system screen opens through startActivity, which Robolectric records.
        joystick.requestOverlayPermission();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.getAction());
        // The data URI is "package:" followed by the app's package name.
        assertEquals("package:com.evdarix.fakegps", opened.getDataString());
    }

    @Test
    public void getCurrentCoordinatesAnswersTheStartedPoint() {
        // No idle is needed, because the coordinates are available as soon as the start is
        // delivered.
        start(false, 0);
        assertEquals(LAT, coordinates().getDouble("latitude"), 0);
        assertEquals(LNG, coordinates().getDouble("longitude"), 0);
    }

    @Test
    public void updateCoordinatesMovesTheRunningSimulation() {
        start(false, 0);
        // This is a static call with no intent, and it changes the running service's point
        // directly.
        LocationService.updateCoordinates(48.8584, 2.2945);
        fixes.clear();
        // Every fix after the call must carry the new point; 100 ms gives about two fixes.
        idle(100);
        assertFalse(fixes.isEmpty());
        for (Location fix : fixes) {
            assertEquals(48.8584, fix.getLatitude(), 0);
            assertEquals(2.2945, fix.getLongitude(), 0);
        }
    }

    @Test
    public void theHostsDestructionStopsTheService() {
        start(false, 0);
        // The stub context calls each registered lifecycle listener, so one of the modules must
        // have registered a listener that stops the service.
        context.onHostDestroy();
        // The stop is only recorded; no destroy happens here.
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(LocationService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void aFailedFixMakesTheServiceStopItself() {
        LocationService running = start(false, 0);
        // With the choice withdrawn, the device shadow throws SecurityException on the next
        // test-provider call. Within one 50 ms period, the service must stop itself rather than
        // crash.
        setMockLocationApp(false);
        idle(50);
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertNoMoreFixes();

        // Started while this app is not the mock-location app, it stops itself before any fix.
        destroyIfStopped();
        // Dropping the controller makes deliver build and create a new service, as Android does
        // after a destroy.
        service = null;
        // The choice is still withdrawn, so the new service must stop itself before any fix.
        assertTrue(shadowOf(start(false, 0)).isStoppedBySelf());
        assertNoMoreFixes();
    }

    // ===== The rules they rest on =====

    @Test
    public void anIntentWithoutBothCoordinatesStartsNothing() {
        // The intent carries only a latitude, so with the longitude missing it must start no
        // foreground notification and no fixes.
        Intent intent = new Intent(app, LocationService.class).putExtra("latitude", LAT);
        LocationService running = deliver(intent);
        idle(500);
        assertNull(shadowOf(running).getLastForegroundNotification());
        assertTrue(fixes.isEmpty());
    }

    @Test
    public void theOverlayNeedsThePermissionAndIsShownOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        // Without permission the request is still delivered, but it adds no view.
        joystick.showOverlay(5);
        runStartedService();
        assertTrue(overlays().isEmpty());

        ShadowSettings.setCanDrawOverlays(true);
        joystick.showOverlay(5);
        runStartedService();
        // A second showOverlay while one overlay is already shown must not add another view.
        joystick.showOverlay(5);
        runStartedService();
        assertEquals(1, overlays().size());
    }

    @Test
    public void theJoystickMovesOnlyWhileTheKnobIsHeld() {
        View view = showJoystick();
        float cx = view.getWidth() / 2f;
        float cy = view.getHeight() - view.getWidth() / 2f;

        // A touch below the bar but outside the ring takes no hold of the knob.
        touch(view, MotionEvent.ACTION_DOWN, 1, view.getHeight() - 1);
        touch(view, MotionEvent.ACTION_MOVE, cx, cy - 1000);
        idle(100);
        assertEquals(LAT, coordinates().getDouble("latitude"), 0);

        touch(view, MotionEvent.ACTION_DOWN, cx, cy);
        touch(view, MotionEvent.ACTION_MOVE, cx, cy - 1000);
        // The knob is released before any idle, so no tick ever sees it held and the point stays
        // where it was.
        touch(view, MotionEvent.ACTION_UP, cx, cy - 1000);
        idle(100);
        assertEquals(LAT, coordinates().getDouble("latitude"), 0);
    }
}
