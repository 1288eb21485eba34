/*
 * Reads an overall notification time and per-topic times from JSON of the form described below,
 * using the built-in defaultJson when null is passed in. A missing time, or a value optLong cannot
 * read, falls back to the current time. getTopicTime looks up the stored topic dates.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.utils.JsonUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

// Reads { "notifications": <time>, "topics": { <topic id>: <time>, ... } }
public class TopicNotifications {

    // Dates are in milliseconds from 1970 epoch
    private Date notificationTime;
    private HashMap<String, Date> topicTimes;

    /**
     * Parsed again each time the constructor runs.
     */
    String defaultJson = "{ \"notifications\": 1486629428153, \"topics\": { \"57feac5259a67078b83f52de\": 1484861788883, \"57fd378159a67078b83f52ce\": 1485463157664, \"5806950159a67078b83f530f\": 1482956174022}}";

    public TopicNotifications(JSONObject json) {
        JSONObject j = null;
        try {
            j = JsonUtils.parseJson(defaultJson);
        } catch (JSONException ignore) {
            // the default stays null
        }
        // The map exists before any parsing, so getTopicTime never meets a null map even when no
        // JSON can be read.
        if (topicTimes == null) {
            topicTimes = new HashMap<String, Date>();
        }
        if (json == null) {
            json = j;
        }
        if (json != null) {
            // Default time is now in milliseconds from 1970 epoch
            notificationTime = new Date(json.optLong("notifications", System.currentTimeMillis()));
            JSONObject topics = json.optJSONObject("topics");
            // Without a topics object, the constructor returns with notificationTime set and the
            // topic map empty.
            if (topics == null) {
                return;
            }
            Iterator<String> keys = topics.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Date date = new Date(topics.optLong(key, System.currentTimeMillis()));
                topicTimes.put(key, date);
            }
        }
    }

    public Date getNotificationTime() {
        return notificationTime;
    }

    /**
     * Returns null for a topic id that was not in the JSON.
     */
    public Date getTopicTime(String topicId) {
        if (topicTimes.containsKey(topicId)) {
            return topicTimes.get(topicId);
        }
        return null;
    }
}
