/*
 * Joins two strings with +, so a null argument appears as "null".
 */
package lib.text;

public final class StringUtil {

    private StringUtil() {
    }

    public static String concat(String first, String second) {
        return first + second;
    }
}
