package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.localization.LocalizableMessage;

/**
 * A message that is already in the user's language: localizing it leaves it as it is.
 */
public class SimpleDisplayableMessage extends LocalizableMessage {

  public SimpleDisplayableMessage(String message) {
    super(message.replace("'", "''"));
  }

  @Override
  public boolean isLocalizedAndFormatted() {
    return true;
  }
}
