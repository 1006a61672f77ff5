/*
 * Leaf of the screen order tree referring to one screen template; its container is the screen
 * order, folder or for-each that lists it.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;

public final class ScreenOrderScreen extends ScreenOrderItem
{
   private ScreenTemplate m_Screen;

   ScreenOrderScreen(ScreenTemplate screen, ScreenOrderItemContainer container)
   {
      super(container);
     m_Screen = screen;
   }

  // Getters --

  public ScreenTemplate getScreen()
  {
    return m_Screen;
  }
}
