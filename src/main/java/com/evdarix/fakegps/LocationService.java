/*
 * Runs a foreground service that publishes a simulated GPS position through the Android
 * test-provider API, resending it every 50 ms on the main looper. A start intent carrying latitude
 * and longitude sets the static base coordinates and the jitter settings, shows the notification,
 * registers the test provider and starts the repeating runnable; other intent actions show or hide
 * a draggable joystick overlay or stop the service. The static volatile base coordinates are the
 * shared state: the static setter, the joystick listener and the runnable all read or move them,
 * so each tick publishes the latest point. onDestroy cancels the loop, removes the provider and
 * overlay, and broadcasts a stopped action to the app's own package.
 */
package com.evdarix.fakegps;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

/**
 * Serviço em foreground que simula movimentação GPS através de mock locations.
 * Atualiza a localização a cada 50 ms com jitter opcional.
 */
public class LocationService extends Service {

    // ===== Constantes de Notificação e Serviço =====
    private static final String CHANNEL_ID = "fake_gps_channel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Delay the runnable waits before reposting itself, so a fix is published roughly twenty times
     * per second while the service runs.
     */
    private static final long UPDATE_INTERVAL_MS = 50L;
    private static final String ACTION_STOP = "com.evdarix.fakegps.STOP_LOCATION";
    public static final String ACTION_SERVICE_STOPPED = "com.evdarix.fakegps.SERVICE_STOPPED";
    public static final String ACTION_SHOW_JOYSTICK = "com.evdarix.fakegps.SHOW_JOYSTICK";
    public static final String ACTION_HIDE_JOYSTICK = "com.evdarix.fakegps.HIDE_JOYSTICK";

    private static final String EXTRA_LATITUDE = "latitude";
    private static final String EXTRA_LONGITUDE = "longitude";
    private static final String EXTRA_JITTER_ENABLED = "jitterEnabled";
    private static final String EXTRA_JITTER_RADIUS = "jitterRadius";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_BTN_STOP = "btnStop";

    // ===== Estado do GPS simulado =====
    private static volatile double baseLatitude;
    /**
     * Static and volatile so a write from updateCoordinates on any thread, or from the joystick,
     * is seen by the next tick of the runnable without restarting the service.
     */
    private static volatile double baseLongitude;
    /**
     * Defaults only; every start intent that carries coordinates overwrites both jitter fields.
     */
    private boolean isJitterEnabled = false;
    private double jitterRadiusMeters = 2.0;

    // ===== Componentes =====
    private LocationManager locationManager;
    private Handler handler;
    private Runnable mockLocationRunnable;
    /**
     * The mock is registered under the real GPS provider name, so its fixes take the place of GPS
     * fixes.
     */
    private final String provider = LocationManager.GPS_PROVIDER;

    // ===== Joystick Overlay =====
    private WindowManager windowManager;
    private JoystickOverlayView joystickView;
    private boolean isJoystickShown = false;

    /**
     * Moves the published point from the next tick on; while no service is running the values are
     * only stored, and a later start intent with coordinates replaces them.
     */
    public static void updateCoordinates(double latitude, double longitude) {
        baseLatitude = latitude;
        baseLongitude = longitude;
    }

    public static double getCurrentLatitude() {
        return baseLatitude;
    }

