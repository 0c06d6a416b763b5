/*
 * Stand-in for the platform data engine's column types (the engine itself cannot be had).
 */
package kd.bos.algo;

public enum DataType {
    StringType, LongType, BigDecimalType
}
