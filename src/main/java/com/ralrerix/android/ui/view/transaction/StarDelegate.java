/*
 * Supplies item pairs and a StarView star style; unlike its siblings, it extends no other
 * interface.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface StarDelegate {
    ArrayList<Pair<String, String>> getItems();

    StarView.StarStyle getStarStyle();
}
