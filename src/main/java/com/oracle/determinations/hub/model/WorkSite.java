package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.xml.XMLWalker;
import java.io.IOException;
import java.io.UncheckedIOException;
import com.oracle.determinations.util.xml.XMLWriterWriter;

/**
 * Where a project object is checked out for authoring: the author's machine and work folder,
 * and who locked it.
 */
public class WorkSite {

  private final String machine;
  private final String workFolder;
  private final String lockedBy;

  public WorkSite(String machine, String workFolder, String lockedBy) {
    this.machine = machine;
    this.workFolder = workFolder;
    this.lockedBy = lockedBy;
  }

  /**
   * Reads the children of a WorkSite element: Machine and WorkFolder.
   */
  public static WorkSite readXml(XMLWalker reader) {
    String machine = null;
    String folder = null;
    if (reader.enterElement("Machine")) {
      machine = reader.getString();
      reader.leaveElement();
    }
    if (reader.enterElement("WorkFolder")) {
      folder = reader.getString();
      reader.leaveElement();
    }
    return new WorkSite(machine, folder, null);
  }

  /**
   * Writes this work site as the element elementName with the children readXml reads (Machine,
   * WorkFolder) and, where set, LockedBy.
   */
  public void writeXml(XMLWriterWriter writer, String elementName) {
    try {
      writer.openElement(elementName);
      if (machine != null) {
        writer.writeElement("Machine", machine);
      }
      if (workFolder != null) {
        writer.writeElement("WorkFolder", workFolder);
      }
      if (lockedBy != null) {
        writer.writeElement("LockedBy", lockedBy);
      }
      writer.closeElement(elementName);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getMachine() {
    return machine;
  }

  public String getWorkFolder() {
    return workFolder;
  }

  public String getLockedBy() {
    return lockedBy;
  }

  /** The same machine and folder (the machine's case ignored). */
  public boolean isSameWorkSite(WorkSite other) {
    if (other == null) {
      return false;
    }
    boolean sameMachine = machine == null ? other.machine == null : machine.equalsIgnoreCase(other.machine);
    boolean sameFolder = workFolder == null ? other.workFolder == null : workFolder.equals(other.workFolder);
    return sameMachine && sameFolder;
  }
}
