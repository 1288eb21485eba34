package com.ralrerix.android.search.filter

/**
 * Swapped pairs share a hash; equals still compares first with first.
 */
data class MutablePair<X,Y>(var first: X, var second: Y) {
    // Sum of both hashes rather than the generated data class hash
    override fun hashCode(): Int = (first?.hashCode() ?: 0) + (second?.hashCode() ?: 0)
}
