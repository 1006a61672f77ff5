package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.PluginException;
import com.oracle.determinations.siebel.io.data.DecisionReportBuilder;
import com.oracle.determinations.siebel.io.data.GeneratorBuilder;
import com.oracle.determinations.siebel.io.data.ParserBuilder;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportHandler;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportProvider;
import com.oracle.determinations.siebel.io.data.engine.EngineDataSession;
import com.oracle.determinations.siebel.io.data.exporter.DataModelExporter;
import com.oracle.determinations.siebel.io.data.importer.DataModelImporter;
import com.oracle.determinations.siebel.io.data.model.ModelDataSession;
import com.oracle.determinations.siebel.io.metamodel.IntegrationObjectParser;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.XMLUtils;
import com.oracle.determinations.siebel.io.session.SessionExportBuilder;
import com.oracle.determinations.siebel.io.session.exporter.SessionExporter;
import com.oracle.determinations.siebel.io.web.ServiceCallException;
import com.oracle.determinations.siebel.io.web.SiebelGetIOMetadataServiceParams;
import com.oracle.determinations.siebel.io.web.SiebelGetIOMetadataServiceReader;
import com.oracle.determinations.siebel.io.web.SiebelGetIOServiceParams;
import com.oracle.determinations.siebel.io.web.SiebelGetIOServiceReader;
import com.oracle.determinations.siebel.io.web.SiebelSaveIOService;
import com.oracle.determinations.siebel.io.web.SiebelSaveIOServiceParams;
import com.oracle.determinations.siebel.io.web.SiebelSaveIOServiceReader;
import com.oracle.determinations.siebel.io.web.SiebelSaveIOServiceWriter;
import com.oracle.determinations.siebel.io.web.SiebelServiceFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.log4j.Logger;

/**
 * Integration Object Client.
 *
 */
final class SiebelIOClient implements SiebelClient {

	private static final Logger log = Logger.getLogger(SiebelIOClient.class);

	/**
	 * Built once per client from the configured credentials, URL and timeout, and used for every
	 * service call.
	 */
	private final SiebelServiceFactory m_Factory;

	/**
	 * Metadata-derived objects. They are replaced together under this object's lock and read as a
	 * snapshot under the same lock, so a caller never mixes parts of two metadata fetches.
	 */
	private DataModelImporter m_Importer;
	private DataModelExporter m_Exporter;
	private DecisionReportHandler m_DecisionReports;
	private SessionExporter m_SessionExporter;
	/**
	 * Save-session flag from the last metadata response. It is used as the default when saving.
	 */
	private boolean m_SaveSession;

	private SiebelProperties properties;

	SiebelIOClient(SiebelProperties properties) {
		this.properties = properties;
		m_Factory = new SiebelServiceFactory(
				properties.getUsername()
				,properties.getPassword()
				,properties.getURL()
				,properties.getServiceTimeout());
	}

	/** synchronized access to the current importer */
	public synchronized DataModelImporter getImporter() { return m_Importer; }
	/** synchronized access to the current exporter */
	public synchronized DataModelExporter getExporter() { return m_Exporter; }
	/** synchronized access to the current decision reports handler */
	public synchronized DecisionReportHandler getDecisionReports() { return m_DecisionReports; }
	/** synchronized access to the current session exporter */
	public synchronized SessionExporter getSessionExporter() { return m_SessionExporter; }

	@Override
	public InterviewUserData loadSession(InterviewRulebase rulebase, SiebelCase siebelCase) throws PluginException {
		try {
			return load(rulebase, siebelCase);
		}
		catch (Exception e) {
			log.error("Error loading session from Siebel", e);
			throw new PluginException("case failed to load", e);
		}
	}

	@Override
	public String saveSession(InterviewSession interviewSession, SiebelCase siebelCase, boolean simpleID) throws PluginException {
		try {
			return save(interviewSession, siebelCase, simpleID);
		}
		catch(Exception e) {
			log.error("Error saving session to Siebel", e);
			throw new PluginException("case failed to save", e); 
		}
	}

