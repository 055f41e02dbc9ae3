package com.quadafen.malaysia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CoreTest {
    /** Degrees of latitude per metre, so positions below are metres north of (0, 0). */
    static final double M = 180 / (Math.PI * Core.R);

    static Core.Fix fix(double north, double east, Double heading, double kmh) {
        Core.Fix f = new Core.Fix();
        f.lat = north * M; f.lng = east * M; f.heading = heading; f.speedKmh = kmh;
        return f;
    }

    static Core.Cam cam(String id, String kind, double north, double east, Double dir) {
        Core.Cam c = new Core.Cam();
        c.id = id; c.kind = kind; c.lat = north * M; c.lng = east * M; c.dir = dir; c.limit = 90; c.zone = "z";
        return c;
    }

    @Test public void phraseRoundsTheDistanceAndSaysNowAndSlowDown() {
        Core.Cam c = cam("c", "fixed", 0, 0, null);
        assertEquals("Warning. Speed camera in 1.5 kilometres. Limit 90.", Core.phrase(1300, c, 80));
        assertEquals("Warning. Speed camera in 1 kilometre. Limit 90.", Core.phrase(950, c, 80));
        assertEquals("Warning. Speed camera in 450 metres. Limit 90.", Core.phrase(430, c, 92));
        assertEquals("Speed camera now. Limit 90. Slow down!", Core.phrase(120, c, 93));
        assertEquals("Warning. Average speed zone in 600 metres. Limit 90.",
                Core.phrase(600, cam("a", "awas_start", 0, 0, null), 80));
    }

    @Test public void relevantKeepsCamerasInTheConeFacingTheDriver() {
        Core.Fix north = fix(0, 0, 0.0, 80);
        double s = Math.sin(Math.toRadians(60)), k = Math.cos(Math.toRadians(60));
        assertNull(Core.relevant(north, cam("c", "fixed", 200 * k, 200 * s, null)));
        assertEquals(100, Core.relevant(north, cam("c", "fixed", 100 * k, 100 * s, null)), 0.5);
        assertNull(Core.relevant(north, cam("c", "fixed", 300, 0, 90.0)));
        assertNull(Core.relevant(fix(0, 0, null, 80), cam("c", "fixed", 300, 0, null)));
    }

    @Test public void processFixSpeaksOncePerApproachAndForgetsPassedCameras() {
        List<Core.Cam> cams = List.of(cam("far", "fixed", 1200, 0, null), cam("near", "fixed", 400, 0, null),
                cam("end", "awas_end", 300, 0, null));
        Map<String, Core.CamState> state = Core.newState();
        List<String> said = new ArrayList<>();
        Core.Speaker speaker = (text, c, d) -> said.add(c.id + ": " + text);

        List<Core.Ahead> ahead = Core.processFix(fix(0, 0, 0.0, 80), cams, state, AlertService.BANDS, speaker);
        assertEquals("near", ahead.get(0).cam.id);
        assertEquals("far", ahead.get(1).cam.id);
        assertEquals(List.of("near: Warning. Speed camera in 400 metres. Limit 90."), said);

        Core.processFix(fix(100, 0, 0.0, 80), cams, state, AlertService.BANDS, speaker);
        assertEquals(1, said.size());
        Core.processFix(fix(940, 0, 0.0, 80), cams, state, AlertService.BANDS, speaker);
        assertTrue(state.containsKey("near"));
        Core.processFix(fix(960, 0, 0.0, 80), cams, state, AlertService.BANDS, speaker);
        assertFalse(state.containsKey("near"));
        Core.processFix(fix(960, 0, 180.0, 80), cams, state, AlertService.BANDS, speaker);
        assertEquals("near: Warning. Speed camera in 600 metres. Limit 90.", said.get(said.size() - 1));
    }

    List<Core.Cam> zone = List.of(cam("s", "awas_start", 0, 0, 0.0), cam("e", "awas_end", 10000, 0, null));

    Core.Zone startZone() {
        Core.ZoneResult r = Core.awasStep(null, fix(30, 0, 0.0, 144), zone, 0);
        assertEquals("start", r.event);
        return r.zone;
    }

    @Test public void awasStepEndsNearOrPastTheEndCamera() {
        assertEquals("end", Core.awasStep(startZone(), fix(9950, 0, 0.0, 90), zone, 500_000).event);
        Core.Zone z = startZone();
        assertNull(Core.awasStep(z, fix(9850, 0, 0.0, 90), zone, 500_000).event);
        assertNull(Core.awasStep(z, fix(10290, 0, 0.0, 90), zone, 505_000).event);
        assertEquals("end", Core.awasStep(z, fix(10310, 0, 0.0, 90), zone, 506_000).event);
    }

    @Test public void awasStepCancelsAfterTwoHoursOrFarOff() {
        assertEquals("cancel", Core.awasStep(startZone(), fix(5000, 0, 0.0, 90), zone, 7_201_000).event);
        assertEquals("cancel", Core.awasStep(startZone(), fix(-5100, 0, 180.0, 90), zone, 300_000).event);
    }

    @Test public void awasStepWarnsOverTheAverageAtMostEvery45Seconds() {
        Core.Zone z = startZone();
        List<Integer> over = new ArrayList<>();
        for (int t = 5; t <= 100; t += 5) {
            Core.ZoneResult r = Core.awasStep(z, fix(30 + 40 * t, 0, 0.0, 144), zone, t * 1000L);
            if ("over".equals(r.event)) over.add(t);
            z = r.zone;
        }
        assertEquals(144, z.avg, 0.5);
        assertEquals(List.of(50, 100), over);
    }
}
