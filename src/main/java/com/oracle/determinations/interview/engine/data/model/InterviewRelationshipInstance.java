package com.oracle.determinations.interview.engine.data.model;

/**
 * <p>
 * Represents a relationship instance in the Interview data model. Each
 * relationship instance refers to a target {@link InterviewEntityInstance}
 * and optionally a source {@link InterviewEntityInstance}.
 * </p>
 */
public final class InterviewRelationshipInstance
{
  /**
   * Identifies the relationship. Every constructor stores it as given, and it has no setter.
   */
  private String id;

  /**
   * The source entity instance for the relationship.
   */
  private InterviewEntityInstance src;

  /**
   * The target entity instance for the relationship.
   */
  private InterviewEntityInstance target;

  /** The status of this relationship instance. */ 
  private byte status = InstanceStatus.EXISTING;

  /**
   * Create the relationship instance with the given id for the given target
   * entity instance.
   */
  public InterviewRelationshipInstance(String relationshipId,
                                       InterviewEntityInstance target,
                                       byte status)
  {
    this.id = relationshipId;
    this.target = target;
    // An invalid status throws before the object can be used, so a constructed instance never
    // holds one. The source stays null on this path.
    if(InstanceStatus.isValidStatus(status))
      this.status = status;
    else
      throw new IllegalArgumentException("Invalid status: " + status);
  }

  public InterviewRelationshipInstance(String relationshipId,
                                       InterviewEntityInstance target)
  {
    // Delegates with status EXISTING, which still goes through the validity check.
    this(relationshipId, target, InstanceStatus.EXISTING);
  }
  
  /**
   * Create a relationship instance with the given id to the given target 
   * instance from the given source instance.
   */
  public InterviewRelationshipInstance(String relationshipId,
                                       InterviewEntityInstance source,
                                       InterviewEntityInstance target)
  {
    // Same as the three-argument form, but also records the source. The status is EXISTING.
    this(relationshipId, source, target, InstanceStatus.EXISTING);
  }
  
  /**
   * Create a relationship instance with the given id to the given target 
   * instance from the given source instance with the given status.
   */
  public InterviewRelationshipInstance(String relationshipId,
                                       InterviewEntityInstance source,
                                       InterviewEntityInstance target,
                                       byte status)
  {
    this.id = relationshipId;
    this.src = source;
    this.target = target;
    if(InstanceStatus.isValidStatus(status))
      this.status = status;
    else
      throw new IllegalArgumentException("Invalid status: " + status);

  }

  /**
   * Leaves source and target null and status at its default EXISTING, without running the status check.
   */
  public InterviewRelationshipInstance(String relationshipId)
  {
    this.id = relationshipId;
  }

  /** Get this relationship instance's id. */
  public String getId()
  {
    return id;
  }

  /** Get the current status of this relationship instance. */
  public byte getStatus()
  {
    return status;
  }

  /** Set the status of this relationship instance. */
  public void setStatus(byte status) {
    // A rejected value throws and leaves the current status unchanged.
    if(InstanceStatus.isValidStatus(status))
      this.status = status;
    else
      throw new IllegalArgumentException("Invalid status: " + status);
  }

  /** Get the source entity instance for this relationship. */
  public InterviewEntityInstance getSourceEntity() {
      return src;
  }
  
  /**
   * Get the target entity instance for this relationship.
   */
  public InterviewEntityInstance getTarget()
  {
    return target;
  }

  /**
   * Set the target entity instance for this relationship this should be used
   * with care!
   */
  public void setTargetEntity(InterviewEntityInstance target) {
    // No check is made that the new target fits the relationship, and null is accepted.
    this.target = target;
  }

  /** Set the source entity for this relationship. */
  public void setSourceEntity(InterviewEntityInstance ent) {
    this.src = ent;
  }

  /** Pretty dump of object for debugging purposes. */
  public String toString()
  {
    String statusString = null;
    // Every value other than ADD and DELETE prints as EXISTING.
    if(this.status == InstanceStatus.ADD)
      statusString = "ADD";
    else if(this.status == InstanceStatus.DELETE)
      statusString = "DELETE";
    else
      statusString = "EXISTING";
    
    return
      new StringBuilder().append("InterviewRelationshipInstance {").
      append(" id=\'").append(id).
      append(" source=").append(src == null ? "null" : src.getIdentifier().toString()).
      append(", target=").append(target == null ? "null" : target.getIdentifier().toString()).
      append('\'').
      append(", status=").append(statusString).
      append(" }").
      toString();
  }
}
