package com.quadafen.malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Test public void resourcesAreBuiltWithTheIdsInR() {
        assertEquals("Malaysia Speed Cameras", app.getString(R.string.app_name));
        assertEquals(0xFF102A43, app.getColor(R.color.bg));
    }

    @Test public void picksAStyleAndStartsOnlyWithPermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
        activity.voice.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("woman", app.getSharedPreferences(AlertService.PREFS, Context.MODE_PRIVATE)
                .getString(AlertService.VOICE, null));

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.toggle.performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.status.getText().toString().contains("permission"));
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.toggle.performClick();
        assertEquals(AlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Running", activity.status.getText().toString());
    }
}
