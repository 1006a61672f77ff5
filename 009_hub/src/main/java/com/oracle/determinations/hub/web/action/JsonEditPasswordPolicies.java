/*
 * Replaces the system password policy from a JSON request. Each of thirteen integer settings is
 * read from the request body and checked against per-setting bounds from the config property
 * service, and every failure is collected in a map keyed by request field name. Only when that map
 * is empty is a new PasswordPolicy built, the current policy's values recorded as audit old
 * values, and the update saved; the reply then carries one success or failure message. Otherwise
 * nothing is saved and the reply lists each field's error under ValidationErrors. One audit object
 * per action instance is filled in step by step during submit.
 */
package com.oracle.determinations.hub.web.action;

import com.oracle.determinations.hub.audit.Audit;
import com.oracle.determinations.hub.audit.AuditObjectType;
import com.oracle.determinations.hub.audit.AuditOperation;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.util.JSONUtil;
import com.oracle.determinations.hub.util.WebUtil;
import com.oracle.determinations.util.json.JSONException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.json.JSONWriter;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Responds to online requests to edit the Password Policies
 *
 */
public final class JsonEditPasswordPolicies extends JsonAction {

  private static final Logger log = LogManager.getLogger(JsonEditPasswordPolicies.class);

  public static final String URI = "/pwd_policies/submit";

  /**
   * Fetched once per action instance; supplies the min/max bounds, the current policy and the
   * update.
   */
  private final ConfigPropertyService service = ServiceLocator.getInstance().getConfigPropertyService();
  /**
   * Registered with the base action in the constructor. submit fills in the caller, each new
   * value, the old values and the outcome.
   */
  private final Audit audit = new Audit("Updated password policies", "Cannot update password policies",
      AuditObjectType.PASSWORD_POLICIES, AuditOperation.UPDATE);

  public JsonEditPasswordPolicies() {
    setAudit(audit);
  }

