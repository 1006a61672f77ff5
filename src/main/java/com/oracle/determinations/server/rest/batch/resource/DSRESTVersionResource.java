/*
 * Serves one version of the Batch API as a REST version node: it builds that version's descriptor
 * and resolves its root resources. Every version-dependent choice tests the newest threshold
 * first. 12.2.19 and later get a policy-models resource wired with the 12.2.19 config parser and
 * case writer. Versions from 12.2.17 up to 12.2.19 expose no policy-models resource. Versions from
 * 12.2.7 up to 12.2.17 use the 12.2.7 parser and writer. Descriptors go through a cache keyed by
 * version, and the OAuth handler is switched on from 12.2.17.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.rest.RESTRegistry;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.server.rest.batch.CaseProvider;
import com.oracle.determinations.server.rest.batch.CaseWriter;
import com.oracle.determinations.server.rest.batch.v12_2_19.CaseWriter12219;
import com.oracle.determinations.server.rest.batch.v12_2_19.ConfigParser12219;
import com.oracle.determinations.server.rest.batch.v12_2_7.BatchService1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseParser1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseProvider1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.CaseWriter1227;
import com.oracle.determinations.server.rest.batch.v12_2_7.ConfigParser1227;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.web.rest.APIResource;
import com.oracle.determinations.web.rest.OAuthRequestHandler;
import com.oracle.determinations.web.rest.OAuthRequestHandlerV1;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResourceDescriptor;
import com.oracle.determinations.web.rest.VersionResource;
import com.oracle.determinations.web.rest.VersionResourceDescriptor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DSRESTVersionResource extends VersionResource
{
	private static final Logger LOGGER = LogManager.getLogger(DSRESTVersionResource.class);
	private static final String VERSION_TITLE = "This version of the Batch API allows processing of batches of structured data through an Intelligent Advisor policy model";
	private static final String METHOD_DESCRIPTION = "This operation will provide links for the resources in the REST API.";

	/**
	 * Selects every version-dependent branch below and stays fixed for the life of this resource.
	 */
	private final APIVersion apiVersion;
	private final RESTRegistry restRegistry;

	public DSRESTVersionResource(APIResource parent, APIVersion apiVersion, RESTRegistry restRegistry)
	{
		super( apiVersion.getName(), parent, VERSION_TITLE );
		this.apiVersion = apiVersion;
		this.restRegistry = restRegistry;
	}

	/**
	 * Builds the descriptor for one API version; getVersionResourceDescriptor reads it through
	 * this cache keyed by APIVersion.
	 */
	public static final CachedFactory<APIVersion, VersionResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, VersionResourceDescriptor>()
	{
		@Override
		public VersionResourceDescriptor create( APIVersion apiVersion )
		{
			VersionResourceDescriptor descriptor = new VersionResourceDescriptor( apiVersion.getName(), VERSION_TITLE, null, METHOD_DESCRIPTION );

			// The order runs from newest to oldest because isVersionOrHigher also holds for every
			// later version. For 12.2.18 the first test fails and the second matches, so no
			// policy-models link is added. Versions below 12.2.7 match nothing and get a
			// descriptor with no resource properties.
			if( apiVersion.isVersionOrHigher( "12.2.19" ) )
			{
				descriptor.addResourceProperty( "policy-models", (ResourceDescriptor) PolicyModelCollectionResource.DESCRIPTOR_CACHE.get( apiVersion ) );
			}
			else if ( apiVersion.isVersionOrHigher( "12.2.17" ) )
			{
				// 12.2.17 exposes no policy-models resource
			}
			else if ( apiVersion.isVersionOrHigher( "12.2.7" ) )
			{
				descriptor.addResourceProperty( "policy-models", (ResourceDescriptor) PolicyModelCollectionResource.DESCRIPTOR_CACHE.get( apiVersion ) );
			}

			return descriptor;
		}

	};

	@Override
	protected VersionResourceDescriptor getVersionResourceDescriptor()
	{
		return DESCRIPTOR_CACHE.get( apiVersion );
	}

	@Override
	public OAuthRequestHandler getOAuthRequestHandler()
	{
		// No OAuth handler for versions prior to 12.2.17

		if( apiVersion.isVersionOrHigher("12.2.17") )
		{
			// A new V1 handler is created on each call; older versions fall through to null.
			return new OAuthRequestHandlerV1();
		}

		return null;
	}

	@Override
	protected Resource getRootResourceInstance( String subResourceName, RESTRequest request )
	{
		LOGGER.debug( "Getting root resource for version " + apiVersion.getName() + ": " + subResourceName );

		// Only "policy-models" is a root resource here. Any other name returns null, and so does
		// that name on a version that does not expose it.
		switch( subResourceName )
		{
			case "policy-models":

				// 12.2.17 has no policy-models root resource.

				if( apiVersion.isVersionOrHigher( "12.2.19" ) )
				{
					// Each call builds a fresh BatchService for the new collection resource, and
					// the 12.2.7 branch below does the same.
					final BatchService batchService = createBatchService12219(restRegistry);
					return new PolicyModelCollectionResource( this, batchService, apiVersion );
				}
				else if( apiVersion.isVersionOrHigher( "12.2.17" ) )
				{
					// This test must stay before the 12.2.7 one, which 12.2.17 and 12.2.18 would
					// also pass.
					return null;
				}
				else if( apiVersion.isVersionOrHigher( "12.2.7" ) )
				{
					final BatchService batchService = createBatchService1227(restRegistry);
					return new PolicyModelCollectionResource( this, batchService, apiVersion );
				}
				
				// Reached only for versions older than 12.2.7.
				return null;

			default:
				return null;
		}
	}

	/**
	 * Wires the 12.2.7 config parser, case parser and case writer into a BatchService1227.
	 */
	private static BatchService createBatchService1227( RESTRegistry registry )
	{
		final CaseProvider caseProvider1227 = CaseProvider1227.getFactoryInstance( new ConfigParser1227(), new CaseParser1227() );
		final CaseWriter caseWriter1227 = new CaseWriter1227();
		final BatchService batchService = new BatchService1227( registry, caseProvider1227, caseWriter1227 );
		return batchService;
	}

	/**
	 * Differs from the 12.2.7 wiring only in its config parser and case writer; the case parser
	 * and the BatchService1227 class are shared.
	 */
	private static BatchService createBatchService12219( RESTRegistry registry )
	{
		final CaseProvider caseProvider1227 = CaseProvider1227.getFactoryInstance( new ConfigParser12219(), new CaseParser1227() );
		final CaseWriter caseWriter12219 = new CaseWriter12219();
		final BatchService batchService = new BatchService1227( registry, caseProvider1227, caseWriter12219 );
		return batchService;
	}
}
