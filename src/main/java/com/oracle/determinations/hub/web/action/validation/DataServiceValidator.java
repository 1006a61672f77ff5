/*
 * Checks connection settings field by field and collects one localizable error message per form
 * field in a map, which the caller reads after running the checks it needs. Each validate method
 * returns false when it rejects its value and stores the message under the given field name, so a
 * later failure for the same field replaces the earlier message. The duplicate-name and
 * URL-uniqueness checks look up existing connections through DataServiceService under the internal
 * system permission context. getErrors localizes the collected messages through the static
 * toLocalizedMessages, while getLocaliserErrors returns the live map itself.
 */
package com.oracle.determinations.hub.web.action.validation;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.service.DataServiceService;
import com.oracle.determinations.hub.util.HubLocalizer;
import com.oracle.determinations.hub.web.EngagementTopologyManager;
import com.oracle.determinations.hub.web.action.JsonEcLoginToken;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;
import com.oracle.determinations.web.rest.RESTRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DataServiceValidator
{
    /**
     * Shared by every validate call on this instance, so entries accumulate across checks and
     * fields. Nothing here ever removes an entry.
     */
    private final Map<String, LocalizableMessage> errors = new HashMap<String, LocalizableMessage>();
    /**
     * Matches a single tab, <, >, #, |, &, ?, parenthesis or brace. It is used with find, so one
     * such character anywhere rejects an Engagement Cloud user name.
     */
    private static final Pattern ecUsernamePattern =  Pattern.compile("[\\t<>#|&?(){}]");
    
    public Map<String, String> getErrors(HubLocalizer localizer)
    {
        return toLocalizedMessages(errors, localizer);
    }
    public Map<String, LocalizableMessage> getLocaliserErrors()
    {
        return errors;
    }
    
    /**
     * The first three checks stop at the first problem. The non-printable and forbidden-character
     * checks both run, and when both match, the second message replaces the first under the same
     * field.
     */
    public boolean validateServiceName(String serviceName, String fieldName) throws HubPermissionException, HubRuntimeException 
    {
        if (StringUtils.isEmpty(serviceName))
        {
            errors.put(fieldName, new LocalizableMessage("Name cannot be empty"));
            return false;
        }
        // trim drops leading and trailing characters up to and including space. So " abc" (length
        // 4, trimmed 3) is rejected, and so is a name ending in a tab.
        if (serviceName.trim().length() < serviceName.length())
        {
            errors.put(fieldName, new LocalizableMessage("Name cannot start or end with spaces"));
            return false;
        }
        if (serviceName.length() > DataServiceService.MAX_CHARACTERS_SERVICE_NAME)
        {
            errors.put(fieldName, new LocalizableMessage("Name is too long"));
            return false;
        }
        if(ValidationUtils.identifierContainsNonPrintableChars(serviceName))
        {
            errors.put(fieldName, new LocalizableMessage("Name cannot be contain non-printable characters"));
        }
        if(ValidationUtils.identifierContainsForbiddenChars(serviceName))
        {
            errors.put(fieldName, new LocalizableMessage("Name cannot any of the following forbidden characters: {0}",
                new Object[] {StringUtils.join(ValidationUtils.IDENTIFIER_FORBIDDEN_CHARS, " ")}));
        }
                
        // The result comes from the whole map rather than this name alone, so an error recorded
        // earlier on this instance for any field also makes this return false.
        return errors.isEmpty();
    }

    /**
     * The name checks above, then no other connection may have the name; existingId is the id of
     * the connection being renamed (null for a new one). The lookup uses the internal system
     * context, so duplicates are found whatever the caller may see.
     */
    public boolean validateServiceName(String serviceName, String fieldName, Integer existingId, DataServiceService dsService)
        throws HubPermissionException, HubRuntimeException
    {
        if (!validateServiceName(serviceName, fieldName))
        {
            return false;
        }
        final DataService check = dsService.getByName(serviceName, PermissionContext.getInternalSystemPermissionContext());
        // A match counts as a duplicate unless it is the connection being edited. With existingId
        // 7, a hit with id 7 passes and one with id 9 fails; with a null existingId, any hit
        // fails.
        if (check != null && (existingId == null || !check.getId().equals(existingId)))
        {
            errors.put(fieldName, new LocalizableMessage("There is an existing connection with the name {0}.", serviceName));
            return false;
        }
        return true;
    }
    
    /**
     * Passwords are checked only for presence and length. Leading or trailing spaces are accepted,
     * unlike in names and user names.
     */
    public boolean validateServicePassword(String newValue, String fieldName) 
    {
        if ((newValue == null) || (newValue.length() < 1))
        {            
            errors.put(fieldName, new LocalizableMessage("Password cannot be empty"));
            return false;
        }

        if (newValue.length() > DataServiceService.MAX_CHARACTERS_SERVICE_PASSWORD)
        {
            errors.put(fieldName, new LocalizableMessage("Password is too long"));
            return false;
        }    

        return true;
    }
    
    public boolean validateServiceUser(String newValue, String fieldName, boolean forEngagementCloud) 
    {
        if (StringUtils.isEmpty(newValue))
        {
            errors.put(fieldName, new LocalizableMessage("User name cannot be empty"));
            return false;
        }
        if (newValue.trim().length() < newValue.length())
        {
            errors.put(fieldName, new LocalizableMessage("User name cannot start or end with spaces"));
            return false;
        }
        if (newValue.length() > DataServiceService.MAX_CHARACTERS_SERVICE_USER)
        {
            errors.put(fieldName, new LocalizableMessage("User name is too long"));
            return false;
        }
        
        // The character check applies only to Engagement Cloud user names; other types pass once
        // the length check is met.
        if(forEngagementCloud) {
            final Matcher idMatcher = ecUsernamePattern.matcher(newValue);
            if (idMatcher.find()) {
                errors.put(fieldName, new LocalizableMessage("User name contains invalid characters"));
                return false;
            }
        }

        return true;
    }

    /**
     * Uses the same empty, surrounding-space and length rules as names, with no character checks.
     */
    public boolean validateCxSiteName(String newCxSiteName, String fieldName)
    {
        if (StringUtils.isEmpty(newCxSiteName))
        {
            errors.put(fieldName, new LocalizableMessage("Connection CX Site Name cannot be empty"));
            return false;
        }
        if (newCxSiteName.trim().length() < newCxSiteName.length())
        {
            errors.put(fieldName, new LocalizableMessage("Connection CX Site Name cannot start or end with spaces"));
            return false;
        }
        if (newCxSiteName.length()> DataServiceService.MAX_CHARACTERS_SERVICE_CX_SITE_NAME) {
            errors.put(fieldName, new LocalizableMessage("CX Site Name cannot be longer than  {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_SERVICE_CX_SITE_NAME}));
            return false;
        }
        
        return true;
    }
    
    /**
     * Uses the same presence and length rules as passwords, with the limit included in the
     * message.
     */
    public boolean validateSharedSecret(String newValue, String fieldName) 
    {
        if ((newValue == null) || (newValue.length() < 1))
        {            
            errors.put(fieldName, new LocalizableMessage("Shared Secret cannot be empty"));
            return false;
        }

        if (newValue.length() > DataServiceService.MAX_CHARACTERS_SHARED_SECRET)
        {
            errors.put(fieldName, new LocalizableMessage("Shared Secret cannot be longer than  {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_SHARED_SECRET}));
            return false;
        }    

        return true;
    }
    
    /**
     * The checks run cheapest first: empty, surrounding spaces, length, then parsing and the port
     * range.
     */
    public boolean validateServiceUrl(String newUrl, String fieldName) 
    {
        if (StringUtils.isEmpty(newUrl))
        {
            errors.put(fieldName, new LocalizableMessage("URL cannot be empty"));
            return false;
        }
        if (newUrl.trim().length() < newUrl.length())
        {
            errors.put(fieldName, new LocalizableMessage("URL cannot start or end with spaces", new Object[]{DataServiceService.MAX_CHARACTERS_SERVICE_URL}));
            return false;
        }
        if (newUrl.length() > DataServiceService.MAX_CHARACTERS_SERVICE_URL)
        {
            errors.put(fieldName, new LocalizableMessage("URL cannot be longer than  {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_SERVICE_URL}));
            return false;
        }
        
        // Check valid URL and in accepted range.
        try {
            final URL url = new URL(newUrl);
            // getPort is -1 when the URL names no port, which the portNum >= 0 guard lets through.
            // An explicit port must be 80, 443 or in 1024 to 65535, so :8080 and :1024 pass while
            // :22 fails.
            final int portNum = url.getPort();
            
            if(portNum >= 0 && ( (portNum < 1024 && portNum != 80 && portNum != 443) || portNum > 65535) ){     // permit 80 and 443 as special exceptions to the 1024 limit
                errors.put(fieldName, new LocalizableMessage("URL has invalid port number"));
                return false;
            }
        } catch (MalformedURLException e) {
            // Reached when the URL constructor cannot parse the text, for example an unknown
            // protocol.
            errors.put(fieldName, new LocalizableMessage("URL is malformed"));
            return false;
        }

        return true;
    }
    
    /**
     * Ensures that no existing Engagement Cloud connection uses the same host name as the given URL.
     * @param ecUrl The Engagement Cloud URL to check
     * @param fieldName The field to report an error against
     * @param dsService The service used to look up existing connections
     * @return true if the host name is not used by another Engagement Cloud connection
     */
    public boolean validateEngagementUrlUniqueness(String ecUrl, String fieldName, DataServiceService dsService) {

        try {
            // Host names are lowercased on both sides, so a different letter case in the host does
            // not make a URL distinct.
            final String ecHostname = EngagementTopologyManager.cleanHostname(ecUrl).toLowerCase();
            // The list is read under the internal system context with no OPM version, so
            // connections the caller cannot see are compared too, though only Engagement Cloud
            // ones.
            final List<DataService> dsList = dsService.getAll( PermissionContext.getInternalSystemPermissionContext(), null );

            for( DataService ds : dsList ){
                if( ds.isEngagementCloudType() && ecHostname.equals( EngagementTopologyManager.cleanHostname(ds.getUrl()).toLowerCase() ) ){
                    errors.put( fieldName, new LocalizableMessage( "URL is already being used by {0}.",new Object[]{ds.getName()} ));
                    return false;
                }
            }
        }
        catch(HubRuntimeException | HubPermissionException e) {
            // A lookup failure is reported as a validation error rather than thrown, so the field
            // simply shows as invalid.
            errors.put( fieldName, new LocalizableMessage("Error validating URL"));
            return false;
        }
        return true;
    }
      
    public boolean validateBearerTokenParam(String newToken, String fieldName) {

        // A value of only whitespace counts as empty, but the length limit is applied to the
        // untrimmed value.
        if((newToken == null) || (newToken.trim().length() == 0))
        {
                errors.put(fieldName, new LocalizableMessage("The bearer token URL Parameter can not be empty"));
                return false;
        }
        
        if(newToken.length() > DataServiceService.MAX_CHARACTERS_BEARER_TOKEN_PARAM )
        {
            errors.put(fieldName, new LocalizableMessage("The bearer token URL Parameter cannot be longer than {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_BEARER_TOKEN_PARAM}));
            return false;
        }
        
        return true;
    }
    
    public boolean validateCookieParameterName(String newToken, String fieldName)
    {
         if((newToken == null) || (newToken.trim().length() == 0))
         {
            errors.put(fieldName, new LocalizableMessage("The cookie name can not be empty"));
            return false;
        }
        
        if(newToken.length() > DataServiceService.MAX_CHARACTERS_COOKIE_NAME )
        {
            errors.put(fieldName, new LocalizableMessage("The cookie name cannot be longer than {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_COOKIE_NAME}));
            return false;
        }
        
        // Reserved names are matched after trimming and lowercasing, so "JSESSIONID" or "
        // Opa.session" is rejected just like the lowercase form.
        final String name = newToken.trim().toLowerCase();
        
        if(name.equals("hub-csrf-cookie") ||
           name.equals("locale")          ||
           name.equals("jsessionid")      ||
           name.startsWith("ora_")        ||
           name.startsWith("opa."))
        {
            errors.put(fieldName, new LocalizableMessage("The cookie name cannot be hub-csrf-cookie, locale, jsessionid, ora_* or opa.*"));
            return false;
        }
        
        return true;
    }
 
    
    public boolean validateSSLPrivateKey(String newKeyName, String fieldName)
    {
        // null means no key is set and is accepted; only a supplied blank name is an error.
        if(newKeyName == null)  // must be allowed
        {
            return true;
        }
        
        if(newKeyName.trim().length() == 0)
        {
            errors.put(fieldName, new LocalizableMessage("The SSL Private Key Name can not be empty"));
            return false;
        }
        
        if(newKeyName.length() > DataServiceService.MAX_CHARACTERS_SSL_PRIVATE_KEY)
        {
            errors.put(fieldName, new LocalizableMessage("The SSL Private Key Name cannot be longer than {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_SSL_PRIVATE_KEY}));
            return false;
        }
        
        return true;
    }
    
    public boolean validateCollections(Collection<String> collNames, String fieldName) {

        // Only emptiness is checked; the collection names themselves are not examined.
        if(collNames.isEmpty()){
            errors.put(fieldName, new LocalizableMessage("At least one collection must be selected."));
            return false;
        }
        
        return true;
    }
    
    public boolean validateSOAPActionPattern(String soapActionPattern, String fieldName) {

        // The pattern is optional: null or empty is accepted, and only the length of a supplied
        // value is checked.
        if (soapActionPattern != null && soapActionPattern.length() > 0) {
            if (soapActionPattern.length() > DataServiceService.MAX_CHARACTERS_SOAP_ACTION_PATTERN) {
                errors.put(fieldName, new LocalizableMessage("SOAP action pattern cannot be longer than {0} characters", new Object[]{DataServiceService.MAX_CHARACTERS_SOAP_ACTION_PATTERN}));
                return false;
            }
        }else {
            //empty value, don't need to validate 
        }
        
        return true;
        
    }
    
    /**
     * Builds a new map with the same field keys, each message localized by the given localizer;
     * the source map is not changed.
     */
    public static Map<String,String> toLocalizedMessages(Map<String,LocalizableMessage> messages,HubLocalizer localizer){
        final HashMap<String,String> localizedMessages = new HashMap<String,String>(messages.size());
        for(Map.Entry<String,LocalizableMessage> entry:messages.entrySet()){
            localizedMessages.put(entry.getKey(),localizer.localize(entry.getValue()));
        }
        return localizedMessages;
    }
    
    
    
    /**
     * For PATCH, a null token passes and any supplied token is rejected. For every other method
     * the token must be present, must contain the generated token and must not have expired. Every
     * rejection falls through to the final return false.
     */
    public boolean validateEngagementToken(String ecLoginToken, RESTRequest.Method method, String fieldName) {
        
        if(method == RESTRequest.Method.PATCH) {
            if(ecLoginToken == null) {
                return true;
            }
            else{
                errors.put(fieldName, new LocalizableMessage("EC login token isn't required for patch requests"));
            }
        } else {
            if(ecLoginToken == null) {
                
                // A missing token on a non-PATCH request is reported as the Engagement Cloud type
                // not being creatable.
                errors.put(fieldName, new LocalizableMessage("Connections with the service type '{0}' can not be created.", new Object[]{DataServiceType.ENGAGEMENT_CLOUD.toJSONString()} ));
                
            } else if(!JsonEcLoginToken.hasToken(ecLoginToken)) {
                
                errors.put(fieldName, new LocalizableMessage("OPA generated token missing"));
                
            } else {
            
                // Expiry is compared with the current time in milliseconds and the check is
                // inclusive, so a token whose expiry equals now is still accepted.
                if(System.currentTimeMillis() <= JsonEcLoginToken.getTokenExpiry(ecLoginToken)) {
                    return true;
                }
                else {
                    errors.put(fieldName, new LocalizableMessage("OPA generated token expired"));
                }
            }
        }
        
        return false;
    }
}
