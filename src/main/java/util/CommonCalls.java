/*
 * Static one-call wrappers. appendAndBuild changes the caller's StringBuilder and returns its
 * whole content, not just the two added parts. putInt and putBoolean each open and apply their own
 * editor.
 */
package util;

import android.content.SharedPreferences;

/**
 * Short instruction runs the app repeats in many places (preference writes, string endings),
 * kept in one class.
 */
public final class CommonCalls {
    private CommonCalls() {
    }

    /** Appends a and b, and returns the whole text. */
    public static String appendAndBuild(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        // a and b stay in the builder after the call, so reusing the same builder keeps growing
        // the text.
        return sb.toString();
    }

    /** Stores an int preference, written in the background (apply). */
    public static void putInt(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** Stores a boolean preference, written in the background (apply). */
    public static void putBoolean(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
