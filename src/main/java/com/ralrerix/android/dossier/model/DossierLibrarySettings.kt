/*
 * Parses library settings JSON into typed enum values and a search flag, and keeps the raw object
 * in json. Each enum field is read as a string, uppercased with the default locale and passed to
 * valueOf. When the key is missing or does not name a constant, the exception is caught and a
 * fixed default is used. Equality and the hash cover only the four parsed values, not the raw
 * JSON.
 */
package com.ralrerix.android.dossier.model

import org.json.JSONObject
import java.util.Locale

class DossierLibrarySettings(jsonObj: JSONObject) {
    private val cachingLevel: IconSize
    val organization: FavoriteGroupMode
    val json: JSONObject = jsonObj
    val relatedContentStatus: CertifiedFilter
    val isGlobalSearchEnabled: Boolean

    init {
        // A missing key gives an empty string, which valueOf rejects, so the MEDIUM fallback
        // applies. A value such as "small" becomes SMALL only if that constant exists.
        var cachingLevel: String? = json.optString("predictiveCachingLevel")
        if (cachingLevel == null) {
            cachingLevel = ""
        }
        this.cachingLevel = try {
            IconSize.valueOf(cachingLevel!!.uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            IconSize.MEDIUM
        }
        val relatedContent = json.optJSONObject("relatedContent")
        // If the relatedContent object is absent, the status is null, then empty, and so it falls
        // back to CERTIFIED.
        var relatedContentStatus = relatedContent?.optString("status")
        if (relatedContentStatus == null) {
            relatedContentStatus = ""
        }
        this.relatedContentStatus = try {
            CertifiedFilter.valueOf(relatedContentStatus!!.uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            CertifiedFilter.CERTIFIED
        }
        var libraryOrganization = json.optString("libraryOrganization")
        if (libraryOrganization == null) {
            libraryOrganization = ""
        }
        organization = try {
            FavoriteGroupMode.valueOf(libraryOrganization!!.uppercase(Locale.getDefault()))
        } catch (e: Exception) {
            FavoriteGroupMode.BOTH
        }
        // Both a missing globalSearch object and a missing enabled flag give false.
        isGlobalSearchEnabled = try {
            json.optJSONObject("globalSearch")?.optBoolean("enabled") ?: false
        } catch (e: Exception) {
            false
        }
    }

    override fun equals(other: Any?): Boolean {
        if (other is DossierLibrarySettings) {
            // Enum constants are single instances, so the identity check on organization acts the
            // same as equality.
            if (other.cachingLevel == cachingLevel && other.relatedContentStatus == relatedContentStatus && other.isGlobalSearchEnabled == isGlobalSearchEnabled && other.organization === organization) {
                return true
            }
        }
        return false
    }

    override fun hashCode(): Int {
        // Adds up the field hashes, so settings that are equal by the check above always produce
        // the same sum.
        return cachingLevel.hashCode() + relatedContentStatus.hashCode() + java.lang.Boolean.valueOf(isGlobalSearchEnabled).hashCode() + organization.hashCode()
    }

    companion object {
        /**
         * Built from an empty object, so every field takes its fallback: MEDIUM, CERTIFIED, BOTH
         * and false.
         */
        @JvmField
        val DEFAULT = DossierLibrarySettings(JSONObject("{}"))
    }
}
