/*
 * Holds the configuration of one data service connection: its type, endpoint, credentials, SOAP
 * and WS-Security options, trust-store use, status and the collections it belongs to. Credentials
 * are stored in encoded form. The getDecoded methods turn them into plain text with a
 * DecodingEncoder, which must be supplied through setEncoder first unless setIsEncrypted(false)
 * marks the stored values as already plain. Most descriptive fields are final and fixed by the
 * constructor used, while the secrets, metadata, encoder and collection names can be changed later
 * through setters. Status is an int held to the two STATUS constants, and static helpers convert
 * it to and from the strings Enabled and Disabled.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubRuntimeException;

import java.util.Collections;
import java.util.Date;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;

/**
 * This class describes a data service. A data service can be a single web service 
 * or a special pre-defined source.
 */
public class DataService implements HubCollectionMember
{
	private final Integer    id;
	private final DataServiceType type;
	private final String     name;
	private final String     serviceUser;
	private final String     url;
	private final String     cxSiteName;
	private final Date       lastUpdated;
	private final WebDataServiceVersion   version;
	private final String     bearerTokenParam;
	private final WSSecurityUseType   wssUseType;
	private final boolean    useWSSTimestamp;
	/**
	 * Holds STATUS_ENABLED or STATUS_DISABLED. Only the first makes isEnabled true.
	 */
	private final int        status;
	private final String     soapActionPattern;
	/**
	 * Not set by any constructor, so it stays null until setEncoder is called. Each getDecoded
	 * method throws if it is still null while isEncrypted is true and the secret is present.
	 */
	private DecodingEncoder  encoder;
	/**
	 * Holds the password in the same encoded form as the two secrets below. Only the getDecoded
	 * methods return plain text.
	 */
	private String           servicePassword;
	private String           sharedSecret;
	/**
	 * Starts as the empty set, so getCollectionNames never returns null even before
	 * setCollectionNames is called.
	 */
	private Set<String> collectionNames = Collections.emptySet();
	private String           rnSharedSecret;
    private String metadata;
    /**
     * Defaults to true, so stored credentials are treated as encoded and the decode path is taken
     * until setIsEncrypted(false) is called.
     */
    private boolean          isEncrypted = true;
    private boolean          useTrustStore = false;
    private String			sslPrivateKey;

	
	public static final int STATUS_ENABLED = 0;
	public static final int STATUS_DISABLED = 1;
	
	/**
	 * Service user name that isServiceUserRightNowDefault compares against for RIGHT_NOW services.
	 */
	public static final String OPA_DATA_SERVICE_USER = "OPA_Client";
	
	/**
	 * Builds a connection-only service from an endpoint and credentials. Id, name, site name,
	 * last-updated date, both secrets, SOAP action, bearer parameter and metadata are all null,
	 * and the status is always enabled. The password given here is stored as it is and later
	 * decoded like any other encoded password.
	 */
	public DataService(String url, WebDataServiceVersion version,
					   WSSecurityUseType wssUseType, String serviceUser,
					   String servicePassword, boolean useWSSTimestamp, DataServiceType type,
               boolean useTrustStore, String sslPrivateKey)
		{
		this.wssUseType = wssUseType;
		this.useWSSTimestamp = useWSSTimestamp;
		this.id = null;
		this.name = null;
		this.type = type;
		this.serviceUser = serviceUser;
		this.url = url;
		this.cxSiteName = null;
		this.lastUpdated = null;
		this.servicePassword = servicePassword;
		this.sharedSecret = null;
		this.rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = null;
		this.status = STATUS_ENABLED;
		this.soapActionPattern = null;
        this.metadata = null;
        this.useTrustStore = useTrustStore;
        this.sslPrivateKey = sslPrivateKey;
		}
	
	/**
	 * This constructor does not assign metadata, useTrustStore or sslPrivateKey, so they keep
	 * their defaults of null, false and null. Id, last-updated date and all three credentials
	 * start as null.
	 */
	public DataService(String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
			String url, String cxSiteName, String soapActionPattern, String bearerTokenParam,
			WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status)
		{
		this.wssUseType = wssUseType;
		this.useWSSTimestamp = useWSSTimestamp;
		this.id = null;
		this.name = name;
		this.type = type;
		this.serviceUser = serviceUser;
		this.url = url;
		this.cxSiteName = cxSiteName;
		this.lastUpdated = null;
		servicePassword = null;
		sharedSecret = null;
		rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.status =  status;
		this.soapActionPattern = soapActionPattern;
		}
	
