/*
 * Saves an interview's data to Service Cloud over SOAP. saveData adds an audit report to the
 * attachments and builds a SaveModel. Unless duplicate e-mails are allowed or no e-mail is mapped,
 * it first runs a duplicate e-mail query, then writes the batch save request and sends it through
 * sendBatchSaveRequest. That method parses the reply into InterviewUserData, then sends any
 * delete-row requests and, if the mapping asks for it, deletes the checkpoint. Any failure inside
 * these steps goes to SoapUtilities.handleException along with the TransactionResult instead of
 * reaching the caller.
 */
package com.oracle.determinations.connector.core.servicecloud.webservice.save;

import com.oracle.determinations.connector.core.servicecloud.ConnectorContext;
import com.oracle.determinations.connector.core.servicecloud.audit.AuditReportGenerator;
import com.oracle.determinations.connector.core.servicecloud.exception.ContactSaveError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.webservice.SoapUtilities;
import com.oracle.determinations.connector.core.servicecloud.webservice.checkpoint.CheckpointService;
import com.oracle.determinations.connector.core.servicecloud.webservice.load.ResponseParser;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.http.HttpResponse;

import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SaveService
{
  private static Logger logger = LogManager.getLogger(SaveService.class);

  /** The error a save reports when a contact's e-mail address is used by another contact. */
  static final String EMAIL_ALREADY_IN_USE = "An email address supplied is already in use.";

  /**
   * Returns the parsed user data, or a new empty InterviewUserData when saving failed or yielded
   * nothing, so callers never get null from the guarded steps and must check result for errors.
   */
  public static InterviewUserData saveData(ConnectorContext context, InterviewSession iSession, List<InterviewAttachment> fileAttachments, TransactionResult result)
  {
    Session sessionData = iSession.getRuleSession();
    RulebaseIdentifier rulebaseIdentifier = iSession.getRulebase().getCanonicalIdentifier();
    // Called before the SaveModel is built from the same fileAttachments list.
    AuditReportGenerator.addAuditReportToAttachments(context, sessionData, fileAttachments, null);
    SaveModel model = new SaveModel(context, iSession, fileAttachments);

    InterviewUserData data = null;
    try {
      // Runs before the save request is written, so a duplicate found here stops the batch save
      // from being sent at all.
      checkForEmailDuplication(model);
      // One SentMessages instance is created per save and handed to both the writer and the parser
      // of that request.
      SentMessages sentMessages = new SentMessages();
      String soapRequest = SoapWriter.writeSoap(context, model, sentMessages);
      SoapParser parser = new SoapParser(context, sentMessages);

      data = sendBatchSaveRequest(context, model, parser, soapRequest);
    } catch (Exception e) {
      SoapUtilities.handleException("Failed to save data to Service Cloud: ", logger, rulebaseIdentifier, result, e);
    }

    return (data != null) ? data : new InterviewUserData();
  }

  /**
   * A non-200 reply is turned into an error: 500 gives OPA-RN-109 with the parsed fault, and any
   * other code gives OPA-RN-110 with code and message, for example "503 Service Unavailable".
   */
  public static InterviewUserData sendBatchSaveRequest(ConnectorContext context, SaveModel model, SoapParser parser, String soapRequest) throws IOException
  {
    try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(model.getContext(), "Batch", soapRequest))
    {
      if (connection.getResponseCode() != 200)
      {
        if (connection.getResponseCode() == 500)
          throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(connection.getInputStream()));
        else
          throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " +connection.getResponseMessage());
      }

      InterviewUserData data = parser.parse(connection.getInputStream());
      // A 200 reply can still report an error. Constraint errors map to OPA-RN-112. The listed
      // contact-save messages become ContactSaveError, but only when e-mail is mapped. Everything
      // else maps to OPA-RN-109.
      if (parser.hasError())
      {
        String error = parser.getError();
        if (ServiceCloudConnectorError.isErrorDueToConstraints(error))
          throw new ServiceCloudConnectorError("OPA-RN-112", error);
        else if (model.hasEmailMapped() && (error.contains("Cannot save/create: Contact: (null)") || error.contains("UNKNOWN_EXCEPTION Cannot save/create: Contact: Unknown") || error.contains("Cannot save/update: Contact") || error.contains("Pattern does not match")))
          throw new ContactSaveError(error);
        else
          throw new ServiceCloudConnectorError("OPA-RN-109", error);
      }
      else
      {
        // Deletes are sent only after the save reply had no error. Each request is its own Batch
        // call, and the first non-200 reply throws, so any later delete requests are not sent.
        if (model.getDeletableObjects() != null) {
          List<String> deleteRequests = SoapWriter.writeDeleteRowsSoapRequests(context, model, new SentMessages());
          for (String deleteRequest : deleteRequests) {
            try (HttpResponse responseDelete = SoapUtilities.openConnAndWriteSoap(model.getContext(), "Batch", deleteRequest)) {
              if (responseDelete.getResponseCode() != 200) {
                throw new ServiceCloudConnectorError("OPA-RN-109", ResponseParser.parseError(responseDelete.getInputStream()));
              }
            }
          }
        }

        // Reached only after the save and every delete succeeded, so a failed save keeps the
        // checkpoint.
        if (model.getContext().getConnectorMapping().isDeleteCheckpointAfterSubmit())
        {
          CheckpointService.deleteExistingCheckpoint(model.getContext());
        }

        return data;
      }
    }
  }

  /**
   * Returns normally when no error is reported for the queried addresses. HTTP failures and parser
   * errors are thrown as ServiceCloudConnectorError, with OPA-RN-112 for INVALID_REQUEST replies.
   */
  public static void checkForEmailDuplication(SaveModel model) throws IOException, ContactSaveError
  {
    if (model.getContext().getAllowDuplicateEmails()) // ignore if the connector is configured to allow duplicate e-mails
      return;

    if (!model.hasEmailMapped()) // ignore if e-mail input is not used in the mapping
      return;

    EmailDuplicateWriter writer = new EmailDuplicateWriter(model);
    EmailDuplicateParser parser = new EmailDuplicateParser(model);

    String query = writer.writeEmailDuplicationCheck();

    try (HttpResponse connection = SoapUtilities.openConnAndWriteSoap(model.getContext(), "QueryCSV", query))
    {
      if (connection.getResponseCode() != 200)
      {
        if (connection.getResponseCode() == 500)
          throw new ServiceCloudConnectorError("OPA-RN-109", "Faild to save data to Service Cloud. " + ResponseParser.parseError(connection.getInputStream()));
        else
          throw new ServiceCloudConnectorError("OPA-RN-110", connection.getResponseCode() + " " + connection.getResponseMessage());
      }

      // The writer's queried e-mail sets are passed so the parser can read the CSV reply against
      // the addresses that were actually asked about.
      parser.parseEmailDuplicationResponse(connection.getInputStream(), writer.getQueriedEmailsSets());
      if (parser.hasError())
      {
        String error = parser.getError();
        if (error.contains("INVALID_REQUEST"))
          throw new ServiceCloudConnectorError("OPA-RN-112", error);
        else
          throw new ServiceCloudConnectorError("OPA-RN-109", error);
      }
    }
  }

}
