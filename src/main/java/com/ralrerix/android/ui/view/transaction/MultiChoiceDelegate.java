/*
 * Extends the element delegate with a multi-select flag and option value strings.
 */
package com.ralrerix.android.ui.view.transaction;

import java.util.ArrayList;

public interface MultiChoiceDelegate extends TransactionElementDelegate {

    boolean isMultiSelect();

    ArrayList<String> getOptionValues();

}
