package com.ralrerix.android.document;

import java.util.ArrayList;
import java.util.List;

import com.ralrerix.android.document.model.DocumentNode;
import com.ralrerix.android.filter.model.ElementGroup;
import com.ralrerix.android.filter.model.TableNode;

public class SelectorContainerNode extends ContainerNode2 implements ElementGroup {
	private List<TableNode> selectors;

	@Override
	public List<TableNode> getItems() {
		if (selectors == null) {
			selectors = new ArrayList<TableNode>(1);
			if (children == null) {
				return selectors;
			}
			for (DocumentNode child: children) {
				if (child instanceof TableNode) {
					selectors.add((TableNode) child);
				}
			}
		}

		return selectors;
	}
}
