/*
 * Saves, loads and deletes a serialized interview checkpoint, stored as a file attachment in
 * Service Cloud, over SOAP. Each public operation first runs getExistingCheckpointId, a QueryCSV
 * request whose parsed response gives the checkpoint's object and file IDs. Load and delete then
 * target those IDs, while save passes them on, possibly null, to the batch writer. Every request
 * handles its HTTP status the same way: a 200 body is parsed and parser errors become connector
 * errors, a 500 body is parsed as a fault, and any other status becomes OPA-RN-110. Errors are not
 * thrown to callers; SoapUtilities.handleException logs them and records them in the
 * TransactionResult.
 */
package com.oracle.determinations.web.rightnow.webservice.checkpoint;

import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.web.rightnow.ConnectorContext;
import com.oracle.determinations.web.rightnow.exception.ServiceCloudConnectorError;
import com.oracle.determinations.web.rightnow.webservice.SoapConstants;
import com.oracle.determinations.web.rightnow.webservice.SoapUtilities;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * RightNow Checkpoint Service implementation. Includes service calls and SOAP conversion logic.
 */
public class CheckpointService {
    private static final Logger logger = Logger.getLogger(CheckpointService.class);

    /**
     * File name given to the attachment built from the snapshot in setCheckpoint.
     */
    protected static final String CHECKPOINT_FILENAME = "checkpoint.dat";

    /**
     * Calls the RightNow GetFileData method to get the Binary file contents from the database
     * for the Determinations Checkpoint file, and passes those contents back to the caller.
     * @param context       ConnectorContext to contain Interview / Authentication information
     * @param result        Result of the getCheckpoint Call
     * @return              Checkpoint contents decoded from Base64, or null on failure
     */
    public static byte[] getCheckpoint(ConnectorContext context, TransactionResult result) {
        // Stays null unless decoding succeeds, so every failure path returns null.
        byte[] checkpointData = null;
        try {
            //Get the ObjectID and FileID for the attachment
            CheckpointIdentifier cpId = getExistingCheckpointId(context, result);
            // cpId is null when the lookup failed (its error is already recorded in result) or for
            // an agent connection without a preseed ID. handleException only adds this new error
            // while result is null or still reports success, so a failed lookup is not reported
            // twice.
            if(cpId == null) {
                throw new ServiceCloudConnectorError("OPA-RN-117", 
                        "Failed to get Checkpoint from Service Cloud.");
            }

            String soapRequest = SoapWriter.writeGetCheckpointSoap(context, cpId);
            InputStream response = null;
            // try-with-resources closes the HttpResponse; the stream taken from it is closed
            // separately in the finally block.
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, 
                    SoapConstants.GET_FILE_DATA, soapRequest)) {
                GetCheckpointSoapParser parser = new GetCheckpointSoapParser(context);

                if (connection.getResponseCode() == 200) {
                    String base64data = null;

                    response = connection.getInputStream();
                    base64data = parser.parse(response);
                    if (parser.hasError()) {
                        String error = parser.getError();
                        // A parser error whose text contains INVALID_REQUEST is reported as
                        // OPA-RN-112; any other parser error becomes OPA-RN-109.
                        if (error.contains("INVALID_REQUEST")) {
                            throw new ServiceCloudConnectorError("OPA-RN-112", error);
                        }
                        throw new ServiceCloudConnectorError("OPA-RN-109", error);
                    }

                    // Decoding runs only after the parser reports no error; if decoding throws,
                    // the exception is caught below and checkpointData stays null.
                    checkpointData = Base64.decode(base64data);

                } else if (connection.getResponseCode() == 500) { // Internal Server Error
                    response = connection.getInputStream();
                    // On a 500 status the body is parsed as a SOAP fault, so the fault text
                    // becomes the error message.
                    parser.parseError(response);
                    throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
                } else {
                    // For example, a 404 status with the message "Not Found" yields OPA-RN-110
                    // with the text "404 Not Found".
                    throw new ServiceCloudConnectorError("OPA-RN-110", 
                            connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } finally {
                // response is non-null only once a stream was obtained; close failures are ignored
                // so that they never replace the outcome already reached.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch(Exception e) {
            // One handler covers the connector errors thrown above and any IO or parsing
            // exception. handleException passes a ServiceCloudConnectorError through unchanged and
            // wraps SSL errors as OPA-RN-111 and everything else as OPA-RN-108.
            SoapUtilities.handleException("Failed to get Checkpoint from Service Cloud: ", 
                    logger, context.getRulebaseIdentifier(), result, e);
        }

        return checkpointData;
    }

    /**
     * Calls the RightNow Batch Service to save a Determinations Attachment containing
     * the given sessionSnapshot.
     * @param context               ConnectorContext to contain Interview / Authentication information
     * @param sessionSnapshot       Serialized byte Checkpoint data
     * @return                      Success or Failure of the setCheckpoint call
     */
    public static TransactionResult setCheckpoint(ConnectorContext context, byte[] sessionSnapshot) {
        TransactionResult result =  new TransactionResult();
        // Agent connections without a preseed ID skip the server entirely and get the new result
        // back untouched.
        if(context.isAgentConnection() && !context.hasPreseedId()) {
            return result;
        }

        // cpId can be null both when the lookup fails and when it finds no checkpoint, so failure
        // is detected through result instead; a null cpId is passed on to the writer.
        CheckpointIdentifier cpId = getExistingCheckpointId(context, result);

        if(!result.isSuccess()) {
            return result;
        }

        InterviewAttachment checkpoint = new InterviewAttachment(CHECKPOINT_FILENAME, sessionSnapshot);
        String soapRequest;
        try {
            soapRequest = SoapWriter.writeSetCheckpointSoap(context, checkpoint, cpId);

            InputStream response = null;
            // The save is posted as a batch request, and its reply is read by
            // SetCheckpointSoapParser.
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, SoapConstants.BATCH, soapRequest)) {
                SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                if (connection.getResponseCode() == 200) {
                    response = connection.getInputStream();
                    parser.parse(response);
                    if (parser.hasError()) {
                        String error = parser.getError();
                        if (error.contains("INVALID_REQUEST")) {
                            throw new ServiceCloudConnectorError("OPA-RN-112", error);
                        }
                        throw new ServiceCloudConnectorError("OPA-RN-109", error);
                    }
                } else if (connection.getResponseCode() == 500) { // Internal Server Error
                    response = connection.getInputStream();
                    parser.parseError(response);
                    throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
                } else {
                    throw new ServiceCloudConnectorError("OPA-RN-110", 
                            connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            SoapUtilities.handleException("Failed to save Checkpoint to Service Cloud: ", 
                    logger, context.getRulebaseIdentifier(), result, e);
        }

        return result;
    }

    /**
     * Looks up the existing checkpoint's IDs with a QueryCSV request and returns what
     * parseResponse builds from a 200 reply. It returns null for an agent connection without a
     * preseed ID and after any failure. Failures are recorded in the caller's result rather than
     * thrown, so callers must check result to tell a failure apart from a null lookup.
     */
    public static CheckpointIdentifier getExistingCheckpointId(ConnectorContext context, TransactionResult result) {
        if(context.isAgentConnection() && !context.hasPreseedId()) {
            return null;
        }

        QueryCheckpointsSoapParser parser = new QueryCheckpointsSoapParser();
        try {
            CheckpointIdentifier cpId = null;

            String soapRequest = SoapWriter.writeCheckpointObjIdQuery(context);
            InputStream response = null;
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, SoapConstants.QUERY_CSV, soapRequest)) {
                if (connection.getResponseCode() == 200) {
                    response = connection.getInputStream();
                    cpId = parser.parseResponse(context, response);
                } else if (connection.getResponseCode() == 500) { // Internal Server Error
                    response = connection.getInputStream();
                    parser.parseError(response);
                    throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
                } else {
                    throw new ServiceCloudConnectorError("OPA-RN-110", 
                            connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ignored) {
                    }
                }
            }

            // The return runs after the finally block has closed the response stream.
            return cpId;
        } catch (Exception e) {
            SoapUtilities.handleException("Failed to get Checkpoint ID from Service Cloud. ", 
                    logger, context.getRulebaseIdentifier(), result, e);
            // Any exception ends in null, with the error already logged and possibly recorded in
            // result.
            return null;
        }
    }

