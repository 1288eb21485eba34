/*
 * Specialises GenericListAdapter for pairs of strings, passing the list, id and binder straight to
 * its constructor.
 */
package com.ralrerix.android.ui.adapter;

import android.content.Context;
import android.util.Pair;

import java.util.List;

public class PairListAdapter extends GenericListAdapter<Pair<String, String>> {

    public PairListAdapter(Context context, List<Pair<String, String>> list,
            int id, ViewBinder<Pair<String, String>> binder) {
        super(context, list, id, binder);
    }

}
