/*
 * Serves a read-only GET resource exposing this hub's application identity and its active public
 * RSA signing key in JSON Web Key form. The descriptor and its property tree are built once, in
 * static initializers. Within each instance, the first property read pulls the identity and the
 * key from the services behind ServiceLocator, converts the key with the Nimbus JOSE builder and
 * keeps the resulting JSON. Later reads answer from those two fields.
 */
package com.oracle.determinations.hub.web.rest;

import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.KeyUse;
import com.nimbusds.jose.jwk.RSAKey;
import com.oracle.determinations.hub.model.SecurityKeyContainer;
import com.oracle.determinations.hub.service.ConfigPropertyService;
import com.oracle.determinations.hub.service.KeyService;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.rest.BasicProperty;
import com.oracle.determinations.web.rest.ObjectArrayProperty;
import com.oracle.determinations.web.rest.ObjectProperty;
import com.oracle.determinations.web.rest.ObjectValue;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;

/**
 * Hub signing jwk
 */
public final class SigningJwkResource extends SingularResource
{
	public static final String JWK = "jwk";
	
	public SigningJwkResource(Resource parent)
	{
		super(SigningJwkResource.JWK, parent);
	}
	
	/**
	 * Filled by the static block below, which runs before DESCRIPTOR is constructed because static
	 * initializers execute in textual order.
	 */
	static final EnumMap<RESTRequest.Method,String> descriptionOverrides = new EnumMap<>(RESTRequest.Method.class);
	
	static
	{
		descriptionOverrides.put(RESTRequest.Method.GET, "This operation will get return the Hubs signing keys.");
	}
	
	private static final String RESOURCE_DESCRIPTION = "Hub public jwk";
	
	private static Property APPID;
	static final ObjectArrayProperty KEYS;
	static final ObjectProperty KEY;
	static final BasicProperty KTY;
	static final BasicProperty E;
	static final BasicProperty USE;
	
	static final BasicProperty KID;
	static final BasicProperty N;
	
	static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor(
			SigningJwkResource.JWK,
			SigningJwkResource.JWK,
			SigningJwkResource.RESOURCE_DESCRIPTION,
			Collections.emptyMap(),
			descriptionOverrides,
			"???",
			EnumSet.of(RESTRequest.Method.GET),
			ResponseUtils.DEFAULT_RESPONSE_MAP);
	
	/**
	 * Runs after DESCRIPTOR is assigned, so the properties can be attached to it. appid and keys
	 * are its two top-level properties, and each key object carries the five fields that
	 * getPropertyValue copies.
	 */
	static
	{
		APPID = DESCRIPTOR.addBasicProperty("appid", Property.Type.STRING, "The unique id for this hub");
		
		KEYS = DESCRIPTOR.addObjectArrayProperty("keys", "key");
		KEY = KEYS.getObjectProperty();
		KTY = KEY.addBasicProperty("kty", Property.Type.STRING, "key type");
		E = KEY.addBasicProperty("e", Property.Type.STRING, "key public exponent");
		USE = KEY.addBasicProperty("use", Property.Type.STRING, "key use");
		
		N = KEY.addBasicProperty("n", Property.Type.STRING, "key modulus");
		KID = KEY.addBasicProperty("kid", Property.Type.STRING, "key unique id");
	}
	
	private JSONObject publicJwk;
	
	private String applicationId;
	String pvtId;

	@Override
	protected SingularResourceDescriptor getResourceDescriptor()
	{
		return SigningJwkResource.DESCRIPTOR;
	}

	@Override
	protected Object getPropertyValue(Property property, RESTRequest request)
	{
		// applicationId doubles as the loaded flag; if the configured identity is null, the load
		// is repeated on each access.
		if (applicationId == null)
		{
			// Loaded lazily on first property access
			loadFromConfigProperties();
		}
		if (property == APPID)
		{
			return applicationId;
		}
		else
		{
			// Any property other than APPID is answered with the keys array: a one-element list
			// holding the active key, with each field read by name from the stored JSON.
			ObjectValue key = new ObjectValue();
			
			key.addValue("use", publicJwk.getString("use"));
			key.addValue("kty", publicJwk.getString("kty"));
			key.addValue("kid", publicJwk.getString("kid"));
			key.addValue("e", publicJwk.getString("e"));
			key.addValue("n", publicJwk.getString("n"));
			
			return Arrays.asList(key);
		}
	}

	@Override
	protected boolean hideProperty(Property property)
	{
		return false;
	}
	
	
	@Override
	protected void dispatchGet(RESTRequest request)
	{
		// The response is marked for private caching before the inherited GET handling writes it.
		request.setCacheControl(RESTRequest.CacheControl.PRIVATE);
		super.dispatchGet(request);
	}

	@Override
	protected Resource getSubResourceInstance(String subResourceName, RESTRequest request)
	{
		return null;
	}
	
	private void loadFromConfigProperties()
	{
		KeyService kp = ServiceLocator.getInstance().getKeyService();
		ConfigPropertyService conf = ServiceLocator.getInstance().getConfigPropertyService();
		
		applicationId = conf._getApplicationIdentity();
		
		// The active public key supplies both the RSA material and the key id. The JWK is tagged
		// for signature use, so its JSON carries use and kid alongside kty, e and n.
		SecurityKeyContainer keyContainer = kp.getActivePublicKey();
		
		JWK jwk = new RSAKey.Builder(keyContainer.asRSAPublicKey())
	            .keyUse(KeyUse.SIGNATURE)
	            .keyID(keyContainer.id)
	            .build();
		
		// Serialised and reparsed so that getPropertyValue can pull individual members by name
		// from a JSONObject.
		publicJwk = new JSONObject(jwk.toJSONString());
	}
}
