/*
 * Builds a tree of DecisionReportNode objects while the backward chainer walks attributes and
 * relationships, acting as its BackwardChainReporter. startBackwardChain opens a node set, and
 * each enter call that returns true must be matched by its leave call. endBackwardChain clears the
 * per-chain lookups and checks that the path is balanced. A node stack holds the node that new
 * children attach to, while parallel path lists hold each instance and the attribute or
 * relationship being traversed for it, so a repeat on the path is made silent to stop loops.
 * Lookup maps keep one node per key, so shared dependencies are linked from each parent but built
 * once.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.ContributingAttributeVisitor;
import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.engine.util.HaleyStack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The root is the instance node in an event report, otherwise the first node entered or marked;
 * m_CurrentNode is left on it once the stack empties, which is what getRootNode returns.
 */
final class DecisionReporter implements BackwardChainReporter
{
  /**
   * Chooses the chainer's flags and whether hypothetical instances get nodes.
   */
  private DecisionReportOptions m_Options;
  /**
   * When true, each chain's root is a node for the starting instance rather than the first
   * attribute or relationship reached.
   */
  private final boolean m_EventReport;

  private DecisionReportNodeSet m_NodeSet;
  /**
   * Hidden nodes are never pushed, so their dependencies attach to the nearest visible node below
   * them.
   */
  private HaleyStack m_CurrentNodeStack;
  private DecisionReportNode m_CurrentNode;

  /**
   * Kept parallel with m_CurrentObjectStack: entry i pairs an instance with the attribute or
   * relationship traversed for it.
   */
  private ArrayList m_CurrentEntityInstanceStack;
  private ArrayList m_CurrentObjectStack;
  /**
   * Three parallel lists holding the instance, target and relationship of each relationship item
   * entered, for the same loop check on items.
   */
  private ArrayList m_CurrentEntityInstanceItemStack;
  private ArrayList m_CurrentEntityInstanceItemTargetStack;
  private ArrayList m_CurrentEntityInstanceItemRelationshipStack;

  /**
   * Maps instance to attribute to relevance to node for non-silent visits; silent visits use
   * m_SilentReportNodeLookup, so a silently reached node never stands in for one that should be
   * walked.
   */
  private final Map m_ReportNodeLookup;
  private final Map m_SilentReportNodeLookup;
  /**
   * Maps instance to relationship to node, with no split by silence or relevance.
   */
  private final Map m_RelReportNodeLookup;


  public DecisionReporter()
  {
    // Defaults to relevant-only reporting with no instance root.
    this(DecisionReportOptions.RELEVANT,false);
  }

  public DecisionReporter(DecisionReportOptions options)
  {
    this(options,false);
  }

  protected DecisionReporter(DecisionReportOptions options,boolean eventReport)
  {
    m_Options = options;
    m_ReportNodeLookup     = new HashMap();
    m_SilentReportNodeLookup = new HashMap();
    m_RelReportNodeLookup = new HashMap();
    m_CurrentNodeStack = new HaleyStack();
    m_CurrentEntityInstanceStack            = new ArrayList();
    m_CurrentObjectStack                    = new ArrayList();
    m_CurrentEntityInstanceItemStack        = new ArrayList();
    m_CurrentEntityInstanceItemTargetStack  = new ArrayList();
    m_CurrentEntityInstanceItemRelationshipStack = new ArrayList();
    m_CurrentNode = null;

    m_EventReport = eventReport;
  }

  public void startBackwardChain(EntityInstance instance)
  {
    m_CurrentNode = null;

    m_NodeSet = new DecisionReportNodeSet();

    if (m_EventReport)
    {
      // The instance node starts with a reference and sits at the bottom of the stack, so leaves
      // never empty the stack during the chain.
      m_CurrentNode = new DecisionReportNode(m_NodeSet,instance);
      m_CurrentNode.addReference();
      m_CurrentNodeStack.push(m_CurrentNode);
    }
  }

  public void endBackwardChain()
  {
    // Clearing the lookups keeps a later chain from linking to this chain's nodes; m_CurrentNode
    // is left alone so getRootNode still works.
    m_ReportNodeLookup.clear();
    m_SilentReportNodeLookup.clear();
    m_NodeSet = null;
    m_CurrentNodeStack.clear();
    m_RelReportNodeLookup.clear();

    // A non-empty path here means some enter that returned true had no matching leave.
    if (!m_CurrentEntityInstanceStack.isEmpty() || !m_CurrentObjectStack.isEmpty())
      throw new IllegalStateException("DecisionReporter object stack was not correctly balanced");
  }

