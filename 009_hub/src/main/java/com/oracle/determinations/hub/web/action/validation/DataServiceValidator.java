/*
 * Checks form values for a data service connection one field at a time. Each validate method
 * returns true when the value passes; otherwise it stores a message under the field name the
 * caller supplies and returns false. All failures collect in one shared map, so a caller can run
 * several checks on the same instance and then read every error at once. The errors can be read as
 * raw LocalizableMessage objects or as strings rendered through a HubLocalizer. Only the name
 * check looks outside the class, asking DataServiceService for an existing connection with that
 * name.
 */
package com.oracle.determinations.hub.web.action.validation;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class DataServiceValidator
{

  /**
   * Keyed by field name. A second failure for the same field replaces the first message, and
   * nothing here ever removes entries.
   */
  private final Map<String, LocalizableMessage> errors = new HashMap<>();

  /**
   * Returns a newly built map, so failures recorded after this call do not appear in it.
   */
  public Map<String, String> getErrors(final HubLocalizer localizer)
  {
    return toLocalizedMessages(errors, localizer);
  }

  /**
   * Returns the map itself rather than a copy, so later validate calls show up in it, and changes
   * the caller makes affect this validator.
   */
  public Map<String, LocalizableMessage> getLocaliserErrors()
  {
    return errors;
  }

  /**
   * The checks run in order: empty, longer than 255 characters, then a name clash. Only the first
   * failing check records a message. Pass existingId when editing so the record's own name does
   * not count as a clash.
   */
  public boolean validateServiceName(final String serviceName, final String fieldName, final Integer existingId, final DataServiceService dsService)
    throws HubPermissionException, HubRuntimeException
  {
    if (serviceName == null || serviceName.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("Name cannot be empty"));
      return false;
    }

    if (serviceName.length() > 255)
    {
      errors.put(fieldName, new LocalizableMessage("Name is too long"));
      return false;
    }

    // The lookup uses the internal system permission context rather than one built from a user.
    final DataService check = dsService.getByName(serviceName, PermissionContext.getInternalSystemPermissionContext());
    // Example: when editing id 7, a match with id 7 is no clash but a match with id 3 is. When
    // creating, existingId is null and any match is a clash.
    final boolean duplicateName = (null != check && (null == existingId || !check.getId().equals(existingId)));
    if (duplicateName)
    {
      errors.put(fieldName, new LocalizableMessage("There is an existing connection with the name {0}.", serviceName));
      return false;
    }

    return true;
  }

  /**
   * Limits are inclusive, so 100 characters passes and 101 fails. A whitespace-only value counts
   * as non-empty because nothing is trimmed.
   */
  public boolean validateServicePassword(final String newValue, final String fieldName)
  {
    if (newValue == null || newValue.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("Password cannot be empty"));
      return false;
    }
    if (newValue.length() > 100)
    {
      errors.put(fieldName, new LocalizableMessage("Password is too long"));
      return false;
    }
    return true;
  }

  public boolean validateServiceUser(final String newValue, final String fieldName)
  {
    if (newValue == null || newValue.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("User name cannot be empty"));
      return false;
    }
    if (newValue.length() > 255)
    {
      errors.put(fieldName, new LocalizableMessage("User name is too long"));
      return false;
    }
    return true;
  }

  public boolean validateCxSiteName(final String newCxSiteName, final String fieldName)
  {
    if (newCxSiteName == null || newCxSiteName.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("Connection CX Site Name cannot be empty"));
      return false;
    }
    if (newCxSiteName.length() > 255)
    {
      errors.put(fieldName, new LocalizableMessage("CX Site Name cannot be longer than  {0} characters", 255));
      return false;
    }
    return true;
  }

  public boolean validateSharedSecret(final String newValue, final String fieldName)
  {
    if (newValue == null || newValue.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("Shared Secret cannot be empty"));
      return false;
    }
    if (newValue.length() > 100)
    {
      errors.put(fieldName, new LocalizableMessage("Shared Secret cannot be longer than  {0} characters", 100));
      return false;
    }
    return true;
  }

  /**
   * After the empty check and the 1024-character limit, the value must parse as a java.net.URL. A
   * parse failure becomes the malformed message.
   */
  public boolean validateServiceUrl(final String newUrl, final String fieldName)
  {
    if (newUrl == null || newUrl.length() < 1)
    {
      errors.put(fieldName, new LocalizableMessage("URL cannot be empty"));
      return false;
    }
    if (newUrl.length() > 1024)
    {
      errors.put(fieldName, new LocalizableMessage("URL cannot be longer than  {0} characters", 1024));
      return false;
    }
    try
    {
      final URL url = new URL(newUrl);
      final int portNum = url.getPort();
      if (portNum < 0)
      {
        return true; 
      }
      // Ports below 1024 are refused except 80 and 443. For example, :8080 passes, while :22 and
      // :0 fail.
      if (portNum < 1024 && portNum != 80 && portNum != 443)
      {
        errors.put(fieldName, new LocalizableMessage("URL has invalid port number"));
        return false; 
      }
      if (portNum > 65535)
      {
        errors.put(fieldName, new LocalizableMessage("URL has invalid port number"));
        return false; 
      }
      return true;
    }
    catch (MalformedURLException e)
    {
      errors.put(fieldName, new LocalizableMessage("URL is malformed"));
      return false;
    }

  }

    public boolean validateBearerTokenParam(final String newToken, final String fieldName) {
        // trim makes an all-whitespace value count as empty. The 100-character limit, though, is
        // measured on the untrimmed value, so leading and trailing spaces count toward it.
        if ( newToken == null || newToken.trim().length() == 0) {
           errors.put(fieldName, new LocalizableMessage("The URL Parameter can not be empty"));
           return false;
        }
        if (newToken.length() > 100) {
            errors.put(fieldName, new LocalizableMessage("parameter cannot be longer than {0} characters", 100));
            return false;
        }
        return true;
    }

    public boolean validateSSLPrivateKey(final String newKeyName, final String fieldName) {
        // A null key name passes, so the field is optional. A blank string that is supplied is
        // rejected.
        if(newKeyName == null)
        return true;
        else if(newKeyName.trim().length() == 0) {
          errors.put(fieldName, new LocalizableMessage("The SSL Private Key Name can not be empty"));
          return false;
        } else if (newKeyName.length() > 80) {
          errors.put(fieldName, new LocalizableMessage("parameter cannot be longer than {0} characters", 80));
          return false;
        }
    return true;
    }

  /**
   * collNames must not be null. Only emptiness is checked, not the names themselves.
   */
  public boolean validateCollections(final Collection<String> collNames, final String fieldName)
  {
    if (collNames.isEmpty())
    {
      errors.put(fieldName, new LocalizableMessage("At least one collection must be selected."));
      return false;
    }
    return true;
  }

  public boolean validateSOAPActionPattern(final String soapActionPattern, final String fieldName)
  {
    // Null and empty patterns pass; only a length above 255 fails.
    if (soapActionPattern != null && soapActionPattern.length() > 0 &&  soapActionPattern.length() > 255)
    {
      errors.put(fieldName, new LocalizableMessage("SOAP action pattern cannot be longer than {0} characters", 255));
      return false;
    }
    return true;
  }

  /**
   * Builds a new map with the same keys, rendering each message with localizer.localize. The input
   * map is only read.
   */
  public static Map<String, String> toLocalizedMessages(final Map<String, LocalizableMessage> messages, final HubLocalizer localizer)
  {
    final HashMap<String, String> localizedMessages = new HashMap<String, String>(messages.size());
    for (Map.Entry<String, LocalizableMessage> entry: messages.entrySet()) {
        localizedMessages.put(entry.getKey(), localizer.localize(entry.getValue()));
    }
    return localizedMessages;
  }

}
