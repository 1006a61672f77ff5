package com.oracle.determinations.engine;

import com.oracle.determinations.engine.eval.BackwardChainFlags;
import com.oracle.determinations.engine.eval.BackwardChainReporter;

import com.oracle.determinations.engine.eval.EvaluationContext;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.Relevance;
import com.oracle.determinations.util.collections.OPABitSet;

import java.util.HashMap;
import java.util.Map;

/**
 * An report of questions being asked during a backward chaining process.
 */
public final class QuestionReport implements BackwardChainReporter
{
    /**
     * Creates a new question report.
     *
     * @param silent <i>true</i> if the report should not have output
     *               on the console
     */
    public QuestionReport(boolean silent)
    {
        // When true, nothing is printed, but visits are still tracked and counted.
        m_Silent = silent;
    }

    /**
     * Returns a set of backward chain flags that this report object
     * requires of {@link Session#runBackwardChain(EntityInstance,BackwardChainReporter,BackwardChainFlags)}
     * 
     * @return the report's backward chain flags.
     */
    public BackwardChainFlags getFlags()
    {
        // The only flag this report asks the engine for.
        return BackwardChainFlags.RELEVANT;
    }

    /**
     * Called before backward chaining started.  This method is
     * preparation call, actual reporting would be done in overriden
     * <code>mark</code> methods.
     */
    public void startBackwardChain(EntityInstance instance)
    {
        // Only the counters and indent are reset here. The visited-attribute maps are cleared in
        // endBackwardChain, so if that call is skipped, attributes visited in one chain are
        // skipped in the next.
        m_Indent = 0;
        m_MarkedAttributes = 0;
        m_TraversedAttributes = 0;
        m_MarkedRelationships = 0;
        m_TraversedRelationships = 0;
    }

    /**
     * Called after backward chaining is done.
     */
    public void endBackwardChain()
    {
        // Drops all per-instance visited sets, so the next chain reports every attribute again.
        m_BooleanLookup.clear();
        m_ValueLookup.clear();
    }

    /**
     * Called just before the engine enters into an attribute.
     *
     * @param instance the enclosing entity instance
     * @param attr the traversed attribute
     * @param silent <code>true</code> if the engine has ascertained
     * its value, <code>false</code> if the engine has fired only
     * those rules needed to lead to this value
     * @param invisible a flag showing whether corresponding attribute
     * is marked as invisible
     * @param relevance another relevance as determined by
     *    non-parent expressions of this rule
     *
     * @return <code>true</code> to process the attribute, <code>false</code> to
     * return a default value.  Return value of <code>false</code> is
     * not generally recommended, unless under exceptional
     * circumstances.
     */
    public boolean enterAttributeInstance(EntityInstance instance,
                                          Attribute attr,
                                          boolean silent,
                                          boolean invisible,
                                          Relevance relevance)
    {
        // Each attribute instance is handled once per chain. A repeat visit returns false and
        // leaves indent and counters unchanged.
        if (!visitAttributeInstance(instance, attr))
            return false;

        if (!m_Silent)
        {
            // Two spaces per nesting level.
            for (int idx = 0; idx < m_Indent; idx++)
                System.out.print("  ");

            // The attribute is evaluated here only for printing, and not at all in silent mode.
            System.out.println(attr.getName() + " = " + attr.evaluate(instance));
        }

        // Raised only on the path that returns true. leaveAttributeInstance lowers it
        // unconditionally, so a leave call must match only an enter that returned true.
        m_Indent++;
        m_TraversedAttributes++;

        return true;
    }

    /**
     * Called just before the engine leaves into an attribute.
     *
     * @param instance the enclosing localEntity instance
     * @param attr the traversed attribute
     * @param silent <code>true</code> if the engine ascertained its
     * value, <code>false</code> if the engine fired only those rules
     * needed to lead to this value
     * @param invisible a flag showing whether corresponding attribute
     * is marked as invisible
     */
    public void leaveAttributeInstance(EntityInstance instance,
                                       Attribute attr,
                                       boolean silent,
                                       boolean invisible)
    {
        m_Indent--;
    }

