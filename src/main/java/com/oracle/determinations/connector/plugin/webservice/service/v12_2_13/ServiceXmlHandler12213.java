/*
 * Acts as the 12.2.13 protocol handler, holding this version's namespace map and passing every
 * operation to helper classes. Parsing of load and save responses and the input-mapping check go
 * to ServiceXmlHandler12. Load and checkpoint messages go to the 12.2.5 writer and parser, save
 * requests go to ActionWriter12213, and queries go to QueryAction1229. Each writer receives
 * getNamespaceMap(), so the same helpers produce requests that declare the 12.2.13 namespaces.
 * Unlike the 12.2.1 handler, no operation here returns null of its own accord.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_13;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.connector.core.mapping.QueryExpression;
import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.service.ServiceXmlHandler;
import com.oracle.determinations.connector.plugin.webservice.service.v12_0.ServiceXmlHandler12;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionParser1225;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_5.ActionWriter1225;
import com.oracle.determinations.connector.plugin.webservice.service.v12_2_9.QueryAction1229;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class provides XML marshalling and unmarshalling logic for a v12 version of rulesheets
 */
public final class ServiceXmlHandler12213 implements ServiceXmlHandler {
    /**
     * Set once in the static block and shared by all instances; outside code sees it only through
     * the read-only view from getNamespaceMap.
     */
    private static HashMap<String, String> nsMap = new HashMap<String, String>(2);

    static {
        nsMap.put("m", "http://xmlns.oracle.com/policyautomation/hub/12.2.13/metadata/types");
        nsMap.put("r", "http://xmlns.oracle.com/connector/webservice/12.2.13/data/types");
    }

    @Override
    public String getVersion() {
        return "12.2.13";
    }

    @Override
    public Map<String, String> getNamespaceMap() {
        return Collections.unmodifiableMap(nsMap);
    }

    @Override
    public InputData parseSaveResponse(InputStream response, Rulebase rb) {
        return ServiceXmlHandler12.parse(MappingType.OUTPUT, response, rb);
    }

    @Override
    public boolean isLoadRequestRequired(AdapterContext adapterContext) {
        // Load requests are worth sending only when the adapter has an input mapping.
        return ServiceXmlHandler12.hasInputMapping(adapterContext);
    }

    @Override
    public InputData parseLoadResponse(InputStream response, Rulebase rb) {
        return ServiceXmlHandler12.parse(MappingType.INPUT, response, rb);
    }

    @Override
    public String writeLoadRequest(AdapterContext ctx, InterviewSession session) {
        // The 12.2.5 load writer is reused, and passing this handler's namespace map makes its
        // output use the 12.2.13 namespaces.
        return ActionWriter1225.writeLoadRequest(ctx, session, getNamespaceMap());
    }
    
    @Override
    public String writeSaveRequest(AdapterContext ctx, InterviewSession session, List<InterviewAttachment> addtionalSubmitFiles) {
        // Save goes to the 12.2.13 writer, which sends the extra files through the table writer.
        return ActionWriter12213.writeSaveRequest(ctx, session, addtionalSubmitFiles, getNamespaceMap());
    }
    
    @Override
    public String writeSetCheckpointRequest(AdapterContext ctx, byte[] sessionSnapshot) {
        // The session snapshot bytes are passed unchanged to the 12.2.5 checkpoint writer,
        // together with this version's namespaces.
        return ActionWriter1225.writeSetCheckpointRequest(ctx, sessionSnapshot, getNamespaceMap());
    }

    @Override
    public TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext ctx) {
        return ActionParser1225.parseSetCheckpointResponse(response, ctx);
    }

    @Override
    public String writeGetCheckpointRequest(AdapterContext ctx) {
        return ActionWriter1225.writeGetCheckpointRequest(ctx, getNamespaceMap());
    }

    @Override
    public byte[] parseGetCheckpointResponse(InputStream response, AdapterContext ctx, TransactionResult tm) {
        // The TransactionResult given by the caller is passed with the stream to the 12.2.5
        // parser, which returns the checkpoint bytes.
        return ActionParser1225.parseGetCheckpointResponse(response, ctx, tm);
    }

    @Override
    public String writeExecuteQueryRequest(AdapterContext context, QueryExpression query, EntityMapping queryMapping, 
                                           Object[] queryParamValues, Session queryExecuteSession) {
    	   // Query requests are built by the 12.2.9 query helper from the expression, its entity
    	   // mapping, parameter values and session, using this version's namespaces.
    	   return QueryAction1229.writeQueryRequest(context, query, queryMapping, queryParamValues, queryExecuteSession, getNamespaceMap());
    }

    @Override
    public InputData parseExecuteQueryResponse(InputStream response, Rulebase rb, String rulebaseId) {
    	// Query responses are parsed with the rulebase and its id by the same 12.2.9 helper that
    	// writes the request.
    	return QueryAction1229.parseQueryResponse(response, rb, rulebaseId);
    }
}
