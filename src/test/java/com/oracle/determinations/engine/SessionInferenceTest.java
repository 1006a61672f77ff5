package com.oracle.determinations.engine;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.determinations.util.datetime.YearMonthDay;

import org.junit.jupiter.api.Test;

/**
 * Loads the test policy model, sets base values in a session and checks what inferencing gives.
 */
public class SessionInferenceTest
{
    @Test
    public void infersConclusionsOverGlobalAndChildInstances() throws Exception
    {
        Rulebase rb = EngineTestModel.load();
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity childEntity = rb.getEntity("child");

        global.setAttributeValue("a_income", 1500.0);
        global.setAttributeValue("d_birth", YearMonthDay.fromString("1990-05-01"));
        EntityInstance ann = session.createEntityInstance(childEntity, global);
        childEntity.getAttribute("c_age").setValue(ann, 12.0);
        EntityInstance bob = session.createEntityInstance(childEntity, global);
        childEntity.getAttribute("c_age").setValue(bob, 20.0);
        global.markContainmentComplete(true, childEntity);
        session.think();

        assertEquals(Boolean.TRUE, global.getAttributeValue("b_eligible"));
        assertEquals(Boolean.TRUE, global.getAttributeValue("b_born_before_2000"));
        assertEquals(2.0, ((Number) global.getAttributeValue("a_child_count")).doubleValue());
        assertEquals(32.0, ((Number) global.getAttributeValue("a_child_age_total")).doubleValue());
        assertEquals(Boolean.TRUE, ann.getAttributeValue("b_minor"));
        assertEquals(Boolean.FALSE, bob.getAttributeValue("b_minor"));

        // a change of a base value is followed by the next think
        global.setAttributeValue("a_income", 900.0);
        session.think();
        assertEquals(Boolean.FALSE, global.getAttributeValue("b_eligible"));
    }
}
