package com.ralrerix.android.ui.view;

/**
 * Implemented by views that report and accept a hit-bound type.
 */
public interface HitBoundTarget {
    boolean isHitBound();
    void setHitBoundType(int hitBoundType);
}
