/*
 * Stand-in for WebLogic Server's weblogic.security.Security (the application server is not
 * rebuilt). It answers with the JAAS subject of the calling thread's access control context.
 */
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public final class Security {

	private Security() {
	}

	/** The subject of the current access control context, or null when there is none. */
	@SuppressWarnings("removal")
	public static Subject getCurrentSubject() {
		return Subject.getSubject(AccessController.getContext());
	}
}
