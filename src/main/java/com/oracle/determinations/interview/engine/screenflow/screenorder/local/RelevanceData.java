package com.oracle.determinations.interview.engine.screenflow.screenorder.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.RelevanceReport;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maintains data about relevance of relationships and attributes of a
 * {@link com.oracle.determinations.engine.Session}.
 */
public class RelevanceData implements InterviewRelevanceData {

  /**
   * A single report that combines every goal. This is what both relevance checks answer from.
   */
  private RelevanceReport relData;
  private final long sessionStateCount;

  /**
   * Constructor.
   * 
   * @param iSession The interview session for which to build the relevance
   *    data.
   * @param goalAttrs The goal attributes.
   */
  public RelevanceData(InterviewSession iSession, List<Attribute> goalAttrs) {
    // Read before building, so the count reflects the state the report was computed from.
    this.sessionStateCount = iSession.getRuleSession().getStateCount();
    buildRelevanceData(iSession.getRuleSession(), goalAttrs);
  }

  /**
   * Gets the state count of the session for which the relevance data was built.
   * This is used for determining whether relevance data is out of date.
   * 
   * @return The state count.
   */
  @Override
  public long getSessionStateCount() {
    return sessionStateCount;
  }

  /**
   * Is the specified relationship relevant for the specified entity instance.
   * 
   * @param entInst The entity instance.
   * @param rel The relationship.
   * @return true if the relationship is relevant.
   */
  public boolean isRelationshipRelevant(EntityInstance entInst,
      Relationship rel) {
    return relData.isRelationshipRelevant(entInst, rel);
  }

  /**
   * Is the specified attribute relevant for the specified entity instance.
   * 
   * @param entInst The entity instance.
   * @param attr The attribute.
   * @return true if the attribute is relevant.
   */
  public boolean isAttributeRelevant(EntityInstance entInst, Attribute attr) {
    return relData.isAttributeRelevant(entInst, attr);
  }

  /**
   * Build the relevance data for the root level entity instance. Note that
   * relevance data will come from all entity instances of entities related to a
   * goal.
   * 
   * @param session The session for which to build the relevance data.
   * @param goalAttrs The goal attributes.
   */
  private void buildRelevanceData(Session session, List<Attribute> goalAttrs) {
    relData = new RelevanceReport(session.getRulebase());
    // All goals feed the same report. An empty goal list still runs the augmentation and
    // completion below.
    for (Attribute attr : goalAttrs) {
      AddGoal(session, attr, relData);
    }
    // Order matters here. Reference relationships are judged against relevance the goals have
    // already produced. complete must run last, after every addition.
    augmentForReferenceRelationships(relData, session);
    relData.complete(session);
  }

  /**
   * Add a goal to the relevance data.
   * 
   * @param session The session.
   * @param goal The goal attribute.
   * @param relData The relevance data to append the goal to.
   */
  private void AddGoal(Session session, Attribute goal, RelevanceReport relData) {
    Entity ent = goal.getEntity();
    List<EntityInstance> insts = ent.getEntityInstances(session);
    // A null instance list is treated as empty. The non-global step below still runs, so the
    // parent containment relationships become relevant.
    if (insts != null) {
      for (EntityInstance inst : insts) {
        goal.generateRelevanceData(inst, relData);
      }
    }

    if (!ent.isGlobal()) {
      augmentForNonGlobalGoal(session, goal, relData);
    }
  }

  /**
   * The goal entity is not root level, so it has a containment relationship
   * to its parent (grandparent etc) and we need to make this relationship
   * relevant.
   * 
   * @param session The session.
   * @param goal The goal attribute.
   * @param relData The relevance data to augment with the relationship.
   */
  static void augmentForNonGlobalGoal(Session session, Attribute goal,
      RelevanceReport relData) {
    // A global entity has no containment chain, so there is nothing to add.
    if (goal.getEntity().isGlobal()) {
      return;
    }

    List<Relationship> containmentChain = buildContainmentChainRels(goal
        .getEntity());

    //The last entity in the containmentChain will be the root level entity.
    for (int i = containmentChain.size() - 1; i >= 0; i--) {
      Relationship containmentRel = containmentChain.get(i);
      Entity srcEnt = containmentRel.getSourceEntity();
      List<EntityInstance> insts = srcEnt.getEntityInstances(session);
      //If no entity instances, then we can't proceed, as there
      //can't be any entity instances at any levels below.
      if (insts == null || insts.size() == 0) {
        return;
      }
      relData.getOrCreateEntity(srcEnt);
      for (EntityInstance inst : insts) {
        containmentRel.generateRelevanceData(inst, relData);
      }
    }
  }

