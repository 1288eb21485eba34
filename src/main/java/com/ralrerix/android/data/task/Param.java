/*
 * Holds a name and an optional value; the one-argument constructor leaves value null, and toString
 * returns the name rather than the value.
 */
package com.ralrerix.android.data.task;

public class Param {
    private String name;
    private String value;
    public Param(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public Param(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return name;
    }
}
