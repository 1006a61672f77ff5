/*
 * Collects into a DependenciesReport every attribute and relationship reachable from a starting
 * one, by recursively following each proving rule's dependent objects. Each build marks its object
 * and then traverses that object's proving rule, which calls build again for every dependent.
 * Global auto-value attributes are neither marked nor traversed.
 */
package com.oracle.determinations.engine;


import java.util.Iterator;

public final class DependenciesBuilder {

  private final DependenciesReport report;

  public DependenciesBuilder(Rulebase prRulebase)
  {
    report = new DependenciesReport(prRulebase);
  }

  public void build (final Attribute prAttr)
  {
    if (prAttr.isGlobalAutoValue())
      return; // stop!
    if (report.isDependency(prAttr))
      return; // stop!
    // Marking comes before traversal so that a rule depending back on this attribute stops at the
    // isDependency check instead of recursing forever.
    report.markDependency(prAttr);
    traverseRule(prAttr.getProvingRule());
  }

  public void build (final Relationship prRel)
  {
    if (report.isDependency(prRel))
      return; // stop!
    report.markDependency(prRel);
    traverseRule(prRel.getProvingRule());
  }

  public DependenciesReport getReport()
  {
    return report;
  }

  private void traverseRule (final AbstractRule prRule)
  {
    if (prRule == null)
      return; // stop!
    Iterator iter = prRule.getDependentObjects().iterator();
    while (iter.hasNext())
    {
      final Object ref = iter.next();
      // Anything that is not a Attribute is cast to Relationship, so any other dependent
      // type throws ClassCastException.
      if (ref instanceof Attribute)
        build((Attribute)ref);
      else // relationship
        build((Relationship)ref);
    }
  }

}