	/**
	 * Load a session from the Integration Object mechanism.
	 *
	 * @param rulebase	current interview rulebase information
	 * @param siebelCase data group from parsed underlying business object id
	 * @return loaded user data
	 * @throws PluginException load of the session had a problem
	 */
	private InterviewUserData load(InterviewRulebase rulebase, SiebelCase siebelCase) throws PluginException {
		InterviewUserData data = new InterviewUserData();

		SiebelGetIOServiceReader reader = null;
		// A case that already has a session ID is loaded through the business object request path
		// instead of the IO service.
		if (siebelCase.getSessionID() != null) {
			return loadExistingSession(rulebase, siebelCase);
		}

		// Local copies of the getter content.
		DataModelImporter importer;
		DataModelExporter exporter;
		DecisionReportHandler decisionReports;
		SessionExporter sessionExporter;
		synchronized (this) {
			importer = m_Importer;
			exporter = m_Exporter;
			decisionReports = m_DecisionReports;
			sessionExporter = m_SessionExporter;
		}
		try {
			// If any of the properties are not populated then call for metadata also
			boolean needMetadata = (importer == null || exporter == null || decisionReports == null);

			// prepare parameters required for the service call.
			SiebelGetIOServiceParams serviceParams =
					new SiebelGetIOServiceParams().
						withUserName(siebelCase.getUserID()).
						withMappingName(siebelCase.getConfigID()).
						withObjectId(siebelCase.getBusinessObjectID()).
						withMetadata(needMetadata);

			// make the service call, accessing the reader to read results.
			reader = m_Factory.call(serviceParams);

			// Check for any SOAP based errors before continuing
			if(reader.hasError()) {
				log.error("error code: " + reader.getErrorCode());
				log.error("error message: " + reader.getErrorMessage());
				throw new PluginException("Error loading session message: " + reader.getErrorMessage());
			}

			// Do the engine rulebase get once only.
			final Rulebase engineRulebase = rulebase.getRulebase();

			// The reader is advanced in document order: metadata first, then the IO document, then
			// the save-session flag.
			if (needMetadata)
			{	// need to get metadata as well

				IntegrationObjectParser parser = null;
				RepositoryIO reposIO = null;

				// handle the metadata (OA integration object)
				XMLStreamReader r = reader.readToListOfRepositoryIntegrationObjectIo();
				parser = new IntegrationObjectParser(r);
				parser.parseRepositoryIO();
				reposIO = parser.getReposObject();

				// importer, exporter and decisionReports are set only on this branch or from the
				// cache, which is why needMetadata covers all three.
				importer = ParserBuilder.build(reposIO, engineRulebase);
				exporter = GeneratorBuilder.build(reposIO, engineRulebase);
				decisionReports = DecisionReportBuilder.build(reposIO, siebelCase.getConfigID());
				sessionExporter = SessionExportBuilder.build(reposIO, engineRulebase);

				// now cache the parsed objects
				synchronized (this) {
					m_Importer = importer;
					m_Exporter = exporter;
					m_DecisionReports = decisionReports;
					m_SessionExporter = sessionExporter;
				}
			}

			XMLStreamReader r = reader.readToIntegrationObjectXMLDoc();

			// Parse the request into an engine data session
			ModelDataSession session = new ModelDataSession();
			// Surrounding whitespace is trimmed from the document text before parsing.
			String xmlData = XMLUtils.getInnerText(r).trim();
			importer.parse(xmlData, session);

			// Read the SaveOPASession Element, this may be useful to determine if user wants to always save session.
			if (needMetadata) {
				reader.readToSaveSession();
				// The flag is refreshed only together with the metadata. Later loads keep the
				// cached value.
				m_SaveSession = reader.getSaveSession();
			}

			// Read the data out of the session into the interview data.
			IOModelUtils.sessionToInterview(engineRulebase, session, data);

			return data;
		}
		catch (com.oracle.determinations.siebel.io.web.ServiceCallException e) {
			log.error("Error loading case", e);
			InputStream errorStream = e.getErrorStream();
			// Dumps the service's error body to the log before failing.
			if(errorStream != null) printReader(errorStream);
			throw new PluginException("Error loading the session");
		} catch (Exception e) {
			log.error("Error during service call", e);
			throw new PluginException("Error loading the session: error was '"
					+ e.getMessage() + "'", e);
		} finally {
			// Runs on every path, including the service's error reply.
			if (reader != null)
				reader.close();
		}
	}

