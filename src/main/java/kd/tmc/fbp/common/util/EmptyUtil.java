/*
 * Emptiness checks that let the report filters skip parameters left unset.
 */
package kd.tmc.fbp.common.util;

import java.util.Collection;

public class EmptyUtil {

    /**
     * True for null, empty text or an empty collection.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        } else if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        // Any other non-null value, such as a number or a date, counts as not empty.
        return value == null;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
