package com.quadafen.malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {
    /** Degrees of latitude per metre. */
    static final double M = 180 / (Math.PI * Core.R);
    ServiceController<AlertService> controller;
    AlertService service;

    @Before public void start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        controller = Robolectric.buildService(AlertService.class).create().startCommand(0, 1);
        service = controller.get();
    }

    /** Feeds a fix on the sample road (lng 101.5) at 80 km/h, driving north when it has a bearing. */
    void drive(double lat, long seconds, boolean bearing) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(101.5);
        l.setSpeed(80 / 3.6f);
        if (bearing) l.setBearing(0);
        l.setTime(seconds * 1000);
        l.setElapsedRealtimeNanos(seconds * 1_000_000_000);
        shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> spoken() { return shadowOf(service.tts).getSpokenTextList(); }

    String notification() {
        Notification n = shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test public void warnsOncePerBandOnTheWayToASampleCamera() {
        double cam = 3.03;
        drive(cam - 980 * M, 0, false);
        assertEquals(List.of(), spoken());
        drive(cam - 980 * M, 1, true);
        assertEquals("Jalan Sampel KM 3 980 m", notification());
        drive(cam - 800 * M, 10, true);
        drive(cam - 490 * M, 20, true);
        drive(cam - 300 * M, 30, true);
        assertEquals(List.of("Warning. Speed camera in 1 kilometre. Limit 90.",
                "Warning. Speed camera in 500 metres. Limit 90."), spoken());
        controller.destroy();
    }

    @Test public void drivingThroughTheSampleZoneSpeaksStartAndEnd() {
        for (int i = 0; i <= 7; i++) {
            drive(3.06 + i * 0.003, i * 15, true);
            if (i == 3) assertTrue(notification(), notification().startsWith("Average 80 km/h, limit 90, "));
        }
        assertTrue(spoken().contains("Average speed zone started. Limit 90."));
        assertTrue(spoken().contains("Average speed zone ended. Your average was 80 km/h."));
        assertEquals("no cameras ahead", notification());
        controller.destroy();
    }
}
