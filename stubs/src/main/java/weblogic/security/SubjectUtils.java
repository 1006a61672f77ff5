/*
 * Stand-in for WebLogic Server's weblogic.security.SubjectUtils (the application server is not
 * rebuilt): reads the user of a JAAS subject from its principals.
 */
package weblogic.security;

import java.security.Principal;
import java.util.Iterator;

import javax.security.auth.Subject;

public final class SubjectUtils {

	private SubjectUtils() {
	}

	/** A subject without principals is anonymous. */
	public static boolean isUserAnonymous(Subject subject) {
		return subject == null || subject.getPrincipals().isEmpty();
	}

	/** The name of the subject's first principal, or null. */
	public static String getUsername(Subject subject) {
		if (subject == null) {
			return null;
		}
		Iterator<Principal> principals = subject.getPrincipals().iterator();
		return principals.hasNext() ? principals.next().getName() : null;
	}
}
