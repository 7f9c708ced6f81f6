/*
 * Writes each tracked screen and activity as an info line under the "Analytics" log tag, and turns
 * values into hex SHA-256 hashes. trackActivity is trackActivityWithFilters with no filters. The
 * class has only static members and a private constructor.
 */
package com.solrotia.android.communicator.util;

import android.util.Log;

import com.solrotia.android.communicator.domain.Event;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Stand-in for the analytics service, which can't be had here: every tracked screen and activity
 * is written to the log instead.
 */
public final class AnalyticsHelper {
    private static final String TAG = "Analytics";

    public enum TrackActivity {
        Message, TeamChallengeAwards, TeamChallengeEmail, TeamChallengeAllBadges, TeamChallengeAnyBadge
    }

    private AnalyticsHelper() {
    }

    public static void trackScreen(String screen) {
        Log.i(TAG, "screen " + screen);
    }

    public static void trackActivity(TrackActivity activity, Event event) {
        trackActivityWithFilters(activity, event, null);
    }

    public static void trackActivityWithFilters(TrackActivity activity, Event event,
            Map<String, String> filters) {
        // A null event logs "-" and null filters add nothing; otherwise the map's toString is
        // appended, as in "activity Message event 7 {k=v}".
        Log.i(TAG, "activity " + activity + " event " + (event == null ? "-" : event.id)
                + (filters == null ? "" : " " + filters));
    }

    /** SHA-256 of the value, in hex. */
    public static String hash(String value) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8))) {
                // "%02x" keeps leading zeros, so every byte gives two characters and the result is
                // always 64 characters long.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // The Java platform is required to support SHA-256, so this is not expected to be
            // reached; it is wrapped as an unchecked exception.
            throw new IllegalStateException(e);
        }
    }
}
