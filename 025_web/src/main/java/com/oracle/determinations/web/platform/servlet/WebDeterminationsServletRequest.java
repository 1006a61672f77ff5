package com.oracle.determinations.web.platform.servlet;

import com.oracle.determinations.web.platform.util.URI;
import com.w3c.encoding.URLUTF8Encoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wraps the servlet request
 */
public class WebDeterminationsServletRequest extends HttpServletRequestWrapper {
    private URI requestURI = null;
    protected Map parameters = null;


    public WebDeterminationsServletRequest( HttpServletRequest request) { super(request); }
    /**
     * Any request that is not an HttpServletRequest fails here with ClassCastException.
     */
    public WebDeterminationsServletRequest( ServletRequest request) { super( (HttpServletRequest) request ); }

    /**
     * Get the encapsulated Interactive Request
     * @return the encapsulated Interactive Request
     */
    public URI getInteractiveRequestURI() {
        return this.requestURI;
    }

    /**
     * Set the encapsulated Interactive Request
     * @param requestURI the new Interactive request
     */
    public void setInteractiveRequestURI(URI requestURI) {
        this.requestURI = requestURI;
    }

    /**
     * Extracts the parameters from the Servlet Request and puts them into a map of
     * decoded key to first value
     */
    @Override
    public Map getParameterMap() 
    {
        // Built once on the first call; later calls return the same map.
        if (parameters == null) 
        {
            parameters = new HashMap();
            Map parentParameterMap = super.getParameterMap();
            Iterator it = parentParameterMap.keySet().iterator();
            //collect the decoded parameters into the parameters map
            while (it.hasNext()) {
                String key = (String) it.next();
                String[] mapValues = (String[]) parentParameterMap.get(key);
                // Only the first value of a repeated parameter is kept. Values are Strings, not
                // the String[] the servlet map normally holds.
                String decodedParam = (String)(mapValues[0]);
                String decodedKey = URLUTF8Encoder.decode(key);
                // Keys are URL-decoded. Two raw keys that decode alike overwrite each other in
                // HashMap iteration order.
                parameters.put(decodedKey, decodedParam);
            }
        }
        return parameters;
    }

}
