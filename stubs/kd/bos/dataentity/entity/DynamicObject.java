/*
 * Stand-in for the platform's data entity (the platform cannot be had): here only a reference
 * chosen in a filter, known by its primary key.
 */
package kd.bos.dataentity.entity;

public class DynamicObject {

    private final Object pkValue;

    public DynamicObject(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
