/*
 * Joins the three strings in order; a null part appears as the text "null".
 */
package text;

/**
 * The concatenation the build outlined for three-part titles.
 */
public final class StringUtils {
    private StringUtils() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
