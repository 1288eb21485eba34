/*
 * Represents a user account, read either by loadFromJson through org.json or by Gson through the
 * @SerializedName annotations, which also accept the alternate field names. Display helpers give a
 * guest-aware display name, a short name, and one- or two-letter initials. The initials are cached
 * until the full name changes. isSameUser and hashCode rest on the user id alone, while equals
 * also compares group, abbreviation, full name and profile image. toJson writes the same field
 * names that loadFromJson reads.
 */
package com.ralrerix.android.dossier.model;

import android.text.TextUtils;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.utils.logging.MstrLog;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class User
{
    @SerializedName("id")
    protected String userId;

    @SerializedName(alternate = "username", value = "abbreviation")
    protected String abbreviation;

    @SerializedName(alternate = "fullName", value = "name")
    protected String fullName;

    @SerializedName(alternate = "iconPath", value = "profileImage")
    protected String profileImage;

    @SerializedName("metadataUser")
    protected boolean metadataUser = true;

    @SerializedName("initials")
    protected String initials = null;

    private boolean guest = false;

    /**
     * Holds server-supplied or computed initials. Null means none are known yet, so getInitials
     * computes them.
     */
    String cachedInitials = null;

    UserGroup group;

    public User(String userId)
    {
        this.userId = userId;
    }

    /**
     * Missing "id", "username", "fullName" and "profileImage" become empty strings through
     * optString, not null. A profile image read as the literal text "null" is turned into a real
     * null.
     */
    public void loadFromJson(JSONObject jsonObject)
    {
        this.userId = jsonObject.optString("id");
        this.abbreviation = jsonObject.optString("username");
        this.fullName = jsonObject.optString("fullName");
        this.profileImage = jsonObject.optString("profileImage");
        if ("null".equals(profileImage))
        {
            this.profileImage = null;
        }
        // When the object does not say whether the user is a guest, the server's guest-allowed
        // setting decides.
        if (jsonObject.has("guest"))
        {
            this.guest = jsonObject.optBoolean("guest");
        }
        else
        {
            this.guest = MstrApplication.getInstance().getServerInfo().isGuestAllowed();
        }

        // metadataUser and initials keep their current values when their keys are missing.
        this.metadataUser = jsonObject.optBoolean("metadataUser", metadataUser);
        this.initials = jsonObject.optString("initials", initials);
        // Server-supplied initials seed the cache, so getInitials returns them without computing
        // anything.
        this.cachedInitials = this.initials;
        @SuppressWarnings("unused")
        String defaultEmailAddress = jsonObject.optString("defaultEmailAddress", (abbreviation == null) ? "" : abbreviation + EMAIL_SUFFIX);
    }

    public String getUserId()
    {
        return userId;
    }

    public String getAbbreviation()
    {
        return abbreviation;
    }

    public String getDisplayName()
    {
        if (guest)
        {
            return MstrApplication.getInstance().getResources().getString(StringResourceIds.GUEST);
        }

        return fullName;
    }

    /**
     * With a comma, the part after the first comma is returned, so "Last, First" gives "First".
     * Otherwise the first space-separated word is returned, so "First Last" gives "First". Null or
     * blank names are returned as they are.
     */
    public String getShortName()
    {
        String name = fullName == null ? null : fullName.trim();
        if (name != null && name.length() > 0)
        {
            String[] fullNameArray = name.split("\\s*,\\s*");
            if (fullNameArray.length < 2)
            {
                return name.split("\\s* \\s*")[0];
            }
            return fullNameArray[1];
        }
        return fullName;
    }

    /**
     * Falls back to the abbreviation when the full name yields nothing. An empty result is cached
     * too, because only null triggers recomputation.
     */
    public String getInitials()
    {
        if (cachedInitials != null)
        {
            return cachedInitials;
        }

        cachedInitials = computeInitials(fullName);

        if (TextUtils.isEmpty(cachedInitials))
        {
            cachedInitials = computeInitials(abbreviation);
        }

        return cachedInitials;
    }

    /**
     * A comma split is tried first, then a space split, and only the first two parts count. "Last,
     * First" gives "LF", "A B C" gives "AB", a single word "first" gives "F", and null or blank
     * input gives an empty string.
     */
    public static String computeInitials(String originalName)
    {
        StringBuilder sb = new StringBuilder("");
        String name = originalName == null ? null : originalName.trim();
        if (name != null && name.length() > 0)
        {
            String[] fullNameArray = name.split("\\s*,\\s*");
            if (fullNameArray.length < 2)
            {
                fullNameArray = name.split("\\s* \\s*");
            }
            if (fullNameArray.length >= 2)
            {
                if (fullNameArray[0].length() > 0)
                {
                    sb.append(fullNameArray[0].substring(0, 1).toUpperCase());
                }

                if (fullNameArray[1].length() > 0)
                {
                    sb.append(fullNameArray[1].substring(0, 1).toUpperCase());
                }
            }
            else
            {
                sb.append(name.substring(0, 1).toUpperCase());
            }
        }

        return sb.toString();
    }

    public String getProfileImage()
    {
        return profileImage;
    }

    public boolean isGuest()
    {
        return guest;
    }

    public boolean isMetadataUser()
    {
        return metadataUser;
    }

    public UserGroup getGroup()
    {
        return group;
    }

    public void setAbbreviation(String abbreviation)
    {
        this.abbreviation = abbreviation;
    }

    public void setProfileImage(String profileImage)
    {
        this.profileImage = profileImage;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
        // Clearing the cache makes getInitials recompute from the new name.
        this.cachedInitials = null;
    }

    public void setGroup(UserGroup group)
    {
        this.group = group;
    }

    public void setGuest(boolean guest)
    {
        this.guest = guest;
    }

    private boolean equalStrings(String a, String b)
    {
        return (a == b) || (a != null && a.equals(b));
    }

    public boolean isSameUser(User that)
    {
        if (that == null)
        {
            return false;
        }

        if (this == that)
        {
            return true;
        }

        // Two users whose ids are both null count as the same user.
        return equalStrings(userId, that.getUserId());
    }

    @Override
    public boolean equals(Object thatObject)
    {
        if (thatObject == null)
        {
            return false;
        }

        if (this == thatObject)
        {
            return true;
        }

        if (!(thatObject instanceof User))
        {
            return false;
        }

        User that = (User) thatObject;
        // The group is compared by reference, so equal users must share the same group instance.
        return isSameUser(that) && this.group == that.group && equalStrings(this.abbreviation, that.getAbbreviation()) && equalStrings(this.fullName, that.fullName) && equalStrings(this.profileImage, that.getProfileImage());
    }

    @Override
    public int hashCode()
    {
        // Hashes only the id, which is consistent with equals, since equal users always share an
        // id.
        return userId == null ? 0 : userId.hashCode();
    }

    /**
     * Built through the setters. setFullName clears the copy's cached initials, so the clone
     * computes its initials from the name rather than reusing cached ones.
     */
    @Override
    public User clone()
    {
        User user = new User(this.userId);
        user.setAbbreviation(this.abbreviation);
        user.setFullName(this.fullName);
        user.setProfileImage(this.profileImage);
        user.setGroup(this.group);
        user.setGuest(this.guest);
        user.metadataUser = metadataUser;
        user.initials = initials;
        return user;
    }

    /**
     * Null or empty string fields are left out, while guest, metadataUser and initials are always
     * written. Returns null if a JSONException occurs.
     */
    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        try
        {
            if (userId != null && !userId.isEmpty())
            {
                json.put("id", userId);
            }
            if (abbreviation != null && !abbreviation.isEmpty())
            {
                json.put("username", abbreviation);
            }
            if (profileImage != null && !profileImage.isEmpty())
            {
                json.put("profileImage", profileImage);
            }
            if (fullName != null && !fullName.isEmpty())
            {
                json.put("fullName", fullName);
            }
            json.put("guest", guest);
            json.put("metadataUser", metadataUser);
            json.put("initials", initials);
            return json;
        }
        catch (JSONException e)
        {
            MstrLog.ignoreThrowable(e);
            return null;
        }
    }

    private static final String EMAIL_SUFFIX = "@mail.example";
}