  public BackwardChainFlags getFlags()
  {
    // Showing irrelevant nodes with relevance gives ALL_WITH_RELEVANCE, and without relevance
    // gives ALL; otherwise RELEVANT, whatever the relevance option says.
    if (m_Options.isShowIrrelevant())
    {
      if (m_Options.isShowRelevance())
        return BackwardChainFlags.ALL_WITH_RELEVANCE;
      else
        return BackwardChainFlags.ALL;
    }
    else
      return BackwardChainFlags.RELEVANT;
  }

  public boolean enterRelationshipInstance(EntityInstance instance,Relationship relationship,
      boolean silent,boolean invisible,Relevance expressionRelevance)
  {
    // Check for reference loop.
    for(int i = 0; i < m_CurrentEntityInstanceStack.size(); i++)
    {
      // Compared by identity: the same instance and relationship already on the path is a
      // reference loop, so this visit becomes silent and its dependencies are not walked again.
      if ((m_CurrentEntityInstanceStack.get(i) == instance) && (m_CurrentObjectStack.get(i) == relationship))
      {
        silent = true;
        break;
      }
    }

    boolean traverseDependencies = false;

    // Invisible nodes, and hypothetical instances unless the options show them, get no node.
    if (!invisible && (!instance.isHypothetical() || m_Options.isShowHypothetical()))
    {
      // Locate the report node for the relationship traversal, if any.
      Map decisionReportNodes = (Map)m_RelReportNodeLookup.get(instance);
      if (decisionReportNodes == null)
      {
        decisionReportNodes = new HashMap();
        m_RelReportNodeLookup.put(instance,decisionReportNodes);
      }

      DecisionReportNode node;
      boolean newlyCreated;
      // Newness comes from the map here, so a node first made by markRelationshipInstance counts
      // as existing and its dependencies are not walked.
      if (decisionReportNodes.containsKey(relationship))
      {
        node = (DecisionReportNode)decisionReportNodes.get(relationship);
        newlyCreated = false;
      }
      else
      {
        node = new DecisionReportNode(m_NodeSet,relationship,instance);
        decisionReportNodes.put(relationship,node);
        newlyCreated = true;
      }

      // If the current node hasn't been set yet, set it to the relationship node. Otherwise add the node as a child and
      // increment its reference count.
      if (m_CurrentNode == null)
      {
        m_CurrentNode = node;
        m_CurrentNode.addReference();
      }
      else if (m_CurrentNode.addChild(node))
        node.addReference();

      // If the node was newly created and we aren't silent, traverse dependencies.
      if (newlyCreated && !silent)
      {
        // Only a new, non-silent node is pushed; the leave call pops on the same visibility test,
        // so it must follow only an enter that returned true.
        m_CurrentNodeStack.push(node);
        m_CurrentNode = node;
        traverseDependencies = true;
      }
    }
    else
    {
      // Hidden node. If we aren't silent traverse dependencies.
      if (!silent)
        traverseDependencies = true;
    }

    // The path grows only when true is returned, matching the leave call the chainer makes for a
    // true result.
    if (traverseDependencies)
    {
      m_CurrentEntityInstanceStack.add(instance);
      m_CurrentObjectStack.add(relationship);
    }

    return traverseDependencies;
  }

  public void leaveRelationshipInstance(EntityInstance instance,Relationship relationship,
      boolean silent,boolean invisible)
  {
    // Uses the same visibility test as enter, so the stack is popped exactly when enter pushed.
    final boolean wasInvisible = invisible || (instance.isHypothetical() && !m_Options.isShowHypothetical());

    // If the node wasn't hidden, pop the current node stack to the prior location.
    if (!wasInvisible)
    {
      m_CurrentNodeStack.pop();
      // Once the stack is empty, m_CurrentNode stays on the node just popped, which is the root.
      if (!m_CurrentNodeStack.isEmpty())
        m_CurrentNode = (DecisionReportNode)m_CurrentNodeStack.peek();
    }

    m_CurrentEntityInstanceStack.remove((m_CurrentEntityInstanceStack.size() - 1));
    m_CurrentObjectStack.remove((m_CurrentObjectStack.size() - 1));
  }

