/*
 * Builds a comment from its server JSON by reading ids, text, creation date and an embedded
 * object, then turns the embedded filters, users and groups arrays into Mention ranges over the
 * message text. The constructor runs loadMentions, then removeMentionMarkers for messages, then
 * decorateMentions. That order matters because each later step edits the message and shifts the
 * offsets of mentions parsed earlier. All mentions live in one list tagged by type (users 1,
 * groups 2, filters 3) and come back sorted by start offset when read by type. Comments order by
 * creation date and count as equal by commentId.
 */
package com.ralrerix.android.collaboration;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.R;
import com.ralrerix.android.utils.logging.MstrLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Comparable
{
    /**
     * Source JSON: toString prints it and putValue writes into it.
     */
    private JSONObject json;
    private String message;
    private String topicId;
    private String userDssId;
    private String commentId;
    private Date date;
    private String authorName;
    private String shortName;
    private JSONObject embedded;
    /**
     * Every parsed mention of every type, in the order loadMentions reads its arrays: filters,
     * then users, then groups.
     */
    private ArrayList<Mention> mentions = new ArrayList();
    /**
     * While true, removeMentionMarkers returns at once and Mention.parse keeps the whole range,
     * including any leading @, as the mention text. The flag is package-visible, so other classes
     * in the package can change it.
     */
    static boolean skipMentionParse = true;

    public Comment(JSONObject json)
    {
        // Treats the JSON as a message, so markers are stripped whenever skipMentionParse allows.
        this(json, true);
    }

    public Comment(JSONObject json, boolean isMessage)
    {
        // With null JSON every field except mentions stays null and no mention step runs.
        if (json == null)
            return;
        this.json = json;
        json.toString();
        this.topicId = json.optString("topicId");
        this.message = json.optString("message");
        this.userDssId = json.optString("userDssId");
        this.commentId = json.optString("commentId");
        // A missing dateCreated falls back to the current time, so such comments sort as the
        // newest at load time.
        this.date = new Date(json.optLong("dateCreated", System.currentTimeMillis()));
        this.embedded = json.optJSONObject("embedded");
        this.authorName = json.optString("commentAuthorName");
        this.shortName = json.optString("commentShortName");
        // Offsets are parsed against the raw server text, before any marker removal or icon
        // insertion.
        loadMentions(this.embedded);
        if (isMessage)
            removeMentionMarkers();
        decorateMentions();
    }

    // Inserts the filter icon text before each filter mention and shifts the later mentions.
    private void decorateMentions() {
        if ((this.mentions == null) || (this.mentions.size() == 0))
            return;
        String str = getMessage();
        int i = this.mentions.size();
        String filter_filled_icon_text = MstrApplication.getInstance().getAppContext().getResources().getString(R.string.filter_filled_icon_text);
        // Filters come first in the list because loadMentions adds them first. Each insertion
        // moves every other mention that starts at or after k, so later filters in the loop
        // already see updated offsets. Every shift is by 1, so offsets stay aligned only when the
        // icon text is one character long. Example: a filter at 5..9 and a user mention at 12..15
        // become 5..10 and 13..16.
        for (int j = 0; j < i; j++) {
            Mention m = this.mentions.get(j);
            if (!m.isFilter())
                continue;
            int k = m.getStartOffset();
            StringBuilder locStr = new StringBuilder(str);
            locStr.insert(k, filter_filled_icon_text);
            str = locStr.toString();

            // The filter keeps its start, so the inserted icon becomes part of its own range.
            m.shiftEnd(1);

            for (int shiftIndex = 0; shiftIndex < i; shiftIndex++) {
                Mention m2 = this.mentions.get(shiftIndex);
                if ((shiftIndex != j) && (m2.getStartOffset() >= k))
                    m2.shift(1, false);
            }
        }
        // The message is written back once, after all insertions.
        setMessage(str);
    }

    private void removeMentionMarkers() {
        if (skipMentionParse)
            return;
        ArrayList<Mention> mentions = getAllMentions();
        ArrayList<String> buffer = new ArrayList();
        int i;
        // Mention texts are captured from the untouched message first, because the second loop
        // rewrites the message as it goes.
        for (i = 0; i < mentions.size(); i++) {
            Mention mention = mentions.get(i);
            int start = mention.getStartOffset();
            int end = mention.getEndOffset();
            buffer.add(this.message.substring(start, end + 1));
        }
        i = 0;
        for (int j = 0; j < mentions.size(); j++) {
            Mention mention = mentions.get(j);
            String text = buffer.get(j);

            if (!text.contains("@"))
                continue;

            // i counts markers already removed ahead of this mention. movingTagged true moves only
            // the start, and the end then drops by i plus one for this mention's own @.
            if (mention.getStartOffset() != 0) {
                mention.shift(-i, true);
                mention.shiftEnd(-(i + 1));
            } else {
                mention.shiftEnd(-1);
            }
            // After shifting, the start points at the @ in the current text, and that single
            // character is cut out.
            int index = mention.getStartOffset();
            String left = this.message.substring(0, index);
            String right;
            if (index + 1 < this.message.length())
                right = this.message.substring(index + 1, this.message.length());
            else
                right = "";
            this.message = (left + right);

            i++;
        }
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public String getCommentId() {
        return this.commentId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Orders by creation date, and a null argument sorts before this comment.
     */
    @Override
    public int compareTo(Object object) {
        if (object == null) {
            return 1;
        }
        Comment comment = (Comment)object;
        return this.date.compareTo(comment.getDate());
    }

    public Date getDate() { return this.date; }

    /**
     * Filters are type 3, returned sorted by start offset.
     */
    public ArrayList<Mention> getFilters() {
        return getMentionsOfType(3);
    }

    /**
     * Because optString yields an empty string for a missing key, commentId is null only for a
     * comment built from null JSON. Two such comments compare equal, and otherwise the ids must be
     * equal.
     */
    @Override
    public boolean equals(Object object) {
        Comment comment = (Comment)object;
        if (comment == null)
            return false;
        if ((this.commentId == null) && (comment.commentId == null))
            return true;
        if ((comment.commentId != null) && 
            (this.commentId != null) & comment.commentId.equals(this.commentId)) {
            return true;
        }
        return false;
    }

    public String getMessage() {
        return this.message;
    }
    /**
     * Reads embedded.page. Returns null when embedded or page is absent, and an empty string when
     * page lacks the key.
     */
    public String getPageKey() {
        if (this.embedded == null)
            return null;
        JSONObject pageObject = this.embedded.optJSONObject("page");
        if (pageObject != null) {
            return pageObject.optString("key");
        }
        return null;
    }

    public String getPageName() {
        if (this.embedded == null)
            return null;
        JSONObject pageObject = this.embedded.optJSONObject("page");
        if (pageObject != null) {
            return pageObject.optString("name");
        }
        return null;
    }

    public String getTopicId() {
        return this.topicId;
    }

    public String getUserDssId() { return this.userDssId; }

    /**
     * Users and groups merged and sorted by start offset, with filters left out.
     */
    public ArrayList<Mention> getAllMentions() {
        ArrayList<Mention> mentions = getMentionsOfType(1);
        ArrayList<Mention> groups = getMentionsOfType(2);

        ArrayList mentionList = new ArrayList();
        mentionList.addAll(mentions);
        mentionList.addAll(groups);
        Collections.sort(mentionList);
        return mentionList;
    }

    /**
     * getAllMentions always returns a list, so this is true only when at least one user or group
     * mention parsed.
     */
    public boolean hasMentions() {
        ArrayList<Mention> mentions = getAllMentions();
        return (mentions != null) && (mentions.size() > 0);
    }

    @Override
    public String toString()
    {
        // String.valueOf gives the text "null" for a comment built from null JSON.
        return String.valueOf(this.json);
    }

    public void setAuthorName(String userName) {
        this.authorName = userName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getShortName() {
        return this.shortName;
    }

    /**
     * The order filters, users, groups fixes the list order that decorateMentions walks. The list
     * is not cleared, so a second call appends the same mentions again.
     */
    public void loadMentions(JSONObject embedded) {
        if (embedded == null) {
            return;
        }
        JSONArray filters = embedded.optJSONArray("filters");
        parseMentions(filters, 3);
        JSONArray tagged_users = embedded.optJSONArray("users");
        parseMentions(tagged_users, 1);
        JSONArray tagged_groups = embedded.optJSONArray("groups");
        parseMentions(tagged_groups, 2);
    }

    /**
     * Items that are not JSON objects throw JSONException and are logged and skipped. Items that
     * Mention.parse rejects are skipped silently.
     */
    private void parseMentions(JSONArray jsonArray, int type) {
        if (jsonArray == null)
            return;
        int num_items = jsonArray.length();
        for (int i = 0; i < num_items; i++)
            try {
                JSONObject item = jsonArray.getJSONObject(i);
                Mention mention = Comment.Mention.parse(item, this.message, type);
                if (mention == null)
                    continue;
                this.mentions.add(mention);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
    }

    /**
     * Builds a new list on each call, so sorting it leaves the stored mentions order untouched.
     */
    public ArrayList<Mention> getMentionsOfType(int type)
    {
        ArrayList subset = new ArrayList();
        int num_mentions = this.mentions.size();
        for (int i = 0; i < num_mentions; i++) {
            Mention mention = this.mentions.get(i);
            if (mention.getType() == type) {
                subset.add(this.mentions.get(i));
            }
        }
        Collections.sort(subset);
        return subset;
    }

    /**
     * Changes only the stored JSON. Parsed fields such as message keep their values.
     */
    public synchronized void putValue(String name, String value) {
        if (this.json != null)
            try {
                this.json.put(name, value);
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
    }

    /**
     * A typed span of the message with inclusive start and end offsets, plus the JSON it came
     * from.
     */
    public static class Mention implements Comparable
    {
        private JSONObject json;
        private String text;
        private String definition;
        private int startOffset;
        private int type = -1;

        private int endOffset;

        public Mention(JSONObject mentionObject, String definition, String text, int startOffset, int endOffset, int type)
        {
            this.json = mentionObject;
            this.type = type;
            this.definition = definition;
            this.text = text;
            this.startOffset = startOffset;
            this.endOffset = endOffset;
        }

        public static Mention parse(JSONObject mentionObject, String htmlString, int type)
        {
            if ((mentionObject == null) || (htmlString == null))
                return null;
            String definition = mentionObject.optString("defn", "");
            int startOffset = mentionObject.optInt("startOffset", -1);
            int endOffset = mentionObject.optInt("endOffset", -1);

            if ((startOffset < 0) || (endOffset < 0))
                return null;
            if ((startOffset >= htmlString.length()) || (endOffset >= htmlString.length()))
                return null;
            boolean hasAtSymbol = htmlString.substring(startOffset, endOffset + 1).contains("@");
            String text;
            if ((definition == null) || (startOffset == -1) || (endOffset == -1)) {
                return null;
            }
            if ((Comment.skipMentionParse) || (!hasAtSymbol))
                text = htmlString.substring(startOffset, endOffset + 1);
            else {
                text = htmlString.substring(startOffset + 1, endOffset + 1);
            }
            return new Mention(mentionObject, definition, text, startOffset, endOffset, type);
        }

        /**
         * The end is recomputed from the text length as start plus length minus one. A group moved
         * with movingTagged true gets start plus length instead. Example: text "ann" moved to 7
         * ends at 9, or at 10 for a group moved through moveTo.
         */
        public void reposition(int start, boolean movingTagged) {
            this.startOffset = start;
            this.endOffset = (this.startOffset + this.text.length() + (!isGroup() ? -1 : movingTagged ? 0 : -1));
        }

        public JSONObject getJson()
        {
            return this.json;
        }

        /**
         * Compares start offsets only, so two mentions at the same start compare as 0 whatever
         * their type. Non-Mention arguments sort before this one.
         */
        @Override
        public int compareTo(Object object) {
            if (!(object instanceof Mention))
                return 1;
            Mention mention = (Mention)object;
            if (this.startOffset < mention.getStartOffset()) {
                return -1;
            }
            return this.startOffset == mention.getStartOffset() ? 0 : 1;
        }

        public String getText()
        {
            return this.text;
        }

        public int getStartOffset() {
            return this.startOffset;
        }

        public String getDefinition() {
            return this.definition;
        }

        public boolean isFilter() {
            return this.type == 3;
        }

        public boolean isGroup() {
            return this.type == 2;
        }

        /**
         * Carries only the current offsets and definition. Text and type are not written.
         */
        public JSONObject toJson() {
            JSONObject result = new JSONObject();
            try {
                result.put("startOffset", getStartOffset());
                result.put("endOffset", getEndOffset());
                result.put("defn", getDefinition());
            } catch (JSONException e) {
                MstrLog.ignoreThrowable(e);
            }
            return result;
        }

        public void moveTo(int start) {
            reposition(start, true);
        }

        public void shiftEnd(int move) {
            this.endOffset += move;
        }

        public int getEndOffset() {
            return this.endOffset;
        }

        /**
         * With movingTagged true only the start moves. Otherwise the whole range shifts.
         */
        public void shift(int move, boolean movingTagged) {
            this.startOffset += move;
            if (!movingTagged)
                this.endOffset += move;
        }

        /**
         * The start position itself is excluded and the end is included: for range 3..6, positions
         * 4 to 6 count.
         */
        public boolean containsOffset(int position) {
            return (position > this.startOffset) && (position <= this.endOffset);
        }
        public int getType() {
            return this.type;
        }
    }
}
