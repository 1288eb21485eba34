/*
 * Names the kind of each manipulation task. Tasks pass one to the Manipulation constructor or
 * assign it to type; for example, DrillDownTask uses ManipulationDrillDown and GridOutlineTask
 * uses ManipulationOutlineAll.
 */
package com.ralrerix.android.ui.manipulation;

public enum ManipulationType {
  ManipulationDummyType,
  ManipulationSelectorSelection,
  ManipulationDocumentViewChange,
  ManipulationTransactionAction,
  ManipulationTransactionDataChange,
  ManipulationTransactionMarkRow,
  ManipulationGraphSelection,
  ManipulationGridSort,
  ManipulationGridSelection,
  ManipulationMultiDocSelection,
  ManipulationVizSort,
  ManipulationSwitchPanel,
  ManipulationGroupBySelection,
  ManipulationSwitchLayout,
  ManipulationDrillDown,
  ManipulationOutlineAll,
  ManipulationOutline
}
