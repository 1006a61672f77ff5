package com.oracle.determinations.engine;

import java.io.InputStream;

/**
 * A container of files that can be used to construct a rulebase.
 */
public interface FilesContainer {
  /**
   * Engine.getRulebase builds one from a rulebase stream and a module resolver.
   */
  public String[] getFiles();

  public boolean hasFile(String file);

  public InputStream getFile(String file);
}
