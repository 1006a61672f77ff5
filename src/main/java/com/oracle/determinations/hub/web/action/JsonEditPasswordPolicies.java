/*
 * Saves a new password policy sent as a JSON request body. Each of thirteen integer fields is read
 * and checked against inclusive bounds taken from the minimum and maximum policies of the
 * configuration service, and each result is recorded on the audit as a new value. If no field
 * failed, the current policy is read so its values can be audited as old values, the new policy is
 * saved and one result message is written. Otherwise the response carries a general error message
 * plus a ValidationErrors object keyed by field name. The errors map is filled only by getIntValue
 * and is read once to choose the branch.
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
 * Update the password policies in the Hub
 */
public final class JsonEditPasswordPolicies extends JsonAction
{

    /**
     * One logger shared by all instances; used for debug traces in validation and for error logs
     * in submit.
     */
    private static final Logger log = LogManager.getLogger(JsonEditPasswordPolicies.class);

    public static final String URI = "/pwd_policies/submit";

    /**
     * Resolved once when the action is built; the same service supplies the limits, the stored
     * policy and the update.
     */
    private final ConfigPropertyService service =
        ServiceLocator.getInstance().getConfigPropertyService();

    /**
     * One audit per action instance, with fixed success and failure texts; submit fills in the
     * caller, the old and new values and the outcome.
     */
    private final Audit audit = new Audit("Updated password policies",
        "Cannot update password policies",
        AuditObjectType.PASSWORD_POLICIES,
        AuditOperation.UPDATE);

    public JsonEditPasswordPolicies()
    {
        // Hands the audit to the base action so the record that submit fills in belongs to this
        // request.
        setAudit(audit);
    }