  @Override
  public void submit() throws ServletException, IOException {
    log.debug("submit edit password policy called");
    final HttpServletResponse response = getResponse();
    // Stays null until the update branch reaches one of its outcomes; the validation-error branch
    // assigns its own failure message.
    WebMessage message = null;

    // Keyed by request field name, such as "MinPasswordLength". Each field is checked once, so
    // each key holds at most one message.
    Map<String,WebMessage> errors = new HashMap<String,WebMessage>();

    // The null second argument means the context carries only the caller's authentication token.
    PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
    audit.setAuthentication(ctx);
    HubLocalizer localizer = getLocalizer();

    try {
      JSONObject request = getRequestData();

      // Fetch the range of valid values for each policy; report a
      // validation error if a policy's value is out of range.
      PasswordPolicy min = service.getPasswordPolicyMin(ctx);
      // Bounds are fetched before any value is read, so a permission failure here skips validation
      // and goes straight to the outer HubPermissionException handler.
      PasswordPolicy max = service.getPasswordPolicyMax(ctx);

      // A missing or out-of-range field yields null here and adds an entry to errors. Reading goes
      // on, so every bad field is reported in one reply, and the null is still recorded as that
      // setting's new audit value.
      Integer invalidLogins = getIntValue("InvalidLogins", request, min.getInvalidLogins(), max.getInvalidLogins(),
          errors);
      audit.recordNewValue("number of invalid logins to lock account", invalidLogins);
      Integer invalidLockMinutes = getIntValue("InvalidLockMinutes", request, min.getInvalidLockMinutes(),
          max.getInvalidLockMinutes(), errors);
      audit.recordNewValue("locked accounts automatically unlock after some minutes", invalidLockMinutes);
      Integer passwordExpireIntervalDays = getIntValue("PasswordExpireIntervalDays", request,
          min.getPasswordExpireIntervalDays(), max.getPasswordExpireIntervalDays(), errors);
      audit.recordNewValue("password expiry in days", passwordExpireIntervalDays);
      Integer passwordExpireGraceDays = getIntValue("PasswordExpireGraceDays", request,
          min.getPasswordExpireGraceDays(), max.getPasswordExpireGraceDays(), errors);
      audit.recordNewValue("password expiry grace period in days", passwordExpireGraceDays);
      Integer passwordExpireWarnDays = getIntValue("PasswordExpireWarnDays", request, min.getPasswordExpireWarnDays(),
          max.getPasswordExpireWarnDays(), errors);
      audit.recordNewValue("password expiry warning in days", passwordExpireWarnDays);
      Integer minPasswordLength = getIntValue("MinPasswordLength", request, min.getMinPasswordLength(),
          max.getMinPasswordLength(), errors);
      audit.recordNewValue("minimum password length", minPasswordLength);
      Integer maxCharacterRepetitions = getIntValue("MaxCharacterRepetitions", request,
          min.getMaxCharacterRepetitions(), max.getMaxCharacterRepetitions(), errors);
      audit.recordNewValue("maximum character repetitions", maxCharacterRepetitions);
      Integer maxCharacterOccurrences = getIntValue("MaxCharacterOccurrences", request,
          min.getMaxCharacterOccurrences(), max.getMaxCharacterOccurrences(), errors);
      audit.recordNewValue("maximum character occurrences", maxCharacterOccurrences);
      Integer minLowercaseChars = getIntValue("MinLowercaseChars", request, min.getMinLowercaseChars(),
          max.getMinLowercaseChars(), errors);
      audit.recordNewValue("minimum lowercase characters", minLowercaseChars);
      Integer minUppercaseChars = getIntValue("MinUppercaseChars", request, min.getMinUppercaseChars(),
          max.getMinUppercaseChars(), errors);
      audit.recordNewValue("minimum uppercase characters", minUppercaseChars);
      Integer minSpecialChars = getIntValue("MinSpecialChars", request, min.getMinSpecialChars(),
          max.getMinSpecialChars(), errors);
      audit.recordNewValue("minimum special characters", minSpecialChars);
      Integer minNumbersAndSpecialChars = getIntValue("MinNumbersAndSpecialChars", request,
          min.getMinNumbersAndSpecialChars(), max.getMinNumbersAndSpecialChars(), errors);
      audit.recordNewValue("minimum number and special characters", minNumbersAndSpecialChars);
      Integer previousPasswordsNoRepeat = getIntValue("PreviousPasswordsNoRepeat", request,
          min.getPreviousPasswordsNoRepeat(), max.getPreviousPasswordsNoRepeat(), errors);
      audit.recordNewValue("number of previous passwords", previousPasswordsNoRepeat);

      // If no validation errors have been recorded, we can go ahead and
      // update the system's password policies.
      if (errors.size() == 0) {

        // Every argument is non-null here, because a null from getIntValue always adds an entry to
        // errors.
        PasswordPolicy newPolicy = new PasswordPolicy(invalidLogins, invalidLockMinutes, passwordExpireIntervalDays,
            passwordExpireGraceDays, passwordExpireWarnDays, minPasswordLength, maxCharacterRepetitions,
            maxCharacterOccurrences, minLowercaseChars, minUppercaseChars, minSpecialChars, minNumbersAndSpecialChars,
            previousPasswordsNoRepeat);

        try {
          
          /* Now set the old and new values in the audit */
          PasswordPolicy oldPolicy = service.getPasswordPolicy(ctx);
          if (oldPolicy != null) {
            audit.recordOldValue("number of invalid logins to lock account", oldPolicy.getInvalidLogins());
            audit.recordOldValue("locked accounts automatically unlock after some minutes", oldPolicy.getInvalidLockMinutes());
            audit.recordOldValue("password expiry in days", oldPolicy.getPasswordExpireIntervalDays());
            audit.recordOldValue("password expiry grace period in days", oldPolicy.getPasswordExpireGraceDays());
            audit.recordOldValue("password expiry warning in days", oldPolicy.getPasswordExpireWarnDays());
            audit.recordOldValue("minimum password length", oldPolicy.getMinPasswordLength());
            audit.recordOldValue("maximum character repetitions", oldPolicy.getMaxCharacterRepetitions());
            audit.recordOldValue("maximum character occurrences", oldPolicy.getMaxCharacterOccurrences());
            audit.recordOldValue("minimum lowercase characters", oldPolicy.getMinLowercaseChars());
            audit.recordOldValue("minimum uppercase characters", oldPolicy.getMinUppercaseChars());
            audit.recordOldValue("minimum special characters", oldPolicy.getMinSpecialChars());
            audit.recordOldValue("minimum number and special characters", oldPolicy.getMinNumbersAndSpecialChars());
            audit.recordOldValue("number of previous passwords", oldPolicy.getPreviousPasswordsNoRepeat());
          }
          
          service.updatePasswordPolicies(newPolicy, ctx);
          // The second WebMessage argument is 0 only for this success message; every failure
          // message in this class passes 2.
          message = new WebMessage(new LocalizableMessage("Password Policies updated."), 0);
          // Success is marked only after the update call returns without throwing.
          audit.setSuccess();
        } catch (HubPermissionException e) {
          // Permission failures are audited as failures. The generic handler below logs the error
          // and sends the same message, but it sets no audit outcome.
          audit.setFail(e);
          log.error("there was an error updating the Password Policies", e);
          message = new WebMessage(new LocalizableMessage("Could not update Password Policies."), 2);
        } catch (Exception e) {
          log.error("there was an error updating the Password Policies", e);
          message = new WebMessage(new LocalizableMessage("Could not update Password Policies."), 2);
        }
        // The response message varies depending on whether the update
        // of the system's password policies was successful.
        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
          writer.object();
          JSONUtil.writeJsonMessage(writer, message, localizer);
          writer.endObject();
        }
      } else {
        // This is the response message that we send (containing all
        // the validation errors) when one or more password policies
        // is invalid.
        try (JSONWriter writer = JSONUtil.createJSONSuccessWriter(response)) {
          writer.object();
          message = new WebMessage(new LocalizableMessage("Could not update Password Policies."), 2);
          JSONUtil.writeJsonMessage(writer, message, localizer);
          // Nested object with one member per failed field. The field name maps to an object
          // written by writeJsonMessage with that field's message.
          writer.key("ValidationErrors").object();
          // Fields come out in HashMap iteration order, not in request order.
          for (Map.Entry<String,WebMessage> item : errors.entrySet()) {
            String fieldName = item.getKey();
            writer.key(fieldName).object();
            JSONUtil.writeJsonMessage(writer, item.getValue(), localizer);
            writer.endObject();
          }
          // The first endObject closes ValidationErrors and the second closes the outer reply
          // object.
          writer.endObject();
          writer.endObject();
        }
      }
    } catch (HubPermissionException e) {
      audit.setFail(e);
      log.error("Failed to update password policies", e);
      handlePermissionsException(e);
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      handleException(e);
    }
  }

  /**
   * Extracts an integer value from the specified JSON object. If the
   * field is successfully extracted, and is within the acceptable
   * value range, it is returned. Otherwise {@code null} is returned
   * and an error message is added to the specified error map.
   *
   * @param paramName     the name of the password policy to extract.
   * @param request       the JSON object from which the policy
   *                      should be extracted.
   * @param min           the minimum value that is permitted for
   *                      this policy.
   * @param max           the maximum value that is permitted for
   *                      this policy.
   * @param errors        the errors map in which to report any
   *                      invalid values.
   * @return              the value of the policy, or {@code null}
   *                      if this value is invalid.
   */
  private static Integer getIntValue(final String paramName,
                                     final JSONObject request,
                                     final Integer min,
                                     final Integer max,
                                     final Map<String,WebMessage> errors) {

    // Returns a value only when it is present and within range. Otherwise it returns null and
    // stores one error under paramName.
    Integer value;
    try {
      // Any JSONException raised while reading the field is reported as the value not being found.
      value = request.getInt(paramName);
    } catch (JSONException e) {
      log.debug("value for "+paramName+" not found");
      errors.put(paramName, new WebMessage(new LocalizableMessage("Value for parameter {0} not found", new Object[] { paramName }), 2));
      return null;
    }

    // A null bound disables that side of the check. Bounds are inclusive: with min 6, a value of 6
    // passes and 5 is rejected.
    if (min != null && value < min) {
      log.debug("value "+value+" for "+paramName+" is less than minimum "+min);
      errors.put(paramName, new WebMessage(new LocalizableMessage("Value {0} for parameter {1} is less than the minimum {2}", new Object[] { value, paramName, min }), 2));
      return null;
    }

    // The below-minimum check runs first, so a field gets only one error. With max 20, a value of
    // 20 passes and 21 is rejected.
    if (max != null && value > max) {
      log.debug("value "+value+" for "+paramName+" is greater than maximum "+max);
      errors.put(paramName, new WebMessage(new LocalizableMessage("Value {0} for parameter {1} is greater than the maximum {2}", new Object[] { value, paramName, max }), 2));
      return null;
    }

    return value;
  }

}
