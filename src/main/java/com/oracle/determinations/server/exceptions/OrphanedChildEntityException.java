/*
 * Builds a client-fault message listing every orphaned entity instance by name, with the
 * relationship that must target them and its parent entity; the text is formatted once in the
 * constructor and returned by getMessage.
 */
package com.oracle.determinations.server.exceptions;

import com.oracle.determinations.server.assess.data.AssessEntityInstance;

import java.text.MessageFormat;
import java.util.List;

public class OrphanedChildEntityException extends SoapClientException {
	/**
	 * Doubled single quotes print as literal quotes in MessageFormat; {0}, the entity ID, appears
	 * twice.
	 */
	private static String MSG_TEMPLATE = "The following instance(s) of entity " + 
			"''{0}'' have no parents: ''{1}''. Each instance of entity " +
			"''{0}'' must be set as a target of the relationship ''{2}'' in " +
			"entity ''{3}''.";
	
	private String msg;
	
	public OrphanedChildEntityException(List orphans, String relId, String parentEntity) {
		this(orphans, relId, parentEntity, null);
	}
	
	public OrphanedChildEntityException(List orphans, String relId, String parentEntity, Exception ex) {
		super(ex);
		String orphanStr = "";
		
		// Joins instance names with ", ", so orphans "a" and "b" give "a, b".
		for(int i = 0; i < orphans.size(); i++) {
			if(i > 0) {
				orphanStr += ", ";
			}
			orphanStr += ((AssessEntityInstance) orphans.get(i)).
					getIdentifier().getInstanceName();
		}
		
		// The entity ID comes from the first orphan, so the list must hold at least one instance.
		this.msg = MessageFormat.format(MSG_TEMPLATE,
				((AssessEntityInstance) orphans.get(0)).getIdentifier().getEntityId(),
				orphanStr,
				relId,
				parentEntity);
	}

	@Override
	public String getMessage() {
		return msg;
	}
}