    @Override
    public void submit() throws ServletException, IOException
    {

        log.debug("submit edit password policy called");

        // Taken once because whichever branch runs writes its JSON to this same response.
        final HttpServletResponse response = getResponse();
        // Set by exactly one path below (success, update failure or validation failure) before it
        // is written out.
        WebMessage message = null;

        // used to report validation errors
        final Map<String, WebMessage> errors =
            new HashMap<String, WebMessage>();

        // Built from the request's authentication token; the one context is passed to every
        // service call and to the audit.
        final PermissionContext ctx = new PermissionContext(WebUtil.getAuthenticationToken(getRequest()), null);
        // Set before any service call so that a failure recorded later still names the caller.
        audit.setAuthentication(ctx);

        final HubLocalizer localizer = getLocalizer();
        try
        {
            // A body that cannot be parsed throws here and ends in the general catch at the
            // bottom, before any audit values are recorded.
            final JSONObject request = getRequestData();

            // get the acceptability limits
            final PasswordPolicy min = service.getPasswordPolicyMin(ctx);
            // A null getter on either limit turns off that side of the check in getIntValue, so a
            // field with both limits null only has to be present and readable as an int.
            final PasswordPolicy max = service.getPasswordPolicyMax(ctx);

            // validate the InvalidLogins
            final Integer invalidLogins = getIntValue("InvalidLogins",
                    request,
                    min.getInvalidLogins(),
                    max.getInvalidLogins(),
                    errors);
            // invalidLogins is null when the field failed validation, so the audit then records
            // null as the new value.
            audit.recordNewValue("number of invalid logins to lock account", invalidLogins);

            // validate the InvalidLockMinutes
            final Integer invalidLockMinutes = getIntValue("InvalidLockMinutes",
                    request,
                    min.getInvalidLockMinutes(),
                    max.getInvalidLockMinutes(),
                    errors);
            audit.recordNewValue("locked accounts automatically unlock after some minutes", invalidLockMinutes);

            // validate the PasswordExpireIntervalDays
            final Integer passwordExpireIntervalDays = getIntValue("PasswordExpireIntervalDays",
                    request,
                    min.getPasswordExpireIntervalDays(),
                    max.getPasswordExpireIntervalDays(),
                    errors);
            audit.recordNewValue("password expiry in days", passwordExpireIntervalDays);

            // validate the PasswordExpireGraceDays
            final Integer passwordExpireGraceDays = getIntValue("PasswordExpireGraceDays",
                    request,
                    min.getPasswordExpireGraceDays(),
                    max.getPasswordExpireGraceDays(),
                    errors);
            audit.recordNewValue("password expiry grace period in days", passwordExpireGraceDays);

            // validate the PasswordExpireWarnDays
            final Integer passwordExpireWarnDays = getIntValue("PasswordExpireWarnDays",
                    request,
                    min.getPasswordExpireWarnDays(),
                    max.getPasswordExpireWarnDays(),
                    errors);
            audit.recordNewValue("password expiry warning in days", passwordExpireWarnDays);

            // validate the MinPasswordLength
            final Integer minPasswordLength = getIntValue("MinPasswordLength",
                    request,
                    min.getMinPasswordLength(),
                    max.getMinPasswordLength(),
                    errors);
            audit.recordNewValue("minimum password length", minPasswordLength);

            // Same pattern as the fields above; each call adds at most one entry to errors, keyed
            // by the JSON field name.
            final Integer maxCharacterRepetitions = getIntValue("MaxCharacterRepetitions",
                    request,
                    min.getMaxCharacterRepetitions(),
                    max.getMaxCharacterRepetitions(),
                    errors);
            audit.recordNewValue("maximum character repetitions", maxCharacterRepetitions);

            final Integer maxCharacterOccurrences = getIntValue("MaxCharacterOccurrences",
                    request,
                    min.getMaxCharacterOccurrences(),
                    max.getMaxCharacterOccurrences(),
                    errors);
            audit.recordNewValue("maximum character occurrences", maxCharacterOccurrences);

            // validate the MinLowercaseChars
            final Integer minLowercaseChars = getIntValue("MinLowercaseChars",
                    request,
                    min.getMinLowercaseChars(),
                    max.getMinLowercaseChars(),
                    errors);
            audit.recordNewValue("minimum lowercase characters", minLowercaseChars);

            // validate the MinUppercaseChars
            final Integer minUppercaseChars = getIntValue("MinUppercaseChars",
                    request,
                    min.getMinUppercaseChars(),
                    max.getMinUppercaseChars(),
                    errors);
            audit.recordNewValue("minimum uppercase characters", minUppercaseChars);

            // validate the MinSpecialChars
            final Integer minSpecialChars = getIntValue("MinSpecialChars",
                    request,
                    min.getMinSpecialChars(),
                    max.getMinSpecialChars(),
                    errors);
            audit.recordNewValue("minimum special characters", minSpecialChars);

            // validate the MinNumbersAndSpecialChars
            final Integer minNumbersAndSpecialChars = getIntValue("MinNumbersAndSpecialChars",
                    request,
                    min.getMinNumbersAndSpecialChars(),
                    max.getMinNumbersAndSpecialChars(),
                    errors);
            audit.recordNewValue("minimum number and special characters", minNumbersAndSpecialChars);

            // validate the PreviousPasswordsNoRepeat
            final Integer previousPasswordsNoRepeat = getIntValue("PreviousPasswordsNoRepeat",
                    request,
                    min.getPreviousPasswordsNoRepeat(),
                    max.getPreviousPasswordsNoRepeat(),
                    errors);
            audit.recordNewValue("number of previous passwords", previousPasswordsNoRepeat);

            // getIntValue returns null only when it also adds an error, so an empty map means all
            // thirteen values are non-null and safe to pass to the constructor.
            if (errors.size() == 0)
            {
                // No validation errors. Go ahead and do update.
                final PasswordPolicy newPolicy = new PasswordPolicy(invalidLogins,
                       invalidLockMinutes, passwordExpireIntervalDays, passwordExpireGraceDays,
                       passwordExpireWarnDays, minPasswordLength, maxCharacterRepetitions,
                       maxCharacterOccurrences, minLowercaseChars, minUppercaseChars,
                       minSpecialChars, minNumbersAndSpecialChars, previousPasswordsNoRepeat);

                try
                {
                    // Read before the update so the audit can hold both the old and the new value
                    // of each field; a null result means no stored policy, and no old values are
                    // recorded.
                    final PasswordPolicy oldPolicy = service.getPasswordPolicy(ctx);
                    if (oldPolicy != null)
                    {
                        audit.recordOldValue("number of invalid logins to lock account",
                                oldPolicy.getInvalidLogins());
                        audit.recordOldValue("locked accounts automatically unlock after some minutes",
                                oldPolicy.getInvalidLockMinutes());
                        audit.recordOldValue("password expiry in days",
                                oldPolicy.getPasswordExpireIntervalDays());
                        audit.recordOldValue("password expiry grace period in days",
                                oldPolicy.getPasswordExpireGraceDays());
                        audit.recordOldValue("password expiry warning in days",
                                oldPolicy.getPasswordExpireWarnDays());
                        audit.recordOldValue("minimum password length",
                                oldPolicy.getMinPasswordLength());
                        audit.recordOldValue("maximum character repetitions",
                                oldPolicy.getMaxCharacterRepetitions());
                        audit.recordOldValue("maximum character occurrences",
                                oldPolicy.getMaxCharacterOccurrences());
                        audit.recordOldValue("minimum lowercase characters",
                                oldPolicy.getMinLowercaseChars());
                        audit.recordOldValue("minimum uppercase characters",
                                oldPolicy.getMinUppercaseChars());
                        audit.recordOldValue("minimum special characters",
                                oldPolicy.getMinSpecialChars());
                        audit.recordOldValue("minimum number and special characters",
                                oldPolicy.getMinNumbersAndSpecialChars());
                        audit.recordOldValue("number of previous passwords",
                                oldPolicy.getPreviousPasswordsNoRepeat());
                    }
                    // Only after this returns normally is the success message built and the audit
                    // marked as successful.
                    service.updatePasswordPolicies(newPolicy, ctx);
                    message =
                        new WebMessage(new LocalizableMessage("Password Policies updated."),
                            WebMessage.MESSAGE);
                    audit.setSuccess();
                }
                catch (final HubPermissionException e)
                {
                    // A permission failure during the read or update is recorded on the audit and
                    // reported to the client as an error message, not rethrown.
                    audit.setFail(e);
                    log.error("there was an error updating the Password Policies", e);
                    message =
                        new WebMessage(new LocalizableMessage("Could not update Password Policies."),
                            WebMessage.ERROR);
                }
                catch (final Exception e)
                {
                    // Any other failure during the update is logged and reported with the same
                    // error message text as a permission failure.
                    log.error("there was an error updating the Password Policies", e);
                    message =
                        new WebMessage(new LocalizableMessage("Could not update Password Policies."),
                            WebMessage.ERROR);
                }

                // write the result message to JSON
                try( final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {

                    // The body is one object holding only the fields that writeJsonMessage writes
                    // for the result message; the writer is closed by the try-with-resources.
                    writer.object();
                    JSONUtil.writeJsonMessage(writer, message, localizer);
                    writer.endObject();
                }
            }
            else
            {
                // Validation errors occurred. Report them.
                try( final JSONWriter writer = JSONUtil.createJSONSuccessWriter(response))
                {

                    // Example: MinPasswordLength sent as 3 against a minimum of 8 gives the
                    // general message, then ValidationErrors with a MinPasswordLength object
                    // holding "Value 3 for parameter MinPasswordLength is less than the minimum
                    // 8".
                    writer.object();

                    message =
                        new WebMessage(new LocalizableMessage("Could not update Password Policies."),
                            WebMessage.ERROR);

                    JSONUtil.writeJsonMessage(writer, message, localizer);
                    writer.key("ValidationErrors");
                    writer.object();
                    // HashMap order is unspecified, so the field keys can appear in any order;
                    // clients should look them up by name.
                    for( final Map.Entry<String, WebMessage> item: errors.entrySet() )
                    {
                        final String fieldName = item.getKey();
                        writer.key(fieldName);
                        writer.object();
                        JSONUtil.writeJsonMessage(writer, item.getValue(), localizer);
                        writer.endObject();
                    }

                    // The first call closes the ValidationErrors object and the second closes the
                    // outer response object.
                    writer.endObject();
                    writer.endObject();
                }
            }
        }
        catch (final HubPermissionException ex)
        {
            // Permission failures raised outside the inner update block land here, such as from
            // reading the limits; the audit is failed and the base action produces the response.
            audit.setFail(ex);
            log.error("Failed to update password policies", ex);
            this.handlePermissionsException(ex);
        }
        catch (final Exception ex)
        {
            // Covers body parsing errors and failures while writing the JSON; the base action's
            // handleException produces the response.
            log.error(ex.getMessage(), ex);
            handleException(ex);
        }
    }

    /**
     * Common method for retrieving an parameter value to be placed in the PasswordPolicy object.
     * This method will retrieve the parameter from the JSON object. If the parameter is not
     * present or if the value for the parameter is outside of the range allowed, it will put
     * a new entry in the errors Map to be sent back. The value to be put into the PasswordPolicy
     * object is returned. If the value for the parameter is in error, null is returned.
     *
     * @param paramName  The parameter that is to be retrieved
     * @param request The JSON request data containing the values for the password policy item
     * @param min Minimum acceptable value for the parameter
     * @param max Maximum acceptable value for the parameter
     * @param errors Collection object to store the errors
     * @return The value to be set in a PasswordPolicy object. May be null.
     */
    private static Integer getIntValue(final String paramName, final JSONObject request,
            final Integer min, final Integer max, final Map<String, WebMessage> errors)
    {
        // Declared final and assigned in the try, so every path after the catch sees a read value.
        final Integer value;
        try
        {
            // Throws JSONException when the key is absent or its value cannot be read as an int by
            // this JSONObject.
            value = request.getInt(paramName);
        }
        catch (final JSONException e)
        {
            log.debug("value for " + paramName + " not found");
            // A missing or unreadable field is stored under its own name, so the client can match
            // the error to the input field.
            errors.put(paramName, new WebMessage(new LocalizableMessage(
                    "Value for parameter {0} not found",
                    new Object[]{paramName}),
                    WebMessage.ERROR));
            return null;
        }
        // Bounds are inclusive: with a minimum of 8, a value of 8 passes and 7 fails.
        if ( min != null && value < min )
        {
            log.debug("value " + value + " for " + paramName + " is less than minimum " + min);
            errors.put(paramName, new WebMessage(
                    new LocalizableMessage("Value {0} for parameter {1} is less than the minimum {2}",
                            new Object[]{value, paramName, min}),
                    WebMessage.ERROR));
            return null;
        }
        // Reached only if the minimum check passed, so each field gets at most one error; with a
        // maximum of 30, a value of 31 fails and 30 passes.
        if ( max != null && value > max )
        {
            log.debug("value " + value + " for " + paramName + " is greater than maximum " + max);
            errors.put(paramName, new WebMessage(
                    new LocalizableMessage("Value {0} for parameter {1} is greater than the maximum {2}",
                        new Object[]{value, paramName, max}),
                    WebMessage.ERROR));
            return null;
        }
        // A non-null return means the value was present and within both limits.
        return value;
    }
}
