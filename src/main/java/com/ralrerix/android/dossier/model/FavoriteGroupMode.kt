/*
 * Enumerates four modes: FAVORITE, GROUP, BOTH and OFF.
 */
package com.ralrerix.android.dossier.model

enum class FavoriteGroupMode {
    FAVORITE,
    GROUP,
    BOTH,
    OFF
}
