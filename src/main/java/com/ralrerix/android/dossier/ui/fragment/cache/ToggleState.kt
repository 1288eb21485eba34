/*
 * Holds one mutable on/off flag, which starts off.
 */
package com.ralrerix.android.dossier.ui.fragment.cache

class ToggleState {
    var enabled: Boolean = false
}
