package com.ralrerix.android.ui.view;

/**
 * Implemented by views that accept a hit-bound type.
 */
public interface HitBoundTarget {
    void setHitBoundType(int hitBoundType);
}
