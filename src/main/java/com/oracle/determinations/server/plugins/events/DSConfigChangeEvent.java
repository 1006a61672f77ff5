/*
 * Immutable event naming a changed configuration setting together with its old and new values, for
 * delivery to configuration-change handlers; the string constants are the setting names it
 * carries.
 */
package com.oracle.determinations.server.plugins.events;

import com.oracle.determinations.util.plugins.events.Event;

/**
 * Event used for listening to DS configuration changes.
 */
public final class DSConfigChangeEvent implements Event {

  private final String configName;
  private final Object oldValue;
  private final Object newValue;
  
  public DSConfigChangeEvent( String configName, Object oldValue, Object newValue ) {
    super();
    this.configName = configName;
    this.oldValue = oldValue;
    this.newValue = newValue;
  }
  
  /**
   * Name of the changed configuration setting, for example {@link #RESPONSE_VALIDATING}.
   */
  public String getConfigName() {
    return configName;
  }
  
  public Object getOldValue() {
    return oldValue;
  }
  
  public Object getNewValue() {
    return newValue;
  }
  
  @Override
  public String toString() {
    
    // Example: name RequestValidating, old true, new false gives DSConfigChangeEvent { configName
    // = 'RequestValidating', oldValue = true, newValue=false }; a null value prints as null.
    StringBuffer sb = new StringBuffer("DSConfigChangeEvent { ");
    sb.append( "configName = '" )
      .append( this.configName )
      .append( "', " )
      .append( "oldValue = " )
      .append( this.oldValue )
      .append( ", newValue=" )
      .append( this.newValue )
      .append( " }" );
    
    return sb.toString();
  }
  
  /**
   * Setting names to pass as configName and to compare against getConfigName().
   */
  public static final String REQUEST_VALIDATING = "RequestValidating";
  public static final String RESPONSE_VALIDATING = "ResponseValidating";
  public static final String BATCH_REQUEXT_MAX_MB = "BatchRequestMaxMb";
  public static final String FILE_ATTACH_MAX_MB_SINGLE = "FileAttachmentMaxMbSingle";
  public static final String FILE_ATTACH_MAX_MB_TOTAL = "FileAttachmentsMaxMbTotal";
  public static final String SOAP_ACTION_PATTERN = "SOAPActionPattern";
  public static final String CORS_WHITELIST = "CORSWhitelist";

}
