/*
 * Supplies six authentication choices and marks three of them as not using a username and
 * password.
 */
package com.ralrerix.android.ui.view.setting;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;

import com.ralrerix.android.data.task.Choice;
import com.ralrerix.android.resources.StringResourceIds;
import com.ralrerix.android.ui.adapter.SimpleTextAdapter;

import java.util.ArrayList;
import java.util.List;

public class ProjectAuthentication extends AuthenticationSetting {

    public ProjectAuthentication(Context context) {
        super(context);
    }

    public ProjectAuthentication(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected boolean isItemEnabled(int position) {
        // Maps the position back to its choice id. Ids 2, 64 and 5 leave the credential rows
        // cleared and disabled, and every other id enables them. Example: position 1 holds id 2,
        // so it returns false.
        int id = adapter.getItem(position).getId();
        switch (id) {
            case 2: // Windows
            case 64: // Trusted
            case 5: // Badge
                return false;
            default:
                return true;
        }
    }

    @Override
    protected ArrayAdapter<Choice> createAdapter(Context context) {
        // The order here fixes spinner positions, while the ids are what bind matches against the
        // stored mode and what save writes back. Reordering changes only positions; changing an id
        // changes what is stored.
        List<Choice> items = new ArrayList<Choice>();
        items.add(new Choice(1, context.getString(StringResourceIds.STANDARD)));
        items.add(new Choice(2, context.getString(StringResourceIds.WINDOWS)));
        items.add(new Choice(16, context.getString(StringResourceIds.LDAP)));
        items.add(new Choice(32, context.getString(StringResourceIds.DATABASE)));
        items.add(new Choice(64, context.getString(StringResourceIds.TRUSTED)));
        items.add(new Choice(5, context.getString(StringResourceIds.BADGE_APP_NAME)));
        return new SimpleTextAdapter<Choice>(context, items);
    }
}