	/**
	 * Same as the constructor below except that it takes the id. Credentials and last-updated date
	 * start as null and are added later through the setEncoded methods.
	 */
	public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version,
			String serviceUser, String url, String cxSiteName, String soapActionPattern, 
			String bearerTokenParam, WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status, String metadata,
         boolean useTrustStore, String sslPrivateKey)
		{
		this.id = id;
		this.name = name;
		this.type = type;
		this.serviceUser = serviceUser;
		this.url = url;
		this.cxSiteName = cxSiteName;
		this.wssUseType = wssUseType;
		this.useWSSTimestamp = useWSSTimestamp;
		this.lastUpdated = null;
		servicePassword = null;
		sharedSecret = null;
		rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
      this.useTrustStore = useTrustStore;
      this.sslPrivateKey = sslPrivateKey;
		}
	
	/**
	 * Leaves id null. Apart from that, it sets the same fields as the constructor above that takes
	 * an id.
	 */
	public DataService(String name, DataServiceType type, WebDataServiceVersion version,
			String serviceUser, String url, String cxSiteName, String soapActionPattern, 
			String bearerTokenParam, WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status, String metadata,
         boolean useTrustStore, String sslPrivateKey)
		{
		this.id = null;
		this.name = name;
		this.type = type;
		this.serviceUser = serviceUser;
		this.url = url;
		this.cxSiteName = cxSiteName;
		this.wssUseType = wssUseType;
		this.useWSSTimestamp = useWSSTimestamp;
		this.lastUpdated = null;
		servicePassword = null;
		sharedSecret = null;
		rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
      this.useTrustStore = useTrustStore;
      this.sslPrivateKey = sslPrivateKey;
		}
	
	/**
	 * The only constructor that takes a last-updated date and all three encoded credentials at
	 * once.
	 */
	public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version,
			String serviceUser, String url, String cxSiteName, Date lastUpdated, String servicePassword,
			String sharedSecret, String rnSharedSecret, String soapActionPattern, 
			String bearerTokenParam, WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status,
         String metadata, boolean useTrustStore,
         String sslPrivateKey)
		{
		this.id = id;
		this.name = name;
		this.type = type;
		this.serviceUser = serviceUser;
		this.url = url;
		this.cxSiteName = cxSiteName;
		this.wssUseType = wssUseType;
		this.useWSSTimestamp = useWSSTimestamp;
		this.lastUpdated = lastUpdated;
		this.servicePassword = servicePassword;
		this.sharedSecret = sharedSecret;
		this.rnSharedSecret = rnSharedSecret;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
      this.useTrustStore = useTrustStore;
      this.sslPrivateKey = sslPrivateKey;
 		}
	
	public void setEncoder(DecodingEncoder encoder)
		{
		this.encoder = encoder;
		}
	
	public int getStatus()
		{
		return status;
		}
	
	public boolean isEnabled()
		{
		return status == STATUS_ENABLED;
		}
	
	public String getCxSiteName()
		{
		return cxSiteName;
		}

	public Integer getId()
		{
		return id;
		}

	public String getName()
		{
		return name;
		}

	public DataServiceType getType()
		{
		return type;
		}

	public WebDataServiceVersion getVersion()
		{
		return version;
		}

	public String getServiceUser()
		{
		return serviceUser;
		}
	
	public boolean isServiceUserRightNowDefault()
		{
		// OPA_DATA_SERVICE_USER.equals is called on the constant, so a null service user gives
		// false and never throws. Both conditions must hold: a web service user named OPA_Client
		// returns false.
		return isRightNowType() && OPA_DATA_SERVICE_USER.equals(serviceUser);
		}

	public String getEncodedServicePassword()
		{
		return servicePassword;
		}

	public String getEncodedSharedSecret()
		{
		return sharedSecret;
		}
	
	public String getEncodedRNSharedSecret()
		{
		return rnSharedSecret;
		}
	
	public String getUrl()
		{
		return url;
		}

	public Date getLastUpdated()
		{
		return lastUpdated;
		}

	public String getBearerTokenParam()
		{
		return bearerTokenParam;
		}
	
	public boolean isRightNowType()
		{
		return type == DataServiceType.RIGHT_NOW;
		}
	
	public boolean isWebServiceType()
		{
		return type == DataServiceType.WEB_SERVICE;
		}

	public boolean isMetadataOnlyType()
		{
		return type == DataServiceType.METADATA_ONLY_SERVICE;
		}
	
	/**
	 * Follows the type's canCreate flag. RIGHT_NOW is built with false and the other two types
	 * with true, so only web and metadata-only services can be deleted. A null type gives false.
	 */
	public boolean canDelete()
		{
		return type == null ? false : type.canCreate();
		}
	
	public boolean hasServicePassword()
		{
		return servicePassword != null;
		}

	public String getDecodedServicePassword() throws HubRuntimeException
		{
		// A missing password returns null before the encoder is checked. A service with no
		// password therefore never throws here, even when no encoder is set.
		if(servicePassword == null) return null;
        // Once setIsEncrypted(false) has been called, the stored value is already plain text and
        // is returned without decoding.
        if( !isEncrypted )
            return servicePassword;
		if(encoder == null) throw new HubRuntimeException("No encoder set");
		try {
			return encoder.decode(servicePassword);
		} catch (HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("Could not decode shared seceret. Wrong encoder.");
		} catch (HubEncodingException e) {
			throw new HubRuntimeException("Could not decode shared seceret.");
		}
		}
	
	public boolean hasSharedSecret()
		{
		return sharedSecret != null;
		}
	
	public boolean hasRNSharedSecret()
		{
		return rnSharedSecret != null;
		}

	/**
	 * Uses the same order as getDecodedServicePassword: null, then the not-encrypted case, then
	 * the missing encoder, then decoding.
	 */
	public String getDecodedSharedSecret() throws HubRuntimeException
		{
		if(sharedSecret == null) return null;
		if( !isEncrypted )
            return sharedSecret;
		if(encoder == null) throw new HubRuntimeException("No encoder set");
		try
			{
			return encoder.decode(sharedSecret);
			}
		catch (HubIncorrectKeyEncodingException e)
			{
			throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
			}
		catch (HubEncodingException e)
			{
			throw new HubRuntimeException("Could not decode shared secret");
			}
		}
	
	/**
	 * Applies the same null, plain-text, encoder and error handling to the second stored secret.
	 */
	public String getDecodedRNSharedSecret() throws HubRuntimeException
		{
		if(rnSharedSecret == null) return null;
		if( !isEncrypted )
            return rnSharedSecret;
		if(encoder == null) throw new HubRuntimeException("No encoder set");
		try
			{
			return encoder.decode(rnSharedSecret);
			}
		catch (HubIncorrectKeyEncodingException e)
			{
			throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
			}
		catch (HubEncodingException e)
			{
			throw new HubRuntimeException("Could not decode shared secret");
			}
		}
	
	@Override
	public String toString()
		{
		StringBuilder sb = new StringBuilder();
		sb.append("DataService { id = ");
		sb.append(id);
		sb.append(", type = '");
		sb.append(type);
		sb.append("', name = '");
		sb.append(name);
		sb.append("', serviceUser = '");
		sb.append(serviceUser);
		sb.append("', url = '");
		sb.append(url);
         sb.append("', metadata = '");
         sb.append(metadata);
         sb.append("', cxSiteName = '");
		sb.append(cxSiteName);
		sb.append("', lastUpdated = ");
		sb.append(lastUpdated);
		sb.append(", encoder = ");
		sb.append(encoder);
		sb.append(", servicePassword = '");
		// Secrets are shown as **** when present and as null when absent, so the output still
		// shows which secrets are set.
		sb.append(servicePassword == null ? null : "****");		
		sb.append("', sharedSecret = '");
		sb.append(sharedSecret == null ? null : "****");
		sb.append("', rnSharedSecret = '");
		sb.append(rnSharedSecret == null ? null : "****");
		sb.append("', soapActionPattern = '");
		sb.append(soapActionPattern);
        sb.append("', useTrustStore = ");
        sb.append(useTrustStore);
        sb.append("', sslPrivateKey = '");
        sb.append(sslPrivateKey);
        sb.append("' }");

		return sb.toString();
		}

	public boolean isUseWSSTimestamp()
		{
		return useWSSTimestamp;
		}
	
	public WSSecurityUseType getWssUseType()
		{
		return wssUseType;
		}

	public String getSOAPActionPattern()
		{
		return soapActionPattern;
		}

	/**
	 * Takes a SortedSet, so the collection names keep sorted order when they are read back. Null
	 * is rejected with NullPointerException.
	 */
	public void setCollectionNames(SortedSet<String> collectionNames) {
		this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
	}
	
	@Override
	public Set<String> getCollectionNames() {
		// Returns a read-only view rather than a copy. Later calls to setCollectionNames replace
		// the field, but a view obtained earlier still reflects the old set.
		return Collections.unmodifiableSet(collectionNames);
	}
	/**
	 * Stores the value as given. With isEncrypted true it must already be encoded, or
	 * getDecodedServicePassword will fail to decode it.
	 */
	public void setEncodedPassword(String encodedPassword) {
		servicePassword = encodedPassword;
	}
	
	public void setEncodedSharedSecret(String encodedSharedSecret) {
		sharedSecret = encodedSharedSecret;
	}
	
	public void setEncodedRNSharedSecret(String encodedRNSharedSecret) {
		rnSharedSecret = encodedRNSharedSecret;
	}

    public String getMetadata()
        {
        return metadata;
        }

    public void setMetaData( String metadata )
        {
        this.metadata = metadata;
        }

    public void setIsEncrypted( boolean isEncrypted )
        {
        this.isEncrypted = isEncrypted;
        }

  public boolean useTrustStore() {
    return useTrustStore;
  }

  public String getSSLPrivateKeyName() {
    return sslPrivateKey;
  }

  /**
   * Matching is exact and case-sensitive: "Enabled" gives 0 and "enabled" throws
   * IllegalArgumentException. A null status throws NullPointerException from the string switch.
   */
  public static int serviceStatusFromString( String status ) {
    switch( status ) {
        case "Enabled"   : 
            return DataService.STATUS_ENABLED;
        case "Disabled"    : 
            return DataService.STATUS_DISABLED;
        default: throw new IllegalArgumentException( "Status of service is not valid" );
        }
  }

  /**
   * Reverses serviceStatusFromString. Any int other than 0 or 1 throws IllegalArgumentException.
   */
  public static String serviceStatusToString( int status ) {
    switch( status ) {
        case DataService.STATUS_ENABLED   : 
            return "Enabled";
        case DataService.STATUS_DISABLED    : 
            return "Disabled";
        default: throw new IllegalArgumentException( "Status of service is not valid" );
    }
  }
	
}
