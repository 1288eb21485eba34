/*
 * Names the three certified-filter states: ALL, CERTIFIED and OFF.
 */
package com.ralrerix.android.dossier.model

enum class CertifiedFilter {
    ALL,
    CERTIFIED,
    OFF
}
