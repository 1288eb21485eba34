/*
 * Keeps the ElementGroup given at construction, passing it to ControllerNode and storing it for
 * getElementGroup to return.
 */
package com.ralrerix.android.ui.controller;

import com.ralrerix.android.filter.model.ElementGroup;

public class ModelController
  extends ControllerNode
{
  /**
   * Protected, so subclasses can read it directly.
   */
  protected ElementGroup model;

  public ModelController(Commander commander, ElementGroup elementGroup)
  {
    super(commander, elementGroup);
    this.model = elementGroup;
  }

  public ElementGroup getElementGroup()
  {
    return this.model;
  }
}
