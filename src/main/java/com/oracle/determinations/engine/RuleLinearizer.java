package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * "Linearizes" a set of rules to ensure that backward-chaining will work correctly.  This fixes cycles of loops that
 * occur in the rules, whereas forward-chaining gets it wrong (normally, if the loop never completes, giving an
 * error, and sometimes if the loop completes, giving a "wrong" answer).  For example, loops like these:
 * 
 *    R1: B = IF A OR C THEN "Yes"
 *    R2: C = IF B THEN "Yes"
 *    R3: A = "Yes"
 *    
 * cause problems, as backward-chaining "C" will eventually cause "B" to be backward-chained, which will cause
 * "C" to be backward-chained, which...
 */
final class RuleLinearizer
{
  /**
   * Rules not yet emitted by linearize. Each pass removes items from it, so the pool is empty when
   * linearize returns.
   */
  private final List<RuleDependencyItem> m_RulePool = new LinkedList<RuleDependencyItem>();
  
  /**
   * A Map from workflow-object to rules that prove that workflow-object.
   */
  private final Map<Object,List<RuleDependencyItem>> m_ConcludingRules = new HashMap<Object,List<RuleDependencyItem>>();  
  
  /**
   * Markers placed in the list that linearize returns, around each group of rules that form a
   * cycle.
   */
  public static final Object LOOP_START              = "begin loop";
  public static final Object LOOP_END                = "end loop";
  
  /**
   * A rule that proves several objects becomes one item, listed under each object it proves. Rules
   * that use any of those objects will depend on that item.
   */
  void addRule(AbstractRule rule)
  {
    RuleDependencyItem dep = new RuleDependencyItem(rule);
    for (Object provedObj : rule.getProvedObjects())
    {
      if (!(provedObj instanceof Attribute) && !(provedObj instanceof Relationship) && !(provedObj instanceof LocalOrder) && !(provedObj instanceof Entity))
        throw new IllegalArgumentException("rule proves an unknown object type");
      
      List<RuleDependencyItem> dependentItems = m_ConcludingRules.get(provedObj);
      if (dependentItems == null)
      {
        dependentItems = new ArrayList<RuleDependencyItem>();
        m_ConcludingRules.put(provedObj, dependentItems);
      }
      
      dependentItems.add(dep);      
    }
    
    m_RulePool.add(dep);
  }
  
  /**
   * Returns false if the loop building should stop, because the loop is already no smaller than the smallest
   * loop found so far.
   */
  private boolean buildLoop(List<RuleLinearizer.RuleDependencyItem> loop, RuleDependencyItem item,
                           List<RuleLinearizer.RuleDependencyItem> smallestLoop)
  {
    // Reaching an item already collected closes the path. Returning true without descending stops
    // the recursion from going round a cycle forever.
    if (loop.contains(item))
      return true;
    
    loop.add(item);
    
    //Stop if we already have a loop which is smaller than the starting state on this one. 
    if (smallestLoop != null && loop.size() >= smallestLoop.size())
      return false;
    
    //Try from each depending rule...
    for (RuleDependencyItem r : item.getDependingRules())
    {
      // A false result is passed all the way up, so a discarded search never reports a set.
      if (buildLoop(loop, r, smallestLoop) == false)
        return false;
    }
    
    return true;
  }  
  
  /**
   * Each set is everything reachable through depending rules from one start item. For R1 and R2
   * waiting only on each other, R1 gives [R1, R2] and R2 gives [R2, R1]. Ties keep the item that
   * comes first in the pool. This returns null only for an empty pool, and linearize calls it only
   * while the pool is non-empty.
   */
  private List<RuleDependencyItem> findSmallestLoop()
  {
    List<RuleDependencyItem> smallestLoop = null;
    
    for (RuleDependencyItem item : m_RulePool)
    {
      List<RuleDependencyItem> loop = new ArrayList<RuleDependencyItem>();
      if (buildLoop(loop, item, smallestLoop))
      {
        if (smallestLoop == null || loop.size() < smallestLoop.size())
          smallestLoop = loop;
      }
    }
    
    return smallestLoop;
  }    
  
  /**
   * Called once an item is emitted, so rules waiting on it can become ready. Links are made in
   * matching pairs, possibly repeated. One depending entry is removed per dependent entry, so the
   * counts stay balanced.
   */
  private void unlinkFromDependents(RuleDependencyItem item)
  {
    for (RuleDependencyItem dependentItem : item.getDependentRules())
    {
      dependentItem.removeDependingRule(item);
    }
  }
  
