/*
 * A GET-only singular resource with a single property, signed-jwt, which returns a freshly signed,
 * short-lived JWT so clients can check it against the hub's active public key. Each read fetches
 * the active private key and builds claims with subject "jwk-verify", an issuer derived from the
 * request URL and an expiry one minute ahead. It then signs them with RS256, tags the header with
 * the key id, and serializes the token. Signing errors and an issuer that cannot be derived both
 * become internal server errors.
 */
package com.oracle.determinations.hub.web.rest;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.JWSSigner;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.oracle.determinations.hub.model.SecurityKeyContainer;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.web.rest.Property;
import com.oracle.determinations.web.rest.RESTRequest;
import com.oracle.determinations.web.rest.Resource;
import com.oracle.determinations.web.rest.ResponseUtils;
import com.oracle.determinations.web.rest.SingularResource;
import com.oracle.determinations.web.rest.SingularResourceDescriptor;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

/**
 * Signs a JWT for verification.
 */
public final class SigningJwkVerifyResource extends SingularResource {

    public static final String VERIFY = "verify";
  
    /**
     * Assigned in the static block after DESCRIPTOR is built, and getPropertyValue compares
     * against it by identity.
     */
    private static Property SIGNED_JWT;
        
    public SigningJwkVerifyResource(
        final String instanceName,
        final Resource parent
    ) {
        super (instanceName, parent);
    }
    
    // Methods common to all singular resources
    static final EnumMap<RESTRequest.Method,String> descriptionOverrides =
            new EnumMap<> (RESTRequest.Method.class);
    static {
        descriptionOverrides.put (RESTRequest.Method.GET,
                "This operation will return a signed jwt.The signature can be verified by the active public key.");
    }

    private static final String RESOURCE_DESCRIPTION = "Hub public jwk verification";
    static final SingularResourceDescriptor DESCRIPTOR = new SingularResourceDescriptor (
            VERIFY, // resource name
            VERIFY, // resource listName
            RESOURCE_DESCRIPTION, // description 
            Collections.emptyMap(), // copy-in methods
            descriptionOverrides, // method description overrides
            "???", // owner
            EnumSet.of (RESTRequest.Method.GET), // enabled methods
            ResponseUtils.DEFAULT_RESPONSE_MAP); // Response code map
    

    
    static {
        // Static initializers run in textual order, so this block must stay after the DESCRIPTOR
        // initializer it calls into.
        SIGNED_JWT = DESCRIPTOR.addBasicProperty("signed-jwt", Property.Type.STRING, "The jwt signed by the hub's current active key-pair");
    }	

    // Every subclass must implement methods below
    @Override
    protected SingularResourceDescriptor getResourceDescriptor() {
        return DESCRIPTOR;
    }
    
    @Override
    protected Object getPropertyValue(Property property, RESTRequest request) {
        // Identity comparison. Any other property reaching this method is reported as an internal
        // error.
        if (SIGNED_JWT == property){
            return getVerify(request);
        } else {
            throw new RESTInternalServerException("Unknown property " + property.getName());
        }
    }

    @Override
    protected boolean hideProperty(Property property) {
        return false;
    } 
    
    @Override
    protected Resource getSubResourceInstance(
        final String subResourceName,
        final RESTRequest request
    ) {
        // This resource has no sub-resources.
        return null;
    }      

    private String getVerify(RESTRequest request) {
        // The key is fetched on every call, so the token is signed with whichever key is active at
        // that moment.
        final SecurityKeyContainer keyContainer = ServiceLocator.getInstance().getKeyService().getActivePrivateKey(); 
        final JWSSigner signer = new RSASSASigner(keyContainer.asRSAPrivateKey());
        final JWTClaimsSet claimsSet = new JWTClaimsSet.Builder()
            .subject("jwk-verify")
            .issuer(getIssuer(request))
            .expirationTime(new Date(new Date().getTime() + 60 * 1000)) // 1 min
            .build();
        try {
            SignedJWT jwt = new SignedJWT(
                    new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(keyContainer.id).build(), 
                    claimsSet);
            jwt.sign(signer);         
            return jwt.serialize();
        } catch (JOSEException e) {
            throw new RESTInternalServerException("Error creating verify string", e);
        }
    }
    
    /**
     * Keeps the request URL up to and including the first occurrence of the context path after the
     * scheme separator. For
     * context path /hub, everything after the first "/hub" is cut off. A match at index 0 is
     * rejected, and that includes an empty context path.
     */
    private static String getIssuer(RESTRequest req){
        HttpServletRequest request = req.getHttpRequest();
        String url = request.getRequestURL().toString();
        // The search starts just past "://", so a context path that also appears in the scheme or
        // earlier is skipped. An empty context path forces 0, and a context path not found gives
        // -1; both fail the idx > 0 test below.
        int idx = request.getContextPath().isEmpty() ? 0 : url.indexOf(request.getContextPath(), url.indexOf("://") + 3);
        if (idx > 0){
            // Cuts the URL right after the found context path, dropping the rest of the request
            // path and the query.
            return url.substring(0, idx + request.getContextPath().length());
        } else {
            throw new RESTInternalServerException("Could not get Issuer from request url. Context path does not seem to be part of the request URL");
        }
    }
}
