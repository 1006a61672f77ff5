/*
 * A container node in the screen order tree that carries a caption, kept as read and also resolved
 * against an entity instance through SubstitutionUtils.
 */
package com.oracle.determinations.interview.engine.screenflow.screenorder.model;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SubstitutionUtils;

public final class ScreenOrderFolder extends ScreenOrderItemContainer
{
  private String m_Caption;

  ScreenOrderFolder(ScreenOrderItemContainer container)
  {
    super(container);
  }

  public String getStaticCaption()
  {
    return m_Caption;
  }

  public String getSubstiutedCaption(EntityInstance instance)
  {
    return SubstitutionUtils.getSubstitutedText(m_Caption,instance);
  }

  void setStaticCaption(String caption)
  {
    m_Caption = caption;
  }
}
