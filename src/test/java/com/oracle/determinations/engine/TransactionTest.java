/*
 * Checks that rollbackTransaction undoes every change made since beginTransaction, whether a value
 * change, an added child instance or a containment mark. After the rollback and think(), the
 * session must be back in its earlier state with no transaction active.
 */
package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Rolling back a session transaction undoes the values set and the instances added in it.
 */
public class TransactionTest
{
    @Test
    public void rollbackRestoresValuesAndRemovesAddedInstances() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity child = rb.getEntity("child");
        global.setAttributeValue("a_income", 500.0);
        // A baseline income is set and inferred before the transaction starts, so the rollback has
        // an earlier value to restore.
        session.think();

        session.beginTransaction();
        global.setAttributeValue("a_income", 5000.0);
        EntityInstance added = session.createEntityInstance(child, global);
        global.markContainmentComplete(true, child);
        // Three operations are expected: the value set, the instance creation and the containment
        // mark.
        assertEquals(3, session.getTransactionOperationCount());
        session.rollbackTransaction();
        session.think();

        assertEquals(500.0, ((Number) global.getAttributeValue("a_income")).doubleValue());
        // At income 500 eligibility is false. Because it is recomputed after the rollback, an
        // inference still based on 5000 would fail here.
        assertEquals(Boolean.FALSE, global.getAttributeValue("b_eligible"));
        assertTrue(session.getEntityInstances(child).isEmpty());
        assertFalse(global.isContainmentComplete(child));
        assertFalse(session.hasActiveTransaction());
    }
}
