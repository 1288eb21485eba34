package com.ralrerix.android.utils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.config.Project;
import com.ralrerix.android.infrastructure.RequestHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubscriptionChecks {

    /**
     * True when the document is cached by did and st. With checkCacheMatch, it is also true when
     * the matching list item is cached by sub_id and st. A null subscription or project gives
     * false.
     */
    public static boolean checkDeviceStatus(JSONObject subscription, Project project, boolean checkCacheMatch) {
        final String did = subscription != null ? subscription.optString("did") : null;

        if (did == null || project == null) {
            return false;
        }

        boolean status = RequestHelper.isDocumentCached(project,
                did,
                subscription.optInt("st"),
                true);

        if (checkCacheMatch) {
            // Looked up even when status is already true. In that case the short-circuit skips
            // only checkSubscription.
            JSONObject curItem = findItemByDid(did, project);

            status = status || checkSubscription(curItem, project);
        }

        return status;
    }

    /**
     * A missing st reads as 0 through optInt.
     */
    public static boolean checkSubscription(JSONObject subscription, Project project) {
        if (subscription == null) {
            return false;
        }

        /* ignore DID and only check sub_id and st match */
        return RequestHelper.isSubscriptionCached(project,
                subscription.optString("sub_id"),
                subscription.optInt("st"),
                true);
    }

    /**
     * Returns the first list item whose did, projectID, hostUrl, iServer and iServerPort all equal
     * the project's values, or null. project must be non-null once a did is given and the list has
     * items.
     */
    public static JSONObject findItemByDid(String did, Project project) {
        if (did == null) {
            return null;
        }

        JSONObject itemList = MstrApplication.getInstance().getSubscriptionList();

        JSONArray items = itemList != null ? itemList.optJSONArray("items") : null;

        if (items != null && items.length() > 0) {

            for (int j = 0; j < items.length(); j++) {
                JSONObject curItem = items.optJSONObject(j);

                if (curItem != null) {
                    String curDid = curItem.optString("did", "");

                    if (curDid.equals(did)) {
                        String projectId = curItem.optString("projectID", "");
                        String hostUrl = curItem.optString("hostUrl", "");
                        String iServer = curItem.optString("iServer", "");
                        // A missing port reads as 0, so such an item only matches a project whose
                        // session port is 0.
                        int iServerPort = curItem.optInt("iServerPort", 0);

                        if (projectId.equals(project.getProjectId()) &&
                                hostUrl.equals(project.getServerName()) &&
                                iServer.equals(project.getSessionName()) &&
                                iServerPort == project.getSessionPort()) {
                            return curItem;
                        }
                    }
                }
            }
        }

        return null;
    }
}
