package com.oracle.determinations.hub.model;

/*
 * A localizable message as it is meant to be displayed.
 */
public interface DisplayableMessage extends com.oracle.determinations.util.localization.Localizable {
  @Override
  String getMessageUnformatted();

  @Override
  Object[] getMessageArgs();

  @Override
  boolean isLocalizedAndFormatted();
}
