/*
 * Stand-in for the platform data engine's join kinds (the engine itself cannot be had).
 */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT
}
