/*
 * Exposes a panel's TableNode children as its items. The children are filtered on the first call
 * and the list is cached, so later changes to children never appear.
 */
package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.List;


import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.filter.model.TableNode;

public class SelectorContainerNode extends PanelNode implements ElementGroup {
	private List<TableNode> selectors;

	@Override
	public List<TableNode> getItems() {
		if (selectors == null) {
			selectors = new ArrayList<TableNode>(1);
			if (children == null) {
				return selectors;
			}
			for (com.ralrerix.android.filter.model.BaseNode child: children) {
				if (child instanceof TableNode) {
					selectors.add((TableNode) child);
				}
			}
		}

		return selectors;
	}
}
