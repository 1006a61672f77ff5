/*
 * Wraps an HTTP request with its parsed interview URI and, on first use, builds three parameter
 * views: the container's value arrays under URL-decoded keys, a map holding the first value of
 * each key, and a decoded map that reconciles container values with values re-parsed from the
 * query string and decoded by URLUTF8Encoder. Every parameter getter calls initParameterMaps
 * first, so the maps are built once and then shared. setParameter writes into all three views, and
 * the upload map is filled through addUploadedFiles.
 */
package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.interview.web.common.datamodel.screen.controls.WebInterviewFileUpload;
import com.oracle.determinations.util.URI;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class WebDeterminationsServletRequest extends HttpServletRequestWrapper
{
    private final URI                   requestURI;
    /**
     * Stays null until initParameterMaps runs, and serves as the flag that all three maps have
     * been built.
     */
    private Map<String, String[]> parameters = null;
    private Map<String, String> simplifiedParameters;
    private Map<String, String> m_DecodedParameterMap;
    private final String                sessionContextId;

    /**
     * Filled only by addUploadedFiles; getUploadMap hands out this live map.
     */
    private HashMap<String, java.util.List<WebInterviewFileUpload>> fileUploads = new HashMap<String, java.util.List<WebInterviewFileUpload>>();

    public WebDeterminationsServletRequest(HttpServletRequest request, URI uri)
    {
        super(request);
        this.requestURI = uri;
        // The session context id is read once here, so the URI must be non-null at construction.
        this.sessionContextId = uri.getSessionContextId();
    }

    public URI getInterviewRequestURI()
    {
        return requestURI;
    }

    public String getAction()
    {
        return requestURI.getAction();
    }

    public String getRulebase()
    {
        return requestURI.getRulebase();
    }

    /**
     * Runs its body only once, because parameters is non-null after the first call.
     */
    private void initParameterMaps() {
    	if(this.parameters == null) {
    		this.parameters = new HashMap<String, String[]>();
    		this.simplifiedParameters = new HashMap<String, String>();
    		
    		// A copy of the container's map, so fixParameterEncoding can rewrite entries without
    		// touching the container's own map.
    		Map<String, String[]> postAndUrlParams = new HashMap<String, String[]>(super.getParameterMap());
    		HashMap<String, List<String>> decodedUrlParams = new HashMap<String, List<String>>();
    		
    		// If two raw keys decode to the same key, the one iterated later overwrites the
    		// earlier in both maps; the simplified map keeps only index 0 of each array.
    		for (Object key: postAndUrlParams.keySet()) {
    			String decodedKey = URLUTF8Encoder.decode((String)key);
    			parameters.put(decodedKey, postAndUrlParams.get(key));
    			simplifiedParameters.put(decodedKey, postAndUrlParams.get(key)[0]);
    		}
    		
    		String uriPath = super.getQueryString();
    		if (uriPath != null && uriPath.length() > 0) {
    			String[] urlParams = uriPath.split("&");
    			for (String pair : urlParams) {
    				// Pairs without exactly two parts are skipped: "a" and "a=" give one part,
    				// "a=b=c" gives three, and "=x" is skipped for its empty key.
    				String[] splitPair = pair.split("=");
    				if (splitPair.length == 2 && splitPair[0].length() > 0) {
    					String key = URLUTF8Encoder.decode(splitPair[0]);
    					String value = URLUTF8Encoder.decode(splitPair[1]);
    					
    					List<String> valueList = decodedUrlParams.get(key);
    					// Repeated keys gather values in query order, so "k=1&k=2" gives k mapped
    					// to [1, 2].
    					if (valueList == null) decodedUrlParams.put(key, (valueList = new ArrayList<String>()));
    					valueList.add(value);
    				}
    			}
    			this.fixParameterEncoding(postAndUrlParams, decodedUrlParams);
    		}
    		m_DecodedParameterMap = new HashMap<>();
    		// With n decoded query values for a key and m container values, m greater than n picks
    		// values[n], otherwise the last value; e.g. n=1 and ["q","p"] gives "p". Keys absent
    		// from the query, or dropped during reconciliation, take values[0].
    		for (String key: postAndUrlParams.keySet()) {
    			String[] values = postAndUrlParams.get(key);
    			if (decodedUrlParams.containsKey(key)) {
    				if (values.length > decodedUrlParams.get(key).size())
    				m_DecodedParameterMap.put(key, values[decodedUrlParams.get(key).size()]); // Put the first encoded value (won't need the post params again anyway)
    				else {
    					m_DecodedParameterMap.put(key, values[values.length - 1]); // Put the last entry if not enough encoded values are present
    				}
    			} else {
    				m_DecodedParameterMap.put(key, values[0]);
    			}
    		}
    	}
    }

    /**
     * Checks whether every decoded query key already exists in the container map; if so the
     * leading values are simply replaced, otherwise each key is reconciled with its encoded form
     * and both maps are changed in place.
     */
    private void fixParameterEncoding(Map<String, String[]> postAndUrlParams, HashMap<String, List<String>> decodedUrlParams) {
    	boolean keyEncodingNeedsFixed = false;
    	for (String decodedKey: decodedUrlParams.keySet()) {
    		if (!postAndUrlParams.containsKey(decodedKey)) {
    			keyEncodingNeedsFixed = true;
    			break;
    		}
    	}
    	if (!keyEncodingNeedsFixed) { // The keys are matching, just push values through the appropriate encodings
    		for (String decodedKey: decodedUrlParams.keySet()) {
    			pushDecodedUrlValues(postAndUrlParams, decodedUrlParams, decodedKey);
    		}
    	} else { // Some keys arrived encoded; reconcile them with their decoded form
    		List<String> keysToDrop = new ArrayList<String>();
    		for (String decodedKey: decodedUrlParams.keySet()) {
    			List<String> decodedValues = decodedUrlParams.get(decodedKey);
    			String encodedKey = URLUTF8Encoder.encode(decodedKey);
    			// A key that encodes to itself needs no reconciliation, so its values are replaced
    			// directly.
    			if (decodedKey.equals(encodedKey)) {
    				pushDecodedUrlValues(postAndUrlParams, decodedUrlParams, decodedKey);
    				continue;
    			} else if (postAndUrlParams.containsKey(encodedKey) && decodedUrlParams.get(decodedKey).size() != postAndUrlParams.get(encodedKey).length) {
    				// Dropping the key from the decoded map makes the final loop in
    				// initParameterMaps take values[0] for it.
    				keysToDrop.add(decodedKey);
    				String[] combinedValues = postAndUrlParams.remove(encodedKey);
    				if (!postAndUrlParams.containsKey(decodedKey)) {
    					postAndUrlParams.put(decodedKey, decodedValues.toArray(new String[] {}));
    				} else {
    					// At this point there is an ambiguous mixture of encoded values
    					// The best we can do is drop the first n values where n is the number of decoded values
    					int trimSize = decodedUrlParams.get(decodedKey).size();
    					String[] cleaned = new String[combinedValues.length - trimSize];
    					for (int i = 0; i < combinedValues.length - trimSize; i++) {
    						cleaned[i] = combinedValues[i + trimSize];
    					}
    					postAndUrlParams.put(encodedKey, cleaned);
    				}
    			} else {
    				// The encoded entry, if any, is removed; an existing decoded key keeps its
    				// container values, otherwise it takes the query values alone.
    				postAndUrlParams.remove(encodedKey);
    				if (postAndUrlParams.containsKey(decodedKey)) {
    					keysToDrop.add(decodedKey);
    				} else {
    					postAndUrlParams.put(decodedKey, decodedValues.toArray(new String[] {}));
    				}
    			}
    		}
    		// Removal happens after the loop because removing while iterating keySet would throw
    		// ConcurrentModificationException.
    		for (String key: keysToDrop) {
    			decodedUrlParams.remove(key);
    		}
    	}
    }
    
    /**
     * Overwrites the first positions with the decoded query values and keeps the remaining
     * container values, so the length is unchanged; e.g. [x, y, z] with query [X] becomes [X, y,
     * z]. The key must be present and its query list no longer than the container array.
     */
    private void pushDecodedUrlValues(Map<String, String[]> combinedPostAndUrlParams, HashMap<String, List<String>> decodedUrlParams, String key) {
    	String[] combinedValues = combinedPostAndUrlParams.get(key);
		String[] decodedCombinedValues = new String[combinedValues.length];
		List<String> urlValues = decodedUrlParams.get(key);
		for (int i = 0; i < urlValues.size(); i++) {
			decodedCombinedValues[i] = urlValues.get(i);
		}
		for (int i = urlValues.size(); i < combinedValues.length; i++) {
			decodedCombinedValues[i] = combinedValues[i];
		}
		combinedPostAndUrlParams.put(key, decodedCombinedValues);
    }

    @Override
    public Map<String, String[]> getParameterMap()
    {
    	// Returns the shared mutable map itself, so setParameter's puts are visible to later
    	// callers.
    	this.initParameterMaps();
    	return this.parameters;
    }

    
    public Map<String, String> getSimplifiedParameterMap() {
    	this.initParameterMaps();
    	return this.simplifiedParameters;
    }
    
    public Map<String, String> getDecodedParameterMap() {
    	this.initParameterMaps();
    	return this.m_DecodedParameterMap;
    }

    public Map<String, java.util.List<WebInterviewFileUpload>> getUploadMap()
    {
        return fileUploads;
    }

    public boolean hasSecureParam()
    {
        if (requestURI != null) {
            return requestURI.hasSecureParam();
        } else {
            return false;
        }
    }

    public String getSessionContextId()
    {
        return sessionContextId;
    }

    /**
     * Returns an empty string rather than null when there is no URI.
     */
    public String getDeploymentNamespace()
    {
        if (requestURI != null) {
            return requestURI.getNamespace();
        } else {
            return "";
        }
    }
    
    void setParameter(String name, String value) {
    	// Each getter forces the lazy build first, so a later first access cannot rebuild the maps
    	// and lose this value; any earlier values under the name are replaced in all three views.
    	this.getParameterMap().put(name, new String[]{ value });
    	this.getSimplifiedParameterMap().put(name, value);
    	this.getDecodedParameterMap().put(name, value);
    }

    void addUploadedFiles(String name, List<WebInterviewFileUpload> files)
    {
        // Replaces any list stored earlier under the same name.
        this.fileUploads.put(name, files);
    }

}