  List<Object> linearize()
  {
    List<Object> results = new ArrayList<Object>();
    
    //Link up dependencies..
    for (RuleDependencyItem item : m_RulePool)
    {
      AbstractRule rule = item.getRule();
      List<Object> dependencies = new ArrayList<Object>(rule.getDependentObjects());
      // The rule's own entity also counts, so rules that prove that entity come first.
      dependencies.add(rule.getEntity());
            
      addReferencedItems(item, dependencies);
    }
    
    // Each pass emits every ready rule, and later passes can release more. The loop ends because
    // every pass removes at least one item, either a ready rule or a whole cycle.
    while (!m_RulePool.isEmpty())
    {
      boolean bAnyChanges = false;
      
      Iterator<RuleDependencyItem> iter = m_RulePool.iterator();
      while (iter.hasNext())
      {
        RuleDependencyItem item = iter.next();
        if (item.hasNoDependingRules())
        {
          //This rule is good to go
          results.add(item.getRule());
          iter.remove();
          bAnyChanges = true;
          
          unlinkFromDependents(item);
        }
      }
      
      //If there were any changes, start over -- otherwise, look for loops.
      if (bAnyChanges)
        continue;
      
      //Find the smallest loop
      List<RuleDependencyItem> loop = findSmallestLoop();
      
      // Taken out of the pool so the outer pass cannot emit these items a second time.
      m_RulePool.removeAll(loop);
             
      //Indicate that we're starting a loop, then grab the items that aren't depended on by others,
      //then look for loops within those, etc.
      results.add(LOOP_START);
      
      //Keep a stack of what should go in the loop as we go
      List<RuleDependencyItem> loopStack = new ArrayList<RuleDependencyItem>();
      
      // With the class example, R3 is emitted first. That leaves [R1, R2]. Unlinking R1 frees R2,
      // and R2 is pushed and unlinked. Then R2 and then R1 are emitted, giving R3, LOOP_START, R2,
      // R1, LOOP_END.
      while (!loop.isEmpty())
      {
        //Start a new set of dependencies
        RuleDependencyItem startItem = loop.remove(0);

        //Release the rules that depend on this one
        unlinkFromDependents(startItem);
        
        //Add this as the first in our chain
        loopStack.add(startItem);
        
        while (!loopStack.isEmpty())
        {
          RuleDependencyItem item = loopStack.get(loopStack.size() - 1);
          if (item.hasNoDependingRules())
          {
            results.add(item.getRule());
            loopStack.remove(loopStack.size() - 1);
          }
          else
          {
            // The depending rule is unlinked before its own turn comes, so a rule is never pushed
            // twice.
            RuleDependencyItem dep = item.getDependingRules().get(0);
            loopStack.add(dep);
            
            unlinkFromDependents(dep);
            
            //Every dependency must still be waiting in the loop
            if (loop.remove(dep) == false)
              throw new IllegalStateException("dependencies should be included in the loop");
          }        
        }
      }
      
      results.add(LOOP_END);
    }
          
    return results;
  }
  
  /**
   * Objects that no rule proves add no link.
   */
  private void addReferencedItems(RuleDependencyItem item, Collection<Object> refItems)
  {    
    for (Object reference : refItems)
    {
      List<RuleDependencyItem> usedRules = m_ConcludingRules.get(reference);
      if (usedRules == null)
        continue;

      for (int idx = 0; idx < usedRules.size(); idx++)
      {
        RuleDependencyItem usedRule = usedRules.get(idx);
        usedRule.addDependentRule(item);
        item.addDependingRule(usedRule);
      }
    }
  }
  
  @Override
  public String toString()
  {
    return "RuleLinearizer { " +
              "rule pool size = " + m_RulePool.size() + " ; " +
              "concluding rules size = " + m_ConcludingRules.size() +
           " }";
  }
        
       
  /**
   * A rule together with the rules it depends on and the rules that depend on it.
   */
  private static final class RuleDependencyItem
  {
    private final AbstractRule m_Rule;
    /**
     * Rules this one still waits on. This list shrinks as they are emitted.
     */
    private final List<RuleDependencyItem> m_DependingRules = new LinkedList<RuleDependencyItem>();
    /**
     * Rules that use this one. This list is never cleared.
     */
    private final List<RuleDependencyItem> m_DependentRules = new LinkedList<RuleDependencyItem>();
    
    RuleDependencyItem(AbstractRule rule)
    {
      m_Rule = rule;
    }
    
    AbstractRule getRule()
    {
      return m_Rule;
    }
    
    void addDependingRule(RuleDependencyItem rule)
    {
      m_DependingRules.add(rule);
    }
    
    void removeDependingRule(RuleDependencyItem rule)
    {
      m_DependingRules.remove(rule);
    }
    
    boolean hasNoDependingRules()
    {
      return m_DependingRules.isEmpty();
    }
     
    void addDependentRule(RuleDependencyItem rule)
    {
      m_DependentRules.add(rule);
    }
    
    List<RuleDependencyItem> getDependentRules()
    {
      return m_DependentRules;
    }
    
    List<RuleDependencyItem> getDependingRules()
    {
      return m_DependingRules;
    }    
    
    @Override
    public String toString()
    {
      return "RuleDependencyItem { " + 
               "rule = " + m_Rule + " ; " +
               "number of dependent rules = " + m_DependentRules.size() + " ; " +
               "number of depending rules = " + m_DependingRules.size() +
             " }";
    }
    
  }
  
}
