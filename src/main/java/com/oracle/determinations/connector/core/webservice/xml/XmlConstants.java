/*
 * Gathers fixed XML names as string constants, so all code that uses them shares one spelling; the
 * private constructor means the class is used only through its static fields.
 */
package com.oracle.determinations.connector.core.webservice.xml;

public final class XmlConstants
{
  private XmlConstants() {}

  public static final String TABLES = "tables";
  public static final String TABLE = "table";
  public static final String NAME = "name";
  public static final String ATTACHMENTS = "attachments";
  public static final String ATTACHMENT = "attachment";
  public static final String FIELD = "field";
  public static final String FIELD_TYPE = "field-type";
  public static final String INPUT_FIELD = "input-field";
  public static final String OUTPUT_FIELD = "output-field";  
  public static final String ROW = "row";
  public static final String ID = "id";
  /**
   * The literal is the shortened "orig-id", not "original-id", so a search for the name as it
   * appears in XML must use that form.
   */
  public static final String ORIGINAL_ID = "orig-id";
  
  public static final String LINK = "link";
  public static final String TARGET = "target";
  public static final String REF = "ref";
  
  public static final String ACTION = "action";
  public static final String UPDATE = "update";
  public static final String CREATE = "create";
  public static final String DELETE = "delete";
  public static final String LOAD = "load";
  
  public static final String AUDIT_REPORTS = "audit-reports";
  
  public static final String CHECKPOINT_DATA = "checkpoint-data";
  public static final String CHECKPOINT_ID = "checkpoint-id";
}
