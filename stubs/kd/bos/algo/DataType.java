/*
 * Stand-in for the platform data engine's column types (the engine itself cannot be had).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public enum DataType {
    StringType, LongType, IntegerType, BigDecimalType, BooleanType, DateType;

    /** The type of a value, StringType for null or anything else. */
    static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        } else if (v instanceof Integer) {
            return IntegerType;
        } else if (v instanceof BigDecimal) {
            return BigDecimalType;
        } else if (v instanceof Boolean) {
            return BooleanType;
        } else if (v instanceof Date) {
            return DateType;
        }
        return StringType;
    }
}
