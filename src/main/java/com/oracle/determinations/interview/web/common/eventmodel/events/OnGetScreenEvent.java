/*
 * Event that carries the Screen being fetched. setScreen lets a handler put in a different model,
 * which the code that raised the event reads back through getScreen.
 */
package com.oracle.determinations.interview.web.common.eventmodel.events;

import com.oracle.determinations.interview.web.common.datamodel.screen.Screen;

public final class OnGetScreenEvent implements PlatformEvent
{
  private Screen screenModel;
  
  public OnGetScreenEvent( Screen screenModel )
  {
    this.screenModel = screenModel;
  }

  public Screen getScreen()
  {
    return this.screenModel;
  }

  public void setScreen( Screen screen )
  {
    this.screenModel = screen;
  }
}
