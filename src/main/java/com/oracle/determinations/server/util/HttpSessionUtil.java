package com.oracle.determinations.server.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * http session utility function.
 */
public class HttpSessionUtil {
    /** HTTP session attribute key used for the SessionContextCache. */
    private static final String OLD_OWD_CONTEXT_KEY = "SessionContextCache";

    /** HTTP session attribute key used for the ODS Authentication session attribute. */
    private static final String OLD_ODS_AUTHENTICATION_SESSION_KEY = "ODSAuthentication";

    /**
     * INVALIDATEs any session on the request and returns the new session.
     *
     * @param request
     *        servlet request
     *
     * @return the session that is active and valid for the request.
     */
    public static HttpSession invalidateAndCreateSession(HttpServletRequest request) {
        // Passing false returns an existing session only and never creates one.
        HttpSession session = request.getSession(Boolean.FALSE);

        if (session == null) {
            // With no prior session, nothing needs carrying over and a new session is simply
            // created.
            return request.getSession();
        }

        // The OPA attributes must be copied out before invalidation, because an invalidated
        // session no longer allows its attributes to be read.
        HashMap<String, Object> attrs = new HashMap<>();
        Enumeration<String> etr = session.getAttributeNames();
        while (etr.hasMoreElements()) {
            String key = etr.nextElement();
            if (isOPASessionAttribute(key)) {
                attrs.put(key, session.getAttribute(key));
            }
        }

        // The old session is discarded, so the new one gets a new ID. Only the copied attributes
        // survive.
        session.invalidate();

        session = request.getSession();
        for (Map.Entry<String, Object> entry : attrs.entrySet()) {
            // The same attribute objects are stored again; they are not copied.
            session.setAttribute(entry.getKey().toString(), entry.getValue());
        }

        return session;
    }

    /**
     * Counts as OPA state: any key with the "opa." prefix, plus the two legacy keys.
     */
    private static boolean isOPASessionAttribute(String attribute) {
        return attribute.startsWith("opa.")
               ||
               OLD_OWD_CONTEXT_KEY.equals(attribute)
               ||
               OLD_ODS_AUTHENTICATION_SESSION_KEY.equals(attribute)
        ;
    }
}
