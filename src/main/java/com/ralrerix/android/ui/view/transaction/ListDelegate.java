/*
 * Extends the element delegate with list data: option pairs, JSON data, numeric range and step,
 * selection, and list type and display mode codes.
 */
package com.ralrerix.android.ui.view.transaction;

import android.util.Pair;

import java.util.List;

import org.json.JSONArray;

public interface ListDelegate extends TransactionElementDelegate {

    JSONArray getJsonData();

    double getMaxValue();

    double getMinValue();

    List<Pair<String, String>> getOptions();

    double getStepValue();

    int getSelectedIndex();

    String getDefinedValue();

    int getListType();

    int getDisplayMode();

}
