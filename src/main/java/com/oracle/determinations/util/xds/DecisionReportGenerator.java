/*
 * Rebuilds the node trees stored in session decision-report data from the rules engine. For each
 * DecisionReportData in the SessionData, it maps the stored entity instance to the engine instance
 * and asks the engine Attribute or Relationship for a DecisionReportNode tree. It then converts
 * that tree into DecisionReportNodeData through convertDecisionReportNode, which recurses over
 * children and adds entity-instance nodes for the known targets of relationship nodes. A
 * per-report map keyed by node id or entity instance makes a node reached twice convert once and
 * become shared. The two findInstance overloads translate instances between the engine and the
 * session data by entity name and by instance name or label.
 */
package com.oracle.determinations.util.xds;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportNode;
import com.oracle.determinations.engine.DecisionReportOptions;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility for generating a decision report associated with a specific attribute or
 * relationship of a given entity instance.
 */

public final class DecisionReportGenerator
{
	/**
	 * Entry point: binds a generator to the session data and the engine session, then refreshes
	 * every stored report in one pass.
	 */
	public static void updateAllDecisionReportData(SessionData sessionData, com.oracle.determinations.engine.Session engineSession) 
	{
		DecisionReportGenerator THIS = new DecisionReportGenerator(sessionData, engineSession);
		THIS.updateAllDecisionReportData();
	}

	/////////////////////////////////////////////
	
	private final SessionData m_SessionData;
	private final com.oracle.determinations.engine.Session m_EngineSession;

	private DecisionReportGenerator(SessionData sessionData, com.oracle.determinations.engine.Session engineSession) 
	{
		m_SessionData = sessionData;
		m_EngineSession = engineSession;
	}

	/**
	 * Reports are processed in the collection's iteration order. A report whose entity instance is
	 * detached throws, which stops the loop with earlier reports already refreshed and later ones
	 * untouched.
	 */
	public void updateAllDecisionReportData() 
	{
		final Iterator iterReport = m_SessionData.getDecisionReports().iterator();
		while(iterReport.hasNext())
		{
			final DecisionReportData decisionReportData = (DecisionReportData)iterReport.next();
			final EntityInstanceData entInstData = decisionReportData.getEntityInstance();
		
			if(entInstData.isDetached()) {
				throw new IllegalStateException("Decision report for attribute " + decisionReportData.getAttributeName() + " cannot be updated - entity instance " + entInstData.getInstanceLabel() + " no longer exists");
			}
	
			// Attribute reports pass the stored relevance flag and date window to the engine,
			// whereas the relationship branch below passes only the relevance flag.
			if(decisionReportData.getDecisionReportType()== DecisionReportNodeType.Attribute) {
				final EntityInstance entInst = findInstance(entInstData);
				final Entity ent = m_EngineSession.getRulebase().getEntity(entInstData.getEntityInstanceSet().getEntityName());
				final Attribute attr = ent.getAttribute(decisionReportData.getAttributeName());
	
				final DecisionReportOptions options = DecisionReportOptions.relevant(decisionReportData.getRelevantOnly())
																															.from(decisionReportData.getRelevantStartDate())
																															.upTo(decisionReportData.getRelevantEndDate());
	
				final DecisionReportNode report = attr.getDecisionReport(entInst, options);
	
				// A fresh map per report means nodes are shared only within one report's tree. The
				// root is converted with baseOnly false, so every node of the engine tree is kept.
				final Map createdNodes = new HashMap();
				final DecisionReportNodeData rootNodeData = convertDecisionReportNode(createdNodes, report, false, true, null);
	
				decisionReportData.setRootNode(rootNodeData);
			} else {
				final EntityInstance entInst = findInstance(entInstData);
				final Entity ent = m_EngineSession.getRulebase().getEntity(entInstData.getEntityInstanceSet().getEntityName());
				final Relationship relationship = ent.getRelationship(decisionReportData.getRelationshipName());
	
				final DecisionReportOptions options = DecisionReportOptions.relevant(decisionReportData.getRelevantOnly());
	
				final DecisionReportNode report = relationship.getDecisionReport(entInst, options);
	
				final Map createdNodes = new HashMap();
				final DecisionReportNodeData rootNodeData = convertDecisionReportNode(createdNodes, report, false, true, null);
	
				decisionReportData.setRootNode(rootNodeData);
			}
		}
	}

