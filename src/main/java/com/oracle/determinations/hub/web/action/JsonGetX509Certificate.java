/*
 * Looks up one trusted certificate for a logged-in user and returns its metadata, validity flags
 * and Base64 content as JSON. The request names the certificate by CertificateId, SHA256 or Alias,
 * tested in that order. Each path fetches metadata through the certificate service with the
 * caller's permission context, raises CertificateNotFoundException when nothing matches, and
 * refines the shared audit's messages and object id. The Base64 body is then fetched by the found
 * id, the audit is marked successful, and the response is written with dates in both raw and
 * request-timezone formatted forms.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CertificateNotFoundException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;

import java.io.IOException;
import java.util.Date;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Action for displaying a single certificate.
 */
public final class JsonGetX509Certificate extends JsonAction
{
  private static final Logger log = LogManager.getLogger(JsonGetX509Certificate.class);
  /**
   * Obtained once from the service locator at construction and reused for the metadata and content
   * lookups.
   */
  private final X509CertificateService service;
  /**
   * Registered with the base action in the constructor; submit overrides its messages as more is
   * learned about the requested certificate.
   */
  private final Audit audit;

  /**
   * Retrieves the properties of a single trusted certificate for the current hub user.
   */
  public JsonGetX509Certificate()
  {
    this.service = ServiceLocator.getInstance().getCertificateService();
    this.audit = new Audit("Read custom certificate", "Cannot read custom certificate", AuditObjectType.CUSTOM_CERTIFICATE, AuditOperation.READ);
    setAudit(audit);
  }


  @Override
  public void submit() throws ServletException, IOException
  {
    HttpServletRequest request = getRequest();
    AuthenticationToken auth = WebUtil.getAuthenticationToken(request);
    PermissionContext ctx = new PermissionContext(auth, null);
    // Set before the login check so a rejected caller is still audited.
    audit.setAuthentication(ctx);

    HttpServletResponse response = getResponse();
    try
    {
      //Permission checks
      assertLoggedIn(ctx);

      //Read in request
      JSONObject requestData = getRequestData();
      // The request's timezone is used only for the two formatted date fields.
      final TimeZone tz = WebUtil.getTimezone(request);

      //Main behaviour
      SSLCertificateMetadata certificate;
      //Extracting and validating the parameters and also setting more of an useful message in the audit
      if(requestData.has("CertificateId")) {
        int certificateId = requestData.optInt("CertificateId");
        // Messages are overridden twice on this path: first with the numeric id, so a failed
        // lookup is audited with it, then with the alias once the certificate is known.
        audit.overrideMessages(String.format("Read custom certificate with id %d", certificateId), String.format("Cannot read custom certificate with id %d", certificateId));
        certificate = service.getCertificateMetadataById(certificateId, ctx);
        if(certificate == null) {
          throw new CertificateNotFoundException("Unable to find certificate", Integer.toString(certificateId), "CertificateId");
        }
        audit.overrideMessages(String.format("Read custom certificate '%s'", certificate.getAlias()), String.format("Cannot read custom certificate '%s'", certificate.getAlias()));
        audit.setObjectID(certificate.getCertificateId());
      }
      else if(requestData.has("SHA256"))
      {
        String sha256 = requestData.optString("SHA256");
        // The hash goes in as an audit detail; the messages switch to the alias only after the
        // lookup succeeds.
        audit.addDetail("sha256", sha256);
        certificate = service.getCertificateMetadataBySHA256(sha256, ctx);
        if(certificate == null) {
          throw new CertificateNotFoundException("Unable to find certificate", sha256, "SHA256");
        }
        audit.overrideMessages(String.format("Read custom certificate '%s'", certificate.getAlias()), String.format("Cannot read custom certificate '%s'", certificate.getAlias()));
        audit.setObjectID(certificate.getCertificateId());
      }
      else if(requestData.has("Alias")) {
        String alias = requestData.optString("Alias");
        // The alias is known before the lookup, so one override covers both success and failure.
        audit.overrideMessages(String.format("Read custom certificate '%s'", alias), String.format("Cannot read custom certificate '%s'", alias));
        certificate = service.getCertificateMetadataByAlias(alias, ctx);
        if(certificate == null) {
          throw new CertificateNotFoundException("Unable to find certificate", alias, "Alias");
        }
        audit.setObjectID(certificate.getCertificateId());
      } else {
        // Reached when none of the three keys is present.
        throw new CertificateNotFoundException("Unable to find certificate name or fingerprint");
      }

      //The certificate content is looked up by the ID of the metadata found above
      String base64 = service.getCertificateBase64ById(certificate.getCertificateId(), ctx);
      // Metadata can exist without content; that case is reported as not found under the
      // metadata's id.
      if(base64 == null) {
        throw new CertificateNotFoundException("Unable to find certificate", Integer.toString(certificate.getCertificateId()), "CertificateId");
      }

      // Both lookups have succeeded here, so the audit is marked before the response is written.
      audit.setSuccess();

      //Creating the response
      try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
        // One current time serves both validity flags, so they are judged against the same
        // instant.
        Date currDate = new Date();
        Date validFrom = certificate.getValidFrom();
        Date validTo = certificate.getValidTo();
        
        
        writer.object();
        writer.key("Id").value(certificate.getCertificateId());
        writer.key("Alias").value(certificate.getAlias());
        writer.key("Issuer").value(certificate.getIssuer());
        writer.key("Subject").value(certificate.getSubject());
        writer.key("SHA1").value(certificate.getSha1Fingerprint());
        writer.key("SHA256").value(certificate.getSha256Fingerprint());
        writer.key("ValidFrom").value(JSONUtil.getDateTime(validFrom));
        writer.key("ValidFromFormatted").value(TemplateUtil.formatDateTime(validFrom, tz));
        writer.key("ValidTo").value(JSONUtil.getDateTime(validTo));
        writer.key("ValidToFormatted").value(TemplateUtil.formatDateTime(validTo, tz));
        // True only when a start date exists and lies after now; for example a validFrom one day
        // ahead gives true, while a missing validFrom gives false.
        writer.key("BeforeStart").value(validFrom != null && validFrom.after(currDate));
        // True only when an end date exists and lies before now; a missing validTo gives false.
        writer.key("AfterEnd").value(validTo != null && validTo.before(currDate));
        writer.key("Base64").value(base64);
        writer.endObject();
      }
    } catch(HubPermissionException ex) {
      audit.setFail(ex);
      log.error("Failed to retrieve collection information", ex);
      handlePermissionsException(ex);
    } catch(Exception ex) {
      log.error(ex.getMessage(), ex);
      handleException(ex);
    }
  }
}
