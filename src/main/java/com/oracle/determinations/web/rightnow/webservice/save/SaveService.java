package com.oracle.determinations.web.rightnow.webservice.save;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.web.rightnow.ConnectorContext;
import com.oracle.determinations.web.rightnow.audit.AuditReportGenerator;
import com.oracle.determinations.web.rightnow.exception.ContactSaveError;
import com.oracle.determinations.web.rightnow.exception.ServiceCloudConnectorError;
import com.oracle.determinations.web.rightnow.webservice.SoapUtilities;
import com.oracle.determinations.web.rightnow.webservice.checkpoint.CheckpointService;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Utility class containing the logic to perform the save of the interview data to the CRM
 */
public class SaveService {

    private static Logger logger = Logger.getLogger(SaveService.class);

    static final String EMAIL_ALREADY_IN_USE = "An email address supplied is already in use.";

    /**
     * Saves the interview data to the CRM.
     *
     * @param context        the connector context
     * @param iSession       the session containing the interview data
     * @param fileAttachments list of file attachments from the interview
     * @param result         the transaction result, to be updated with exception details if something went wrong
     * @return the data returned by the save operation, or empty data if none was returned.
     */
    public static InterviewUserData saveData(ConnectorContext context, InterviewSession iSession, List<InterviewAttachment> fileAttachments,
            TransactionResult result) {

        Session sessionData = iSession.getRuleSession();
        RulebaseIdentifier rulebaseIdentifier = iSession.getRulebase().getCanonicalIdentifier();

        // Writer and parser share this one map, so the parser reads response columns by the
        // aliases it holds.
        HashMap<String, String> opaAttrToAlias = new HashMap<>();
        SoapWriter writer = new SoapWriter(context, opaAttrToAlias);
        SoapParser parser = new SoapParser(context, opaAttrToAlias, sessionData.getRulebase(), writer);

        InterviewUserData data = null;
        try {
            // The audit report is added before the request is written so that it goes out with the
            // other attachments.
            AuditReportGenerator.addAuditReportToAttachments(context, sessionData, fileAttachments, null);
            String soapRequest = writer.writeSoap(iSession, fileAttachments);
            // This runs after writeSoap because it relies on what the writer recorded about mapped
            // emails. It runs before the Batch request, so a duplicate email stops the save before
            // anything is sent.
            doEmailDuplicationCheck(writer, parser);

            InputStream response = null;
            try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(context, "Batch", soapRequest)) {
                if (connection.getResponseCode() == 200) {
                    response = connection.getInputStream();
                    data = parser.parse(response);
                    if (parser.hasError()) {
                        String error = parser.getError();
                        // INVALID_REQUEST is checked first, so it maps to OPA-RN-112 even when an
                        // email field is mapped.
                        if (error.contains("INVALID_REQUEST")) {
                            throw new ServiceCloudConnectorError("OPA-RN-112", error);
                        } else {
                            // Contact save failures become ContactSaveError only when an email is
                            // mapped; every other error is reported as OPA-RN-109.
                            if (writer.hasEmailMapped()) {
                                if (error.contains("Cannot save/create: Contact: (null)")
                                        || (error.contains("UNKNOWN_EXCEPTION Cannot save/create: Contact: Unknown"))
                                        || error.contains("Cannot save/update: Contact")
                                        || error.contains("Pattern does not match")) {
                                    throw new ContactSaveError(error);
                                }
                            }
                            throw new ServiceCloudConnectorError("OPA-RN-109", error);
                        }
                    }

                    // The checkpoint is deleted only after a 200 response that parsed with no
                    // errors.
                    if (context.getConnectorMapping().isDeleteCheckpointAfterSubmit()) {
                        CheckpointService.deleteExistingCheckpoint(context);
                    }
                } else if (connection.getResponseCode() == 500) {
                    response = connection.getInputStream();
                    // A 500 response carries a SOAP fault, so its body is parsed for the error
                    // text.
                    parser.parseError(response);
                    throw new ServiceCloudConnectorError("OPA-RN-109", parser.getError());
                } else {
                    throw new ServiceCloudConnectorError("OPA-RN-110",
                            connection.getResponseCode() + " " + connection.getResponseMessage());
                }
            } finally {
                // The stream is closed here, on every path, whether the response was parsed or an
                // error was thrown.
                if (response != null) {
                    try {
                        response.close();
                    } catch (IOException ignore) {}
                }
            }
        }
        catch (Exception e) {
            // Every failure, including a ContactSaveError from the duplication check, is recorded
            // in result. This method does not rethrow.
            SoapUtilities.handleException("Failed to save data to Service Cloud: ", logger, rulebaseIdentifier, result, e);
        }
        // Never returns null; a failed save yields empty data.
        return data != null ? data : new InterviewUserData();
    }

    /**
     * Perform a query to ensure that the update operation is not attempting to set an email that is already in use on
     * the CRM, or an email that has already been entered for a new person.
     * @param writer the soap writer stores list of queries to perform on saving email addresses within the system
     * @param parser the parser for the returned results
     * @throws IOException reading from the response
     */
    public static void doEmailDuplicationCheck(SoapWriter writer, SoapParser parser)
    throws IOException, ContactSaveError {

        // When no email is mapped, no query is sent and nothing is checked.
        if (!writer.hasEmailMapped()) {
            return;
        }

        String query = writer.writeEmailDuplicationCheck();

        InputStream response = null;
        try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(writer.getContext(), "QueryCSV", query)) {

            if (connection.getResponseCode() == 200) {
                response = connection.getInputStream();
                parser.parseEmailDuplicationResponse(response);
                if (parser.hasError()) {
                    String error = parser.getError();
                    if (error.contains("INVALID_REQUEST")) {
                        throw new ServiceCloudConnectorError("OPA-RN-112", error);
                    }
                    throw new ServiceCloudConnectorError("OPA-RN-109", error);
                }
            } else if (connection.getResponseCode() == 500) {
                response = connection.getInputStream();
                parser.parseError(response);
                throw new ServiceCloudConnectorError("OPA-RN-109", "Faild to save data to Service Cloud. " + parser.getError());
            } else {
                throw new ServiceCloudConnectorError("OPA-RN-110",
                        connection.getResponseCode() + " " + connection.getResponseMessage());
            }
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ignore) {}
            }
        }
    }
}
