package com.ralrerix.android.document;

/**
 * Wraps an int bit mask; each getter reports whether its bit value is set.
 */
public class FlagSet {

    private int flags;

    public FlagSet(int flags) {
        this.flags = flags;
    }

    public boolean isResizable() {
        return hasFlag(8);
    }

    public boolean isCollapsible() {
        return hasFlag(2);
    }

    public boolean isDraggable() {
        return hasFlag(4);
    }

    public boolean isSelectable() {
        return hasFlag(1);
    }

    // Outline mode ("omp") reads the same bits: 2 collapsed, 1 expanded, 4 nested under its parent.
    public boolean isCollapsed() {
        return hasFlag(2);
    }

    public boolean isExpanded() {
        return hasFlag(1);
    }

    public boolean isNested() {
        return hasFlag(4);
    }

    private boolean hasFlag(int flag) {
        return (flag & flags) != 0;
    }

}
