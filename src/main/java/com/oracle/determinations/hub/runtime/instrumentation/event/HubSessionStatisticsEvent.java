/*
 * Base class for the statistics events. Each event holds its context and later applies its own
 * change to the statistics service. initialise must be called before process, because process
 * reads the plugin and deployment values it stores. Subclasses that override initialise call this
 * version first and then take their own details from the source event.
 */
package com.oracle.determinations.hub.runtime.instrumentation.event;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.model.SessionFunctionType;
import com.oracle.determinations.hub.model.SessionProductType;
import com.oracle.determinations.hub.runtime.instrumentation.HubSessionStatisticsInstrumentationPlugin;
import com.oracle.determinations.util.plugins.instrumentation.InstrumentationEvent;

import java.util.Date;

public abstract class HubSessionStatisticsEvent {
  
  /**
   * Captured when the event object is built, not when process runs. Every date a single event
   * writes therefore has the same value.
   */
  final private Date eventDate = new Date();
  
  private HubSessionStatisticsInstrumentationPlugin instrumentationPlugin = null;
  private SessionProductType productType = null;
  private String productVersion = null;
  private SessionFunctionType functionType = null;
  private String deploymentName = null;
  private Integer deploymentVersion = null;
  private String functionVersion = null;
  
  /**
   * The source event is not stored here, so subclasses that need details from it must read them in
   * their own override. Until this runs, every getter except getEventDate returns null.
   */
  public void initialise(HubSessionStatisticsInstrumentationPlugin instrumentationPlugin, SessionProductType productType, String productVersion, SessionFunctionType functionType, String functionVersion, String deploymentName, Integer deploymentVersion, InstrumentationEvent instrumentationEvent) throws HubRuntimeException {
    this.instrumentationPlugin = instrumentationPlugin;
    this.productType = productType;
    this.productVersion = productVersion;
    this.functionVersion = functionVersion;
    this.functionType = functionType;
    this.deploymentName = deploymentName;
    this.deploymentVersion = deploymentVersion;
  }
  
  public Date getEventDate() {
    return eventDate;
  }
  
  public HubSessionStatisticsInstrumentationPlugin getInstrumentationPlugin() {
    return this.instrumentationPlugin;
  }
  
  public SessionProductType getProductType() {
    return productType;
  }
  
  public String getProductVersion() {
    return productVersion;
  }
  
  public SessionFunctionType getFunctionType() {
    return functionType;
  }

  public String getFunctionVersion() {
    return functionVersion;
  }
  
  public String getDeploymentName() {
    return deploymentName;
  }
  
  public Integer getDeploymentVersion() {
    return deploymentVersion;
  }
  
  /**
   * Applies this event's change to the stored statistics. It is called after initialise.
   */
  public abstract void process() throws HubServiceException;
}
