/*
 * String helpers. isEmpty also treats the text "null" in any case as empty, so "NULL" gives true,
 * and trimToEmpty turns null into "".
 */
package unnamed;

import java.text.SimpleDateFormat;

public class StringUtil {
    public static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");

    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0 || str.equalsIgnoreCase("null");
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    public static String trimToEmpty(String cs) {
        if (cs == null) {
            return "";
        }
        return cs.trim();
    }
}
