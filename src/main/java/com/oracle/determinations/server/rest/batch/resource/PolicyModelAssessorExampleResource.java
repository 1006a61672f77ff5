/*
 * Answers GET on a policy model's "example" sub-resource with sample assessor payloads for that
 * model. dispatchGet finds the model by the deployment's identifier and name, then writes one JSON
 * object. That object holds a "request" example from the service's case provider and a "response"
 * object. The response carries a "cases" array from the case writer and a summary built from a
 * one-case BatchSession, and the resource links follow. The nested descriptor class declares the
 * matching schema with GET as its only method, and it is cached per API version. The resource has
 * no sub-resources and returns no property values of its own.
 */
package com.oracle.determinations.server.rest.batch.resource;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.batch.BatchSession;
import com.oracle.determinations.server.features.APIVersion;
import com.oracle.determinations.server.rest.batch.BatchService;
import com.oracle.determinations.util.collections.CachedFactory;
import com.oracle.determinations.util.configuration.RuntimeActiveDeployment;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.web.rest.BasicArrayProperty;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTNotFoundException;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

public final class PolicyModelAssessorExampleResource extends SingularResource
{
	public static final String RESOURCE_NAME = "example";
	private final BatchService batchService;
	/**
	 * Supplies the identifier and name used to find the policy model on each GET.
	 */
	private final RuntimeActiveDeployment rulebaseInfo;
	private final APIVersion apiVersion;

	public PolicyModelAssessorExampleResource( Resource parentResource, BatchService batchService, RuntimeActiveDeployment rulebaseInfo, APIVersion apiVersion )
	{
		super( RESOURCE_NAME, parentResource );
		this.batchService = batchService;
		this.rulebaseInfo = rulebaseInfo;
		this.apiVersion = apiVersion;
	}

	/**
	 * Builds the descriptor for one API version; getResourceDescriptor reads it through this
	 * cache.
	 */
	public static final CachedFactory<APIVersion, SingularResourceDescriptor> DESCRIPTOR_CACHE = new CachedFactory<APIVersion, SingularResourceDescriptor>()
	{
		@Override
		public SingularResourceDescriptor create( APIVersion api )
		{
			return new PolicyModelAssessorExampleResourceDescriptor(api);
		}
	};

	@Override
	protected SingularResourceDescriptor getResourceDescriptor()
	{
		return DESCRIPTOR_CACHE.get(apiVersion);
	}

	/**
	 * Returns null for every property, because the GET body is written in full by dispatchGet.
	 */
	@Override
	protected Object getPropertyValue( Property property, RESTRequest request )
	{
		return null;
	}

	/**
	 * No property is hidden, so the full request and response schema from the descriptor is shown.
	 */
	@Override
	protected boolean hideProperty( Property property )
	{
		return false;
	}

	/**
	 * This resource is a leaf: every sub-resource name resolves to null.
	 */
	@Override
	protected Resource getSubResourceInstance( String subResourceName, RESTRequest request )
	{
		return null;
	}

	@Override
	protected void dispatchGet( RESTRequest request )
	{
		try
		{
			final JSONWriter jsonWriter = request.getJSONWriter();

			// The model is looked up on each GET rather than held by the resource, so a failed
			// lookup surfaces as the not-found error below.
			InterviewRulebase rulebase = batchService.getPolicyModelManager().getPolicyModel( rulebaseInfo.getIdentifier(), rulebaseInfo.getName() );
			if( rulebase == null )
			{
				throw new RESTNotFoundException("A policy model by that name cannot be found");
			}

			final Rulebase engineRulebase = rulebase.getRulebase();

			// The session exists only to feed the summary. Its start is set 1000 ms in the past,
			// so with the finish time set below it spans at least one second.
			final BatchSession session = new BatchSession();
			session.setStartTimeMillis( System.currentTimeMillis() - 1000 );

			jsonWriter.object();

			jsonWriter.key("request");
			// The request example is written by a provider instance made for this model's engine
			// rulebase.
			batchService.getProviderFactory().getInstance( engineRulebase, null ).writeExample( jsonWriter );

			jsonWriter.key("response");
			jsonWriter.object();
			// The case writer fills the array opened here, and this method closes it.
			jsonWriter.key("cases").array();
			batchService.getCaseWriter().writeExample( jsonWriter, engineRulebase );
			jsonWriter.endArray();

			// write summary data

			session.incrementCasesRead();
			// The counts describe the single example case: one read and one processed.
			session.incrementCasesProcessed();
			session.setFinishTimeMillis( System.currentTimeMillis() );
			// writeJsonSummary writes into the still-open response object, which is closed right
			// after.
			PolicyModelAssessorResource.writeJsonSummary( jsonWriter, session );
			
			jsonWriter.endObject();

			// Called after the response object closes and before the outer one, so the links land
			// at the top level beside request and response.
			writeJsonLinks( request );

			jsonWriter.endObject();
		}
		catch( Exception e )
		{
			// Every exception, the not-found error included, is passed to
			// request.getRESTException, and its result is what gets thrown.
			throw request.getRESTException (e);
		}		
	}

