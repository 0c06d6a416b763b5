/*
 * Stand-in for the platform data engine's column description (the engine itself cannot be had).
 */
package kd.bos.algo;

public class Field {

    private final String name;

    public Field(String name, DataType dataType) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