  public void markRelationshipInstance(EntityInstance instance,Relationship relationship,
      Expression[] subExpressions,boolean invisible,Relevance expressionRelevance)
  {
    if (!invisible && (!instance.isHypothetical() || m_Options.isShowHypothetical()))
    {
      Map decisionReportNodes = (Map)m_RelReportNodeLookup.get(instance);
      if (decisionReportNodes == null)
      {
        decisionReportNodes = new HashMap();
        m_RelReportNodeLookup.put(instance,decisionReportNodes);
      }

      // Get the contributing attributes for the relationship node.
      List contributingAttrs = new ArrayList(5);
      if (subExpressions != null)
      {
        for(int i = 0; i < subExpressions.length; i++)
        {
          // Gathers the attributes each sub-expression reads into one list, which is added to the
          // node only if it is not empty.
          ContributingAttributeVisitor.INSTANCE.visitExpression(subExpressions[i],contributingAttrs);
        }
      }

      DecisionReportNode node;
      if (!decisionReportNodes.containsKey(relationship))
      {
        // Marking records the relationship without entering it, so neither stack changes.
        node = new DecisionReportNode(m_NodeSet,relationship,instance);
        decisionReportNodes.put(relationship,node);
      }
      else
        node = (DecisionReportNode)decisionReportNodes.get(relationship);

      // Add the contributing attributes to the node.
      if (!contributingAttrs.isEmpty())
        node.addContributingAttributes(contributingAttrs);

      if (m_CurrentNode == null)
      {
        m_CurrentNode = node;
        m_CurrentNode.addReference();
      }
      else if (m_CurrentNode.addChild(node))
        node.addReference();
    }
  }

  public boolean enterAttributeInstance(EntityInstance instance,Attribute attr,
      boolean silent,boolean invisible,Relevance relevance)
  {
    for(int idx = 0; idx < m_CurrentEntityInstanceStack.size(); idx++)
    {
      EntityInstance pastInstance = (EntityInstance)m_CurrentEntityInstanceStack.get(idx);
      Object pastObj = m_CurrentObjectStack.get(idx);
      // Same identity loop check as for relationships, on the instance and attribute pair.
      if ((pastInstance == instance) && (pastObj == attr))
      {
        silent = true;
        break;
      }
    }

    boolean traverseDependencies = false;

    if (!invisible && (!instance.isHypothetical() || m_Options.isShowHypothetical()))
    {
      // Locate the report node for the attribute.
      DecisionReportNode node = getOrCreateAttributeNode(instance,attr,relevance,silent);

      // A node with no references counts as new whether or not it was just made; one already
      // referenced by an earlier enter or mark is linked again but not walked.
      boolean newlyCreated = node.getReferenceCount() == 0;

      // If the current node hasn't been set yet, set it to the attribute node. Otherwise add the node as a child and
      // increment its reference count.
      if (m_CurrentNode == null)
      {
        m_CurrentNode = node;
        m_CurrentNode.addReference();
      }
      else if (m_CurrentNode.addChild(node))
        node.addReference();

      // If the node was newly created and we aren't silent, traverse dependencies.
      if (newlyCreated && !silent)
      {
        m_CurrentNodeStack.push(node);
        m_CurrentNode = node;
        traverseDependencies = true;
      }
    }
    else
    {
      // Hidden node. If we aren't silent traverse dependencies.
      if (!silent)
        traverseDependencies = true;
    }

    if (traverseDependencies)
    {
      m_CurrentEntityInstanceStack.add(instance);
      m_CurrentObjectStack.add(attr);
    }

    return traverseDependencies;
  }

  public void leaveAttributeInstance(EntityInstance instance,Attribute attr,
      boolean silent,boolean invisible)
  {
    final boolean wasInvisible = invisible || (instance.isHypothetical() && !m_Options.isShowHypothetical());

    m_CurrentEntityInstanceStack.remove((m_CurrentEntityInstanceStack.size() - 1));
    m_CurrentObjectStack.remove((m_CurrentObjectStack.size() - 1));

    // If the node wasn't hidden, pop the current node stack to the prior location.
    if (!wasInvisible)
    {
      m_CurrentNodeStack.pop();
      if (!m_CurrentNodeStack.isEmpty())
        m_CurrentNode = (DecisionReportNode)m_CurrentNodeStack.peek();
    }
  }

