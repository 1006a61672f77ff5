/*
 * Answers the list-data-sources SOAP request with one DataSource entry, giving name, type and
 * last-update time, for each connection returned by the data service's getAll. submit parses an
 * optional calling-version attribute and passes it, with the caller's permission context, to
 * getAll. It writes the envelope only once that list is in hand. For RIGHT_NOW connections it also
 * reports which connect API versions are usable. It bases this on a configured version string
 * cached on the instance and, unless that string forces v1_4, on a per-connection probe through
 * the connection's metadata factory.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.DataServiceAccessException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.HubXMLException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.MetaDataEndPointRegistry;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.rightnow.service.RightNowMetaDataFactory;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.SOAPUtil;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWriterWriter;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides a list of all data sources.		 
 */
public class SoapListDataSources extends AuthorisedSoapAction {
	private final DataServiceService service = ServiceLocator.getInstance().getDataServiceService();
	/**
	 * Configured connect API version, read lazily at the first RIGHT_NOW source and kept for the
	 * life of the instance. It stays null if the read fails or yields null, so the read is tried
	 * again for the next RIGHT_NOW source.
	 */
	private String osvcHubApiVersion = null;

	private static final Logger log = LogManager.getLogger(SoapListDataSources.class);
	public static final String SOAP_ACTION = "\"http://oracle.com/determinations/opahub/listdatasources\"";

	private Audit audit = new Audit(	"Read all connections", 
			"Cannot read all connections", 
			AuditObjectType.CONNECTION,
			AuditOperation.READ );

	/**
	 * Create the SOAP access for the action
	 */
	public SoapListDataSources( ) {
		setAudit(audit);
	}

	/**
	 * Execute the action
	 * The action is responsible for parsing the message and outputing the response.
	 * @throws IOException  
	 * @throws ServletException  
	 */
	@Override
	public void submit( ) throws ServletException, IOException {
		log.debug("SoapListDataSources");
		XMLWalker reader = getXMLWalker( );
		HttpServletResponse response = getResponse( );
		String callingOpmVersion;
		List<DataService> dataSources;

		try {
			// parse the request
			reader.enterRequiredElement( "Body" );
			reader.enterRequiredElement( "ListDataSources" );
			// The calling-version attribute is optional; when it is absent, null is passed on to
			// getAll.
			callingOpmVersion = reader.getAttribute("calling-version", null);
			reader.leaveElement( ); // ListDataSources
			reader.leaveElement( ); // Body
			dataSources = null;
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listdatasources\" Error parsing request" , e);
			SOAPUtil.writeSoapFault(response, new HubXMLException("Error parsing request: "+e.getMessage(), e), (byte) 2);
			return;
		}

		// Query the data sources
		try {
			AuthenticationToken authToken = getAuthenticationToken();
			PermissionContext ctx = new PermissionContext(authToken, null);
			audit.setAuthentication( authToken );
			dataSources = service.getAll( ctx , callingOpmVersion);			
		} catch ( HubPermissionException e ) {
			// A permission refusal marks the audit failed and sends the exception itself as the
			// fault, without logging it.
			audit.setFail(e);
			SOAPUtil.writeSoapFault(response, e);
			return;
		} catch ( Exception e ) {
			messageLogError("SOAP Action \"http://oracle.com/determinations/opahub/listdatasources\" Error getting data sources" , e);
			log.error( "Error getting projects" , e );
			// Other failures become a fault whose text is built from the exception message, passed
			// with the byte 1.
			SOAPUtil.writeSoapFault(response, "Error getting data sources "+e.getMessage(), (byte) 1);
			return;
		}

		SOAPUtil.setSoapResponseOK(response);
		XMLWriterWriter writer = new XMLWriterWriter( response.getWriter( )  );
		writer.writeProlog( );
		SOAPUtil.openSoapBody(null, null, "hub", "http://oracle.com/determinations/opahub/", writer);

		writer.setCurrentPrefix("hub");
		writer.openElement( "ListDataSourcesResponse" );
		// An empty list still produces an empty ListDataSourcesResponse element.
		for (DataService ds : dataSources) {
			String lastUpdated = SOAPUtil.getDateTime(ds.getLastUpdated());
			writer.openElement( "DataSource" );
				writer.writeElement( "DataSourceName", ds.getName() );
				writer.writeElement( "DataSourceType", ds.getType().toString());
				writer.writeElement( "LastUpdated", lastUpdated);
				// Only RIGHT_NOW connections get a SupportedApiVersions element; entries of other
				// types end after LastUpdated.
				if (ds.getType() == DataServiceType.RIGHT_NOW) {
					if (osvcHubApiVersion == null) { 
						try {
							osvcHubApiVersion = ServiceLocator.getInstance().getConfigPropertyService().getOSvC_ConnectApiVersionString();
						} catch (HubStorageException e) {
							log.error("Error reading configured connect API version: "+e.getMessage(), e);
						}
						
					}
					// A configured value of exactly v1_4 forces that version and skips the probe.
					// Any other value, or null, leaves v1_4supported to be decided by the probe.
					boolean v1_4supported = false, v1_4forced = "v1_4".equals(osvcHubApiVersion); 
					if (!v1_4forced) {
						try {
							// The probe asks this connection's own factory whether v1_4 is
							// available. If it throws one of the two caught exceptions, the
							// failure is logged and v1_4 is treated as unsupported for this
							// connection only.
							RightNowMetaDataFactory factory = (RightNowMetaDataFactory) MetaDataEndPointRegistry.getInstance().getFactory(ds);
							v1_4supported = factory.checkService(ds, 1, "v1_4");
						} catch (HubRuntimeException | DataServiceAccessException e) {
							log.error("API version check failed for "+ds.getName()+": "+e.getMessage());
						}
					}
					// For example, a forced setting gives v1_4. Without forcing, a positive probe
					// gives v1_2,v1_4, and a failed or negative probe gives v1_2.
					writer.writeElement( "SupportedApiVersions", v1_4forced ? "v1_4" : (v1_4supported ? "v1_2,v1_4" : "v1_2"));
				}
			writer.closeElement( "DataSource" );
		}

		writer.closeElement( "ListDataSourcesResponse" ); 
		SOAPUtil.closeSoapBody(writer);
		writer.flush( );
		response.flushBuffer( );
		// The audit is marked successful only after the full response has been flushed; an
		// exception while writing means this line is not reached.
		audit.setSuccess();
	}

}
