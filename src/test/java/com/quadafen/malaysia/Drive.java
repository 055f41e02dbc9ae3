/*
 * The start command: plays the Android host under Robolectric. It opens MainActivity, presses
 * Start, starts the service that the activity asked for, feeds it the GPS fixes of the track file
 * named by -Dtrack (CSV lines: seconds,lat,lng,speed km/h,bearing or empty) and prints, fix by fix,
 * what the app speaks and what its notification shows. Run it with
 * mvn -q test -Dtest=Drive -Dtrack=examples/drive.csv
 */
package com.quadafen.malaysia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Drive {
    @Test public void drive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.toggle.performClick();
        AlertService service = Robolectric.buildService(AlertService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        int said = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("track")))) {
            String[] f = line.split(",", -1);
            if (line.isBlank() || f.length < 4) continue;
            Location l = new Location(LocationManager.GPS_PROVIDER);
            long ms = Math.round(Double.parseDouble(f[0]) * 1000);
            l.setTime(ms);
            l.setElapsedRealtimeNanos(ms * 1_000_000);
            l.setLatitude(Double.parseDouble(f[1]));
            l.setLongitude(Double.parseDouble(f[2]));
            l.setSpeed(Float.parseFloat(f[3]) / 3.6f);
            if (f.length > 4 && !f[4].isBlank()) l.setBearing(Float.parseFloat(f[4]));
            shadowOf(service.getSystemService(LocationManager.class)).simulateLocation(l);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(f[0] + " s");
            List<String> spoken = shadowOf(service.tts).getSpokenTextList();
            for (; said < spoken.size(); said++) System.out.println("  says: " + spoken.get(said));
            Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
            System.out.println("  shows: " + n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace("\n", " | "));
        }
    }
}
