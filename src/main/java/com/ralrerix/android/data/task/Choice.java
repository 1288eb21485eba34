/*
 * Pairs an integer id with a display name and has no setters; toString gives the name, while
 * equals and hashCode use only the id, so two choices with the same id but different names are
 * equal.
 */
package com.ralrerix.android.data.task;

public class Choice {

    private int id;
    private String name;

    public Choice(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (!(object instanceof Choice)) return false;
        Choice choice = (Choice) object;
        return id == choice.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
