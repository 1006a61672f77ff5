package com.oracle.determinations.util.xml;

import java.io.IOException;

/**
 * Something that can write itself as XML onto an {@link XMLWriter}.
 */
public interface XMLObject
{
  /**
   * Writes this object's XML to the writer, in the writer's current state (prefix, depth).
   */
  public void writeXML(XMLWriter writer) throws IOException;
}
