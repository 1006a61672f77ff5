/*
 * Holds the configuration of one data service connection: identity, type, endpoint, user, SOAP and
 * WS-Security options, status, metadata and SSL choices, plus stored secrets. The three
 * constructors differ only in how many fields they fill. Secrets and the associated API client can
 * also be set afterwards through setters. Reading a secret in clear goes through the getDecoded
 * methods, which need setEncoder called first unless setIsEncrypted(false) marks the stored values
 * as plain text. Type checks compare against the shared DataServiceType instances by identity, and
 * status is an int that the static helpers convert to and from its text form.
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

public class DataService implements HubCollectionMember
{
	/**
	 * Null when the object is built with the constructor that takes no id.
	 */
	private final Integer id;

	private final DataServiceType type;

	private final String name;

	private final String serviceUser;

	private final String url;

	private final String cxSiteName;

	private final Date lastUpdated;

	private final WebDataServiceVersion version;

	private final String bearerTokenParam;

	private final String cookieParam;

	private final WSSecurityUseType wssUseType;

	private final boolean useWSSTimestamp;

	/**
	 * Either STATUS_ENABLED or STATUS_DISABLED in practice; isEnabled treats any value other than
	 * 0 as not enabled.
	 */
	private final int status;

	private final String soapActionPattern;

	/**
	 * Used only by the getDecoded methods; stays null until setEncoder is called.
	 */
	private DecodingEncoder encoder;

	/**
	 * This field, sharedSecret and rnSharedSecret hold the stored form, which is encoded or plain
	 * depending on isEncrypted.
	 */
	private String servicePassword;

	private String sharedSecret;

	/**
	 * Starts as an empty immutable set, so getCollectionNames works before setCollectionNames is
	 * ever called.
	 */
	private Set<String> collectionNames = Collections.emptySet();

	private String rnSharedSecret;

	private String metadata;

	/**
	 * Defaults to true, so the getDecoded methods expect encoded values and an encoder unless
	 * setIsEncrypted(false) is called.
	 */
	private boolean isEncrypted = true;
	
	private boolean useTrustStore = false;

	private String sslPrivateKey;

	/**
	 * Stays null until set; hasAssociatedApiClient looks at this field alone, not at the user
	 * name.
	 */
	private Integer assocClientId = null;

	private String assocClientUserName = null;
	
	public final static int STATUS_ENABLED = 0;
	public final static int STATUS_DISABLED = 1;

	/**
	 * Builds a service with an id but with no last-updated date, no secrets and no associated API
	 * client; the secrets can be supplied later through the setEncoded setters.
	 */
	public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version,
		String serviceUser, String url, String cxSiteName, String soapActionPattern, String bearerTokenParam,
		String cookieParam, WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status, String metadata,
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
		this.servicePassword = null;
		this.sharedSecret = null;
		this.rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.cookieParam = cookieParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
		this.useTrustStore = useTrustStore;
		this.sslPrivateKey = sslPrivateKey;
	}

	/**
	 * Same as the constructor above, except that id is left null, so getId returns null.
	 */
	public DataService(String name, DataServiceType type, WebDataServiceVersion version, String serviceUser,
		String url, String cxSiteName, String soapActionPattern, String bearerTokenParam, String cookieParam,
		WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status, String metadata, boolean useTrustStore,
		String sslPrivateKey)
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
		this.servicePassword = null;
		this.sharedSecret = null;
		this.rnSharedSecret = null;
		this.version = version;
		this.bearerTokenParam = bearerTokenParam;
		this.cookieParam = cookieParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
		this.useTrustStore = useTrustStore;
		this.sslPrivateKey = sslPrivateKey;
	}

	/**
	 * Fills every field, including lastUpdated, the three stored secrets taken as given, and the
	 * associated API client, which may be null.
	 */
	public DataService(Integer id, String name, DataServiceType type, WebDataServiceVersion version,
		String serviceUser, String url, String cxSiteName, Date lastUpdated, String servicePassword,
		String sharedSecret, String rnSharedSecret, String soapActionPattern, String bearerTokenParam,
		String cookieParam, WSSecurityUseType wssUseType, boolean useWSSTimestamp, int status, String metadata,
		boolean useTrustStore, String sslPrivateKey, Integer assocClientId, String assocClientUserName)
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
		this.cookieParam = cookieParam;
		this.status = status;
		this.soapActionPattern = soapActionPattern;
		this.metadata = metadata;
		this.useTrustStore = useTrustStore;
		this.sslPrivateKey = sslPrivateKey;
		this.assocClientId = assocClientId;
		this.assocClientUserName = assocClientUserName;
	}

	/**
	 * Must be called before any getDecoded method while isEncrypted is true; otherwise those
	 * methods throw HubRuntimeException.
	 */
	public void setEncoder(DecodingEncoder encoder)
	{
		this.encoder = encoder;
	}
	
	public int getStatus() {
		return status;
	}

	/**
	 * Compares against STATUS_ENABLED only, so status 1 and an out-of-range 7 both give false.
	 */
	public boolean isEnabled() {
		return status == STATUS_ENABLED;
	}

	public String getCxSiteName() {
		return cxSiteName;
	}

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public DataServiceType getType() {
		return type;
	}

	public WebDataServiceVersion getVersion() {
		return version;
	};

	public String getServiceUser() {
		return serviceUser;
	}

	/**
	 * True only for a RIGHT_NOW service whose user is exactly OPA_DATA_SERVICE_USER; calling
	 * equals on the constant makes a null serviceUser give false rather than throw.
	 */
	public boolean isServiceUserRightNowDefault() {
		return isRightNowType() && OPA_DATA_SERVICE_USER.equals(serviceUser);
	}

	/**
	 * Returns the stored form unchanged; getDecodedServicePassword gives the clear value.
	 */
	public String getEncodedServicePassword() {
		return servicePassword;
	}

	public String getEncodedSharedSecret() {
		return sharedSecret;
	}
	
	public String getEncodedRNSharedSecret() {
		return rnSharedSecret;
	}

	public String getUrl() {
		return url;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public String getBearerTokenParam() {
		return bearerTokenParam;
	}

	public String getCookieParam() {
		return cookieParam;
	}

	public boolean isRightNowType() {
		return type == DataServiceType.RIGHT_NOW;
	}

	public boolean isWebServiceType() {
		return type == DataServiceType.WEB_SERVICE;
	}

	public boolean isMetadataOnlyType() {
		return type == DataServiceType.METADATA_ONLY_SERVICE;
	}

	public boolean isGenericProviderType() {
		return type == DataServiceType.GENERIC_PROVIDER;
	}


	public boolean isIntegrationCloudType() {
		return type == DataServiceType.INTEGRATION_CLOUD;
	}

	public boolean isEngagementCloudType() {
		return type == DataServiceType.ENGAGEMENT_CLOUD;
	}

	/**
	 * Delegates to the type's fixed protocol, so an ENGAGEMENT_CLOUD service reports WSC; this
	 * requires a non-null type.
	 */
	public DataServiceProtocol getProtocol() {
		return type.getProtocol();
	}

	/**
	 * Deletion follows the type's canCreate flag, so RIGHT_NOW services and services with a null
	 * type report false.
	 */
	public boolean canDelete() {
		return type != null && type.canCreate();
	}
	public boolean hasServicePassword() {
		return servicePassword != null;
	}
	/**
	 * Resolves in order: a null stored value returns null, plain-text mode returns the value
	 * unchanged, a missing encoder throws, and otherwise the encoder decodes it. Both encoding
	 * failures are rethrown as HubRuntimeException, with a separate message when the key is wrong.
	 */
	public String getDecodedServicePassword() throws HubRuntimeException
	{
		if (servicePassword == null) {
			return null;
		}
		// Stored as plain text, nothing to decode
		if (!isEncrypted) {
			return servicePassword;
		}
		// Checked after the null and plain-text cases, so a service with no password, or with
		// plain-text secrets, can be read without an encoder.
		if (encoder == null) {
			throw new HubRuntimeException("No encoder set");
		}
		try {
			return encoder.decode(servicePassword);
		}
		catch (HubIncorrectKeyEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared seceret. Wrong encoder.");
		}
		catch (HubEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared seceret.");
		}
	}

	public boolean hasSharedSecret() {
		return sharedSecret != null;
	}
	
	public boolean hasRNSharedSecret() {
		return rnSharedSecret != null;
	}
	
	/**
	 * Same four-step resolution as getDecodedServicePassword, applied to sharedSecret.
	 */
	public String getDecodedSharedSecret() throws HubRuntimeException
	{
		if (sharedSecret == null) {
			return null;
		}
		// Stored as plain text, nothing to decode
		if (!isEncrypted) {
			return sharedSecret;
		}
		if (encoder == null) {
			throw new HubRuntimeException("No encoder set");
		}
		try {
			return encoder.decode(sharedSecret);
		}
		catch (HubIncorrectKeyEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
		}
		catch (HubEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared secret");
		}
	}
	
	/**
	 * Same four-step resolution as getDecodedServicePassword, applied to rnSharedSecret.
	 */
	public String getDecodedRNSharedSecret() throws HubRuntimeException
	{
		if (rnSharedSecret == null) {
			return null;
		}
		// Stored as plain text, nothing to decode
		if (!isEncrypted) {
			return rnSharedSecret;
		}
		if (encoder == null) {
			throw new HubRuntimeException("No encoder set");
		}
		try {
			return encoder.decode(rnSharedSecret);
		}
		catch (HubIncorrectKeyEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared secret. Incorrect key.");
		}
		catch (HubEncodingException ex) {
			throw new HubRuntimeException("Could not decode shared secret");
		}
	}

	@Override
	public String toString() {
		// Secrets appear only as **** or null, so the output shows whether each one is set without
		// revealing it; the encoder is printed through its own toString.
		final StringBuilder sb = new StringBuilder("DataService { ");
		sb.append("id = ").append(this.id).append(", ");
		sb.append("type = '").append(this.type).append("', ");
		sb.append("name = '").append(this.name).append("', ");
		sb.append("serviceUser = '").append(this.serviceUser).append("', ");
		sb.append("url = '").append(this.url).append("', ");
		sb.append("metadata = '").append(this.metadata).append("', ");
		sb.append("cxSiteName = '").append(this.cxSiteName).append("', ");
		sb.append("lastUpdated = ").append(this.lastUpdated).append(", ");
		sb.append("encoder = ").append(this.encoder).append(", ");
		sb.append("servicePassword = '").append(this.servicePassword == null ? null : "****").append("', ");
		sb.append("sharedSecret = '").append(this.sharedSecret == null ? null : "****").append("', ");
		sb.append("rnSharedSecret = '").append(this.rnSharedSecret == null ? null : "****").append("', ");
		sb.append("soapActionPattern = '").append(this.soapActionPattern).append("', ");
		sb.append("useTrustStore = ").append(this.useTrustStore).append("', ");
		sb.append("sslPrivateKey = '").append(this.sslPrivateKey).append("' ");
		sb.append("}");
		return sb.toString();
	}

	public boolean isUseWSSTimestamp() {
		return useWSSTimestamp;
	}

	public WSSecurityUseType getWssUseType() {
		return wssUseType;
	}

	public String getSOAPActionPattern() {
		return soapActionPattern;
	}

	/**
	 * Rejects null with a NullPointerException carrying the given message. The set is stored
	 * without copying, so later changes to it show through getCollectionNames.
	 */
	public void setCollectionNames(SortedSet<String> collectionNames) {
		this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
	}

	@Override
	public Set<String> getCollectionNames()
	{
		// Returns a read-only view: callers cannot change the names, but the view reflects changes
		// made to the set passed to setCollectionNames.
		return Collections.unmodifiableSet(collectionNames);
	}

	/**
	 * Sets the already encoded service password as is.
	 *
	 * @param encodedPassword
	 */
	public void setEncodedPassword(String encodedPassword) {
		// The value is read back through getDecodedServicePassword, which decodes it only while
		// isEncrypted is true.
		this.servicePassword = encodedPassword;
	}

	/**
	 * Sets the already encoded shared secret as is.
	 *
	 * @param encodedSharedSecret
	 */
	public void setEncodedSharedSecret(String encodedSharedSecret) {
		this.sharedSecret = encodedSharedSecret;
	}
	
	/**
	 * Sets the already encoded RN shared secret as is.
	 *
	 * @param encodedRNSharedSecret
	 */
	public void setEncodedRNSharedSecret(String encodedRNSharedSecret) {
		this.rnSharedSecret = encodedRNSharedSecret;
	}

	public String getMetadata() {
		return metadata;
	}
	
	public void setMetaData( String metadata ) {
		this.metadata = metadata;
	}

	/**
	 * Switches all three getDecoded methods between returning the stored values unchanged (false)
	 * and decoding them with the encoder (true, the default).
	 */
	public void setIsEncrypted(boolean isEncrypted) {
		this.isEncrypted = isEncrypted;
	}

	public boolean useTrustStore() {
		return useTrustStore;
	}

	public String getSSLPrivateKeyName() {
		return sslPrivateKey;
	}

	public final static String OPA_DATA_SERVICE_USER = "OPA_Client";

	/**
	 * Matching is exact and case-sensitive: "Enabled" gives 0, "enabled" throws
	 * IllegalArgumentException, and a null string throws NullPointerException from the switch.
	 */
	public static int serviceStatusFromString(String status) {
		switch(status) {
			case "Disabled": return STATUS_DISABLED;
			case "Enabled": return STATUS_ENABLED;
			default: throw new IllegalArgumentException("Status of service is not valid");
		}
	}

	/**
	 * Inverse of serviceStatusFromString; any value other than 0 or 1, such as 2, throws
	 * IllegalArgumentException.
	 */
	public static String serviceStatusToString(int status) {
		switch (status) {
			case STATUS_ENABLED: return "Enabled";
			case STATUS_DISABLED: return "Disabled";
			default: throw new IllegalArgumentException("Status of service is not valid");
		}
	}

	/**
	 * The int is boxed into assocClientId, after which hasAssociatedApiClient returns true; this
	 * setter cannot set the id back to null.
	 */
	public void setAssociatedApiClientId(int clientId) {
		assocClientId = clientId;
	}

	public void setAssociatedApiClientUserName(String clientUserName) {
		assocClientUserName = clientUserName;
	}

	public Integer getAssociatedApiClientId() {
		return assocClientId;
	}

	public String getAssociatedApiClientUserName() {
		return assocClientUserName;
	}

	/**
	 * Checks only the id, so a user name set without an id still gives false.
	 */
	public boolean hasAssociatedApiClient() {
		return assocClientId != null;
	}
}
