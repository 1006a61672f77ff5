package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

/**
 * Represents the relevance of things in a session.
 */
public interface InterviewRelevanceData {

	  /**
	   * Gets the session state count.
	   * @return The state count of the session the data was built for.
	   */
	  public long getSessionStateCount();
	  /**
	   * Is the specified relationship relevant for the specified entity instance.
	   * @param entInst The entity instance.
	   * @param rel The relationship.
	   * @return true if the relationship is relevant.
	   */
	  public boolean isRelationshipRelevant(EntityInstance entInst, Relationship rel);
	  /**
	   * Is the specified attribute relevant for the specified entity instance.
	   * @param entInst The entity instance.
	   * @param attr The attribute.
	   * @return true if the attribute is relevant.
	   */
	  public boolean isAttributeRelevant(EntityInstance entInst, Attribute attr);

}
