/*
 * Extends User into a group whose members can be loaded later. loadGroupFromJson records the
 * group's own fields and only the size of its "members" array. loadMembers or setMembers later
 * fill the member list, link each member back to this group and mark the group loaded.
 * getTotalMemberCount reports the loaded members when there are any and otherwise the recorded
 * count.
 */
package com.ralrerix.android.dossier.model;

import com.ralrerix.android.utils.logging.MstrLog;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserGroup extends User
{
    @SerializedName("members")
    private ArrayList<User> members;

    private int memberCount = 0;
    private boolean loaded = false;

    public UserGroup(String userId)
    {
        super(userId);
    }

    public void loadGroupFromJson(JSONObject jsonObject)
    {
        // Reads "abbreviation" and "name", unlike User.loadFromJson. Any previously loaded members
        // are dropped, but the loaded flag is left as it was.
        this.userId = jsonObject.optString("id");
        this.abbreviation = jsonObject.optString("abbreviation");
        this.fullName = jsonObject.optString("name");
        JSONArray members = jsonObject.optJSONArray("members");
        this.memberCount = members == null ? 0 : members.length();
        this.members = null;
    }

    public void loadMembers(JSONArray usersJson)
    {
        try
        {
            if (usersJson != null && usersJson.length() > 0)
            {
                Gson converter = new Gson();
                if (members == null)
                {
                    members = new ArrayList<User>(usersJson.length());
                }
                for (int i = 0; i < usersJson.length(); ++i)
                {
                    JSONObject userJson = usersJson.getJSONObject(i);
                    // Anonymous subclass keeps the generic User type for deserialization.
                    TypeToken<User> holder = new TypeToken<User>()
                    {
                    };
                    User user = converter.fromJson(userJson.toString(), holder.getType());
                    if (user != null)
                    {
                        user.setGroup(this);
                        members.add(user);
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // Just skip
            MstrLog.ignoreThrowable(e);
        }
        loaded = true;
    }

    public int getMemberCount()
    {
        return members == null ? 0 : members.size();
    }

    public int getTotalMemberCount()
    {
        // For example, a group recorded with 4 members and none loaded reports 4; after 3 members
        // are loaded it reports 3.
        return members != null && members.size() > 0 ? members.size() : memberCount;
    }

    public ArrayList<User> getMembers()
    {
        return members;
    }

    public boolean isLoaded()
    {
        return loaded;
    }

    public void setMembers(ArrayList<User> members)
    {
        this.members = members;
        attachMembers();
        loaded = true;
    }

    public void attachMembers()
    {
        if (members == null)
        {
            return;
        }

        for (User user : members)
        {
            user.setGroup(this);
        }
    }

    public void setMemberCount(int memberCount)
    {
        this.memberCount = memberCount;
    }

}
