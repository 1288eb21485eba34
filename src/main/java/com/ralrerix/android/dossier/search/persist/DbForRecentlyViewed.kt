/*
 * Declares an abstract Room database type that adds no members of its own.
 */
package com.ralrerix.android.dossier.search.persist

import androidx.room.RoomDatabase

abstract class DbForRecentlyViewed : RoomDatabase()
