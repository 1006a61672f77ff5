/*
 * Reads, saves and deletes a session snapshot kept as a file attachment in Service Cloud, using
 * SOAP requests. Each operation first runs getExistingCheckpointId, a QueryCSV request whose
 * parsed result identifies the current checkpoint. It then sends a second request: GetFileData to
 * fetch the Base64 contents, or Batch to save or delete. Failures, including non-200 statuses and
 * errors reported in the SOAP body, are caught in the same method and passed to
 * SoapUtilities.handleException with a TransactionResult rather than thrown to the caller. Agent
 * connections without a preseed id send no requests.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.http.HttpResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckpointService {
    private static final Logger logger = LogManager.getLogger(CheckpointService.class);
    /**
     * File name given to every snapshot saved by setCheckpoint.
     */
    public static final String CHECKPOINT_FILENAME = "checkpoint.dat";

    /**
     * Returns the decoded snapshot bytes, or null after any failure: no identifier, an HTTP or
     * SOAP error, or an exception while parsing or decoding. Each failure is passed with result to
     * handleException instead of being thrown.
     */
    public static byte[] getCheckpoint(ConnectorContext context, TransactionResult result) {
        byte[] checkpointData = null;
        try {
            CheckpointIdentifier existingCP = getExistingCheckpointId(context, result);
            // A null identifier covers an agent connection without a preseed id, a lookup that
            // threw, and any response the query parser maps to null; all of them become
            // OPA-RN-117, which the catch below handles like any other failure.
            if (existingCP == null) 
                throw new ServiceCloudConnectorError("OPA-RN-117", "Failed to get Checkpoint from Service Cloud.");
            
            String soapRequest = SoapWriter.writeGetCheckpointSoap(context, existingCP);
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "GetFileData", soapRequest)) {
                GetCheckpointSoapParser parser = new GetCheckpointSoapParser(context);
    
                // check for HTTP errors
                if (connection.getResponseCode() != 200) {
                    // A 500 carries a SOAP fault whose parsed text is reported as OPA-RN-109; any
                    // other non-200 status becomes OPA-RN-110 with code and message, for example
                    // "404 Not Found".
                    if (connection.getResponseCode() == 500) {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }
    
                // The parser returns the Base64 text and records any error element it finds, so
                // hasError must be checked before the string is decoded.
                String base64data = parser.parse(connection.getInputStream());
                
                if (parser.hasError()) {
                    // check for errors from SOAP endpoint
                    String error = parser.getError();
                    if (error.contains("INVALID_REQUEST"))
                        throw new ServiceCloudConnectorError("OPA-RN-112", error);
    
                    throw new ServiceCloudConnectorError("OPA-RN-109", error);
                } else {
                    // decode sessionSnapshot
                    checkpointData = Base64.decode(base64data);
                }
            }
        } catch (Exception e) {
            SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", logger, context.getRulebaseIdentifier(), result, e);
        }

        return checkpointData;
    }

    /**
     * Saves sessionSnapshot as the checkpoint file and returns a new TransactionResult. An agent
     * connection without a preseed id gets that result untouched, and nothing is sent. Otherwise
     * the save takes two round trips: the identifier lookup, then one Batch request.
     */
    public static TransactionResult setCheckpoint(ConnectorContext context, byte[] sessionSnapshot) {
        TransactionResult result = new TransactionResult();
        if (context.isAgentConnection() && !context.hasPreseedId()) {
            return result;
        }

        // The lookup shares this result, and the save goes ahead only while result still reports
        // success; a null identifier by itself does not stop it.
        CheckpointIdentifier existingCheckpoint = getExistingCheckpointId(context, result);
        // can only continue with request if we got a valid response from previous query for checkpoint ID
        if (!result.isSuccess())
            return result;

        InterviewAttachment checkpoint = new InterviewAttachment(CHECKPOINT_FILENAME, sessionSnapshot);

        try {
            String soapRequest = SoapWriter.writeSetCheckpointSoap(context, checkpoint, existingCheckpoint);
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest)) {
                SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                // check for HTTP errors
                if (connection.getResponseCode() != 200) {
                    if (connection.getResponseCode() == 500) {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }
    
                parser.parse(connection.getInputStream());
                
                // check for errors from SOAP endpoint
                if (parser.hasError()) {
                    String error = parser.getError(); 
    
                    // Unlike the get and delete paths, which test for INVALID_REQUEST, the save
                    // asks isErrorDueToConstraints whether the error is OPA-RN-112; anything else
                    // is OPA-RN-109.
                    if (ServiceCloudConnectorError.isErrorDueToConstraints(error))
                        throw new ServiceCloudConnectorError("OPA-RN-112", error);
    
                    throw new ServiceCloudConnectorError("OPA-RN-109", error);
                }
            }
        } catch (Exception e) {
            SoapUtilities.handleException("Failed to save Checkpoint to Service Cloud: ", logger, context.getRulebaseIdentifier(), result, e);
        }

        return result;
    }

    /**
     * Returns whatever QueryCheckpointsSoapParser reads from the QueryCSV reply. It returns null
     * with no request for an agent connection lacking a preseed id. It also returns null after any
     * exception, which is first passed to handleException with result. It does not itself look for
     * an error element in the SOAP body.
     */
    public static CheckpointIdentifier getExistingCheckpointId(ConnectorContext context, TransactionResult result) {        
        if (context.isAgentConnection() && !context.hasPreseedId()) {
            return null;
        }

        try {
            String soapRequest = SoapWriter.writeCheckpointObjIdQuery(context);
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "QueryCSV", soapRequest)) {
                // check for HTTP errors
                if (connection.getResponseCode() != 200) {
                    if (connection.getResponseCode() == 500) {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }

                return QueryCheckpointsSoapParser.parseResponse(context, connection.getInputStream());
            }

        } catch (Exception e) {
            SoapUtilities.handleException("Failed to get Checkpoint ID from Service Cloud. ", logger, context.getRulebaseIdentifier(), result, e);
        }

        return null;
    }

    /**
     * Deletes the current checkpoint with a Batch request and returns a new TransactionResult. No
     * delete is sent for an agent connection without a preseed id, or when the lookup yields null.
     * In the second case, a lookup that threw has already been passed to handleException with this
     * result.
     */
    public static TransactionResult deleteExistingCheckpoint(ConnectorContext context) {
        TransactionResult result = new TransactionResult();
        
        if (context.isAgentConnection() && !context.hasPreseedId()) {
            return result;
        }

        CheckpointIdentifier existingCheckpoint = getExistingCheckpointId(context, result);
        // if there's no existing checkpoint, no need to delete
        if (existingCheckpoint == null) {
            return result;
        }

        try {
            String soapRequest = SoapWriter.writeDeleteCheckpointSoap(context, existingCheckpoint);
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest)) {
                SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                // check for HTTP errors
                if (connection.getResponseCode() != 200) {
                    if (connection.getResponseCode() == 500) {
                        throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
                    } else {
                        throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
                    }
                }
    
                parser.parse(connection.getInputStream());
                
                // check for errors from SOAP endpoint
                if (parser.hasError()) {
                    String error = parser.getError();
                    if (error.contains("INVALID_REQUEST"))
                        throw new ServiceCloudConnectorError("OPA-RN-112", error);
    
                    throw new ServiceCloudConnectorError("OPA-RN-109", error);
                }
            }
        } catch (Exception e) {
            SoapUtilities.handleException("Failed to delete existing Service Cloud Checkpoint: ", logger, context.getRulebaseIdentifier(), result, e);
        }

        return result;
    }

    /**
     * Immutable pair of boxed ids produced by the lookup and handed to SoapWriter by each of the
     * three requests that follow it; either may be null.
     */
    public static class CheckpointIdentifier {
        public final Long objectId;
        public final Long fileId;

        public CheckpointIdentifier(Long objectId, Long fileId) {
            this.objectId = objectId;
            this.fileId = fileId;
        }
    }
}
