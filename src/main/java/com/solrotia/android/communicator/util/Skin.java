/*
 * Loads skin.properties from the classpath root once, in the static initializer, and offers typed
 * getters that parse the text on every call. A missing key gives null. Boolean.parseBoolean turns
 * null into false, while valueOf and Integer.parseInt throw on it.
 */
package com.solrotia.android.communicator.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The build-time skin: what the app shows and how, read once from skin.properties. */
public final class Skin {
    public enum TeamChallengeBadgeDisplayMode { PERSONAL, TEAM, ALL }

    public enum EmailTeamMode { BCC, TO, UI }

    public enum EmailTeamVisibility { ALL, CAPTAIN, NONE }

    /**
     * Shared by every getter; written only in the static block.
     */
    private static final Properties settings = new Properties();

    static {
        // A read error becomes IllegalStateException during class initialization, so the first use
        // of Skin fails.
        try (InputStream in = Skin.class.getResourceAsStream("/skin.properties")) {
            settings.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("skin.properties can't be read", e);
        }
    }

    private Skin() {
    }

    public static String getSkinId() {
        return settings.getProperty("skinId");
    }

    public static boolean showTypeZeroBadges() {
        // "true" in any letter case means true; any other value, or none, means false.
        return Boolean.parseBoolean(settings.getProperty("showTypeZeroBadges"));
    }

    public static boolean hideFundraisingTotals() {
        return Boolean.parseBoolean(settings.getProperty("hideFundraisingTotals"));
    }

    public static TeamChallengeBadgeDisplayMode getTeamChallengeBadgeDisplayMode() {
        // The value must match a constant name exactly, such as "TEAM", or valueOf throws
        // IllegalArgumentException.
        return TeamChallengeBadgeDisplayMode.valueOf(settings.getProperty("teamChallengeBadgeDisplayMode"));
    }

    public static EmailTeamMode getEmailTeamMode() {
        return EmailTeamMode.valueOf(settings.getProperty("emailTeamMode"));
    }

    public static EmailTeamVisibility getEmailTeamVisibility() {
        return EmailTeamVisibility.valueOf(settings.getProperty("emailTeamVisibility"));
    }

    public static boolean showAwardButton() {
        return Boolean.parseBoolean(settings.getProperty("showAwardButton"));
    }

    public static String getAwardButtonText() {
        return settings.getProperty("awardButtonText");
    }

    public static String getEmailTeamText() {
        return settings.getProperty("emailTeamText");
    }

    public static int getConvioGroupId() {
        // Throws NumberFormatException when the value is missing or not an integer.
        return Integer.parseInt(settings.getProperty("convioGroupId"));
    }
}
