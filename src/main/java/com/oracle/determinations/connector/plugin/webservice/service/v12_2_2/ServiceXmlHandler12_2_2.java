/*
 * Builds SOAP request bodies and reads SOAP responses for load, save and checkpoint actions in the
 * 12.2.2 protocol. Each writer opens the SOAP body and switches to the m prefix for the action
 * element, writing any request context first. It switches to r for table or report data, then
 * restores the earlier prefix and closes the body. Load and save need their matching mapping and
 * throw DataAdapterError when it is null. The checkpoint parsers record failures in a
 * TransactionResult instead of throwing and keep the checkpoint ID on the context up to date.
 * Query actions return null.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_2;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.core.webservice.xml.v12_2.DataWriter122;
import com.oracle.determinations.connector.core.webservice.xml.v12_2_1.AuditReportWriter1221;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.SoapUtilities;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2.ServiceXmlHandler122;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ServiceXmlHandler12_2_2 implements ServiceXmlHandler {
	/**
	 * Prefix-to-namespace map shared by all instances; filled once in the static block and handed
	 * out only as an unmodifiable view.
	 */
	private static HashMap<String, String> nsMap = new HashMap<String, String>(2);
	static {
		nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.2/metadata/types");
		nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types");
	}

	@Override
	public String getVersion() {
		return "12.2.2";
	}

	@Override
	public Map<String, String> getNamespaceMap() {
		return Collections.unmodifiableMap(nsMap);
	}

	@Override
	public InputData parseSaveResponse(InputStream request, Rulebase rulebase) {
		return ServiceXmlHandler12.parse(MappingType.OUTPUT, request, rulebase);
	}

	@Override
	public boolean isLoadRequestRequired(AdapterContext context) {
		// Load requests are sent only when the context has an input mapping, which matches
		// writeLoadRequest failing without one.
		return ServiceXmlHandler12.hasInputMapping(context) ? true : false;
	}

	@Override
	public InputData parseLoadResponse(InputStream request, Rulebase rulebase) {
		return ServiceXmlHandler12.parse(MappingType.INPUT, request, rulebase);
	}

	@Override
	public String writeLoadRequest(AdapterContext context, InterviewSession interviewSession) {
		XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
		SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);
		String prefix = xw.getCurrentPrefix();
		xw.setCurrentPrefix("m");

		AdapterMapping mappingContext = context.getMapping().getInputMapping();
		Rulebase rb = interviewSession.getRulebase().getRulebase();
		// Without an input mapping there is no global entity table name for the root attribute, so
		// the request cannot be formed.
		if (mappingContext == null) {
			throw new DataAdapterError("OPA-DATA-112", "Input mapping is null, cannot write load request", context.getVersionedRulebaseName());
		}
		// Names and values are paired by position; root is the global entity mapping's table name.
		final String[] attrs = new String[] {"root", "region", "language", "timezone"};
		final String[] vals = new String[] {mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), interviewSession.getLocale(), rb.getTimeZoneID()};
		xw.openElement("load-request", attrs, vals);

		if (context.getRequestContext() != null) {
			ServiceXmlHandler12.writeRequestContext(xw, context);
		}

		// Unlike the 12.2.18 writer, the tables element is always written here, even when the
		// mapping has no entities.
		xw.openElement("tables");
		xw.setCurrentPrefix("r");
		DataWriter122.writeSeedableTables(xw, mappingContext, rb);
		xw.setCurrentPrefix("m");
		xw.closeElement("tables");

		xw.closeElement("load-request");
		xw.setCurrentPrefix(prefix);
		SoapUtilities.closeSoapBody(xw);

		return xw.getContents();
	}

	@Override
	public String writeSaveRequest(AdapterContext context, InterviewSession interviewSession, List<InterviewAttachment> additionalSubmitFiles) {
		XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
		SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);
		String prefix = xw.getCurrentPrefix();
		xw.setCurrentPrefix("m");

		// Save needs the output mapping, whose global entity supplies the root attribute.
		AdapterMapping mappingContext = context.getMapping().getOutputMapping();
		if (mappingContext == null) {
			throw new DataAdapterError("OPA-DATA-112", "Output mapping is null, cannot write save request", context.getVersionedRulebaseName());
		}
		Rulebase rb = interviewSession.getRulebase().getRulebase();

		final String[] attrs = new String[] {"root", "region", "language", "timezone"};
		String[] vals = new String[] {mappingContext.getGlobalEntityMapping().getTableName(), rb.getRegion(), interviewSession.getLocale(), rb.getTimeZoneID()};
		xw.openElement("save-request", attrs, vals);

		if (context.getRequestContext() != null) {
			ServiceXmlHandler12.writeRequestContext(xw, context);
		}

		xw.openElement("tables");
		xw.setCurrentPrefix("r");
		// Submit tables take the rule session, the context's entity instance mapping and the extra
		// submit files.
		DataWriter122.writeSubmitTables(xw, mappingContext, interviewSession.getRuleSession(), context.getEntityInstanceMapping(), additionalSubmitFiles);
		xw.setCurrentPrefix("m");
		xw.closeElement("tables");

		// Inside save-request the order is tables, then session attachments, then audit reports,
		// all under m except the content written with r.
		ServiceXmlHandler122.writeSessionAttachments(xw, additionalSubmitFiles);

		xw.openElement("audit-reports");
		xw.setCurrentPrefix("r");
		// Audit report content is driven by the audit attributes held on the context's mapping.
		AuditReportWriter1221.writeAuditReports(xw, context.getMapping().getAuditAttrs(), interviewSession.getRuleSession());
		xw.setCurrentPrefix("m");
		xw.closeElement("audit-reports");
		xw.closeElement("save-request");
		xw.setCurrentPrefix(prefix);
		SoapUtilities.closeSoapBody(xw);

		return xw.getContents();
	}


	@Override
	public String writeSetCheckpointRequest(AdapterContext context, byte[] checkpointData) {
		XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
		SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);
		String prefix = xw.getCurrentPrefix();
		xw.setCurrentPrefix("m");

		xw.openElement("set-checkpoint-request");

		if (context.getRequestContext() != null) {
			ServiceXmlHandler12.writeRequestContext(xw, context);
		}

		// The current checkpoint ID from the context, which may be null, is written alongside the
		// data.
		String existingId = context.getCheckpointId();
		CheckpointWriter1222.writeCheckpointData(xw, existingId, checkpointData);

		xw.closeElement("set-checkpoint-request");

		xw.setCurrentPrefix(prefix);
		SoapUtilities.closeSoapBody(xw);

		return xw.getContents();
	}


	@Override
	public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext context) {
		// Starts empty; any exception while reading becomes an OPA-DATA-116 error on this result
		// rather than being thrown.
		TransactionResult result = new TransactionResult();
		// try-with-resources closes the walker on both success and failure.
		try (XMLWalker xr = new XMLWalker(response)) {

			// Envelope
			xr.enterRequiredElement("Envelope");

			// Envelope - Header (optional, skipped)
			if (xr.enterElement("Header")) {
				xr.skip();
				xr.leaveElement();
			}

			// Envelope - Body
			xr.enterRequiredElement("Body");

			xr.enterRequiredElement("set-checkpoint-response");
			// The ID sent back by the service replaces the one on the context, so the next set
			// request sends it as the existing ID.
			String newId = xr.getAttribute("checkpoint-id", null);
			context.setCheckpointId(newId);
		} catch (Exception ex) {
			result.addError(new DataAdapterError(
					"OPA-DATA-116",
					"Could not parse set checkpoint response: " + ex.getMessage(),
					context.getVersionedRulebaseName(),
					ex));
		}

		return result;
	}


	@Override
	public String writeGetCheckpointRequest(AdapterContext context) {
		XMLStringBufferWriter xw = new XMLStringBufferWriter(true);
		SoapUtilities.openSoapBody(context, getNamespaceMap(), xw);
		String prefix = xw.getCurrentPrefix();
		xw.setCurrentPrefix("m");

		xw.openElement("get-checkpoint-request");

		if (context.getRequestContext() != null) {
			ServiceXmlHandler12.writeRequestContext(xw, context);
		}

		xw.closeElement("get-checkpoint-request");

		xw.setCurrentPrefix(prefix);
		SoapUtilities.closeSoapBody(xw);

		return xw.getContents();
	}


	@Override
	public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext context, TransactionResult result) {
		// Returns null on any failure, so the caller must look in result for the reason.
		byte[] out = null;
		try (XMLWalker xr = new XMLWalker(response)) {

			// Envelope
			xr.enterRequiredElement("Envelope");

			// Envelope - Header (optional, skipped)
			if (xr.enterElement("Header")) {
				xr.skip();
				xr.leaveElement();
			}

			// Envelope - Body
			xr.enterRequiredElement("Body");

			xr.enterRequiredElement("get-checkpoint-response");
			xr.enterRequiredElement("checkpoint-data");
			String newId = xr.getAttribute("checkpoint-id", null);
			// The element text is decoded from Base64 into the checkpoint bytes.
			out = xr.getBase64Bytes();
			// Empty data counts as an error and returns null without touching the context's
			// checkpoint ID; only non-empty data updates the ID.
			if (out == null || out.length == 0) {
				result.addError(new DataAdapterError(
						"OPA-DATA-117",
						"Checkpoint data is empty",
						context.getVersionedRulebaseName()));
				out = null;
			} else {
				context.setCheckpointId(newId);
			}
		} catch (Exception ex) {
			// Read or parse failures use the same OPA-DATA-117 code as empty data, with the
			// exception message appended.
			result.addError(new DataAdapterError(
					"OPA-DATA-117",
					"Could not load checkpoint: " + ex.getMessage(),
					context.getVersionedRulebaseName(),
					ex));
			out = null;
		}

		return out;
	}


	@Override
	public String writeExecuteQueryRequest(AdapterContext context, QueryExpression queryExpression, EntityMapping queryMapping, Object[] paramValues, Session session) {
		// Queries are not supported in this version
		return null;
	}


	@Override
	public InputData parseExecuteQueryResponse(InputStream response, Rulebase rulebase, String policyunitId) {
		// Queries are not supported in this version
		return null;
	}
}
