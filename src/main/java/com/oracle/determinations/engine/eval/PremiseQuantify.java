package com.oracle.determinations.engine.eval;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.util.datetime.YearMonthDay;

/**
 * A quantification "for some" (existential quantification) or "for all" (universal quantification) premise across a
 * relationship. It may have a scope definition (in which case, the sub-premises of this expression refer to
 * values/attributes of the target entities in the relationship).
 */
public final class PremiseQuantify extends RelationshipExpression {
    /**
     * True for "for some", false for "for all". It drives both the negation of each sub-premise in
     * combineSelectors and the negation of the final result.
     */
    private final boolean m_Exists;
    private static final long serialVersionUID = 2366937033451360246L;

    public PremiseQuantify(RelationshipRef relationship, Expression subpremise, boolean bExists) {
        super(relationship, subpremise);
        m_Exists = bExists;

        // The sub-premise must carry the value type this premise reports from getValueType. A null
        // sub-premise never reaches this check, because the super constructor rejects it first.
        if ((subpremise.getValueType() & 1) == 0) {
            throw new IllegalArgumentException("Subpremise for quantify premise must be boolean");
        }
    }
    
    public PremiseQuantify(RelationshipRef relationship, Expression subpremise, boolean bExists, String scopeId) {
        super(relationship, subpremise, scopeId);
        m_Exists = bExists;

        if ((subpremise.getValueType() & 1) == 0) {
            throw new IllegalArgumentException("Subpremise for quantify premise must be boolean");
        }
    }
    
    @Override
    public Object evaluateSlice(EntityInstance entityInstance,
            YearMonthDay startDate,
            YearMonthDay endDate,
            Object[] params,
            Relevance[] relevance) {
        // Combine each selector with its sub-premise value and evaluate them together; "for all" is evaluated
        // with the sub-premise negated.
        boolean negateCondition = !m_Exists;
        
        // Both constructors pass no non-relationship expressions, so params holds one (selector,
        // sub-premise) pair per target. Three targets give six params and three combined values.
        Object[] combinedParams = combineSelectors(params, 0, negateCondition);
        // Fresh relevance sized to the combined values. extractSelectorRelevance maps it back onto
        // the selectors and sub-premises in the original layout.
        Relevance[] combinedRelevance = relevance == null ? null : Relevance.create(combinedParams.length);
        
        Object result = PremiseAndOr.evaluateSlice(PremiseAndOr.OR, 
                startDate, endDate, combinedParams, combinedRelevance);
        
        // Apply a not on the entire result if necessary.
        if (negateCondition) {
            // This negation and the per-value negation in combineSelectors both key off
            // negateCondition and must stay paired.
            result = PremiseNot.evaluate(result);
        }
        
        // Map relevance back to the original selectors and parameters.
        if (relevance != null) {
            extractSelectorRelevance(params, 0, negateCondition, combinedRelevance, relevance);
        }
        
        return result;
    }

    @Override
    public byte getValueType() {
        return AttributeType.BOOLEAN;
    }
    
    @Override
    public String toString() {
        String aType = m_Exists ? "Exists" : "ForAll";
        return "PremiseQuantify" + aType + " { relationship = '" + m_RelationshipRef + " }";
    }
}
