/*
 * Builds the JSON body for a notification that sends a comment to a list of users, and posts it
 * through sendEmail. The primary constructor produces a plain subject-and-content message. The
 * secondary constructor supplies a tokens map, so the body carries a "share_bookmark" template
 * instead. The body is regenerated from the fields on every read of requestJson, so nothing is
 * cached between calls.
 */
package com.ralrerix.android.request

import com.ralrerix.android.dossier.model.User
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call

class CommentRequest(private val subject: String?,
                     private val content: String?,
                     private val items: List<User>?, private val isHtml: Boolean) :
        BaseRequestTask() {
    /**
     * Set only by the secondary constructor, after the primary constructor has run. It stays null
     * for plain subject/content messages, which selects that branch in requestJson.
     */
    private var tokens: Map<String, Any>? = null

    constructor(
            items: List<User>?, tokens: Map<String, Any>, isHtml: Boolean) : this(null, null, items, isHtml) {
        this.tokens = tokens
    }

    /**
     * A fresh body is built on each call, because requestBody and requestJson are computed getters
     * over the constructor values.
     */
    override fun createCall(sessionID: String): Call<ResponseBody> {
        val retrofit = buildRetrofit(projectInfo)
        val service = retrofit.create(MstrRestApi::class.java)
        return service.sendEmail(buildHeaders(sessionID), requestBody)
    }

    val requestBody: RequestBody
        get() = RequestBody.create(MediaType.parse("application/json"), requestJson)

    val requestJson: String
        get() {
            // With no recipients the body is an empty string rather than a JSON object, so a
            // userIds list is never sent empty.
            if (items == null || items.isEmpty()) {
                return ""
            }

            val jsonObj = JSONObject()
            try {
                // An empty tokens map is treated like no map and falls back to subject and
                // content; in the secondary-constructor case those are null.
                if (tokens == null || tokens!!.isEmpty()) {
                    jsonObj.put(SUBJECT_KEY, subject)
                    jsonObj.put(CONTENT_KEY, content)
                } else {
                    // Example: tokens {senderName: "X"}, isHtml false and two users with ids "a"
                    // and "b" give
                    // {"template":{"tokens":{"senderName":"X"},"templateName":"share_bookmark"},"notificationType":"DOSSIER_COMMENT","isHTML":false,"userIds":["a","b"]}.
                    val templateObj = JSONObject()

                    val tokensObj = JSONObject()
                    for ((key, value) in tokens!!) {
                        tokensObj.put(key, value)
                    }

                    templateObj.put(TOKENS_KEY, tokensObj)
                    jsonObj.put(TEMPLATE_KEY, templateObj)

                    templateObj.put(TEMPLATE_NAME_KEY, "share_bookmark")
                }
                jsonObj.put(NOTIFICATION_TYPE_KEY, COMMENT_TYPE)
                jsonObj.put(IS_HTML_KEY, isHtml)

                val idsArray = JSONArray()
                for (user in items) {
                    idsArray.put(user.userId)
                }
                jsonObj.put(USER_IDS_KEY, idsArray)

            } catch (e: JSONException) {
                // A JSONException is only logged, and whatever fields were put before the failure
                // are still returned as the body.
                e.printStackTrace()
            }

            return jsonObj.toString()
        }

    companion object {
        // Complete JSON request:
        //  /**
        //   *  Struct for storing user IDs
        //   *  "userIds": [
        //   *    "string"
        //   *  ],

        //   *  Template (NULL or Subject + Content).
        //   *  "template": {
        //   *    "tokens": {
        //   *      "property1": "string",
        //   *      "property2": "string"
        //   *    },
        //   *    "templateName": "string"
        //   *  },

        //   *  "notificationType": "DOSSIER_COMMENT",

        //   *  Determine if the message body is in HTML format or not
        //   *  "isHTML": true

        //   *  Subject and content no longer needed for predefined template
        //   *  "subject": "string",
        //   *  "content": "string"
        //  */

        private val COMMENT_TYPE = "DOSSIER_COMMENT"

        private val SUBJECT_KEY = "subject"
        private val CONTENT_KEY = "content"
        private val TOKENS_KEY = "tokens"
        private val TEMPLATE_KEY = "template"
        private val TEMPLATE_NAME_KEY = "templateName"
        private val NOTIFICATION_TYPE_KEY = "notificationType"
        private val IS_HTML_KEY = "isHTML"
        private val USER_IDS_KEY = "userIds"

        /**
         * Public read-only accessors for the token key names; the backing strings stay private to
         * the companion.
         */
        val senderNameKey: String
            get() = SENDER_NAME_KEY

        val dossierNameKey: String
            get() = DOSSIER_NAME_KEY

        val hasBookmarkKey: String
            get() = HAS_BOOKMARK_KEY

        val multipleBookmarksKey: String
            get() = MULTIPLE_BOOKMARKS_KEY

        val shareLinkKey: String
            get() = SHARE_LINK_KEY

        val mobileLinkKey: String
            get() = MOBILE_LINK_KEY

        private val SENDER_NAME_KEY = "senderName"
        private val DOSSIER_NAME_KEY = "dossierName"
        private val HAS_BOOKMARK_KEY = "hasBookmark"
        private val MULTIPLE_BOOKMARKS_KEY = "multipleBookmarks"
        private val SHARE_LINK_KEY = "shareLink"
        private val MOBILE_LINK_KEY = "mobileLink"

        val msgKey: String
            get() = MSG_KEY

        private val MSG_KEY = "msg"
    }
}
