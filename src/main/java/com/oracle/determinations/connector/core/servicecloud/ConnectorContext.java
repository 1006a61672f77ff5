package com.oracle.determinations.connector.core.servicecloud;

import com.oracle.determinations.connector.core.data.QueryCache;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.hub.encoding.EncoderFactory;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;
import com.oracle.determinations.util.Hex;
import com.oracle.determinations.util.collections.StringMap;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.configuration.RuntimeDataService;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.connector.core.servicecloud.audit.VelocityEngine;
import com.oracle.determinations.connector.core.servicecloud.config.IConnectorProperties;
import com.oracle.determinations.connector.core.servicecloud.exception.AlreadyAuthenticatedError;
import com.oracle.determinations.connector.core.servicecloud.exception.RNAuthenticationError;
import com.oracle.determinations.connector.core.servicecloud.exception.ServiceCloudConnectorError;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.ConnectorMapping;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubRelationship;
import com.oracle.determinations.connector.core.servicecloud.mapping.datamodel.HubTable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.LogManager;

/**
 * Main context/configuration for a specific working instance of the RightNow connector to the OPA system.
 */
public class ConnectorContext
{

    private static final Logger log = LogManager.getLogger(ConnectorContext.class);

    public static final String INST_PREFIX = "__#RNINST#__";

    /**
     * The separator between the entity name and the instance name in the ID map.
     */
    public static final char ENTITY_SEPARATOR = '#';

    /**
     * The separator between the child entity name and the instance name.
     */
    public static final char ANOTHER_ENTITY_SEPARATOR = '@';

    public static final String USER_TOKEN_URL_PARAM = "user";
    public static final String SSO_USER_TOKEN = "sso_user_token";
    public static final String PRESEED_ID = "initID";

    static final String CONTACT_ID = "contact_id";
    private static final String AGENT_ID = "agent_id";
    private static final String PARSED_CONTACT_ID = "parsed_id";

    /**
     * Validity period, in minutes, of a customer portal session token.
     */
    private static final long EXPIRY_MIN = 5;

    private final String m_PolicyModelName;
    private final RulebaseIdentifier m_RulebaseIdentifier;

    private final Map<String, String> m_ParamCache = new HashMap<String, String>();
    private IConnectorProperties m_Properties = null;
    private static final String APPLICATION_NAME = "OPA Connector";
    private InterviewRulebase m_Rulebase;
    private boolean m_AllowDuplicateEmails;
    private int m_AttachmentNameMaxChars;
    private boolean m_AsyncCheckpoints;
    private final QueryCache m_QueryCache = new QueryCache();
    private final ConnectorMapping m_Mapping;

    /**
     * The current Velocity Engine for the Context.
     */
    private VelocityEngine m_VelocityEngine;

    private final String m_ApiVersionString;
    private final String m_XmlNsMessages;
    private final String m_XmlNsGeneric;
    private final String m_XmlNsBase;
    private final String m_XmlNsObjects;

    public ConnectorContext( ConnectorMapping mapping, InterviewRulebase rulebase, String apiVersion )
    {
        this(mapping, rulebase.getName(), rulebase.getCanonicalIdentifier(), apiVersion);
        m_Rulebase = rulebase;
    }

    public ConnectorContext( ConnectorMapping mapping, String rulebaseName, RulebaseIdentifier rulebaseIdentifier,
                             String apiVersion )
    {
        m_Mapping = mapping;
        m_PolicyModelName = rulebaseName;
        m_RulebaseIdentifier = rulebaseIdentifier;
        m_ApiVersionString = apiVersion;
        m_XmlNsMessages = "urn:messages.ws.rightnow.com/" + m_ApiVersionString;
        m_XmlNsGeneric = "urn:generic.ws.rightnow.com/" + m_ApiVersionString;
        m_XmlNsBase = "urn:base.ws.rightnow.com/" + m_ApiVersionString;
        m_XmlNsObjects = "urn:objects.ws.rightnow.com/" + m_ApiVersionString;
    }