    public static double getCurrentLongitude() {
        return baseLongitude;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Main-looper handler, so the runnable, the joystick callbacks and onStartCommand all run
        // on one thread and the jitter fields need no locking.
        handler = new Handler(Looper.getMainLooper());
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        createNotificationChannel();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Action intents are checked before the coordinate extras and return START_NOT_STICKY; the
        // joystick step defaults to 5 meters when the extra is absent.
        if (intent != null && ACTION_SHOW_JOYSTICK.equals(intent.getAction())) {
            double stepMeters = intent.getDoubleExtra("stepMeters", 5.0);
            showJoystickOverlay(stepMeters);
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_HIDE_JOYSTICK.equals(intent.getAction())) {
            hideJoystickOverlay();
            return START_NOT_STICKY;
        }
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Only an intent with both extras starts publishing; a null intent from a sticky restart,
        // or one missing either extra, falls through and returns START_STICKY without touching
        // state.
        if (intent != null && intent.hasExtra(EXTRA_LATITUDE) && intent.hasExtra(EXTRA_LONGITUDE)) {
            baseLatitude = intent.getDoubleExtra(EXTRA_LATITUDE, 0);
            baseLongitude = intent.getDoubleExtra(EXTRA_LONGITUDE, 0);
            
            // Configuração de jitter vinda do intent
            isJitterEnabled = intent.getBooleanExtra(EXTRA_JITTER_ENABLED, false);
            jitterRadiusMeters = intent.getDoubleExtra(EXTRA_JITTER_RADIUS, 2.0);

            String title = intent.getStringExtra(EXTRA_TITLE);
            String message = intent.getStringExtra(EXTRA_MESSAGE);
            String btnStop = intent.getStringExtra(EXTRA_BTN_STOP);

            // Title, message and button text are passed as they arrive, so a missing extra yields
            // a null text in the notification.
            Notification notification = createNotification(title, message, btnStop);
            
            // No Android 10+ (Q), declara o tipo de serviço de localização quando há permissão
            boolean hasLocationPermission = androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                                          androidx.core.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED;

            try {
                // The location service type is declared only on Android Q and later with fine or
                // coarse permission; a SecurityException retries without a type, and any other
                // failure falls back to posting the notification plainly, in which case the
                // service is not promoted to foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && hasLocationPermission) {
                    try {
                        startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                    } catch (SecurityException se) {
                        // Fallback se o sistema recusar o tipo ou permissão
                        startForeground(NOTIFICATION_ID, notification);
                    }
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                // Fallback final para garantir que a notificação apareça
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) nm.notify(NOTIFICATION_ID, notification);
            }

            startUpdatingMockLocation();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The loop is cancelled before the test provider is removed, so no pending tick writes to
        // a provider that is already gone.
        hideJoystickOverlay();
        stopUpdatingMockLocation();
        
        // Garante que a notificação seja removida no destroy
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        
        // Notifica que o serviço parou
        Intent stoppedIntent = new Intent(ACTION_SERVICE_STOPPED);
        // Restricting the broadcast to this package keeps other apps' receivers from getting it.
        stoppedIntent.setPackage(getPackageName());
        sendBroadcast(stoppedIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    private void createNotificationChannel() {
        // Channels exist only from Android O; IMPORTANCE_LOW keeps the ongoing notification
        // silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW
            );
            serviceChannel.setDescription(getString(R.string.notification_channel_description));

            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(serviceChannel);
            }
        }
    }

    private Notification createNotification(String title, String message, String btnStop) {
        Intent stopIntent = new Intent(this, LocationService.class);
        stopIntent.setAction(ACTION_STOP);
        // The stop button re-enters onStartCommand with ACTION_STOP, which calls stopSelf;
        // FLAG_UPDATE_CURRENT reuses the same PendingIntent for request code 0 on each start.
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent mainIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent mainPendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(mainPendingIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, btnStop, stopPendingIntent)
                .setOngoing(true)
                .build();
    }

    private void startUpdatingMockLocation() {
        try {
            // Failure here is ignored because the provider may already be registered; whether mock
            // access actually works is decided by the next block.
            locationManager.addTestProvider(provider, false, false, false, false, true,
                    true, true, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
        } catch (Exception ignored) {
            // Provedor de teste pode já existir
        }

        // Setting status and enabling the provider act as the probe: on failure the service stops
        // before the runnable is created, so mockLocationRunnable stays null.
        try {
            locationManager.setTestProviderStatus(provider, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
            locationManager.setTestProviderEnabled(provider, true);
        } catch (Exception e) {
            // Sem acesso de localização simulada, o provedor não existe: o serviço para
            stopSelf();
            return;
        }

        mockLocationRunnable = new Runnable() {
            @Override
            public void run() {
                // Reads the shared coordinates once per tick so the jitter offset and the
                // published fix use the same snapshot.
                double lat = baseLatitude;
                double lng = baseLongitude;

                // A random angle and a distance of sqrt(u) times the radius spread points evenly
                // over the disc; with radius 2 and u = 0.25 the distance is 1 m, and at angle 0
                // that gives dLat = 1 / 111320, about 0.000009 degrees, and dLng = 0.
                if (isJitterEnabled) {
                    double angle = Math.random() * 2.0 * Math.PI;
                    double distanceMeters = Math.sqrt(Math.random()) * jitterRadiusMeters;
                    double dLat = (distanceMeters * Math.cos(angle)) / 111320.0;
                    // The longitude offset is divided by cos(latitude) because degrees of
                    // longitude shrink toward the poles; at latitude 60 the same meters give twice
                    // the degrees they give at the equator.
                    double dLng = (distanceMeters * Math.sin(angle))
                            / (111320.0 * Math.cos(Math.toRadians(lat)));
                    lat += dLat;
                    lng += dLng;
                }

                Location mockLocation = new Location(provider);
                mockLocation.setLatitude(lat);
                mockLocation.setLongitude(lng);
                mockLocation.setAltitude(0.1);
                mockLocation.setAccuracy(1f);
                // Both the wall-clock time and the elapsed-realtime stamp are set because the
                // framework rejects a mock location that lacks either.
                mockLocation.setTime(System.currentTimeMillis());
                mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());

                try {
                    locationManager.setTestProviderLocation(provider, mockLocation);
                } catch (Exception e) {
                    // Permissão de localização simulada revogada ou provider inválido
                    stopSelf();
                    return;
                }
                // The runnable reposts only after a successful write, so a revoked permission ends
                // the loop and the service instead of retrying.
                handler.postDelayed(this, UPDATE_INTERVAL_MS);
            }
        };

        handler.post(mockLocationRunnable);
    }

    /**
     * Mostra o joystick como overlay flutuante.
     * @param stepMeters passo de movimento do joystick em metros
     */
    private void showJoystickOverlay(final double stepMeters) {
        // These guards keep a second overlay from being added and return silently when overlay
        // permission is not granted.
        if (isJoystickShown || windowManager == null) return;
        if (!android.provider.Settings.canDrawOverlays(this)) return;

        joystickView = new JoystickOverlayView(this);
        joystickView.setJoystickListener(new JoystickOverlayView.JoystickListener() {
            @Override
            public void onMove(float dx, float dy) {
                // With the default 5 m step, scale is 0.25 m per callback; dy = -1 moves north by
                // 0.25 / 111320, about 0.0000022 degrees, while longitude uses the same cosine
                // correction as the jitter.
                double scale = stepMeters * 0.05; // metros por 50ms baseado na fração do joystick
                // dy negativo = norte (y invertido na tela)
                double dLat = (-dy * scale) / 111320.0;
                double dLng = (dx * scale) / (111320.0 * Math.cos(Math.toRadians(baseLatitude)));
                baseLatitude += dLat;
                baseLongitude += dLng;
            }

            @Override
            public void onRelease() {
                // Não faz nada, a simulação continua no ponto atual
            }
        });

        // Drag offsets are truncated to whole pixels on each call and added to the window
        // position; layout errors are ignored so a window being removed does not crash the drag.
        joystickView.setWindowDragListener((dx, dy) -> {
            if (joystickView == null) return;
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) joystickView.getLayoutParams();
            params.x += (int) dx;
            params.y += (int) dy;
            try {
                windowManager.updateViewLayout(joystickView, params);
            } catch (Exception ignored) {}
        });

        // TYPE_APPLICATION_OVERLAY is required from Android O; FLAG_NOT_FOCUSABLE lets key input
        // keep going to the app underneath, and the window starts at (50, 200) from the top-start
        // corner.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 50;
        params.y = 200;

        windowManager.addView(joystickView, params);
        isJoystickShown = true;
    }

    /**
     * Remove o joystick da tela.
     */
    private void hideJoystickOverlay() {
        // Safe to call repeatedly, and onDestroy calls it whether or not the overlay was ever
        // shown.
        if (!isJoystickShown || joystickView == null) return;
        try {
            windowManager.removeView(joystickView);
        } catch (Exception ignored) {}
        joystickView = null;
        isJoystickShown = false;
    }

    private void stopUpdatingMockLocation() {
        // mockLocationRunnable is null when no coordinate intent arrived or when the provider
        // probe failed, so this check skips cancelling; provider removal errors are ignored since
        // it may already be gone.
        if (handler != null && mockLocationRunnable != null) {
            handler.removeCallbacks(mockLocationRunnable);
        }
        if (locationManager != null) {
            try {
                locationManager.setTestProviderEnabled(provider, false);
                locationManager.removeTestProvider(provider);
            } catch (Exception ignored) {
                // Provedor já removido
            }
        }
    }
}
