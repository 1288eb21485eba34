/*
 * Holds one library group read from a JSON object (id, name, color and an ordered list of item
 * keys) and writes it back under the same field names through toJson. Name, color and the key list
 * can change after construction, while the id stays fixed. Equality compares all four fields, but
 * the hash uses only the id. The companion helpers test any id against fixed reserved ids.
 */
package com.ralrerix.android.dossier.model

import android.text.TextUtils
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DossierGroup(groupJson: JSONObject) {
    val id: String
    var name: String
    var color: String
    val itemKeys = mutableListOf<String>()


    init {
        // optString turns a missing key into an empty string, so id, name and color are never
        // null.
        this.id = groupJson.optString("id")
        this.name = groupJson.optString("name")
        this.color = groupJson.optString("color")

        val keys= groupJson.optJSONArray("itemKeys")
        // A missing or empty itemKeys array leaves the list empty, and each entry is read as a
        // string.
        if (keys != null && keys.length() != 0) {
            val keyCount = keys.length()

            for (i in 0 until keyCount) {
                this.itemKeys.add(keys.optString(i))
            }
        }
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val dst = JSONObject()
        dst.put("id", this.id)
        dst.put("name", this.name)
        dst.put("color", this.color)
        // The array is built from the current list, so keys added through addItemKey are written
        // out.
        dst.put("itemKeys", JSONArray(this.itemKeys))
        return dst
    }

    override fun equals(other: Any?): Boolean {
        if (other !is DossierGroup) {
            return false
        }

        // The key lists are compared in order, so the same keys in a different order make the
        // groups unequal.
        return id == other.id && name == other.name && color == other.color && itemKeys == other.itemKeys
    }

    override fun hashCode(): Int {
        // Based on id only, since equal groups always share an id and the other fields can change.
        return id.hashCode()
    }

    val isFavorites: Boolean
        get() = isFavorites(id)

    /**
     * Duplicates are not checked, so the same key can be stored twice.
     */
    fun addItemKey(itemKey: String) {
        this.itemKeys.add(itemKey)
    }

    companion object {

        @JvmStatic
        fun isAll(id: String?): Boolean {
            return TextUtils.equals("ALL", id)
        }

        @JvmStatic
        fun isFavorites(id: String?): Boolean {
            return TextUtils.equals("FAVORITES", id)
        }

        @JvmStatic
        fun isRecents(id: String?): Boolean {
            return TextUtils.equals("RECENTS", id)
        }
    }
}
