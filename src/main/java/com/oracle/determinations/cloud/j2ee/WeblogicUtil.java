package com.oracle.determinations.cloud.j2ee;

import java.security.Principal;

import javax.security.auth.Subject;
import javax.servlet.http.HttpServletRequest;

import weblogic.security.Security;
import weblogic.security.SubjectUtils;

/**
 * WebLogic related utilities
 */
public class WeblogicUtil {

    /**
     * Get WebLogic authenticated user's user name from http request.
     *
     * @param req HttpServletRequest
     * @return a user's name from the HttpServletRequest instance if a user
     * was authenticated, null otherwise
     */
    public static String getUserName(HttpServletRequest req) {

        // A principal authenticated by the container takes precedence over the WebLogic subject.
        Principal principal = req.getUserPrincipal();

        if (principal != null) {
            return principal.getName();
        }

        boolean available = true;

        try {
            // Probes for the WebLogic class so the calls below run only when it is on the
            // classpath. Elsewhere the method returns null.
            Class.forName("weblogic.security.Security");
        } catch (ClassNotFoundException e) {
            available = false;
        }

        if (available) {
            Subject currentSubject = Security.getCurrentSubject();

            // An anonymous subject counts as no user.
            if (currentSubject != null && !SubjectUtils.isUserAnonymous(currentSubject)) {
                return SubjectUtils.getUsername(currentSubject);
            }
        }

        return null;

    }
}
