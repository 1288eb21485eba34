package com.ralrerix.android.ui.controller;

/**
 * Role of a viewer controller in the document view hierarchy. Reordering entries changes their
 * ordinals.
 */
public enum ViewerControllerKind {
	ViewerControllerDefaultType,
	ViewerControllerRootViewerContainerType, // container for RootViewController
	ViewerControllerLayoutContainerType, // container for LayoutViewController
	ViewerControllerLayoutType, // root of LayoutViewController
	ViewerControllerSubSectionType, // containers other than root layout and toc
	ViewerControllerSectionType, // controller inside layout that is not panel nor panelstack
	ViewerControllerPanelType, // controller inside layout that is a panel
	ViewerControllerPanelStackType, // controller inside layout that is a panelstack
	ViewerControllerSelectorType, // controller inside layout that is a selectorcontainer
	ViewerControllerTemplateType, // controller that is a grid, chart or other visualizations
	ViewerControllerFieldGroupType, // container inside grid visualizations
	ViewerControllerGroupByType, // container inside grid visualization
	ViewerControllerInfoWindowType, // controller showing the infoWindow  
	ViewerControllerMessageViewType,// controller showing the messageView
}