    /**
     * Marks the attribute instance.  This method is called instead
     * of enter/leave attribute instance during backward chaining on
     * a session or during repeat pass if this is possible and more
     * efficient.
     *
     * @param instance the enclosing localEntity instance
     * @param attr the traversed attribute
     * @param invisible a flag showing whether corresponding attribute
     * is marked as invisible
     * @param relevance another relevance as determined by
     *    non-parent expressions of this rule
     *
     * @see #enterAttributeInstance
     */
    public void markAttributeInstance(EntityInstance instance, 
                                      Attribute attr,
                                      boolean invisible,
                                      Relevance relevance)
    {
        // Marking shares the visited sets with entering, so an attribute entered earlier in the
        // chain is not marked, and the other way round.
        if (!visitAttributeInstance(instance, attr))
            return;

        if (!m_Silent)
        {
            for (int idx = 0; idx < m_Indent; idx++)
                System.out.print("  ");

           System.out.println(attr.getName() + " = " +
                              attr.evaluate(instance));

        }

        // Marking has no matching leave call, so the indent is left unchanged.
        m_MarkedAttributes++;
    }

    /**
     * Called before the engine visits an attribute instance first
     * time.  <i>Note that boolean and value attributes are stored in
     * different data structures</i> in the engine and therefore they
     * are handled differently.
     *
     * @param instance the enclosing entity instance
     * @param attr the traversed attribute
     *
     * @return <code>true</code> if attribute is to be traversed,
     * <code>false</code> otherwise.
     */
    private boolean visitAttributeInstance(EntityInstance instance, Attribute attr)
    {
        OPABitSet bitSet;

        // Boolean and value attributes have separate slot numbering, so each kind gets its own
        // bitset per instance.
        int attrSlot = attr.getSlot();

        Entity localEntity = attr.getLocalEntity();

        // find appropriate bitset for the attribute instance, it
        // depends on attribute type which underlying data structure
        // is used in the side of the engine.

        // value type 1 denotes a boolean attribute
        if (attr.getValueType() == AttributeType.BOOLEAN)
        {
            // Created on the first visit to an instance, sized from the count of the attribute's
            // entity.
            bitSet = (OPABitSet)m_BooleanLookup.get(instance);

            if (bitSet == null)
            {
                bitSet = new OPABitSet(localEntity.getBooleanCount());

                m_BooleanLookup.put(instance, bitSet);
            }
        }
        else
        {
            bitSet = (OPABitSet)m_ValueLookup.get(instance);

            if (bitSet == null)
            {
                bitSet = new OPABitSet(localEntity.getValueCount());

                m_ValueLookup.put(instance, bitSet);
            }
        }

        // check whether attribute was visited before

        if (!bitSet.get(attrSlot))
        {
            // Set before returning, so any later visit to the same attribute instance returns
            // false.
            bitSet.set(attrSlot);

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Called just before the engine enters into a relationship.
     *
     * @param        instance      the enclosing localEntity instance
     * @param relationship  the traversed relationship
     * @param silent        <code>true</code> if the engine has
     * ascertained an instance of this relationship, <code>false</code>
     * if the engine has fired only those rules needed to lead to the
     * instance
     * @param invisible a flag showing whether corresponding attribute
     * is marked as invisible
     * @param relevance another relevance as determined by
     *    non-parent expressions of this rule
     *
     * @return <code>true</code> to process the relationship, <code>false</code> to
     * return a default value.  As always, when this method <i>has
     * returned true</i> a matching {@link
     * #leaveRelationshipInstance} needs to be called.
     *
     * @see #enterRelationshipInstance
     * @see #leaveRelationshipInstance
     */
    public boolean enterRelationshipInstance(EntityInstance instance, 
                                             Relationship relationship,
                                             boolean silent,
                                             boolean invisible,
                                             Relevance relevance)
    {
        // Every call is counted; unlike attributes, relationships are not deduplicated.
        m_TraversedRelationships++;

        return true;
    }

    /**
     * Called just before the engine leaves into a relationship.
     *
     * @param  instance      the enclosing localEntity instance
     * @param relationship  the traversed relationship
     * @param silent        <code>true</code> if the engine ascertained
     *                      an instance of this relationship,
     *                      <code>false</code> if the engine fired only
     *                      those rules needed to lead to corresponding
     *                      instance
     * @param invisible a flag showing whether corresponding attribute
     * is marked as invisible
     */
    public void leaveRelationshipInstance(EntityInstance instance, 
                                          Relationship relationship,
                                          boolean silent,
                                          boolean invisible)
    {
    }

    /**
     * Marks the instance of this relationship.
     *
     * @param        instance      the enclosing localEntity instance
     * @param        relationship  the traversed relationship
     * @param        invisible     a flag showing whether corresponding relationship is marked as invisible
     * @param        relevance     another relevance as determined by non-parent expressions of this rule
     *
     * @see #enterRelationshipInstance
     * @see #leaveRelationshipInstance
     */
    public void markRelationshipInstance(EntityInstance instance, 
                                         Relationship relationship,
                                         Expression[] subExpressions,
                                         boolean invisible,
                                         Relevance relevance)
    {
        // Counted on every call, with no deduplication.
        m_MarkedRelationships++;
    }

    /**
     * An expression has failed.  This is used by the backward
     * chaining report to clean up its state so that successive
     * successful evaluation of expressions in which there were some
     * failures works appropriately - most notably, if an attribute
     * value is asked for but not returned, it is asked for again in
     * subsequent expressions.
     */
    public void markExpressionFailure(EntityInstance instance)
    {
    }

    /**
     * Returns the number of attributes marked.
     *
     * @return number of marked attributes
     */
    public int getMarkedAttributes()
    {
        // Counts only attribute instances marked for the first time in the current chain. The
        // value survives endBackwardChain until the next start.
        return m_MarkedAttributes;
    }

    public int getMarkedRelationships()
    {
        return m_MarkedRelationships;
    }

    public int getTraversedAttributes()
    {
        return m_TraversedAttributes;
    }

    public int getTraversedRelationships()
    {
        return m_TraversedRelationships;
    }

    public boolean enterRelationshipInstanceItem(EntityInstance instance, 
                                                 EntityInstance target,
                                                 Relationship relationship, 
                                                 boolean silent,
                                                 boolean invisible,
                                                 Relevance relevance)
    {
      // Relationship items are always processed and are not counted.
      return true;
    }

    public void leaveRelationshipInstanceItem(EntityInstance instance, 
                                              EntityInstance target,
                                              Relationship relationship,
                                              boolean silent,
                                              boolean invisible)
    {
    }

    public boolean enterExpression(ExpressionMarker expr, EntityInstance instance,
                                   EvaluationContext evalContext, Relevance relevance)
    {
        // Every expression is entered and nothing is recorded.
        return true;
    }

    public void leaveExpression()
    {
    }

    /** indentation used during console output */
    private int m_Indent;

    /** number of marked attributes, within marked report */
    private int m_MarkedAttributes;

    /** number of traversed attributes, within marked report */
    private int m_TraversedAttributes;
    
    /** number of marked relationship */
    private int m_MarkedRelationships;
    
    /** number of traversed relationships */
    private int m_TraversedRelationships;

    /** report should be silent */
    private final boolean m_Silent;

    /** stores BitSet of boolean attributes for entity instances */
    private final Map m_BooleanLookup = new HashMap();

    /** stores BitSet of value attributes for entity instances */
    private final Map m_ValueLookup = new HashMap();
}
