package F;

import android.content.SharedPreferences;

/**
 * Short instruction runs the app repeats in many places (preference writes, string endings),
 * kept in one class.
 */
public final class e {
    private e() {
    }

    /** Appends a and b, and returns the whole text. */
    public static String j(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /** Stores an int preference, written in the background (apply). */
    public static void l(SharedPreferences prefs, String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    /** Stores a boolean preference, written in the background (apply). */
    public static void m(SharedPreferences prefs, String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
