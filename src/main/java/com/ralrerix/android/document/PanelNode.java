package com.ralrerix.android.document;

/**
 * One panel of a panel stack: a container whose children are the panel's content.
 */
class PanelNode extends ContainerNode2 {
	private static final long serialVersionUID = 1L;
}
