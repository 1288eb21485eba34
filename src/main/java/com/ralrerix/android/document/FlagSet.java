package com.ralrerix.android.document;

/**
 * Wraps an int bit mask; each hasFlagN reports whether bit value N is set.
 */
public class FlagSet {

    private int flags;

    public FlagSet(int flags) {
        this.flags = flags;
    }

    public boolean hasFlag8() {
        return hasFlag(8);
    }

    public boolean hasFlag2() {
        return hasFlag(2);
    }

    public boolean hasFlag4() {
        return hasFlag(4);
    }

    public boolean hasFlag1() {
        return hasFlag(1);
    }

    private boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

}
