/*
 * Supplies three authentication choices, of which only the one with id 1 takes no username and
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

public class ServerAuthentication extends AuthenticationSetting {

    public ServerAuthentication(Context context) {
        super(context);
    }

    public ServerAuthentication(Context context, AttributeSet set) {
        super(context, set);
    }

    @Override
    protected boolean isItemEnabled(int position) {
        // Looks up the id at the position: id 1 returns false, and ids 2 and 3 return true. These
        // ids are separate from those of ProjectAuthentication even where labels match; the
        // Windows label has id 3 here and 2 there.
        int id = adapter.getItem(position).getId();
        switch (id) {
            case 1: // Anonymous
                return false;
            default:
                return true;
        }
    }

    @Override
    protected ArrayAdapter<Choice> createAdapter(Context context) {
        // The first position holds id 1, so a fresh spinner, which starts at position 0, sits on a
        // choice without credentials until bind runs.
        List<Choice> items = new ArrayList<Choice>();
        items.add(new Choice(1, context.getString(StringResourceIds.ANONYMOUS)));
        items.add(new Choice(2, context.getString(StringResourceIds.BASIC)));
        items.add(new Choice(3, context.getString(StringResourceIds.WINDOWS)));
        return new SimpleTextAdapter<Choice>(context, items);
    }
}
