/*
 * Holds a message code with its arguments and argument names and returns them through the
 * CodedMessage getters. The one-argument constructor supplies empty arrays, so neither array
 * getter returns null for it.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.model.CodedMessage;

public class JsonError implements CodedMessage {

  private final String messageCode;
  private final Object[] messageArgs;
  private final String[] argumentNames;

  public JsonError(String messageCode) {
    this(messageCode, new Object[] { }, new String[] { });
  }

  public JsonError(String messageCode, Object[] messageArgs, String[] argumentNames) {
    this.messageCode = messageCode;
    // The arrays are stored as given, so later changes made by the caller show through the
    // getters.
    this.messageArgs = messageArgs;
    this.argumentNames = argumentNames;
  }

  @Override
  public String getMessageCode() {
    return messageCode;
  }

  @Override
  public String[] getArgumentNames() {
    return argumentNames;
  }
  
  @Override
  public Object[] getMessageArgs() {
    return messageArgs;
  }

}
