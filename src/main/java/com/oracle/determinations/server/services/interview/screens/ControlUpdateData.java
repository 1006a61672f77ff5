package com.oracle.determinations.server.services.interview.screens;

/**
 * An interface representing a screen update and interview controls which can 
 * be contained directly by a properly formatted screen update, or by another 
 * control.
 */
public interface ControlUpdateData
{
  // marker interface
}
