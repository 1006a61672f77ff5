/*
 * Replaces a stored custom (trust store) certificate from a JSON request. The submitted
 * certificate text is parsed into X509 certificates, and there must be exactly one certificate and
 * a non-empty alias. New metadata is built from the parsed certificate and the requested id and
 * alias. The audit comparison runs before updateCertificate because it reads the stored
 * certificate by id and re-parses it. The response is either the new certificate details with
 * validity flags, or a 400 fault whose detail maps field names to localized errors.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.CertificateAliasException;
import com.oracle.determinations.hub.exception.DuplicateCertificateException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.service.SSLPrivateKeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.X509CertificateService;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.TemplateUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.security.SSLUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class JsonUpdateX509Certificate extends JsonAction
{
	public static final String URI = "/dataservice/certificate/update";

	private static final Logger log = LogManager.getLogger(JsonUpdateX509Certificate.class);

	private final Audit audit;
		
	public JsonUpdateX509Certificate()
	{
		this.audit = new Audit(
			"Updated custom certificate",
			"Cannot update custom certificate",
			AuditObjectType.CUSTOM_CERTIFICATE,
			AuditOperation.UPDATE,
			log);
		setAudit(audit);
	}
		
	/**
	 * Updates a custom certificate from the JSON request data.
	 */
	@Override public void submit() throws ServletException, IOException
	{
		HttpServletRequest request = getRequest();
		final AuthenticationToken auth = WebUtil.getAuthenticationToken(request);

		try
		{
			// check context active
			assertLoggedIn(auth);
			PermissionContext ctx = new PermissionContext(auth, null);
			
			// get input
			audit.setAuthentication(ctx);
			JSONObject requestData = getRequestData();
			HttpServletResponse response = getResponse();
			HashMap<String,String> errors = new HashMap<String,String>();

			TimeZone tz = WebUtil.getTimezone(request);
			
			// parse input
			int certId = requestData.optInt("CertificateId", -1);
			// The alias is trimmed, so a whitespace-only name fails the empty-name check below.
			String alias = requestData.getString("Alias").trim();
			String certificateB64 = requestData.getString("Certificate").trim();
			// The text is turned into bytes as ISO-8859-1 and passed as a single buffer. Any
			// exception raised while parsing goes to the outer catch rather than into the field
			// errors.
			List<X509Certificate> certs = SSLUtils.createX509CertsFromBuffers(
					new ByteBuffer[]{ByteBuffer.wrap(certificateB64.getBytes(StandardCharsets.ISO_8859_1))});
			
			// get old metaData - to compare against changes
			SSLCertificateMetadata oldMetaData = Audit.getCertificateMetaData(certId);
			if (oldMetaData != null)
			{
				audit.overrideMessages(String.format("Updated custom certificate '%s'", oldMetaData.getAlias()),
									   String.format("Cannot update custom certificate '%s'", oldMetaData.getAlias()));
			}
			// The object id is set even when CertificateId was omitted and is -1.
			audit.setObjectID(certId);
						
			// check certificate
			if (certs.size() != 1)
			{
				// single certificate supported only
				if (certs.isEmpty())
				{
					// Zero or several parsed certificates each give a Certificate field error;
					// only a count of exactly one passes.
					errors.put("Certificate", localize(new LocalizableMessage("No certificate found")));
				}
				else
				{
					errors.put("Certificate", localize(new LocalizableMessage("Multiple certificates found")));
				}
			}

			// check alias
			if (alias.length() == 0)
			{
				// An alias that was empty or only whitespace before trimming both fail here.
				errors.put("Alias", localize(new LocalizableMessage("Certificate must have a name")));
			}
			
			if (errors.isEmpty())
			{
				X509CertificateService service = ServiceLocator.getInstance().getCertificateService();
				// Taking index 0 is valid because errors being empty means exactly one certificate
				// was parsed.
				X509Certificate certificate = certs.get(0);
				SSLCertificateMetadata metadata = new SSLCertificateMetadata();
				SSLPrivateKeyService.populateMetadataFromCertificate(metadata, certificate);
				// certId may be -1 when it was not supplied; updateAuditChanges then records
				// nothing because it requires a positive id.
				metadata.setCertificateId(certId);
				metadata.setAlias(alias);
				
				// save to database
				try
				{
					// audit changes first, so that old certificate data can be compared before update is done
					updateAuditChanges(audit,
									   metadata.getCertificateId(),
									   oldMetaData,
									   metadata,
									   certificateB64,
									   alias);
					
					// The audit changes are already recorded when this call throws, but setSuccess
					// is not reached, and the caught exceptions become field errors for the fault
					// response.
					service.updateCertificate(certificateB64, metadata, ctx);
				}
				catch (DuplicateCertificateException e)
				{
					errors.put("Certificate", localize(new LocalizableMessage("This certificate is already in the trust store.")));
				}
				catch (CertificateAliasException e)
				{
					errors.put("Alias", localize(new LocalizableMessage("This certificate name is already in the trust store.")));
				}
				
				// Checked again because the service catches above may have added errors.
				if (errors.isEmpty())
				{
					// no errors - success, generate success return data
					final Date currDate = new Date();	
					try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
					{
						writer.object();
						
						writer.key("CertificateId").value(certId);
						writer.key("Issuer").value(metadata.getIssuer());
						writer.key("Subject").value(metadata.getSubject());
						writer.key("SHA1").value(metadata.getSha1Fingerprint());
						writer.key("SHA256").value(metadata.getSha256Fingerprint());

						// The validity dates come directly from the parsed certificate and are
						// formatted with both date and time. A null date gives false for its flag.
						Date validFrom = certificate.getNotBefore();
						Date validTo = certificate.getNotAfter();
						writer.key("ValidFrom").value(JSONUtil.getDateTime(validFrom));
						writer.key("ValidFromFormatted").value(TemplateUtil.formatDateTime(validFrom, tz));
						writer.key("ValidTo").value(JSONUtil.getDateTime(validTo));
						writer.key("ValidToFormatted").value(TemplateUtil.formatDateTime(validTo, tz));
						
						writer.key("BeforeStart").value(validFrom != null && validFrom.after(currDate));
						writer.key("AfterEnd").value(validTo != null && validTo.before(currDate));					 

						writer.endObject();
					}
					// The audit is marked successful only after the success body has been written.
					audit.setSuccess();
				}
				// else drop-through now.
			}
			
			// This block handles both input validation errors and the duplicate or alias errors
			// raised by the service.
			if (!errors.isEmpty())
			{
				// return JSON fault response with errors
				final JSONObject validationErrors = new JSONObject(errors);
				final JSONObject detail = new JSONObject().put("ValidationErrors", validationErrors);
				JSONUtil.writeJsonFault(response,
										localize(new LocalizableMessage("Error creating certificate")),
										detail,
										JSONUtil.JSON_ERROR_CLIENT,
										HttpServletResponse.SC_BAD_REQUEST);
			}
		}
		catch (HubPermissionException ex)
		{
			audit.setFail(ex);
			log.error(ex.getMessage(), ex);
			handlePermissionsException(ex);
		}
		catch (Exception ex)
		{
			log.error(ex.getMessage(), ex);
			handleException(ex);
		}
	}
	
	/**
	 * Compares the stored certificate with the submitted one and records eight changes, including
	 * the raw certificate text. Nothing is recorded unless the id is positive, the stored text and
	 * both metadata objects exist, the old alias is non-null and the stored text parses to at
	 * least one certificate.
	 */
	private static void updateAuditChanges(Audit audit,
										   int id,
										   SSLCertificateMetadata oldMetaData,
										   SSLCertificateMetadata newMetaData,
										   String newCertificateData,
										   String newAlias)
	{
		if (id > 0)
		{
			// The stored certificate text is read before updateCertificate runs, so it still holds
			// the old value.
			String oldCertificateData = Audit.getCertificateByID(id);
			String oldAlias = null;
			boolean proceed = false;
			
			// want to compare date given (named and certificate content)
			// against the old data before updating - so we can compare old
			// versus new.
			if (oldCertificateData != null && oldMetaData != null && newMetaData != null)
			{
				oldAlias = oldMetaData.getAlias();
				if (oldAlias != null)
				{
					try
					{
						// populate additional given data.
						List<X509Certificate> oldCertificates = SSLUtils.createX509CertsFromBuffers(
								new ByteBuffer[]{ByteBuffer.wrap(oldCertificateData.getBytes(
									StandardCharsets.ISO_8859_1))});
					
						// Only the first stored certificate is used to fill in the old metadata.
						if (oldCertificates != null && oldCertificates.size() > 0)
						{
							X509Certificate oldCertificate = oldCertificates.get(0);
							// This overwrites fields on the caller's oldMetaData object in place
							// with values taken from the stored certificate.
							SSLPrivateKeyService.populateMetadataFromCertificate(oldMetaData,
																				 oldCertificate);
							proceed = true;
						}
					}
					catch (Exception e)
					{
						// A stored certificate that fails to parse leaves proceed false, so no
						// changes are recorded and the update itself still goes ahead.
						proceed = false;
					}
				}
			}

			// can now use oldMetaData for cert old data - use newMetaData for cert inputs
			if (proceed)
			{
				// The old values come from the re-parsed stored certificate; the new values come
				// from the metadata built from the request.
				audit.recordChange("name", oldMetaData.getAlias(), newMetaData.getAlias());
				audit.recordChange("validFrom", oldMetaData.getValidFrom(), newMetaData.getValidFrom());
				audit.recordChange("validTo", oldMetaData.getValidTo(), newMetaData.getValidTo());
				audit.recordChange("fingerprintSHA256", oldMetaData.getSha256Fingerprint(), newMetaData.getSha256Fingerprint());
				audit.recordChange("fingerprintSHA1", oldMetaData.getSha1Fingerprint(), newMetaData.getSha1Fingerprint());
				audit.recordChange("issuer", oldMetaData.getIssuer(), newMetaData.getIssuer());			
				audit.recordChange("subject", oldMetaData.getSubject(), newMetaData.getSubject());
				audit.recordChange("certificate", oldCertificateData, newCertificateData);
			}
		}
	}
}
