/*
 * Parses SOAP responses to checkpoint actions by walking Envelope, an optional Header, Body and
 * the response element in turn. Both parsers store the returned checkpoint id on the
 * AdapterContext, where ActionWriter1225 reads it for the next set checkpoint request. Failures
 * are added as DataAdapterError entries to a TransactionResult and are not thrown.
 */
package com.oracle.determinations.connector.plugin.webservice.service.v12_2_5;

import com.oracle.determinations.connector.plugin.webservice.AdapterContext;
import com.oracle.determinations.connector.plugin.webservice.DataAdapterError;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;

/**
 * Parse responses for checkpoint actions
 */
public class ActionParser1225 {
    // @param - response - the response data
    // @param - context - the adapter context
    // @return - the transaction result of parsing the set checkpoint response
    public static TransactionResult parseSetCheckpointResponse(InputStream response, AdapterContext context) {
        TransactionResult result = new TransactionResult();
        try (XMLWalker xr = new XMLWalker(response)) {
            xr.enterRequiredElement("Envelope");
            // A Header is optional; when one is present, its content is skipped and the element is
            // left so that the walker next meets Body.
            if (xr.enterElement("Header")) {
                xr.skip();
                xr.leaveElement();
            }
            xr.enterRequiredElement("Body");
            xr.enterRequiredElement("set-checkpoint-response");
            // A missing checkpoint-id attribute yields null, and that null is still stored on the
            // context.
            context.setCheckpointId(xr.getAttribute("checkpoint-id", null));
        } catch (Exception ex) {
            // Any exception during the walk, including one from closing the walker, becomes an
            // OPA-DATA-116 error carrying the cause.
            result.addError(new DataAdapterError("OPA-DATA-116",
                    "Could not parse set checkpoint response: " + ex.getMessage(),
                    context.getVersionedRulebaseName(),
                    ex));
        }
        return result;
    }

    // @param - response - the response data
    // @param - context - the adapter context
    // @param - result - the transaction result object
    // @return - the checkpoint data in bytes. If an error occurred this will be null.
    public static byte[] parseGetCheckpointResponse(InputStream response, AdapterContext context,
            TransactionResult result) {
        byte[] checkpointData;
        try (XMLWalker xr = new XMLWalker(response)) {
            xr.enterRequiredElement("Envelope");
            if (xr.enterElement("Header")) {
                xr.skip();
                xr.leaveElement();
            }
            xr.enterRequiredElement("Body");
            xr.enterRequiredElement("get-checkpoint-response");
            xr.enterRequiredElement("checkpoint-data");
            // The id is held here and stored on the context only after the data is known to be
            // non-empty.
            String checkpointId = xr.getAttribute("checkpoint-id", null);
            checkpointData = xr.getBase64Bytes();
            // Null or zero-length data is reported as OPA-DATA-117 and returned as null, which
            // leaves the context's checkpoint id unchanged.
            if (checkpointData == null || checkpointData.length == 0) {
                result.addError(new DataAdapterError("OPA-DATA-117", "Checkpoint data is empty",
                        context.getVersionedRulebaseName()));
                checkpointData = null;
            } else {
                context.setCheckpointId(checkpointId);
            }
        } catch (Exception ex) {
            result.addError(
                    new DataAdapterError("OPA-DATA-117", "Could not load checkpoint: " + ex.getMessage(),
                            context.getVersionedRulebaseName(),
                            ex));
            // Every null return is paired with an error added to the caller's result.
            checkpointData = null;
        }
        return checkpointData;
    }

}
