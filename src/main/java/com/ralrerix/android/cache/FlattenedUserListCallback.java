/*
 * Handles the collaboration service's reply to a flattened user list request for one group. A
 * reply of type flattenedUserList is parsed by SessionUtils, and its members are stored on the
 * group only when the returned group id equals the requested one. Any other reply, including a
 * null one, is dropped without calling the listener.
 */
package com.ralrerix.android.cache;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

import com.ralrerix.android.collaboration.CollaborationClient;
import com.ralrerix.android.dossier.model.User;
import com.ralrerix.android.dossier.model.UserGroup;
import com.ralrerix.android.keyboard.UiThread;

class FlattenedUserListCallback implements CollaborationClient.ResponseCallback {
    final UserGroup group;
    final String groupId;
    final SessionUtils sessionUtils;
    final SessionUtils.UserLoadListener listener;

    FlattenedUserListCallback(SessionUtils sessionUtils, String groupId, UserGroup group, SessionUtils.UserLoadListener listener) {
        this.sessionUtils = sessionUtils;
        this.groupId = groupId;
        this.group = group;
        this.listener = listener;
    }

    @Override
    public void onResponse(boolean success, JSONObject response) {
        String type = response == null ? null : response.optString("type");
        if ("flattenedUserList".equals(type)) {
            Map.Entry<String, ArrayList<User>> entry = sessionUtils.parseFlattenedUserList(response);
            if (entry != null) {
                if (entry.getKey().equals(this.groupId)) {
                    // If the resulting group ID and the original groupId are different, discard the response.
                    this.group.setMembers(entry.getValue());
                }
            }
            // Posted even when parsing failed or the ids differed, so the listener still gets the
            // group with whatever members it already had.
            UiThread.runOnUiThread(new UserListNotifier(this));
        }
    }
}
