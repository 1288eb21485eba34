package com.ralrerix.android.ui.view;

/**
 * Extends HitBoundTarget by a way of setting the child's hit bound type
 */
public interface ChildHitBoundListener extends HitBoundTarget{
    /**
     * The type is a plain int, and this interface puts no range on it.
     */
    public void setChildHitBoundType(int type);

    /**
     * True when a hit bound recorded on this host travels on to its own parent.
     */
    public boolean isHitBound();
}
