/*
 * Holds a single icon size value, MEDIUM.
 */
package com.ralrerix.android.dossier.model

enum class IconSize {
    MEDIUM
}