  /**
   * Build the containment relationship chain, from child to root, that exists
   * for an entity. If the entity is global, the list will be empty.
   * 
   * @param ent The entity to get containment relationship for.
   * @return The containment relationships, from entity to the root containment
   *    relationship of its hierarchy. If entity is global, this will be an empty
   *    list.
   */
  private static List<Relationship> buildContainmentChainRels(Entity ent) {
    ArrayList<Relationship> containmentChain = new ArrayList<Relationship>();

    Entity currentEnt = ent;
    Relationship containmentRel;
    // Relies on every non-global entity having a containing relationship whose sources eventually
    // lead to a global entity.
    while (currentEnt.isGlobal() == false) {
      containmentRel = currentEnt.getContainingRelationship();
      containmentChain.add(containmentRel);
      currentEnt = containmentRel.getSourceEntity();
    }

    return containmentChain;
  }

  /** 
   * Adds relevance data for collecting values (including relationships) for
   * entity instances that aren't involved in a goal, but are referred to by
   * entity instances involved in goals (or entity instances referred to by
   * entity instances involved in goals...)
   * This method adds additional relevance data directly to the given
   * relevance report, which needs to be completed afterwards with
   * {@link RelevanceReport#complete(Session)}.
   * @param relData The relevance data to augment with the relationships.
   * @param session The session, required so that hypothetical entity instance
   *    can be used when checking relationship relevance.
   */
  @SuppressWarnings("deprecation")
  static void augmentForReferenceRelationships(RelevanceReport relData,
      Session session) {
    Rulebase rb = session.getRulebase();
    Set<Entity> markedForCollection = new HashSet<Entity>();
    for (Relationship rel : rb.getRelationships()) {
      // Only relationships that are neither containment nor inferred are considered, and only in
      // their primary direction.
      boolean isBaseLevel =
          !rel.isContainmentRelationship() && !rel.isInferred();
      if (isBaseLevel) {
        isBaseLevel = rel.isPrimaryDirection();
      }
      // A target entity that is already marked is skipped, because its containment chain was added
      // earlier.
      if (isBaseLevel && !markedForCollection.contains(rel.getTargetEntity())) {
        boolean required = false;
        // The relationship is required if some existing source instance has it relevant but not
        // yet known.
        for (EntityInstance entInst : rel.getSourceEntity()
            .getEntityInstances(session)) {
          if (relData.isRelationshipRelevant(entInst, rel)
              && !rel.isKnown(entInst)) {
            required = true;
            break;
          }
        }
        // When no existing instance requires it, a hypothetical source instance decides. This
        // covers source instances that do not exist yet.
        if (!required) {
          EntityInstance hypotheticalInst =
              session.getHypotheticalEntityInstance(rel.getSourceEntity());
          required = relData.isRelationshipRelevant(hypotheticalInst, rel);
        }
        if (required) {
          Entity collectEntity = rel.getTargetEntity();
          // Climbs from the target towards the root, making each containing relationship relevant
          // for every parent instance. It stops at a global entity or at one already marked, since
          // the rest of that chain is already present.
          while (!collectEntity.isGlobal()
              && !markedForCollection.contains(collectEntity)) {
            markedForCollection.add(collectEntity);
            Relationship containingRel =
                collectEntity.getContainingRelationship();
            for (EntityInstance parentInst : containingRel
                .getSourceEntity().getEntityInstances(session)) {
              containingRel.generateRelevanceData(parentInst, relData);
            }
            collectEntity = collectEntity.getParentEntity();
          }
        }
      }
    }
  }
}
