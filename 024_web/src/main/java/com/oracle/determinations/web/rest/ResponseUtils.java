/*
 * Builds per-HTTP-method tables that map status code strings to readable descriptions, which
 * describe what each REST operation can return. lookupDescription supplies the text for each code.
 * ResponseMethodMap collects codes per method and freezes them with build, and the static
 * initializer uses that builder to create two shared default tables. Callers get a fresh editable
 * copy of a default, add their own codes and call build.
 */
package com.oracle.determinations.web.rest;

import com.oracle.determinations.web.rest.RESTRequest.Method;
import com.oracle.determinations.web.rest.ex.RESTInternalServerException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public final class ResponseUtils
{
    /**
     * Read-only default table for a plain resource: GET 200, DELETE 204, PATCH 200, PUT and POST
     * 201 and 400; assigned in the static initializer.
     */
    public static final Map<Method, Map<String, String>> DEFAULT_RESPONSE_MAP;
    /**
     * Default table for one item of a collection. Compared with DEFAULT_RESPONSE_MAP it adds 404
     * to GET, DELETE and PATCH, 400 to PATCH and 409 to POST.
     */
    public static final Map<Method, Map<String, String>> DEFAULT_COLLECTION_ITEM_RESPONSE_MAP;
    
    private ResponseUtils()
    {}
    
    /**
     * Maps a status code string to its description. The method only matters for "204", so ("204",
     * DELETE) yields the delete wording and ("204", GET) the general text. The code must be one of
     * the listed strings; any other, such as "418", throws RESTInternalServerException instead of
     * returning null.
     */
    public static String lookupDescription(final String code, final Method method)
    {
        String description = null;
        
        switch (code)
        {
            case "200": {
                description = "The request was successfully completed.";
                break;
            }
            case "201": {
                description = "The request has been fulfilled and resulted in a new resource being created.";
                break;
            }
            case "202": {
                description = "The request has been accepted for processing, but the processing has not been completed.";
                break;
            }
            case "204": {
                // The break inside the if keeps the general 204 text below from overwriting the
                // DELETE wording.
                if (method == Method.DELETE) {
                    description = "Delete operation successful. No Content.";
                    break;
                }
                description = "The request has been fulfilled. No content.";
                break;
            }
            case "304": {
                description = "The resource wasn't modified according to the ETag that was provided.";
                break;
            }
            case "400": {
                description = "The request could not be processed because it contains missing or invalid information.";
                break;
            }
            case "401": {
                description = "The authentication credentials for this request are missing, invalid, or expired.";
                break;
            }
            case "403": {
                description = "The user does not have authorization for this resource.";
                break;
            }
            case "404": {
                description = "The requested resource does not exist.";
                break;
            }
            case "405": {
                description = "The HTTP verb specified in the request is not supported for this resource.";
                break;
            }
            case "406": {
                description = "The resource identified by this request is not capable of generating a representation corresponding to one of the media types in the Accept header of the request.";
                break;
            }
            case "409": {
                description = "The request could not be completed due to a conflict with the current state of the resource.";
                break;
            }
            case "410": {
                description = "The requested resource is no longer available.";
                break;
            }
            case "412": {
                description = "The resource state on the server side doesn't match the provided ETag.";
                break;
            }
            case "415": {
                description = "The client's Content-Type header is not supported by the server.";
                break;
            }
            case "500": {
                description = "The server encountered an unexpected condition that prevented it from fulfilling the request.";
                break;
            }
            case "503": {
                description = "The server is unable to handle the request due to temporary overloading or maintenance of the server. The OPA REST web application is not currently running.";
                break;
            }
            // Unlisted codes fail loudly, so a wrong code in a table shows up as soon as that
            // table is built.
            default: {
                throw new RESTInternalServerException("Response code '" + code + "' is undefined.");
            }
        }
        return description;
    }
    
    public static ResponseMethodMap blankResponsesMethods()
    {
        return new ResponseMethodMap();
    }
    
    /**
     * Returns a new builder seeded with a copy of the default, so codes added to it leave
     * DEFAULT_RESPONSE_MAP unchanged.
     */
    public static ResponseMethodMap defaultResourceResponseMethods()
    {
        return new ResponseMethodMap(ResponseUtils.DEFAULT_RESPONSE_MAP);
    }
    
    public static ResponseMethodMap defaultCollectionItemResponseMethods()
    {
        return new ResponseMethodMap(ResponseUtils.DEFAULT_COLLECTION_ITEM_RESPONSE_MAP);
    }
    
    static {
        // Runs once at class initialization. Every code used here must be known to
        // lookupDescription, otherwise its exception makes class initialization fail.
        DEFAULT_RESPONSE_MAP = blankResponsesMethods()
            .addResponseCodes(Method.GET, 200).addResponseCodes(Method.DELETE, 204)
            .addResponseCodes(Method.PATCH, 200)
            .addResponseCodes(Method.PUT, 201, 400).addResponseCodes(Method.POST, 201, 400)
            .build();
        DEFAULT_COLLECTION_ITEM_RESPONSE_MAP = blankResponsesMethods()
            .addResponseCodes(Method.GET, 200, 404).addResponseCodes(Method.DELETE, 204, 404)
            .addResponseCodes(Method.PATCH, 200, 400, 404)
            .addResponseCodes(Method.PUT, 201, 400).addResponseCodes(Method.POST, 201, 400, 409)
            .build();
    }
    
    /**
     * Builder that holds, for each HTTP method, a map from code string to description; its adders
     * return this so calls chain.
     */
    public static final class ResponseMethodMap
    {
        private final EnumMap<Method, Map<String, String>> map;
        
        private ResponseMethodMap(final Map<Method, Map<String, String>> map)
        {
            // Deep copy so the source map stays untouched by later additions
            final EnumMap<Method, Map<String, String>> clone = new EnumMap<>(Method.class);
            // A null source gives an empty builder, the same as the no-argument constructor.
            if (map != null) {
                for (final Map.Entry<Method, Map<String, String>> methodMap : map.entrySet()) {
                    clone.put(methodMap.getKey(), new HashMap<>(methodMap.getValue()));
                }
            }
            this.map = clone;
        }
        
        private ResponseMethodMap()
        {
            this.map = new EnumMap<>(Method.class);
        }
        
        /**
         * Adds each code with its looked-up description and creates the method's map on first use.
         * For (PUT, 201, 400), PUT gets "201" and "400" entries. Re-adding a code replaces its
         * description, and an empty code list still leaves an empty map for the method.
         */
        public ResponseMethodMap addResponseCodes(final Method method, final int... codeArray)
        {
            Map<String, String> codes;
            if ((codes = this.map.get(method)) == null) {
                this.map.put(method, codes = new HashMap<>());
            }
            for (final int code : codeArray) {
                final String codeStr = Integer.toString(code);
                codes.put(codeStr, lookupDescription(codeStr, method));
            }
            return this;
        }
        
        /**
         * Works like addResponseCodes for a single code, but a non-null customMessage is stored as
         * is, so even a code lookupDescription does not list can be added. A null message falls
         * back to the lookup and its exception.
         */
        public ResponseMethodMap addResponseCode(final Method method, final int code, final String customMessage)
        {
            Map<String, String> codes;
            if ((codes = this.map.get(method)) == null) {
                this.map.put(method, codes = new HashMap<>());
            }
            final String codeStr = Integer.toString(code);
            codes.put(codeStr, (customMessage != null) ? customMessage : lookupDescription(codeStr, method));
            return this;
        }
        
        /**
         * Returns a read-only view of this builder's own map, not a copy. Later additions through
         * the same builder show through the view, and the inner per-method maps stay modifiable.
         */
        public Map<Method, Map<String, String>> build()
        {
            return Collections.unmodifiableMap(this.map);
        }
    }
}