	/**
	 * Documents the example resource: GET as the only method with its summary and description,
	 * plus the shape of the request and response payloads.
	 */
	private static final class PolicyModelAssessorExampleResourceDescriptor extends SingularResourceDescriptor
	{
		private static final String RESOURCE_DESC = "Example request and response payloads";
		private static final String GET_SUMMARY = "Retrieve example request and response assessor payloads";
		private static final String GET_DESCRIPTION = "This operation will provide examples of the request and response payloads for requests made to the assessor resource for the specified policy model";

		/**
		 * Keyed by HTTP method. Only GET has an entry, matching the single method allowed in the
		 * super constructor call.
		 */
		private static final Map<RESTRequest.Method, String> METHOD_SUMMARY = new EnumMap<RESTRequest.Method, String>( RESTRequest.Method.class );
		static
		{
			METHOD_SUMMARY.put( RESTRequest.Method.GET, GET_SUMMARY );
		}
	
		private static final Map<RESTRequest.Method, String> METHOD_DESCRIPTION = new EnumMap<RESTRequest.Method, String>( RESTRequest.Method.class );
		static
		{
			METHOD_DESCRIPTION.put( RESTRequest.Method.GET, GET_DESCRIPTION );
		}
	
		public PolicyModelAssessorExampleResourceDescriptor( APIVersion apiVersion )
		{
			super(
				RESOURCE_NAME,
				RESOURCE_NAME, 
				RESOURCE_DESC, 
				METHOD_SUMMARY, 
				METHOD_DESCRIPTION, 
				RESOURCE_NAME,
				EnumSet.of( RESTRequest.Method.GET ),
				ResponseUtils.DEFAULT_RESPONSE_MAP
			);

			// Add sub-properties for the request payload

			ObjectProperty requestProperty = addObjectProperty("request", "Example request payload");

			requestProperty.addSubProperty(
				new BasicArrayProperty( "outcomes", Property.Type.STRING, "List of outcomes to be assessed for each case submitted." ));

			// The cases property created under request is added again under response, so both
			// payloads share one case description.
			ObjectArrayProperty caseProperty = requestProperty.addObjectArrayProperty( 
				"cases", "List of cases submitted for assessment", "case", "An individual case submitted for assessment" );

			// Add sub-properties for the response payload
			
			ObjectProperty responseProperty = addObjectProperty("response", "Example response payload");
			
			responseProperty.addSubProperty( caseProperty );
			
			// The summary object sits under response next to cases, matching the JSON written by
			// dispatchGet.
			ObjectProperty summaryProperty = responseProperty.addObjectProperty("summary", "Summary of the work performed by the assessor");
			summaryProperty.addSubProperty( new BasicProperty( "casesRead", Property.Type.NUMBER, "The total number of cases submitted in the request payload" ));
			summaryProperty.addSubProperty( new BasicProperty( "casesProcessed", Property.Type.NUMBER, "The number of submitted cases successfully processed" ));
			summaryProperty.addSubProperty( new BasicProperty( "casesIgnored", Property.Type.NUMBER, "The number of submitted cases ignored due to errors" ));
			summaryProperty.addSubProperty( new BasicProperty( "processorDurationSec", Property.Type.NUMBER, "The request processing duration in seconds" ));
			summaryProperty.addSubProperty( new BasicProperty( "processorCasesPerSec", Property.Type.NUMBER, "The average number of cases assessed per second" ));
		}
	}
}
