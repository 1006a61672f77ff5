/*
 * Turns attribute values of particular type codes into display strings, once configured from a
 * property map.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.Map;

public interface Formatter extends Serializable {

  public void initialize(Map properties);

  public boolean canFormatType( byte type );
  public boolean canFormatTemporal();

  public String getFormattedValue( byte type, Object value, Attribute attr);
}
