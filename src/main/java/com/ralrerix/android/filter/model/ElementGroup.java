/*
 * A content node whose items are exposed as a list of TableNode filters.
 */
package com.ralrerix.android.filter.model;

import java.util.List;

public interface ElementGroup extends ContentNode {
     List<TableNode> getItems();
}