	/**
	 * Converts one engine node and, recursively, its children. If the node id is already in
	 * createdNodes, the existing data is returned without revisiting its children, so a node
	 * reached along two paths becomes one shared child. rootDecisionNodeData carries the root
	 * attribute node down the recursion for baseOnly flattening.
	 */
	private DecisionReportNodeData convertDecisionReportNode(final Map createdNodes, final DecisionReportNode reportNode, 
			final boolean baseOnly, final boolean isRoot, DecisionReportNodeData rootDecisionNodeData) 
	{
		final EntityInstance entInst = reportNode.getEntityInstance();
		final EntityInstanceData entInstData = findInstance(entInst);
	
		final com.oracle.determinations.util.xds.DecisionReportNodeType decisionNodeType;
		final String itemName;
		if(reportNode.getRelationship() != null) {
			decisionNodeType = DecisionReportNodeType.Relationship;
			itemName = reportNode.getRelationship().getName();
		} else {
			decisionNodeType = DecisionReportNodeType.Attribute;
			itemName = reportNode.getAttribute().getName();
		}
	
		// Node ids are stored as decimal strings, so they share the map with the "ei_" keys built
		// in convertEIReportNode without colliding.
		final String key = Integer.toString(reportNode.getNodeId());
		DecisionReportNodeData decisionNodeData = (DecisionReportNodeData)createdNodes.get(key);
		if(decisionNodeData == null) {
			
			// The node is put in the map before its children are converted, so a child path that
			// leads back to this node gets the existing data instead of recursing again.
			if(reportNode.getRelationship() != null) {
				
				decisionNodeData = new DecisionReportNodeData(entInstData, decisionNodeType, itemName, reportNode.getStartRelevance(), reportNode.getEndRelevance());
				createdNodes.put(key, decisionNodeData);
				
				final Relationship rel = reportNode.getRelationship();
				// Unless baseOnly is set, each known target of the relationship for this instance
				// is added as an entity instance child. These children come before the engine's
				// own child nodes and use this node's relevance window.
				if(!baseOnly) {
					final List knownTargets = rel.getKnownTargets(entInst);
					if(knownTargets != null && !knownTargets.isEmpty()) {
				
						final Iterator iterEIs = knownTargets.iterator();
						while(iterEIs.hasNext()) {
				
							final EntityInstance childEI = (EntityInstance)iterEIs.next();
							final DecisionReportNodeData childNodeData = convertEIReportNode(createdNodes, childEI, reportNode.getStartRelevance(), reportNode.getEndRelevance());
							if(childNodeData != null) {
								decisionNodeData.addChild(childNodeData);
							}
						}
					}
				}
				
				final Iterator iterChildren = reportNode.getChildren().iterator();
				while(iterChildren.hasNext()) {
					
					final DecisionReportNode childNode = (DecisionReportNode)iterChildren.next();
					final DecisionReportNodeData childNodeData = convertDecisionReportNode(createdNodes, childNode, baseOnly, false, rootDecisionNodeData);
					if(childNodeData != null) {
						decisionNodeData.addChild(childNodeData);
					}
				}
			} else {
				
				// With baseOnly, a non-root attribute is kept only if it is a base-level
				// attribute. Otherwise decisionNodeData stays null, nothing is cached, and this
				// call returns null.
				if(baseOnly && !isRoot) {
					
					final boolean isBaseLevelAttr = reportNode.getAttribute().getInferencingType() 
								== com.oracle.determinations.engine.InferencingType.BASE_LEVEL_ATTR;
							
					if(isBaseLevelAttr) {
						decisionNodeData = new DecisionReportNodeData(entInstData, decisionNodeType, itemName, reportNode.getStartRelevance(), reportNode.getEndRelevance());
						createdNodes.put(key, decisionNodeData);
					}
				} else {
				
					decisionNodeData = new DecisionReportNodeData(entInstData, decisionNodeType, itemName, reportNode.getStartRelevance(), reportNode.getEndRelevance());
					createdNodes.put(key, decisionNodeData);
					
					// Only an attribute root is remembered for flattening; a relationship root
					// leaves rootDecisionNodeData null.
					if(isRoot) {
						rootDecisionNodeData = decisionNodeData;
					}
				}
				
				final Iterator iterChildren = reportNode.getChildren().iterator();
				while(iterChildren.hasNext()) {
					
					final DecisionReportNode childNode = (DecisionReportNode)iterChildren.next();
					final DecisionReportNodeData childNodeData = convertDecisionReportNode(createdNodes, childNode, baseOnly, false, rootDecisionNodeData);
					// Children of a dropped attribute are attached to the root instead. For
					// example, with baseOnly set, suppose root A depends on derived B, which
					// depends on base-level C. B converts to null, so C is added straight under A,
					// and B's null result adds nothing to A.
					if(decisionNodeData != null && childNodeData != null) {
						decisionNodeData.addChild(childNodeData);
					} else  if(baseOnly && rootDecisionNodeData != null && childNodeData != null) {
						rootDecisionNodeData.addChild(childNodeData);
					}
				}
			}
		}

		return decisionNodeData;
	}
	