	private String save(InterviewSession interviewSession, SiebelCase siebelCase, boolean simpleID) throws IOException, ServiceCallException, XMLStreamException {

		SiebelSaveIOServiceWriter writer = null;
		SiebelSaveIOServiceReader reader = null;

		// Local copies of the getter content.
		DataModelExporter exporter;
		DecisionReportHandler decisionReports;
		SessionExporter sessionExporter;
		synchronized (this) {
			exporter = m_Exporter;
			decisionReports = m_DecisionReports;
			sessionExporter = m_SessionExporter;
		}
		try {
			// If exporter property not populated then use a GET.
			if (exporter == null || decisionReports == null) {
				getIOMetadata(interviewSession.getRulebase().getRulebase(), siebelCase.getConfigID());
				synchronized (this) {
					exporter = m_Exporter;
					decisionReports = m_DecisionReports;
					sessionExporter = m_SessionExporter;
				}
			}

			// prepare parameters required for the service call.
			SiebelSaveIOServiceParams saveParams = new SiebelSaveIOServiceParams()
					.withUserName(siebelCase.getUserID())
					.withMappingName(siebelCase.getConfigID());

			SiebelSaveIOService service = m_Factory.open(saveParams);
			writer = service.getWriter();

			writeSessionData(writer, interviewSession, siebelCase, exporter, decisionReports, sessionExporter, m_SaveSession);

			// The request is sent only after the whole body has been written through the writer.
			reader = service.call();

			// Check for any SOAP based errors before continuing
			if(reader.hasError()) {
				log.error("error code: " + reader.getErrorCode());
				log.error("error message: " + reader.getErrorMessage());
				throw new PluginException("Error loading session message: " + reader.getErrorMessage());
			}

			reader.readToSiebelOperationObjectId();
			String objectId = reader.getSiebelOperationObjectId();

			log.info("Object id = " + objectId);
			// Store the object ID Siebel returned as the session ID, so the returned case ID
			// refers to the saved record.
			siebelCase.setSessionID(objectId);
			
			if(simpleID) return siebelCase.toSimpleCaseID();
			return siebelCase.toCaseID();

		}
		catch (com.oracle.determinations.siebel.io.web.ServiceCallException e) {
			InputStream errorStream = e.getErrorStream();
			if (errorStream != null)
				printReader(errorStream);
			// The original exception is rethrown after its error body is logged. saveSession wraps
			// it in a PluginException.
			throw e;
		}
		finally {
			if (reader != null)
				reader.close();
		}

	}

