/*
 * The foreground service that runs Core: it turns GPS fixes into Core.Fix, keeps the per-camera
 * state and the live average-speed zone between fixes, speaks warnings and zone events through
 * TextToSpeech, and shows the cameras ahead or the zone in its ongoing notification.
 */
package com.quadafen.malaysia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class AlertService extends Service implements LocationListener {
    static final String PREFS = "settings", VOICE = "voice_style";
    /** The warning bands, in metres, that processFix speaks at. */
    static final int[] BANDS = {1000, 500};
    private static final String CHANNEL = "alerts";
    private static final int NOTE_ID = 1;
    static boolean running;

    TextToSpeech tts;
    private boolean ttsReady;
    private List<Core.Cam> cams;
    private final List<Core.Cam> awas = new ArrayList<>();
    private final Map<String, Core.CamState> state = Core.newState();
    private Core.Zone zone;

    @Override public void onCreate() {
        super.onCreate();
        running = true;
        cams = loadCams(this);
        for (Core.Cam c : cams) if (c.zone != null) awas.add(c);
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            applyVoice();
        });
        NotificationManager nm = getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTE_ID, note("no cameras ahead"));
        getSystemService(LocationManager.class)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    /** A start after the first one comes from the main screen: the voice style may be new. */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        applyVoice();
        return START_STICKY;
    }

    private void applyVoice() {
        if (ttsReady) VoiceStyle.apply(tts, getSharedPreferences(PREFS, MODE_PRIVATE).getString(VOICE, "auto"));
    }

    @Override public void onLocationChanged(Location l) {
        Core.Fix f = new Core.Fix();
        f.lat = l.getLatitude();
        f.lng = l.getLongitude();
        f.speedKmh = l.getSpeed() * 3.6;
        f.heading = l.hasBearing() ? (double) l.getBearing() : null;
        List<Core.Ahead> ahead = Core.processFix(f, cams, state, BANDS, (text, c, d) -> say(text));
        Core.ZoneResult r = Core.awasStep(zone, f, awas, l.getTime());
        zone = r.zone;
        if ("start".equals(r.event)) say("Average speed zone started. Limit " + zone.limit + ".");
        else if ("over".equals(r.event)) say("Average speed " + Math.round(zone.avg) + " km/h. Limit " + zone.limit + ". Slow down!");
        else if ("end".equals(r.event)) say("Average speed zone ended. Your average was " + Math.round(r.done.avg) + " km/h.");
        getSystemService(NotificationManager.class).notify(NOTE_ID, note(show(ahead)));
    }

    private String show(List<Core.Ahead> ahead) {
        if (zone != null) {
            return "Average " + Math.round(zone.avg) + " km/h, limit " + zone.limit + ", "
                    + Core.fmtKm(zone.left) + " left, safe " + Math.round(zone.safe) + " km/h";
        }
        if (ahead.isEmpty()) return "no cameras ahead";
        StringBuilder s = new StringBuilder();
        for (Core.Ahead a : ahead) {
            if (s.length() > 0) s.append('\n');
            s.append(a.cam.name.isEmpty() ? a.cam.kind : a.cam.name).append(' ').append(Core.fmtKm(a.d));
        }
        return s.toString();
    }

    private void say(String text) {
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, text);
    }

    private Notification note(String text) {
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setOngoing(true)
                .build();
    }

    /** Reads assets/cameras.json: an array of objects with Core.Cam's fields. */
    static List<Core.Cam> loadCams(Context ctx) {
        try (InputStream in = ctx.getAssets().open("cameras.json")) {
            JSONArray a = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            List<Core.Cam> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                Core.Cam c = new Core.Cam();
                c.id = o.isNull("id") ? null : o.getString("id");
                c.name = o.optString("name", c.name);
                c.lat = o.getDouble("lat");
                c.lng = o.getDouble("lng");
                c.kind = o.optString("kind", c.kind);
                c.limit = o.isNull("limit") ? null : o.getInt("limit");
                c.dir = o.isNull("dir") ? null : o.getDouble("dir");
                c.zone = o.isNull("zone") ? null : o.getString("zone");
                out.add(c);
            }
            return out;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cameras.json", e);
        }
    }

    @Override public void onDestroy() {
        running = false;
        getSystemService(LocationManager.class).removeUpdates(this);
        tts.shutdown();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