	/**
	 * Builds or reuses the entity instance node for a relationship target. The key is "ei_" plus
	 * the entity name, "_" and the identifier, for example ei_child_7 for entity child with
	 * identifier 7. This keeps one node per target instance across all relationships in the
	 * report, carrying the relevance dates of whichever relationship reached it first.
	 */
	private DecisionReportNodeData convertEIReportNode(final Map createdNodes, final EntityInstance childEI,
			final com.oracle.determinations.util.datetime.YearMonthDay startRelevance, final com.oracle.determinations.util.datetime.YearMonthDay endRelevance)
	{
		final EntityInstanceData entInstData = findInstance(childEI);
		final String key = "ei_" + childEI.getEntity().getName() + "_" + childEI.getIdentifier();
		DecisionReportNodeData decisionNodeData = (DecisionReportNodeData)createdNodes.get(key);
		if(decisionNodeData == null) {
			decisionNodeData = new DecisionReportNodeData(entInstData, DecisionReportNodeType.EntityInstance, childEI.getName(), startRelevance, endRelevance);
	
			createdNodes.put(key, decisionNodeData);
		}
	
		return decisionNodeData;
	}
	
	/**
	 * Maps an engine instance to session data by entity name and instance name. Returns null when
	 * the session data has no instance set for that entity, but throws when the set exists and
	 * lacks the instance.
	 */
	private EntityInstanceData findInstance(final com.oracle.determinations.engine.EntityInstance instance) {
		EntityInstanceData instanceData = null;
		
		final String entityName = instance.getEntity().getName();
		final EntityInstanceSetData entityData = m_SessionData.findEntityInstanceSet(entityName);
		if(entityData != null) {
			final String name = instance.getName();
			instanceData = entityData.findEntityInstance(name);			
			if(instanceData == null) {
				throw new IllegalStateException("Instance " + name + " does not exist in session data");
			}
		}
		return instanceData;
	}
	
	/**
	 * Reverse mapping: looks up the engine entity by the set's entity name, then the instance by
	 * the data's label in this engine session. Returns null if the rulebase has no such entity,
	 * and throws if the entity has no instance with that label.
	 */
	private com.oracle.determinations.engine.EntityInstance findInstance(final EntityInstanceData instanceData) {
		com.oracle.determinations.engine.EntityInstance instance = null;
		
		final String entityName = instanceData.getEntityInstanceSet().getEntityName();
		final com.oracle.determinations.engine.Entity entity = m_EngineSession.getRulebase().getEntity(entityName);
		if(entity != null) {
			final String name = instanceData.getInstanceLabel();
			instance = entity.getEntityInstance(m_EngineSession, name);			
			if(instance == null) {
				throw new IllegalStateException("Instance " + name + " does not exist in session");
			}
		}
		return instance;
	}
}