	/**
	 * Given a SiebelSaveIOServiceWriter writes the interviewSession to the IO.
	 *
	 * @param writer service writer to use.
	 * @param interviewSession session to write.
	 * @param siebelCase case data
	 * @param exporter exporter to use.
	 * @param decisionReports decision report to inline the digest for
	 * @param sessionExporter session exporter to write.
	 * @param saveSessionDefault	default flag for writing out the engine session.
	 * 		siebelCase.getSessionID() may identify the session anyway.
	 * @throws XMLStreamException
	 */
	protected static void writeSessionData(SiebelSaveIOServiceWriter writer, InterviewSession interviewSession,
			SiebelCase siebelCase, DataModelExporter exporter, DecisionReportHandler decisionReports, SessionExporter sessionExporter,
			boolean saveSessionDefault) throws XMLStreamException {

		// The engine session is written when the default flag is set or when the case already has
		// a session ID.
		boolean saveSession = saveSessionDefault || siebelCase.getSessionID() != null;
		Session engineSession = interviewSession.getRuleSession();

		// write out the start of the document, and the integration oject attributes
		XMLStreamWriter xmlWriter = writer.writeHeader();

		// write out the session in the generator style and write inside the CDATA
		writer.writeToIntegrationObjectXMLDoc();
		EngineDataSession dataSession = new EngineDataSession(engineSession);
		String data = exporter.generate(dataSession);
		// Written as CDATA so the generated document is carried without XML escaping.
		xmlWriter.writeCData(data);
		writer.closeIntegrationObjectXMLDoc();

		// write out the save session element and the opa session data
		writer.writeSaveOPASession(saveSession);
		// The session data element is always written. It stays empty when the session is not
		// saved.
		writer.writeToOPASessionData();
		if(saveSession || siebelCase.getSessionID() != null) {
			sessionExporter.generate(xmlWriter, interviewSession.getRuleSession(),
					siebelCase.getSessionID(), siebelCase.getConfigID(),
					siebelCase.getBusinessObjectID(), siebelCase.getUserID());
		}
		writer.closeOPASessionData();

		// write out the decision report list
		writer.writeToListOfDecisionReports();
		DecisionReportProvider provider = new EngineDecisionReportProvider(engineSession);
		decisionReports.generate(xmlWriter, provider);
		writer.closeListOfDecisionDecisionReports();

		// close things off
		writer.finish();
	}

	/**
	 * Send the GET request for integration metadata.
	 * @param engineRulebase engine rulebase the metadata is built against.
	 * @param configId config ID to use.
	 * @throws IOException
	 * @throws XMLStreamException
	 * @throws ServiceCallException
	 */
	protected void getIOMetadata(com.oracle.determinations.engine.Rulebase engineRulebase, String configId) throws IOException, XMLStreamException, ServiceCallException {
		final SiebelGetIOMetadataServiceParams serviceParams =
				new SiebelGetIOMetadataServiceParams().
					withMappingName(configId);
		final SiebelGetIOMetadataServiceReader reader = m_Factory.call(serviceParams);
		try {
			XMLStreamReader r = reader.readToListOfRepositoryIntegrationObjectIo();

			IntegrationObjectParser parser = new IntegrationObjectParser(r);
			parser.parseRepositoryIO();
			RepositoryIO reposIO = parser.getReposObject();

			DataModelImporter importer = ParserBuilder.build(reposIO, engineRulebase);
			DataModelExporter exporter = GeneratorBuilder.build(reposIO, engineRulebase);
			DecisionReportHandler decisionReports = DecisionReportBuilder.build(reposIO, configId);
			SessionExporter sessionExporter = SessionExportBuilder.build(reposIO, engineRulebase);
			// The save-session flag is read after the metadata list, in the same order used by load.
			reader.readToSaveSession();
			m_SaveSession = reader.getSaveSession();

			// All four parts are published together so snapshots in load and save see a consistent
			// set.
			synchronized (this) {
				// Cache the parsed objects globally
				m_Importer = importer;
				m_Exporter = exporter;
				m_DecisionReports = decisionReports;
				m_SessionExporter = sessionExporter;
			}
		} finally {
			reader.close();
		}
	}

	private static void printReader(InputStream stream) {
		BufferedReader siebel_in;
		try {
			// ISO-8859-1 maps every byte to a character, so any error body can be decoded. Each
			// line is logged at error level.
			siebel_in = new BufferedReader(new InputStreamReader(stream, "ISO-8859-1"));
			try {
				String line;
				while (null != (line = siebel_in.readLine())) {
					log.error(line);
				}
			} catch (IOException ioe1) {
			}
		} catch (UnsupportedEncodingException ioe) {
		} finally {
			try {
				stream.close();
			} catch (IOException ioe2) {
			}
		}
	}

	private InterviewUserData loadExistingSession(InterviewRulebase rulebase, SiebelCase siebelCase) throws PluginException {
		// Existing sessions are fetched with the business object request, using this client's
		// properties.
		RetrieveSessionRequest request = SiebelBOClient.createRetrieveSessionRequest(properties, siebelCase);
		return SiebelBOClient.createInterviewUserDataFromRequest(request, rulebase);
	}
}
