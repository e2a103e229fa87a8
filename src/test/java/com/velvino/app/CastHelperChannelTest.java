/*
 * Checks each cast_helper method through the Dart test helper, which sends channel calls to a
 * freshly set-up MainActivity and runs the main looper until the answer arrives. The lock and
 * permission tests only read activity fields and Robolectric shadows. The two keep-alive tests
 * follow a fixed order: call the channel's start method, then run() builds the service from the
 * intent the activity sent, then the foreground notification is checked, then the stop call and a
 * manual destroy finish it.
 */
package com.velvino.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** com.velvino.app/cast_helper: locks, the nearby permission and the two keep-alive services. */
@RunWith(RobolectricTestRunner.class)
public class CastHelperChannelTest {
    private static final String CAST = "com.velvino.app/cast_helper";
    private Dart dart;

    @Before
    public void start() {
        // Dart.start clears the static player registries before building the activity, so no
        // player from an earlier test is still around.
        dart = Dart.start();
    }

    @After
    public void end() {
        // The activity is taken all the way to destroyed so that whatever it holds is released
        // before the next test builds a new one.
        dart.controller.pause().stop().destroy();
    }

    @Test
    public void locksAreAcquiredAndReleased() {
        assertEquals(true, dart.call(CAST, "acquireMulticastLock", null).value);
        // The lock objects are kept here because releasing them sets the activity fields to null
        // (asserted below), so isHeld can only be checked on these saved references.
        WifiManager.MulticastLock multicast = dart.activity.multicastLock;
        assertTrue(multicast.isHeld());
        assertEquals(true, dart.call(CAST, "acquireWifiLock", null).value);
        WifiManager.WifiLock wifi = dart.activity.wifiLock;
        assertTrue(wifi.isHeld());
        assertEquals(true, dart.call(CAST, "releaseMulticastLock", null).value);
        assertEquals(true, dart.call(CAST, "releaseWifiLock", null).value);
        assertFalse(multicast.isHeld() || wifi.isHeld());
        assertNull(dart.activity.multicastLock);
        assertNull(dart.activity.wifiLock);
    }

    @Test
    public void requestNearbyPermissionAsksOnlyWhileNotGranted() {
        // While NEARBY_WIFI_DEVICES is not granted the call answers false and requests the
        // permission with request code 4827; once the shadow application grants it, the same call
        // answers true.
        assertEquals(false, dart.call(CAST, "requestNearbyPermission", null).value);
        assertEquals(4827, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
        shadowOf(dart.activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        assertEquals(true, dart.call(CAST, "requestNearbyPermission", null).value);
    }

    @Test
    public void downloadKeepaliveShowsProgressUntilStopped() {
        Map<String, Object> args = new HashMap<>();
        args.put("title", "Pelicula");
        args.put("percent", 42);
        assertEquals(true, dart.call(CAST, "startDownloadKeepalive", args).value);
        // This must come after the channel call, because run() takes the next started-service
        // intent that the call produced.
        ServiceController<DownloadForegroundService> service = run(DownloadForegroundService.class);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        // The same id 7402 is used below to look up the updated notification through
        // NotificationManager.
        assertEquals(7402, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Pelicula", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Descargando: 42%", shown.extras.getString(Notification.EXTRA_TEXT));

        // A percent above 100 is shown as 100, so 150 must produce "Descargando: 100%".
        args.put("percent", 150);
        assertEquals(true, dart.call(CAST, "updateDownloadProgress", args).value);
        NotificationManager nm = dart.activity.getSystemService(NotificationManager.class);
        assertEquals("Descargando: 100%", shadowOf(nm).getNotification(7402).extras.getString(Notification.EXTRA_TEXT));

        assertEquals(true, dart.call(CAST, "stopDownloadKeepalive", null).value);
        assertEquals(DownloadForegroundService.class.getName(),
                shadowOf(dart.activity).getNextStoppedService().getComponent().getClassName());
        // The stop call only records the stop request on the activity shadow, so the service
        // controller is destroyed by hand.
        service.destroy();
        nm.cancelAll();
        // Once the service is destroyed and every notification is cancelled, a progress update
        // must not post the notification again, so the manager must hold zero notifications.
        dart.call(CAST, "updateDownloadProgress", args);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void castKeepaliveHoldsAWakeLockUntilStopped() {
        assertEquals(true, dart.call(CAST, "startCastKeepalive", Collections.singletonMap("deviceName", "Salon")).value);
        ServiceController<CastForegroundService> service = run(CastForegroundService.class);
        assertEquals(7401, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("Transmitiendo a Salon",
                shadowOf(service.get()).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // This is the most recently created wake lock. It is checked again after the manual
        // destroy, which shows that it is released when the service goes away.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(true, dart.call(CAST, "stopCastKeepalive", null).value);
        assertEquals(CastForegroundService.class.getName(),
                shadowOf(dart.activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(wakeLock.isHeld());
    }

    /** Runs the service the channel started, as Android would, with the intent it was started with. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        Intent started = shadowOf(dart.activity).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        // Runs onCreate, then onStartCommand with flags 0 and startId 1, as a first start would.
        return Robolectric.buildService(type, started).create().startCommand(0, 1);
    }
}