  public void markAttributeInstance(EntityInstance instance,Attribute attr,
      boolean invisible,Relevance relevance)
  {
    if (!invisible && (!instance.isHypothetical() || m_Options.isShowHypothetical()))
    {
      // Marks use the non-silent lookup, so once a marked node is referenced, a later enter for
      // the same key links it without walking its dependencies.
      DecisionReportNode node = getOrCreateAttributeNode(instance,attr,relevance,false);

      if (m_CurrentNode != null)
      {
        if (m_CurrentNode.addChild(node))
          node.addReference();
      }
      else
      {
        m_CurrentNode = node;
        m_CurrentNode.addReference();
      }
    }
  }

  private DecisionReportNode getOrCreateAttributeNode(EntityInstance instance,Attribute attr,
      Relevance relevance,boolean silent)
  {
    final Map decisionReportNodeLookup = silent ? m_SilentReportNodeLookup : m_ReportNodeLookup;
    Map decisionReportNodesByAttributeByRelevance = (Map)decisionReportNodeLookup.get(instance);
    if (decisionReportNodesByAttributeByRelevance == null)
    {
      decisionReportNodesByAttributeByRelevance = new HashMap();
      decisionReportNodeLookup.put(instance,decisionReportNodesByAttributeByRelevance);
    }

    Map decisionReportNodesByRelevance = (Map)decisionReportNodesByAttributeByRelevance.get(attr);
    if (decisionReportNodesByRelevance == null)
    {
      decisionReportNodesByRelevance = new HashMap();
      decisionReportNodesByAttributeByRelevance.put(attr,decisionReportNodesByRelevance);
    }

    DecisionReportNode node = (DecisionReportNode)decisionReportNodesByRelevance.get(relevance);
    if (node == null)
    {
      node = new DecisionReportNode(m_NodeSet,attr,instance,relevance);
      decisionReportNodesByRelevance.put(relevance,node);
    }
    
    return node;
  }

  /**
   * Failures add nothing to the report.
   */
  public void markExpressionFailure(EntityInstance instance)
  {
  }

  protected DecisionReportNode getRootNode()
  {
    return m_CurrentNode;
  }

  public boolean enterRelationshipInstanceItem(EntityInstance instance,EntityInstance target,
      Relationship relationship,boolean silent,boolean invisible,Relevance relevance)
  {
    for(int idx = 0; idx < m_CurrentEntityInstanceItemStack.size(); idx++)
    {
      EntityInstance pastInstance = (EntityInstance)m_CurrentEntityInstanceItemStack.get(idx);
      Object pastTarget = m_CurrentEntityInstanceItemTargetStack.get(idx);
      Object pastRelationship = m_CurrentEntityInstanceItemRelationshipStack.get(idx);
      // Compared by identity on instance, target and relationship; a repeat, or a silent call,
      // returns false and pushes nothing, so no leave may follow.
      if ((pastInstance == instance) && (pastTarget == target) && (pastRelationship == relationship))
      {
        silent = true;
        break;
      }
    }
    if (silent)
      return false;

    // Items make no report node; only their path is tracked.
    m_CurrentEntityInstanceItemStack.add(instance);
    m_CurrentEntityInstanceItemTargetStack.add(target);
    m_CurrentEntityInstanceItemRelationshipStack.add(relationship);
    return true;
  }

  public void leaveRelationshipInstanceItem(EntityInstance instance,EntityInstance target,Relationship relationship,
      boolean silent,boolean invisible)
  {
    // All three lists are popped together so they keep the same length.
    m_CurrentEntityInstanceItemStack.remove((m_CurrentEntityInstanceItemStack.size() - 1));
    m_CurrentEntityInstanceItemTargetStack.remove((m_CurrentEntityInstanceItemTargetStack.size() - 1));
    m_CurrentEntityInstanceItemRelationshipStack.remove((m_CurrentEntityInstanceItemRelationshipStack.size() - 1));
  }

  public boolean enterExpression(ExpressionMarker expr,EntityInstance instance,
      EvaluationContext evalContext,Relevance relevance)
  {
    // Every expression is entered and none is recorded; the report comes only from the attribute
    // and relationship calls.
    return true;
  }

  public void leaveExpression()
  {

  }

}