    /**
     * Calls the RightNow batch service as a destroy for any existing Determinations Attachment.
     * @param context               ConnectorContext to contain Interview / Authentication information
     * @return                      Success or Failure of the deleteExistingCheckpoint call
     */
    public static TransactionResult deleteExistingCheckpoint(ConnectorContext context) {
        TransactionResult result = new TransactionResult();
        // Same early exit as setCheckpoint: nothing is queried or deleted.
        if(context.isAgentConnection() && !context.hasPreseedId()) {
            return result;
        }

        CheckpointIdentifier cpId = getExistingCheckpointId(context, result);
        // With no IDs there is nothing to destroy; any lookup error is already in result.
        if(cpId == null) {
            return result;
        }

        try {
            String soapRequest = SoapWriter.writeDeleteCheckpointSoap(context, cpId);
            InputStream response = null;
            try(HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, SoapConstants.BATCH, soapRequest)) {

                // A delete is a batch destroy, so its reply is read with the same parser as a
                // save.
                SetCheckpointSoapParser parser = new SetCheckpointSoapParser(context);

                if (connection.getResponseCode() == 200) {
                    response = connection.getInputStream();
                    parser.parse(response);
                    if (parser.hasError()) {
                        String error = parser.getError();
                        if (error.contains("INVALID_REQUEST")) {
                            throw new ServiceCloudConnectorError("OPA-RN-112", error);
                        }
                        throw new ServiceCloudConnectorError("OPA-RN-109", error);
                    }
                } else if (connection.getResponseCode() == 500) { // Internal Server Error
                    response = connection.getInputStream();
                    parser.parseError(response);
                    throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
                } else {
                    // For example, a 503 status with the message "Service Unavailable" yields
                    // OPA-RN-110 with the text "503 Service Unavailable".
                    throw new ServiceCloudConnectorError("OPA-RN-110",  
                            connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } finally {
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        } catch(Exception e) {
            SoapUtilities.handleException("Failed to delete existing Service Cloud Checkpoint: ", 
                    logger, context.getRulebaseIdentifier(), result, e);
        }

        // The result reports success unless an error was recorded during the lookup or the destroy
        // call.
        return result;
    }

    /**
     * Immutable pair of object and file IDs, produced by the lookup and passed to the SoapWriter
     * request builders; this class does not check either value for null.
     */
    static class CheckpointIdentifier {
        final Long objectId;
        final Long fileId;

        public CheckpointIdentifier(Long objectId, Long fileId) {
            this.objectId = objectId;
            this.fileId = fileId;
        }
    }

}
