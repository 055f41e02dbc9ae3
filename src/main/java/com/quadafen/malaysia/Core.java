/*
 * Provides the geometry, warning policy and zone bookkeeping behind camera alerts, using no
 * Android APIs. Great-circle distance, bearing and angle difference feed relevant(), which accepts
 * a camera only when it lies inside a cone around the driver's heading. processFix runs once per
 * fix over the camera list, keeping a caller-owned map from camera id to CamState so that each
 * warning band speaks once per approach. awasStep is called once per fix with the Zone it returned
 * last time, and moves an average-speed zone through start, over, end and cancel.
 */
package com.quadafen.malaysia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Shared, pure maths + policy for camera warnings and average-speed zones.
 * No Android APIs.
 */
final class Core {
    private Core() {}

    /**
     * Earth radius in metres, so dist returns metres.
     */
    static final double R = 6_371_000.0;
    static double rad(double d) { return d * Math.PI / 180.0; }
    static double deg(double r) { return r * 180.0 / Math.PI; }

    /**
     * Haversine great-circle distance between two latitude/longitude points given in degrees.
     */
    static double dist(double la1, double lo1, double la2, double lo2) {
        double dLa = rad(la2 - la1), dLo = rad(lo2 - lo1);
        double a = Math.pow(Math.sin(dLa / 2), 2)
                + Math.cos(rad(la1)) * Math.cos(rad(la2)) * Math.pow(Math.sin(dLo / 2), 2);
        return 2 * R * Math.asin(Math.sqrt(a));
    }