    /**
     * The context of one interview's connection to the service-cloud data service described by
     * props. The rulebase may be null for a context that only sends requests.
     */
    public ConnectorContext( ConnectorMapping mapping, InterviewRulebase rulebase, VelocityEngine velocity, String apiVersion,
                             boolean allowDuplicateEmails, int attachmentNameMaxChars, boolean asyncCheckpoints,
                             RuntimeDataService props )
    {
        this(mapping, rulebase != null ? rulebase.getName() : null, rulebase != null ? rulebase.getCanonicalIdentifier() : null, apiVersion);
        m_Rulebase = rulebase;
        m_VelocityEngine = velocity;
        m_AllowDuplicateEmails = allowDuplicateEmails;
        m_AttachmentNameMaxChars = attachmentNameMaxChars;
        m_AsyncCheckpoints = asyncCheckpoints;
        m_Properties = props != null ? new DataServiceProperties(props) : null;
    }

    /**
     * As above, with the settings of the runtime configuration.
     */
    public ConnectorContext( ConnectorMapping mapping, InterviewRulebase rulebase, VelocityEngine velocity,
                             RuntimeConfigurationProperties config, RuntimeDataService props )
    {
        this(mapping, rulebase, velocity, config.getOSvCConnectAPIVersion(), config.getOSvCAllowDuplicateEmails(),
             config.getAttachmentNameMaxChars(), config.getOSvCAsynchronousCheckpoints(), props);
    }

    /**
     * The connector properties of a service-cloud data service of the runtime configuration.
     */
    private static final class DataServiceProperties implements IConnectorProperties
    {
        private final RuntimeDataService service;

        private DataServiceProperties( RuntimeDataService service )
        {
            this.service = service;
        }

        @Override
        public String getUrl()
        {
            return service.getUrl();
        }

        @Override
        public String getUsername()
        {
            return service.getServiceUser();
        }

        /** The runtime configuration carries the password and shared secrets as the hub encodes them. */
        @Override
        public String getPassword()
        {
            return decode(service.getServicePassword(), "service password");
        }

        private static String decode( String encoded, String what )
        {
            try
            {
                return encoded == null ? null : EncoderFactory.getDecodingEncoderPBE().decode(encoded);
            }
            catch( HubEncodingException | HubIncorrectKeyEncodingException e )
            {
                throw new ServiceCloudConnectorError("OPA-RN-101", "Could not decode " + what);
            }
        }

        @Override
        public String getApplicationName()
        {
            return APPLICATION_NAME;
        }

        @Override
        public String getRNSharedSecret()
        {
            return decode(service.getRNSharedSecret(), "shared secret");
        }

        @Override
        public String getSharedSecret()
        {
            return decode(service.getSharedSecret(), "shared secret");
        }
    }

    public InterviewRulebase getRulebase()
    {
        return m_Rulebase;
    }

    /**
     * The policy model name with its deployment version, for logs.
     */
    public String getVersionedPolicyModelName()
    {
        return m_Rulebase != null ? m_Rulebase.getVersionedName() : m_PolicyModelName;
    }

    /**
     * The rows that the interview's queries loaded.
     */
    public QueryCache getQueryCache()
    {
        return m_QueryCache;
    }

    public boolean getAllowDuplicateEmails()
    {
        return m_AllowDuplicateEmails;
    }

    public int getAttachmentNameMaxChars()
    {
        return m_AttachmentNameMaxChars;
    }

    public boolean isAsynchronousCheckpoints()
    {
        return m_AsyncCheckpoints;
    }

