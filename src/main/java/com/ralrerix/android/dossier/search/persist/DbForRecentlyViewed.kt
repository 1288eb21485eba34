package com.ralrerix.android.dossier.search.persist

import b.s.f_2

/**
 * Adds no members of its own; everything comes from the base class.
 */
abstract class DbForRecentlyViewed : f_2()
