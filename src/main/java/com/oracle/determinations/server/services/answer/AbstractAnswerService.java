/*
 * Base for the answer services: it holds the connector mapping read from a rulebase and exposes
 * its input and output adapter mappings, with null for either when there is no mapping. The static
 * getMapping reads and closes the rulebase's mapping stream and yields null when there is no file
 * or the mapping type is rejected. makeServiceName builds the endpoint name, and getNamespaces
 * pairs the service's own prefix with the fixed "wsc" prefix. Subclasses supply the second
 * namespace URI through getWSCNamespace.
 */
package com.oracle.determinations.server.services.answer;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.InvalidMappingTypeException;
import com.oracle.determinations.connector.core.webservice.mapping.Mapping;
import com.oracle.determinations.connector.core.webservice.mapping.MappingReader;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.util.EndpointNames;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;

public abstract class AbstractAnswerService
  extends AbstractNativeService
{
  /**
   * Passed to MappingReader.importMapping as the data source types this service accepts.
   */
  private static String[] SUPPORTED_DATA_SOURCES = { "WebService", "MetadataOnlyService" };
  private final Mapping mapping;

  protected AbstractAnswerService(InterviewRulebase rb, DSServletContext ctx, Mapping mapping)
  {
    super(rb, ctx);
    this.mapping = mapping;
  }
  

  public static Mapping getMapping(InterviewRulebase rb)
  {
    InputStream mappingStream = null;
    try
    {
      mappingStream = rb.getMappingFile();
      // A rulebase without a mapping file gives a null mapping, which getInputMapping and
      // getOutputMapping turn into null results.
      if (mappingStream == null) {
        return null;
      }
      return MappingReader.importMapping(mappingStream, rb.getRulebase(), SUPPORTED_DATA_SOURCES);
    }
    catch (InvalidMappingTypeException ex)
    {
      // An InvalidMappingTypeException is logged at info level only, and control falls through to
      // the final return null instead of propagating.
      LogManager.getLogger(AbstractAnswerService.class).info("Rulebase does not contain web services connector mapping file, ignoring");
    }
    finally
    {
      // Errors from close are swallowed so they cannot replace the returned mapping or an
      // exception already in flight.
      try
      {
        if (mappingStream != null) {
          mappingStream.close();
        }
      }
      catch (Exception e) {}
    }
    return null;
  }
  
  /**
   * For example, version "12.2.1" and namespace "ns" give "odsAnswerService12.2.1_ns_" followed by
   * the endpoint form of the rulebase name; an empty namespace drops the "ns_" segment, and a null
   * namespace fails at length().
   */
  public static String makeServiceName(String version, String rulebaseName, String namespace)
  {
    StringBuilder sb = new StringBuilder();
    sb.append("odsAnswerService").append(version).append('_');
    if (namespace.length() > 0) {
      sb.append(namespace).append('_');
    }
    sb.append(EndpointNames.getRulebaseEndpointNameForDS(rulebaseName));
    return sb.toString();
  }
  
  public Mapping getMapping()
  {
    return this.mapping;
  }
  
  public AdapterMapping getInputMapping()
  {
    return this.mapping != null ? this.mapping.getInputMapping() : null;
  }
  
  public AdapterMapping getOutputMapping()
  {
    return this.mapping != null ? this.mapping.getOutputMapping() : null;
  }
  
  /**
   * Two entries keyed by prefix; if both prefixes were equal, the second put would overwrite the
   * first.
   */
  public Map<String, String> getNamespaces()
  {
    HashMap<String, String> ns = new HashMap<>(2);
    ns.put(getNamespacePrefix(), getTargetNamespace());
    ns.put(getWSCNSPrefix(), getWSCNamespace());
    return ns;
  }
  
  public String getWSCNSPrefix()
  {
    return "wsc";
  }
  
  public abstract String getWSCNamespace();
}