    /**
     * Restores the state that getPersistedState returned; the record ids of the instances of
     * entities whose data was lost are dropped, so those instances are created again on save.
     */
    public void restoreState( InterviewRulebase rulebase, Set<Entity> lostDataEntities, Map<String, String> state,
                              PersistenceContext persistType )
    {
        m_ParamCache.putAll(state);
        if( persistType == PersistenceContext.Checkpoint )
        {
            // a resumed checkpoint's user is signed in again by setAgentLogin and authenticateContact
            m_ParamCache.keySet().removeAll(Arrays.asList(USER_TOKEN_URL_PARAM, SSO_USER_TOKEN, CONTACT_ID));
        }
        if( lostDataEntities != null )
        {
            for( Entity ent : lostDataEntities )
            {
                String prefix = getUniqueEntInstName(ent.getName(), "");
                Iterator<Map.Entry<String, String>> itr = m_ParamCache.entrySet().iterator();
                while( itr.hasNext() )
                {
                    if( itr.next().getKey().startsWith(prefix) )
                    {
                        itr.remove();
                    }
                }
            }
        }
    }

    public static String getUniqueEntInstName( String entityName, String entityInstanceName )
    {
        return getUniqueEntInstName(entityName, entityInstanceName, ENTITY_SEPARATOR);
    }

    public static String getUniqueEntInstName( String entityName, String entityInstanceName, char separator )
    {
        return INST_PREFIX + entityName + separator + entityInstanceName;
    }

