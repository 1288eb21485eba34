/*
 * Clears cached content or collapses sections in a DocumentSettings tree. refreshInput clears one
 * content node reached by section key, path, override level and child key. refreshAll clears, in
 * every layout, each panel stack's children other than its current panel. resetOtherSections
 * collapses every layout except the current one and any whose bounds are an info window. A missing
 * report, data or node at any step makes the call do nothing.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.filter.model.BaseNode;
import com.ralrerix.android.filter.model.ContainerNode;
import com.ralrerix.android.filter.model.ContentNode;
import com.ralrerix.android.filter.model.ControlGroup;
import com.ralrerix.android.filter.model.DocumentSettings;
import com.ralrerix.android.filter.model.FormattedNode;
import com.ralrerix.android.filter.model.NodeContainer;

import java.util.List;
import java.util.Map;

public class ReportRefresher {

	private DocumentSettings report;

	public ReportRefresher(DocumentSettings objReport) {
		this.report = objReport;
	}

	public void refreshInput(String nodeKey, String keyPath, String childNodeKey, int nOverrideLevel) {
		ContainerNode node = null;
		if (this.report != null && this.report.getData() != null) {
			node = this.report.getData().findSection(nodeKey);
		}
		if (node != null) {
			// The override level is passed straight to getChild to choose which child container is
			// returned.
			NodeContainer objSection = node.getChild(keyPath, nOverrideLevel);
			if (objSection != null) {
				BaseNode child = objSection.findChild(childNodeKey);
				if (child != null) {
					if (child instanceof ContentNode) {
						((ContentNode) child).clearContent();
					}
				}
			}
		}
	}

	public void refreshAll() {
		List<ContainerNode> nodes = null;
		if (this.report != null && this.report.getData() != null) {
			nodes = this.report.getData().getLayouts();
		}
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			this.clearNodeContents(nodes.get(i));
		}
	}

	public void clearNodeContents(ContainerNode node) {
		if (node != null) {
			Map<String, ControlGroup> attributes = node.getPanelStacks();
			if (attributes != null) {
				for (Map.Entry<String, ControlGroup> entry : attributes.entrySet()) {
					ControlGroup cGroup = entry.getValue();
					String strSelected = cGroup.getCurrentPanelKey();
					List<BaseNode> children = cGroup.getChildren();
					for (int i = 0; children != null && i < children.size(); i++) {
						BaseNode child = children.get(i);
						// The stack's current panel keeps its content; only the hidden panels are
						// cleared.
						if (!child.getKey().equals(strSelected)) {
							if (child instanceof ContentNode)
								((ContentNode) child).clearContent();
						}
					}
				}
			}
		}
	}

	public void resetOtherSections() {
		if (this.report != null) {

			List<ContainerNode> nodes = null;
			if (this.report != null && this.report.getData() != null) {
				nodes = this.report.getData().getLayouts();
			}

			String strSelected = this.report.getCurrentLayoutKey();
			for (int i = 0; nodes != null && i < nodes.size(); i++) {
				ContainerNode node = nodes.get(i);
				// Every layout's bounds must be a FormattedNode; any other type throws
				// ClassCastException here.
				FormattedNode bounds = (FormattedNode) node.getBounds();

				if (node.getKey().equals(strSelected))
					continue;
				// Info-window layouts are skipped and keep their current state.
				if (bounds.isInfoWindow())
					continue;
				node.collapse();
			}
		}
	}

}
