/*
 * Sets pitch, speech rate and voice on a TextToSpeech engine from a style string. apply picks
 * baseline pitch and rate for the preset, then asks find for an English voice whose name or
 * features match the gender markers. When no voice matches, it falls back to setEnglish, which
 * takes the first available locale from a fixed list, and pushes the pitch further toward the
 * gender.
 */
package com.quadafen.malaysia;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/**
 * Apply the user's voice preference to a TextToSpeech engine.
 *
 * <p>The {@code man}/{@code woman} presets scan
 * {@link TextToSpeech#getVoices()} for tokens that mark a gender; if none is
 * found the engine is switched to English and the preset pitch is pushed
 * further. {@code v:} entries and unknown styles fall back to {@code auto}.
 *
 * <p>Also exposes {@link #setEnglish(TextToSpeech)}.
 */
final class VoiceStyle {
    private VoiceStyle() {}

    private static final String[] MALE = {"iom", "iol", "tpd", "rjs", "gbd", "gbg", "male"};
    private static final String[] FEMALE = {"sfg", "tpf", "tpc", "gba", "gbc", "female"};

    static void apply(TextToSpeech tts, String voiceStyle) {
        if (tts == null) return;
        // Null, "v:" entries and unknown styles match no case below, so they keep rate 0.95 and
        // pitch 1.0, set no gender, and go through setEnglish.
        String style = voiceStyle == null || voiceStyle.startsWith("v:") ? "auto" : voiceStyle;

        // "woman" does not start with "man", so the two flags never both hold.
        boolean male = style.startsWith("man");
        boolean female = style.startsWith("woman");

        // Preset-specific baseline pitch/rate.
        float rate = 0.95f, pitch = 1.0f;
        switch (style) {
            case "man_deep":   pitch = 0.72f; rate = 0.9f;  break;
            case "man":        pitch = 0.95f; rate = 0.95f; break;
            case "man_fast":   pitch = 0.9f;  rate = 1.12f; break;
            case "woman_clear":pitch = 1.05f; rate = 0.82f; break;
            case "woman":      pitch = 1.05f; rate = 0.95f; break;
            case "woman_fast": pitch = 1.1f;  rate = 1.12f; break;
        }

        Voice picked = (male || female) ? find(tts, male ? MALE : FEMALE) : null;
        if (picked != null) {
            tts.setVoice(picked);
        } else {
            // No gendered voice found: use English and let the pitch carry the gender.
            setEnglish(tts);
            // man_deep's 0.72 becomes 0.7; woman's 1.05 becomes 1.25.
            if (male) pitch = Math.min(pitch, 0.7f);
            if (female) pitch = Math.max(pitch, 1.25f);
        }
        tts.setPitch(pitch);
        tts.setSpeechRate(rate);
    }

    /** Probe the preferred English locales and take the first available one. */
    static void setEnglish(TextToSpeech tts) {
        Locale[] prefs = {new Locale("en", "MY"), Locale.UK, new Locale("en", "AU"),
                Locale.US, Locale.ENGLISH};
        for (Locale p : prefs) {
            // Non-negative results mean at least the language is available; if no locale
            // qualifies, the language is left unchanged.
            if (tts.isLanguageAvailable(p) >= TextToSpeech.LANG_AVAILABLE) { tts.setLanguage(p); return; }
        }
    }

    /**
     * Find an English voice whose id matches the preferred gender tokens.
     *
     * <p>For the male markers, any voice whose id contains "female" is
     * rejected first, since it also contains "male".</p>
     *
     * <p>Within the matching set pick the best candidate: local over
     * network-required, UK/MY over US, then high quality.</p>
     */
    private static Voice find(TextToSpeech tts, String[] markers) {
        Set<Voice> voices;
        // Failure or null here returns null, which sends apply down the English fallback.
        try { voices = tts.getVoices(); } catch (Exception e) { return null; }
        if (voices == null) return null;
        Voice best = null;
        int bestScore = -1;
        for (Voice v : voices) {
            if (v.getLocale() == null) continue;
            if (!"en".equals(v.getLocale().getLanguage())) continue;
            // Markers are matched against the voice name and its feature set together.
            String id = (v.getName() + " " + v.getFeatures()).toLowerCase(Locale.ROOT);
            // A last marker of "male" identifies the male list.
            if (markers[markers.length - 1].equals("male") && id.contains("female")) continue;
            boolean hit = false;
            for (String m : markers) if (id.contains(m)) { hit = true; break; }
            if (!hit) continue;

            // Score: prefer local + high-quality + UK/MY overall; US last resort.
            int score = 0;
            // Local voices (4) outrank any mix of country (up to 2) and quality (1); equal scores
            // keep the earlier voice because the comparison is strict.
            if (!v.isNetworkConnectionRequired()) score += 4;
            String country = v.getLocale().getCountry();
            if ("GB".equals(country) || "MY".equals(country)) score += 2;
            else if ("US".equals(country)) score += 1;
            if (v.getQuality() >= Voice.QUALITY_HIGH) score += 1;
            if (score > bestScore) { bestScore = score; best = v; }
        }
        return best;
    }
}
