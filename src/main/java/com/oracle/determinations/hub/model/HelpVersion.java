/*
 * Holds a constant help page URL template with a {0} placeholder; the class cannot be
 * instantiated.
 */
package com.oracle.determinations.hub.model;

public final class HelpVersion
{

  public static final String URL = "http://documentation.custhelp.com/euf/assets/devdocs/cloud18b/PolicyAutomation/{0}/Default.htm";





  private HelpVersion() { /* empty */}

}
