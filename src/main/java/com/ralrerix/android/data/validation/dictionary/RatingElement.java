/*
 * Typed element that pairs a StarView star style with the string pairs used as rating values.
 */
package com.ralrerix.android.data.validation.dictionary;

import android.util.Pair;

import com.ralrerix.android.ui.view.transaction.StarView;

import java.util.ArrayList;

public interface RatingElement extends TypedElement {
    public StarView.StarStyle getStarStyle();

    public ArrayList<Pair<String, String>> getRatingValues();
}