    private static boolean verifyRNSharedSecret( String phpHash, String authUserID, String ts, String sharedsecret )
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        String plainText = String.format("%s;%s;%s", authUserID, ts, sharedsecret);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
        byte[] hashedBytes = md.digest(plainTextAsBytes);
        String hashed = Hex.bytesToHex(hashedBytes);
        return phpHash.equals(hashed);
    }

    private static boolean verifySharedSecret( String phpHash, String authUserID, String ts, String sharedsecret )
            throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        String plainText = String.format("%s;%s;%s", authUserID, ts, sharedsecret);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        byte[] plainTextAsBytes = plainText.getBytes("UTF-8");
        byte[] hashedBytes = md.digest(plainTextAsBytes);
        String hashed = Hex.bytesToHex(hashedBytes);
        return phpHash.equals(hashed);
    }

    /**
     * Get the state to be persisted for the given persistence context, leaving out identity-related keys where
     * appropriate. This map is a copy and is safe for mutation by its consumer.
     *
     * @param persistType The kind of persistence the state is for.
     * @return The state map.
     */
    public Map<String, String> getPersistedState( PersistenceContext persistType )
    {
        HashMap<String, String> params = new HashMap<String, String>(m_ParamCache.size());
        if( persistType == PersistenceContext.Checkpoint )
        {
            for( Map.Entry<String, String> entry : m_ParamCache.entrySet() )
            {
                if( !(entry.getKey().equals(PRESEED_ID) ||
                      entry.getKey().equals(CONTACT_ID) ||
                      entry.getKey().equals(AGENT_ID) ||
                      entry.getKey().equals(USER_TOKEN_URL_PARAM) ||
                      entry.getKey().equals(SSO_USER_TOKEN) ||
                      entry.getKey().equals(PARSED_CONTACT_ID) ||
                      entry.getKey().equals("cpfid")
                ) )
                {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        else if( persistType == PersistenceContext.Mobile )
        {
            for( Map.Entry<String, String> entry : m_ParamCache.entrySet() )
            {
                if( !(entry.getKey().equals(PRESEED_ID) ||
                      entry.getKey().equals(AGENT_ID) ||
                      entry.getKey().equals(USER_TOKEN_URL_PARAM) ||
                      entry.getKey().equals(SSO_USER_TOKEN) ||
                      entry.getKey().equals("cpfid")
                ) )
                {
                    params.put(entry.getKey(), entry.getValue());
                }
            }
        }
        else
        {
            params.putAll(m_ParamCache);
        }
        return params;
    }

    public IConnectorProperties getConnectorProperties()
    {
        return m_Properties;
    }

    public void setConnectorProperties( IConnectorProperties props )
    {
        m_Properties = props;
    }

    public ConnectorMapping getConnectorMapping()
    {
        return m_Mapping;
    }

    public String getPolicyModelName()
    {
        return m_PolicyModelName;
    }

    public RulebaseIdentifier getRulebaseIdentifier()
    {
        return m_RulebaseIdentifier;
    }

    /**
     * Parses the stored `contact_id` as a long.
     *
     * @return The database ID for the contact in the context of the given RightNow connection.
     */
    public Long getContactIdAsLong()
    {
        try
        {
            return Long.parseLong(m_ParamCache.get(CONTACT_ID));
        }
        catch( NumberFormatException e )
        {
            throw new ServiceCloudConnectorError("OPA-RN-114",
                    "Unable to parse " + m_ParamCache.get(CONTACT_ID) + " as long", e);
        }
    }

    /**
     * Retrieve the preseeded ID, or negative number if no ID is to be used.
     *
     * @return pre-seeded ID
     */
    public Long getPreseedId()
    {
        try
        {
            return Long.parseLong(m_ParamCache.get(PRESEED_ID));
        }
        catch( NumberFormatException e )
        {
            throw new ServiceCloudConnectorError("OPA-RN-114",
                    "Unable to parse " + m_ParamCache.get(PRESEED_ID) + " as long", e);
        }
    }

    /**
     * Sets the pre-seeded ID, or negative number if no ID is to be used.
     *
     * @param preseedId The ID; if the input parameter is negative (e.g. -1) no value will be used
     */
    public void setPreseedId( String preseedId )
    {
        m_ParamCache.put(PRESEED_ID, preseedId);
    }

    public boolean hasPreseedId()
    {
        return m_ParamCache.get(PRESEED_ID) != null && this.getPreseedId() >= 0;
    }

    /**
     * Returns the Agent login, escaped for use in SQL.
     *
     * @return The login of the Agent. DO NOT TRUST THIS BLINDLY
     */
    public String getAgentLoginAsEscapedString()
    {
        if( !isAgentConnection() )
        {
            throw new ServiceCloudConnectorError("OPA-RN-108",
                    "An illegal request to get the Agent Login was made");
        }
        return DataSourceUtil.sqlEscape(m_ParamCache.get(SSO_USER_TOKEN));
    }

    public Long getParsedContactId()
    {
        if( !(isAgentConnection() && m_Mapping.isContactContextInterview()) )
        {
            throw new ServiceCloudConnectorError("OPA-RN-108",
                    "An illegal request to get the Contact ID was made");
        }
        String id = m_ParamCache.get(PARSED_CONTACT_ID);
        try
        {
            return id == null ? null : Long.parseLong(id);
        }
        catch( NumberFormatException e )
        {
            throw new ServiceCloudConnectorError("OPA-RN-114",
                    "Unable to parse Contact ID '" + id + "' as long", e);
        }
    }

    /**
     * Unsafe setter for the Contact ID passed in as a String.
     *
     * @param id The Contact ID, parsed as a long when read.
     */
    public void setParsedContactId( String id )
    {
        if (!( isAgentConnection() && m_Mapping.isContactContextInterview() ) || m_Mapping.getInputMapping()==null)
        {
            throw new ServiceCloudConnectorError("OPA-RN-108",
                    "An illegal request to set the Contact ID was made");
        }
        m_ParamCache.put(PARSED_CONTACT_ID, id);
    }

    public boolean hasAgentId()
    {
        return m_ParamCache.get(AGENT_ID) != null;
    }

    public Long getAgentId()
    {
        if( !isAgentConnection() )
        {
            throw new ServiceCloudConnectorError("OPA-RN-108",
                    "An illegal request to get the Agent ID was made");
        }
        String id = m_ParamCache.get(AGENT_ID);
        if( id == null )
        {
            throw new ServiceCloudConnectorError("OPA-RN-108", "Agent ID was not collected");
        }
        try
        {
            return Long.parseLong(id);
        }
        catch( NumberFormatException e )
        {
            throw new ServiceCloudConnectorError("OPA-RN-114",
                    "Unable to parse Agent ID '" + id + "' as long", e);
        }
    }

    /**
     * If the current connection is anonymous, set the agent login token.
     *
     * @param login The Agent login; ignored when null
     */
    public void setAgentLogin( String login )
    {
        if( !isAnonymousConnection() )
        {
            throw new AlreadyAuthenticatedError("Adapter is already authenticated to " +
                                                ( isContactConnection() ? "a valid Contact" : "an Agent" ) + " user");
        }
        if( login != null )
        {
            m_ParamCache.put(SSO_USER_TOKEN, login);
        }
    }

    public void setAgentId( String id )
    {
        if (!(isAgentConnection() && (m_Mapping.isAgentIdentity() || m_Mapping.isAllowedForAccountUser())))
        {
            throw new ServiceCloudConnectorError("OPA-RN-108",
                    "An illegal request to set the Agent ID was made");
        }
        m_ParamCache.put(AGENT_ID, id);
    }

    /**
     * Universal method to get the database ID for the current connection.
     *
     * @return The identity's database ID (pre-seeded, parsed Contact, Agent or Contact ID), or null if there is none.
     */
    public Long getIdentityDatabaseId()
    {
        if( isAnonymousConnection() ||
            m_Mapping.getIdentityMapping() == null || (
                isContactConnection() && !m_Mapping.isContactContextInterview()) )
        {
            return null;
        }
        if( isAgentConnection() )
        {
            if( getConnectorMapping().isContactContextInterview() )
            {
                // Without an input mapping the identity is the pre-seeded ID
                if( getConnectorMapping().getInputMapping() == null )
                {
                    return this.getPreseedId();
                }
                else
                {
                    return this.getParsedContactId();
                }
            }
            return this.getAgentId();
        }
        return this.getContactIdAsLong();
    }

    public Map<String, String> getParamCache()
    {
        return m_ParamCache;
    }

    public boolean isAnonymousConnection()
    {
        return !isContactConnection() && !isAgentConnection();
    }

    public boolean isContactConnection()
    {
        return getParamCache().containsKey(USER_TOKEN_URL_PARAM);
    }

    public boolean isAgentConnection()
    {
        return getParamCache().containsKey(SSO_USER_TOKEN);
    }

    public boolean supportsCheckpointsForCurrentUser()
    {
        return (getConnectorMapping().getSupportsContactCheckpoints() && isContactConnection()) ||
               (getConnectorMapping().getSupportsAgentCheckpoints() && isAgentConnection());
    }

    /**
     * Sets the contact ID from a user token. Fails if an agent user already exists as there is no logging out of an
     * agent user.
     *
     * @param userToken String user token that fully qualifies a contact
     * @throws RNAuthenticationError Should the token be malformed, expired or fail verification
     */
    public void authenticateContact( String userToken )
    {
        if( userToken == null )
        {
            return;
        }
        if( isAgentConnection() )
        {
            throw new AlreadyAuthenticatedError("Adapter is already authenticated to an Agent user");
        }
        getParamCache().put(USER_TOKEN_URL_PARAM, userToken);

        String[] tokenParts = userToken.split(";");
        if( tokenParts.length == 3 )
        {
            String authUserID = tokenParts[0];
            String ts = tokenParts[1];
            String phpHash = tokenParts[2];
            if( getParamCache().get(CONTACT_ID) != null )
            {
                // The user is already set and is re-authenticating
                //
                if( getParamCache().get(CONTACT_ID).equals(authUserID.toString()) )
                {
                    return;
                }
                throw new AlreadyAuthenticatedError("Adapter is already authenticated to a different Contact user");
            }
            long currentTs = new Date().getTime();
            long phpTs = Long.parseLong(ts);
            long diffInMinutes = (currentTs - phpTs) / 1000 / 60;
            if( diffInMinutes < EXPIRY_MIN )
            {
                // The SSO token has not expired
                //
                try
                {
                    boolean verfiySS = false;
                    String sharedSecret = getConnectorProperties().getRNSharedSecret();
                    if( sharedSecret != null && sharedSecret.length() > 0 )
                    {
                        verfiySS = verifyRNSharedSecret(phpHash, authUserID, ts, sharedSecret);
                    }

                    if( !verfiySS )
                    {

                        String legacySharedSecret = getConnectorProperties().getSharedSecret();

                        if( legacySharedSecret != null && legacySharedSecret.length() > 0 )
                        {
                            log.info("checking legacy shared secret");
                            verfiySS = verifySharedSecret(phpHash, authUserID, ts, legacySharedSecret);
                        }
                        else if( sharedSecret == null || sharedSecret.length() == 0 )
                        {
                            throw new RNAuthenticationError("OPA-RN-203",
                                    "Shared secret must not be empty. Need to configure shared secret in OPA Hub.");
                        }
                    }

                    if( verfiySS )
                    {
                        try
                        {
                            Long contactId = Long.parseLong(authUserID);
                            getParamCache().put(CONTACT_ID, contactId.toString());
                        }
                        catch( NumberFormatException e )
                        {
                            throw new ServiceCloudConnectorError("OPA-RN-114",
                                    "Unable to parse Contact ID '" + authUserID + "' as long", e);
                        }
                    }
                    else
                    {
                        throw new RNAuthenticationError("OPA-RN-204",
                                "Received hash does not match expected hash. Ensure shared secret is configured in " +
                                "OPA Hub and Customer Portal.");
                    }
                }
                catch( UnsupportedEncodingException e )
                {
                    throw new RNAuthenticationError(e.getMessage(), e);
                }
                catch( NoSuchAlgorithmException e )
                {
                    throw new RNAuthenticationError("Cannot do SHA-1", e);
                }
            }
            else
            {
                throw new RNAuthenticationError("OPA-RN-202",
                        String.format("Token is %d min old, must be less than %d min", diffInMinutes, EXPIRY_MIN));
            }
        }
        else
        {
            throw new RNAuthenticationError("OPA-RN-201",
                    String.format("Invalid token: expected user;ts;hash, received %s", userToken));
        }
    }

    /**
     * Remove all mappings of unique IDs for the different instances being managed.
     */
    public void purgeInstanceIDs()
    {
        Iterator<Map.Entry<String, String>> itr = m_ParamCache.entrySet().iterator();
        while( itr.hasNext() )
        {
            Map.Entry<String, String> entry = itr.next();
            if( entry.getKey().startsWith(INST_PREFIX) )
            {
                itr.remove();
            }
        }
    }

    /**
     * Find the ID value for a given entity instance.
     *
     * @param entityName         The entity name of the instance being mapped.
     * @param entityInstanceName The generated (or pre-seeded) instance name.
     * @return The primary key ID value of the instance.
     */
    public String getEntityInstanceID( String entityName, String entityInstanceName )
    {
        return m_ParamCache.get(getUniqueEntInstName(entityName, entityInstanceName));
    }

    /**
     * Set the ID value for a given entity instance.
     *
     * @param entityName         The entity name of the instance being mapped.
     * @param entityInstanceName The generated (or pre-seeded) instance name.
     * @param id                 The ID value to be stored for the unique instance.
     */
    public void setEntityInstanceID( String entityName, String entityInstanceName, String id )
    {
        m_ParamCache.put(getUniqueEntInstName(entityName, entityInstanceName), id);
    }

    /**
     * Maps a child entity instance to its containing parent instance.
     *
     * @param childEntityName       The child entity name
     * @param childEntityInstName   The child entity instance name
     * @param parentEntityName      The parent entity name
     * @param parentEntityInstName  The parent entity instance name
     */
    public void setChildEntityInstanceParent( String childEntityName, String childEntityInstName,
                                              String parentEntityName, String parentEntityInstName )
    {
        String key = getUniqueEntInstName(childEntityName, childEntityInstName, ANOTHER_ENTITY_SEPARATOR);
        String value = getUniqueEntInstName(parentEntityName, parentEntityInstName, ANOTHER_ENTITY_SEPARATOR);
        this.m_ParamCache.put(key, value);
    }

    /**
     * Retrieves a child entity's parent (in a map like this one:
     * key: &#095;&#095;#RNINST#&#095;&#095;ChildEntity@CHILD_ID, value: &#095;&#095;#RNINST#&#095;&#095;ParentEntity@PARENT_ID)
     * @param childEntityName The Name of the child Entity
     * @param childEntityInstName The child instance name
     * @return The parent Entity Instance name for a child entity, or null if none is mapped.
     */
    public String getChildEntityInstanceParent( String childEntityName, String childEntityInstName )
    {
        String key = getUniqueEntInstName(childEntityName, childEntityInstName, ANOTHER_ENTITY_SEPARATOR);
        if( this.m_ParamCache.containsKey(key) )
        {
            return this.m_ParamCache.get(key);
        }
        else
        {
            return null;
        }
    }

    /**
     * Indicates the nature of the SOAP action that is to be taken when persisting a global instance to the
     * RightNow Service Cloud server.
     */
    public enum SaveType
    {

        NONE, CREATE, UPDATE

    }

    /**
     * Determines the create versus update action of the identity table. Create means do a singleton `create` action
     * and update means do an `update`.
     *
     * @return The SaveType decision for the identity object.
     */
    public SaveType getSaveTypeForIdentity()
    {
        if( getConnectorMapping().getIdentityOutputMapping() == null )
        {
            return SaveType.NONE;
        }
        else if( getConnectorMapping().getIdentityMapping() != null && getIdentityDatabaseId() != null )
        {
            return SaveType.UPDATE;
        }
        else
        {
            return SaveType.CREATE;
        }
    }

    /**
     * Determines the create versus update action of the global output table. Create means do a singleton `create` action
     * and update means do an `update`.
     *
     * @return The SaveType decision for the global output object.
     */
    public SaveType getSaveTypeForGlobalOutput()
    {
        if( getConnectorMapping().getOutputMapping() == null )
        {
            return SaveType.NONE;
        }
        else if(
                getConnectorMapping().getInputMapping() != null && hasPreseedId() &&
                getConnectorMapping().getInputMapping().getGlobalEntityMapping().getHubId().equals(
                        getConnectorMapping().getOutputMapping().getGlobalEntityMapping().getHubId() ) )
        {
            // Update only when global input and output map to the same hub table
            //
            return SaveType.UPDATE;
        }
        else
        {
            return SaveType.CREATE;
        }
    }

    /**
     * Whether the {@link ConnectorContext#getSaveTypeForIdentity()} decision is a `create`.
     *
     * @return TRUE if a SOAP `create` action is to be used for the identity.
     */
    public boolean isCreateForIdentity()
    {
        return this.getSaveTypeForIdentity() == SaveType.CREATE;
    }

    /**
     * Whether the {@link ConnectorContext#getSaveTypeForGlobalOutput()} decision is a `create`.
     *
     * @return TRUE if a SOAP `create` action is to be used for the global output.
     */
    public boolean isCreateForOutput()
    {
        return this.getSaveTypeForGlobalOutput() == SaveType.CREATE;
    }

    /**
     * Used to get the VelocityEngine for the context
     *
     * @return VelocityEngine
     */
    public VelocityEngine getVelocityEngine()
    {
        return m_VelocityEngine;
    }

    /**
     * Used to set the VelocityEngine for the context
     *
     * @param vEngine The VelocityEngine to use
     */
    public void setVelocityEngine( VelocityEngine vEngine )
    {
        m_VelocityEngine = vEngine;
    }

    public boolean hasTwoGlobalOutputTables()
    {
        return this.getSaveTypeForIdentity() != SaveType.NONE && this.getSaveTypeForGlobalOutput() != SaveType.NONE;
    }

    /**
     * Restore the given snapshot object via deserialization.
     *
     * @param contextSnapshot A serialized map of context parameters
     * @deprecated This method should be avoided.
     */
    @Deprecated
    public void restoreContext( byte[] contextSnapshot )
    {
        try
        {
            try( ByteArrayInputStream bin = new ByteArrayInputStream(contextSnapshot);
                 ObjectInputStream ois = new ObjectInputStream(bin)
                 {
                     @Override
                     protected Class<?> resolveClass( ObjectStreamClass desc )
                             throws IOException, ClassNotFoundException
                     {
                         Class<?> cls = super.resolveClass(desc);
                         if( !isSnapshotClass(cls) )
                         {
                             throw new InvalidClassException(desc.getName(),
                                     "Unexpected class in context snapshot");
                         }
                         return cls;
                     }
                 })
            {
                // merge with our param states
                //
                @SuppressWarnings("unchecked")
                Map<String, String> data = (StringMap) ois.readObject();

                // Prefix legacy entity instance keys with the entity instance prefix
                //
                for( Object entryObj : data.entrySet().toArray() )
                {
                    @SuppressWarnings("unchecked")
                    String key = ((Map.Entry<String, String>) entryObj).getKey();
                    if( key.indexOf(ENTITY_SEPARATOR) > 0 )
                    {
                        String value = data.remove(key);
                        data.put(INST_PREFIX + key, value);
                    }
                    else if( key.indexOf(ANOTHER_ENTITY_SEPARATOR) > 0 )
                    {
                        String value = data.remove(key);
                        data.put(INST_PREFIX + key, INST_PREFIX + value);
                    }
                }

                m_ParamCache.putAll(data);
            }
        }
        catch( Exception e )
        {
            throw new ServiceCloudConnectorError("OPA-RN-116",
                    "Error deserializing context: " + e.getMessage(), e);
        }
    }

    private static boolean isSnapshotClass( Class<?> cls )
    {
        return cls.isAssignableFrom(StringMap.class) ||
               cls == String.class ||
               cls == HashMap.class ||
               cls == LinkedHashMap.class;
    }

    /**
     *
     * @return The HubRelationship for the Global Input
     */
    public HubRelationship getGlobalInputRelationship()
    {
        if ( getConnectorMapping().getIdentityMapping() == null || getConnectorMapping().getInputMapping() == null )
        {
            return null;
        }
        String relName = m_Mapping.getInputMapping().getRelToIdentity();
        HubTable identityTable = getConnectorMapping()
                .getHubTable(m_Mapping.getIdentityMapping().getGlobalEntityMapping().getHubId());
        return identityTable.getRelByName(relName);
    }

    /**
     *
     * @return The HubRelationship for the Global Output
     */
    public HubRelationship getGlobalOutputRelationship()
    {
        if ( m_Mapping.getOutputMapping() == null || m_Mapping.getOutputMapping().getRelToIdentity() == null )
        {
            return null;
        }
        String relName = m_Mapping.getOutputMapping().getRelToIdentity();
        HubTable identityTable = getConnectorMapping()
                .getHubTable(m_Mapping.getIdentityMapping().getGlobalEntityMapping().getHubId());
        return identityTable.getRelByName(relName);
    }

    public String getApiVersion(){
        return m_ApiVersionString;
    }
    public String xmlNsMessages(){
        return m_XmlNsMessages;
    }
    public String xmlNsGeneric(){
        return m_XmlNsGeneric;
    }
    public String xmlNsBase(){
        return m_XmlNsBase;
    }
    public String xmlNsObjects(){
        return m_XmlNsObjects;
    }



}
