package com.oracle.determinations.server.rest.batch;

import com.oracle.determinations.server.rest.APIFactory;
import com.oracle.determinations.server.rest.RESTRegistry;
import com.oracle.determinations.server.rest.batch.v12_2_17.Version12217;
import com.oracle.determinations.server.rest.batch.v12_2_7.BatchService1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseParser1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseProvider1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseWriter1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.ConfigParser1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.Version1227;
import com.oracle.determinations.web.rest.APIResource;

/**
 * This class is a {@link APIFactory} implementation that generates and returns configured
 * {@link APIResource} instances corresponding to the Batch REST API.
 *
 */
public class BatchFactory implements APIFactory {

  /** the base URI for the Batch API resource. */
  public static final String RESOURCE_URI = "batch";

  /** the title of the Batch API resource. */
  public static final String RESOURCE_TITLE = "Batch Assessments";

  /**
   * Instantiates and configures a {@link APIResource} for the Batch REST API.
   */
  @Override
  public APIResource getAPIResource( RESTRegistry registry ) {

    // The resource's own version label is 12.2.7, regardless of which versions are added below.
    APIResource batchResource = new APIResource( RESOURCE_URI, "12.2.7", RESOURCE_TITLE );

    // This is a factory instance. Per-request providers come from its getInstance call with the
    // rulebase and request walker.
    CaseProvider providerFactory = CaseProvider1227.getFactoryInstance(
                                     new ConfigParser1227(),
                                     new CaseParser1227() );

    CaseWriter writer = new CaseWriter1227();

    // Only version 12.2.7 receives this service; the 12.2.17 version is built without one.
    BatchService service = new BatchService1227( registry, providerFactory, writer );

    batchResource.addVersion( new Version1227( batchResource, service ) );
    batchResource.addVersion( new Version12217( batchResource ) );

    return batchResource;
  }
}
