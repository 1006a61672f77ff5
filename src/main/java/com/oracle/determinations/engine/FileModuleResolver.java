package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A module resolver implementation that loads modules from locations on the local file system.
 */
public final class FileModuleResolver implements ModuleResolver {
  
  public static final String MODULE_EXT = ".rmod";

  private File moduleDir;

  /**
   * Creates a new <code>FileModuleResolver</code> that resolves dependent modules by looking 
   * in the specified directory on the local filesystem.
   * 
   * @param moduleDirPath the path to the directory on the local filesystem where dependent rulebase modules can be found.
   */
  public FileModuleResolver( String moduleDirPath ) {
    File dirFile = new File(moduleDirPath);
    // Resolved against the working directory at construction time, so later working-directory
    // changes do not affect lookups.
    this.moduleDir = dirFile.isAbsolute() ? dirFile : dirFile.getAbsoluteFile();
  }

  /**
   * Attempts to resolve a dependent module by looking for a file with the name:
   * <code>&lt;moduleName&gt;.rmod</code>
   * in the directory specified when this <code>FileModuleResolver</code> was created.
   * 
   * <p>If the resolution of the module is successful, the module's contents are returned as an <code>InputStream</code>.</p>
   * 
   * @throws UnsatisfiedModuleDependencyException If the resolution of the module is not successful, typically because no such module file exists or it cannot be opened.
   */
  public InputStream resolveModule(String moduleName) {
    // The file name is the module name plus ".rmod". For example, "tax" resolves to tax.rmod in
    // moduleDir.
    File moduleFile = new File(this.moduleDir, moduleName + MODULE_EXT);

    // Checked first to give a clearer message than the open failure below.
    if (!moduleFile.exists())
      throw new UnsatisfiedModuleDependencyException(moduleName, "module file '" + moduleFile.getAbsolutePath() + "' does not exist.");

    try {
      // The caller owns the returned stream and must close it.
      return new FileInputStream(moduleFile);
    } catch (IOException ex) {
      // Open failures are reported with the module name and keep the IOException as the cause.
      throw new UnsatisfiedModuleDependencyException(moduleName, ex.getMessage(), ex);
    }
  }
  
}
