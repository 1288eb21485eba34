/*
 * Reads an invitation from server JSON: sender, name, resource id, invitation id, an embedded
 * message, and an optional bookmark list with an examined flag. After construction, only the
 * examined flag can change, through setExamined.
 */
package com.ralrerix.android.collaboration;

import com.ralrerix.android.dossier.model.EmbeddedBookmark;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Invitation
{
    private JSONObject embedded;
    private String message;
    private String senderUserId;
    private String invitationId;
    private String name;
    private String resourceId;
    private List<EmbeddedBookmark> bookmarks;
    private boolean examined;
    private boolean hasBookmarkList;

    public Invitation(JSONObject invite)
    {
        this.bookmarks = new ArrayList();

        this.examined = false;
        this.hasBookmarkList = false;

        // With null JSON the bookmark list is empty, both flags are false, and every string is
        // null.
        if (invite == null) {
            return;
        }
        this.senderUserId = invite.optString("senderUserId");
        this.name = invite.optString("name");
        this.resourceId = invite.optString("resourceId");
        this.invitationId = invite.optString("invitationId");
        invite.optInt("numUsers");

        this.embedded = invite.optJSONObject("embedded");
        if (this.embedded != null) {
            this.message = this.embedded.optString("ebdMsg");
            JSONArray items = this.embedded.optJSONArray("ebdBookmarks");
            // Without bookmarks, hasBookmarkList and examined both stay false whatever
            // ebdBmsExamined holds, while the message is already set.
            if ((items == null) || (items.length() == 0))
                return;
            this.hasBookmarkList = true;
            this.examined = this.embedded.optBoolean("ebdBmsExamined");
            for (int i = 0; i < items.length(); i++)
                this.bookmarks.add(new EmbeddedBookmark(items.optJSONObject(i)));
        }
    }

    /**
     * Returns the stored list itself, so callers share it.
     */
    public List<EmbeddedBookmark> getBookmarks() {
        return this.bookmarks;
    }
    public JSONObject getEmbedded() {
        return this.embedded;
    }
    public String getMessage() {
        return this.message;
    }

    public String getInvitationId() {
        return this.invitationId;
    }

    public String getName() {
        return this.name;
    }

    public String getResourceId() {
        return this.resourceId;
    }

    public String getSenderUserId() {
        return this.senderUserId;
    }

    public boolean isExamined() {
        return this.examined;
    }
    public boolean hasBookmarkList() {
        return this.hasBookmarkList;
    }
    public void setExamined(boolean b) {
        this.examined = b;
    }
}