    static double bearing(double la1, double lo1, double la2, double lo2) {
        double y = Math.sin(rad(lo2 - lo1)) * Math.cos(rad(la2));
        double x = Math.cos(rad(la1)) * Math.sin(rad(la2))
                - Math.sin(rad(la1)) * Math.cos(rad(la2)) * Math.cos(rad(lo2 - lo1));
        // atan2 yields -180..180 degrees; adding 360 and taking the remainder maps it to [0, 360),
        // so -90 becomes 270.
        return (deg(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Smallest angle between two headings, always 0..180; for 350 and 10, |340| % 360 = 340, and
     * 360 - 340 gives 20.
     */
    static double angDiff(double a, double b) {
        double d = Math.abs(a - b) % 360;
        return d > 180 ? 360 - d : d;
    }

    /** Minimal GPS fix the engine consumes. */
    static final class Fix {
        double lat, lng, speedKmh;
        Double heading;   // null = no heading
    }

    static final class Cam {
        String id; String name = ""; double lat, lng;
        String kind = "fixed"; Integer limit; Double dir; String zone;
    }

    /** Motion-gated "camera is relevant to me right now" test. null = not relevant. */
    static Double relevant(Fix gp, Cam c) {
        if (gp.heading == null || Double.isNaN(gp.heading)) return null;  // need a heading
        double d = dist(gp.lat, gp.lng, c.lat, c.lng);
        double b = bearing(gp.lat, gp.lng, c.lat, c.lng);
        // Cameras closer than 150 m get a 90-degree half-cone and farther ones 50 degrees.
        double cone = d < 150 ? 90 : 50;
        if (angDiff(b, gp.heading) > cone) return null;
        // A camera with a facing direction more than 70 degrees off the driver's heading is
        // skipped.
        if (c.dir != null && !Double.isNaN(c.dir) && angDiff(c.dir, gp.heading) > 70) return null;
        return d;
    }

    /** Distance-aware spoken warning phrase. */
    static String phrase(double d, Cam c, double curSpeedKmh) {
        String dstr;
        if (d >= 950) {
            // Rounds to the nearest half kilometre: 1300 m gives 1300/500 = 2.6, which rounds to
            // 3, and 3/2 is 1.5 kilometres; 950 m gives 1.9, rounded to 2, which is 1 kilometre.
            double kmHalves = Math.round(d / 500.0) / 2.0;   // whole or .5
            String v = (kmHalves == Math.floor(kmHalves))
                    ? String.valueOf((long) kmHalves) : String.valueOf(kmHalves);
            dstr = v + " kilometre" + (kmHalves == 1 ? "" : "s");
        } else {
            int step = d >= 500 ? 100 : 50;
            // 430 m gives round(8.6) * 50 = 450 metres; 60 m rounds to 50 and is raised to the 100
            // m floor.
            long m = Math.max(100, Math.round(d / step) * step);
            dstr = m + " metres";
        }
        // The driver counts as over only when more than 2 km/h above the limit.
        boolean over = c.limit != null && curSpeedKmh > c.limit + 2;
        String what = "awas_start".equals(c.kind) ? "Average speed zone" : "Speed camera";
        String lim = c.limit != null ? " Limit " + c.limit + "." : "";
        String ov = over ? " Slow down!" : "";
        // Within 120 m the distance is left out of the phrase.
        if (d <= 120) return what + " now." + lim + ov;
        return "Warning. " + what + " in " + dstr + "." + lim + ov;
    }

    static final class CamState {
        /**
         * Thresholds already announced during the current approach to this camera.
         */
        final Set<Integer> fired = new HashSet<>();
        /**
         * Closest relevant distance seen so far; used to detect that the camera has been passed.
         */
        double min;
    }

    static final class Ahead {
        final Cam cam; final double d;
        Ahead(Cam cam, double d) { this.cam = cam; this.d = d; }
    }

    interface Speaker { void speak(String text, Cam c, double d); }

    /**
     * Per-fix fixed-camera processing: fire warning bands as cameras come into
     * relevance, forget passed cameras, return cameras ahead within the widest
     * band for display. state is mutated in place.
     */
    static List<Ahead> processFix(Fix gp, List<Cam> cams,
                                  Map<String, CamState> state, int[] thresholds,
                                  Speaker speak) {
        int maxT = 0;
        for (int t : thresholds) maxT = Math.max(maxT, t);
        // Cameras farther than the widest band plus 400 m are neither shown nor warned about.
        double lim = maxT + 400;
        List<Ahead> ahead = new ArrayList<>();
        for (Cam c : cams) {
            if ("awas_end".equals(c.kind)) continue;       // handled by awas module
            // A cheap 0.04-degree box check before any trigonometry; leaving the box drops the
            // state, so a later approach warns again.
            if (Math.abs(c.lat - gp.lat) > 0.04 || Math.abs(c.lng - gp.lng) > 0.04) {
                state.remove(c.id);
                continue;
            }
            Double d = relevant(gp, c);
            CamState st = state.get(c.id);
            double raw = dist(gp.lat, gp.lng, c.lat, c.lng);
            if (d == null || d > lim) {
                // Forget the camera once the raw distance exceeds the closest approach by 250 m;
                // for example, min 30 and raw 290 removes it.
                if (st != null && raw > st.min + 250) state.remove(c.id);   // closest-approach forget
                continue;
            }
            if (st == null) { st = new CamState(); st.min = d; state.put(c.id, st); }
            st.min = Math.min(st.min, d);
            ahead.add(new Ahead(c, d));
            boolean newly = false;
            for (int t : thresholds) {
                // Several bands crossed in one fix produce a single phrase; with thresholds {1000,
                // 500}, a first sighting at 400 m marks both and speaks once.
                if (d <= t && !st.fired.contains(t)) { st.fired.add(t); newly = true; }
            }
            if (newly) speak.speak(phrase(d, c, gp.speedKmh), c, d);
        }
        // Nearest camera first.
        ahead.sort((a, b) -> Double.compare(a.d, b.d));
        return ahead;
    }

    static final class Zone {
        Cam start, end; int limit; Fix last; long t0, warnedAt;
        double dist, avg, left, safe;
        double minLeft = Double.POSITIVE_INFINITY, straight;
    }

    static final class ZoneResult {
        Zone zone; String event;   // event: "start" | "over" | "end" | "cancel" | null
        Zone done;                 // set on end and cancel
        ZoneResult(Zone z, String e, Zone done) { zone = z; event = e; this.done = done; }
    }

    /** A fresh empty per-camera state map. */
    static Map<String, CamState> newState() { return new HashMap<>(); }

    /**
     * One step of the awas average-speed-zone state machine. Takes the live
     * zone (or null), a fix, the cameras to search for zone start/end pairs,
     * and a timestamp in ms. Returns the (possibly new) zone plus an event
     * string if something user-visible happened.
     */
    static ZoneResult awasStep(Zone active, Fix gp, List<Cam> awasWithZone, long now) {
        // With no live zone, open one at the first start camera within 70 m that has an end camera
        // with the same zone id and roughly matches the heading.
        if (active == null) {
            for (Cam s : awasWithZone) {
                if (!"awas_start".equals(s.kind) || s.zone == null) continue;
                Cam e = null;
                for (Cam c : awasWithZone) {
                    if ("awas_end".equals(c.kind) && s.zone.equals(c.zone)) { e = c; break; }
                }
                if (e == null) continue;
                if (dist(gp.lat, gp.lng, s.lat, s.lng) > 70) continue;
                if (gp.heading != null && s.dir != null && angDiff(s.dir, gp.heading) > 70) continue;
                Zone z = new Zone();
                z.start = s; z.end = e;
                // The limit comes from the start camera, then the end camera, and otherwise
                // defaults to 110.
                z.limit = s.limit != null ? s.limit : (e.limit != null ? e.limit : 110);
                z.t0 = now; z.warnedAt = now; z.dist = 0; z.last = gp;
                z.straight = dist(s.lat, s.lng, e.lat, e.lng);
                return new ZoneResult(z, "start", null);
            }
            return new ZoneResult(null, null, null);
        }
        Zone z = active;
        // Path length is the sum of hops between fixes.
        z.dist += dist(z.last.lat, z.last.lng, gp.lat, gp.lng);
        z.last = gp;
        double left = dist(gp.lat, gp.lng, z.end.lat, z.end.lng);
        z.minLeft = Math.min(z.minLeft, left);
        double el = (now - z.t0) / 1000.0;
        // m/s * 3.6 gives km/h; in the first 3 seconds the instantaneous speed is used instead.
        z.avg = el > 3 ? (z.dist / el) * 3.6 : gp.speedKmh;
        z.left = left;
        // Seconds left before the average exceeds the limit, with the remaining straight-line
        // distance added to the path; dist 1000, left 2000 and limit 90 (25 m/s) allow 120 s, so
        // after 100 s tRem is 20 s.
        double tRem = (z.dist + left) / (z.limit / 3.6) - el;
        // Speed needed to cover what is left in tRem, capped at 199; with the numbers above it is
        // 2000/20 * 3.6 = 360, so it is capped.
        z.safe = tRem > 0 ? Math.min(199, (left / tRem) * 3.6) : 0;
        // The zone ends within 60 m of the end camera, or once the driver came within 200 m and
        // then moved 150 m farther away.
        if (left < 60 || (z.minLeft < 200 && left > z.minLeft + 150)) return new ZoneResult(null, "end", z);
        // Cancel after two hours, or when the driver is 5 km beyond the start-to-end straight-line
        // distance.
        if (el > 7200 || left > z.straight + 5000) return new ZoneResult(null, "cancel", z);
        String event = null;
        // Over-speed is reported only after 20 s, when the average exceeds the limit by more than
        // 1, and at most every 45 s.
        if (el > 20 && z.avg > z.limit + 1 && now - z.warnedAt > 45000) {
            z.warnedAt = now; event = "over";
        }
        return new ZoneResult(z, event, null);
    }

    /**
     * Locale.US forces a dot decimal; 1500 gives "1.5 km" and 999.6 gives "1000 m".
     */
    static String fmtKm(double m) {
        return m >= 1000 ? String.format(Locale.US, "%.1f km", m / 1000)
                : Math.round(m) + " m";
    }
}
