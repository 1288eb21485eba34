/*
 * Extends the element delegate with a title and a list of option pairs.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.ArrayList;

public interface OptionsDelegate extends TransactionElementDelegate {
    ArrayList<Pair<String, String>> getOptions();

    String getTitle();
}
