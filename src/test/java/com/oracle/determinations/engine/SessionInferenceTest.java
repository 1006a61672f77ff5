/*
 * Each test loads the engine test model, often with attributes and rules spliced into rulebase.xml
 * as text. It sets base values and child instances in a new Session, calls think and checks the
 * inferred values. The edits use String.replace on exact text of the model file, including
 * indentation, so a change to that file can leave an edit silently unapplied. Tests that read
 * counts or sums over children call markContainmentComplete for the child entity before think.
 */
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

        // Base values: an income of 1500 and a birth day in 1990 on the global instance, then one
        // child aged 12 and one aged 20.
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
        // Two children, with ages 12 + 20 = 32.
        assertEquals(2.0, ((Number) global.getAttributeValue("a_child_count")).doubleValue());
        assertEquals(32.0, ((Number) global.getAttributeValue("a_child_age_total")).doubleValue());
        assertEquals(Boolean.TRUE, ann.getAttributeValue("b_minor"));
        assertEquals(Boolean.FALSE, bob.getAttributeValue("b_minor"));

        // a change of a base value is followed by the next think
        global.setAttributeValue("a_income", 900.0);
        // After the income drops to 900, the second think recomputes b_eligible from the new base
        // value.
        session.think();
        assertEquals(Boolean.FALSE, global.getAttributeValue("b_eligible"));
    }

    @Test
    public void relationshipRuleInfersTheTargetsItsConditionHoldsFor() throws Exception
    {
        // Adds a_minor_count, a relationship rule concluding minors for children with c_age below
        // 18, and a count over minors. It also declares the minors relationship before the main
        // rules block, and that last replace needs the exact two-space indentation to match.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"a_minor_count\" type=\"number\"/>")
            .replace("</rules>",
                "<conclude-rel relationship-id=\"minors\" source=\"global\" source-scope-id=\"g\" target-scope-id=\"c\">"
                + "<condition><less-than><attribute attr-id=\"c_age\"/><number-value>18</number-value></less-than></condition></conclude-rel>"
                + "<conclude entity-id=\"global\" attr-id=\"a_minor_count\"><value><instance-count>"
                + "<relationship relationship-id=\"minors\" target-entity-id=\"child\"/></instance-count></value></conclude></rules>")
            .replace("  <rules module=\"main\">",
                "  <relationship relationship-id=\"minors\" reverse-relationship-id=\"minor_of\" source=\"global\" target=\"child\" type=\"ManyToMany\"/>\n  <rules module=\"main\">");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity child = rb.getEntity("child");
        // Ages 3, 30 and 12: only 3 and 12 are under 18, giving two targets and a count of 2.
        for (double age : new double[] {3.0, 30.0, 12.0})
        {
            EntityInstance c = session.createEntityInstance(child, global);
            child.getAttribute("c_age").setValue(c, age);
        }
        global.markContainmentComplete(true, child);
        session.think();

        Relationship minors = global.getEntity().getRelationship("minors");
        // isKnown checks that the relationship was concluded, not merely left without targets.
        assertTrue(minors.isKnown(global));
        assertEquals(2, minors.getKnownTargets(global).size());
        assertEquals(2.0, ((Number) global.getAttributeValue("a_minor_count")).doubleValue());
    }

    @Test
    public void instanceValueIsUncertainWhenTwoInstancesQualify() throws Exception
    {
        // Adds t_minor_name, the c_name of a child for whom b_minor holds.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"t_minor_name\" type=\"text\"/>")
            .replace("</rules>",
                "<conclude entity-id=\"global\" attr-id=\"t_minor_name\"><value><instance-value-if>"
                + "<relationship relationship-id=\"children\" target-entity-id=\"child\"/><attribute attr-id=\"c_name\"/>"
                + "<attribute attr-id=\"b_minor\"/></instance-value-if></value></conclude></rules>");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity child = rb.getEntity("child");
        // two minors, and between them a child of unknown age
        for (Double age : new Double[] {3.0, null, 12.0})
        {
            EntityInstance c = session.createEntityInstance(child, global);
            // String concatenation prints the null age as "null", so the three names stay
            // distinct.
            child.getAttribute("c_name").setValue(c, "child of " + age);
            if (age != null)
                child.getAttribute("c_age").setValue(c, age);
        }
        global.markContainmentComplete(true, child);
        session.think();
        // Two children qualify, so no single name can be picked and the value is the shared
        // Uncertain instance.
        assertSame(Uncertain.INSTANCE, global.getAttributeValue("t_minor_name"));
    }

    @Test
    public void instanceRuleCreatesAndRemovesInferredInstances() throws Exception
    {
        // Adds a pet entity and its containment relationship pets, inserted before the children
        // relationship. It also adds an instance rule that creates a pet named Rex while a_income
        // exceeds 1000, and a count of pets.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"a_pet_count\" type=\"number\"/>")
            .replace("  <relationship relationship-id=\"children\"",
                "  <entity name=\"pet\" identifying-attribute-name=\"p_name\"><attribute name=\"p_name\" type=\"text\"/></entity>\n"
                + "  <relationship relationship-id=\"pets\" reverse-relationship-id=\"owner\" source=\"global\" target=\"pet\" type=\"OneToMany\" is-containment=\"true\"/>\n"
                + "  <relationship relationship-id=\"children\"")
            .replace("</rules>",
                "<conclude-instance relationship-id=\"pets\" source=\"global\"><condition><greater-than><attribute attr-id=\"a_income\"/>"
                + "<number-value>1000</number-value></greater-than></condition><identity><string-value>Rex</string-value></identity></conclude-instance>"
                + "<conclude entity-id=\"global\" attr-id=\"a_pet_count\"><value><instance-count>"
                + "<relationship relationship-id=\"pets\" target-entity-id=\"pet\"/></instance-count></value></conclude></rules>");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        Entity pet = rb.getEntity("pet");

        // 1500 exceeds 1000, so this think creates Rex.
        global.setAttributeValue("a_income", 1500.0);
        session.think();
        assertEquals(1, session.getEntityInstances(pet).size());
        assertEquals("Rex", session.getEntityInstances(pet).get(0).getAttributeValue("p_name"));
        assertEquals(1.0, ((Number) global.getAttributeValue("a_pet_count")).doubleValue());

        // 900 is not above 1000, so the next think removes the inferred pet and the count drops to
        // 0.
        global.setAttributeValue("a_income", 900.0);
        session.think();
        assertTrue(session.getEntityInstances(pet).isEmpty());
        assertEquals(0.0, ((Number) global.getAttributeValue("a_pet_count")).doubleValue());
    }

    @Test
    public void datePartsAreTakenFromTheDay() throws Exception
    {
        // Adds year, month and day-difference conclusions over d_birth, and a date built from
        // 2024, 2 and 29.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"a_birth_year\" type=\"number\"/>"
                + "<attribute name=\"a_birth_month\" type=\"number\"/><attribute name=\"a_days_to_2000\" type=\"number\"/>"
                + "<attribute name=\"d_made\" type=\"date\"/>")
            .replace("</rules>",
                "<conclude entity-id=\"global\" attr-id=\"a_birth_year\"><value><extract-year><attribute attr-id=\"d_birth\"/></extract-year></value></conclude>"
                + "<conclude entity-id=\"global\" attr-id=\"a_birth_month\"><value><extract-month><attribute attr-id=\"d_birth\"/></extract-month></value></conclude>"
                + "<conclude entity-id=\"global\" attr-id=\"a_days_to_2000\"><value><day-difference><attribute attr-id=\"d_birth\"/>"
                + "<date-value>2000-01-01</date-value></day-difference></value></conclude>"
                + "<conclude entity-id=\"global\" attr-id=\"d_made\"><value><make-date><number-value>2024</number-value>"
                + "<number-value>2</number-value><number-value>29</number-value></make-date></value></conclude></rules>");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        Session session = new Session(rb, "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        global.setAttributeValue("d_birth", YearMonthDay.fromString("1999-12-01"));
        session.think();
        assertEquals(1999.0, ((Number) global.getAttributeValue("a_birth_year")).doubleValue());
        assertEquals(12.0, ((Number) global.getAttributeValue("a_birth_month")).doubleValue());
        // From 1 December 1999 to 1 January 2000 are the 31 days of December.
        assertEquals(31.0, ((Number) global.getAttributeValue("a_days_to_2000")).doubleValue());
        // 29 February exists because 2024 is a leap year.
        assertEquals(YearMonthDay.fromString("2024-02-29"), global.getAttributeValue("d_made"));
    }

    @Test
    public void aDayAndATimeOfDayMakeADateTime() throws Exception
    {
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"dt_party\" type=\"datetime\"/>")
            .replace("</rules>",
                "<conclude entity-id=\"global\" attr-id=\"dt_party\"><value><concatenate-datetime><attribute attr-id=\"d_birth\"/>"
                + "<time-of-day-value>10:30:00</time-of-day-value></concatenate-datetime></value></conclude></rules>");
        Session session = new Session(RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml)), "en-US");
        session.getGlobalEntityInstance().setAttributeValue("d_birth", YearMonthDay.fromString("1999-12-01"));
        session.think();
        // The expected value is GMT midnight of the day plus 10 h 30 min, which is 630 minutes
        // times 60000 ms, or 37,800,000 ms.
        long expected = YearMonthDay.fromString("1999-12-01").toGMTDate().getTime() + (10 * 60 + 30) * 60000L;
        assertEquals(new java.util.Date(expected), session.getGlobalEntityInstance().getAttributeValue("dt_party"));
    }

    @Test
    public void anOrderRuleOnTwoAttributesIsAddedOnceAndRanks() throws Exception
    {
        // Declares the order by_age after the b_minor attribute, plus one order rule that ranks
        // children by c_age ascending, then by c_name descending.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"b_minor\" type=\"boolean\"/>", "<attribute name=\"b_minor\" type=\"boolean\"/><order name=\"by_age\"/>")
            .replace("</rules>", "<order-conclude order-id=\"by_age\" entity-id=\"child\"><attribute attr-id=\"c_age\"/>"
                + "<attribute attr-id=\"c_name\" sort=\"descending\"/></order-conclude></rules>");
        Rulebase rb = RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml));
        // A single order rule over two attributes adds exactly one rule to the base model's count.
        assertEquals(EngineTestModel.load().getRuleCount() + 1, rb.getRuleCount());
        Session session = new Session(rb, "en-US");
        Entity child = rb.getEntity("child");
        // The older child is created first, so it is the ranking, not creation order, that puts
        // age 3 first.
        for (double age : new double[] {30.0, 3.0})
            child.getAttribute("c_age").setValue(session.createEntityInstance(child, session.getGlobalEntityInstance()), age);
        session.think();
        RankedEntityInstance first = (RankedEntityInstance) session.getOrders().getOrder((LocalOrder) child.getOrder("by_age")).get(0);
        assertEquals(3.0, ((Number) first.getEntityInstance().getAttributeValue("c_age")).doubleValue());
    }

    @Test
    public void temporalFunctionsTakeADayValue() throws Exception
    {
        // Adds one attribute per temporal function and a conclusion for each. Most are built with
        // day, so the function takes d_birth as its first argument.
        String xml = EngineTestModel.read("rulebase.xml")
            .replace("<attribute name=\"a_bonus\" type=\"number\"/>",
                "<attribute name=\"a_bonus\" type=\"number\"/><attribute name=\"b_born\" type=\"boolean\"/>"
                + "<attribute name=\"a_age\" type=\"number\"/><attribute name=\"a_days\" type=\"number\"/>"
                + "<attribute name=\"d_ys\" type=\"date\"/><attribute name=\"d_nd\" type=\"date\"/><attribute name=\"d_mon\" type=\"date\"/>"
                + "<attribute name=\"d_when\" type=\"date\"/><attribute name=\"a_wd\" type=\"number\"/><attribute name=\"a_sel\" type=\"number\"/>"
                + "<attribute name=\"b_mid\" type=\"boolean\"/><attribute name=\"b_wd\" type=\"boolean\"/><attribute name=\"b_at\" type=\"boolean\"/>")
            .replace("</rules>",
                "<conclude entity-id=\"global\" attr-id=\"b_born\"><value><temporal-after><attribute attr-id=\"d_birth\"/></temporal-after></value></conclude>"
                + "<conclude entity-id=\"global\" attr-id=\"a_age\"><value><temporal-years-since><attribute attr-id=\"d_birth\"/>"
                + "<date-value>2002-01-01</date-value></temporal-years-since></value></conclude>"
                + "<conclude entity-id=\"global\" attr-id=\"a_days\"><value><interval-daily-sum><attribute attr-id=\"d_birth\"/>"
                + "<date-value>2000-01-01</date-value><number-value>1</number-value></interval-daily-sum></value></conclude>"
                + day("d_ys", "<year-start>%s</year-start>") + day("d_nd", "<next-date>%s<number-value>1</number-value><number-value>3</number-value></next-date>")
                + day("d_mon", "<next-day-of-the-week>%s<string-value>Monday</string-value></next-day-of-the-week>")
                + day("d_when", "<when-next>%s<attribute attr-id=\"b_born\"/></when-next>") + day("b_at", "<value-at>%s<attribute attr-id=\"b_born\"/></value-at>")
                + day("a_wd", "<weekday-count>%s<date-value>2000-01-01</date-value></weekday-count>")
                + day("b_wd", "<temporal-is-weekday>%s<date-value>2000-01-01</date-value></temporal-is-weekday>")
                + day("b_mid", "<temporal-once-per-month>%s<date-value>2000-03-01</date-value><number-value>15</number-value></temporal-once-per-month>")
                + day("a_sel", "<temporal-from-start-date><relationship relationship-id=\"children\" target-entity-id=\"child\"/>"
                + "<date-value>1999-12-01</date-value><attribute attr-id=\"c_age\"/></temporal-from-start-date>") + "</rules>");
        Session session = new Session(RulebaseLoader.loadRulebase(EngineTestModel.zip("rulebase.xml", xml)), "en-US");
        EntityInstance global = session.getGlobalEntityInstance();
        // The birth day is 1999-12-01, a Wednesday, and one child aged 7 gives
        // temporal-from-start-date its value.
        global.setAttributeValue("d_birth", YearMonthDay.fromString("1999-12-01"));
        Entity child = session.getRulebase().getEntity("child");
        child.getAttribute("c_age").setValue(session.createEntityInstance(child, global), 7.0);
        global.markContainmentComplete(true, child);
        session.think();
        // False up to and including the birth day, then true from the next day on.
        assertEquals(new TemporalValue(false, YearMonthDay.fromString("1999-12-02"), true), global.getAttributeValue("b_born"));
        TemporalValue age = (TemporalValue) global.getAttributeValue("a_age");
        // Steps from 1 to 2 on the anniversary, 2001-12-01.
        assertEquals(1.0, ((Number) age.valueAtDate(YearMonthDay.fromString("2001-11-30"))).doubleValue());
        assertEquals(2.0, ((Number) age.valueAtDate(YearMonthDay.fromString("2001-12-01"))).doubleValue());
        // One per day over the 31 days of December 1999.
        assertEquals(31.0, ((Number) global.getAttributeValue("a_days")).doubleValue());
        assertEquals(YearMonthDay.fromString("1999-01-01"), global.getAttributeValue("d_ys"));
        // The next 1 March after the birth day is 2000-03-01.
        assertEquals(YearMonthDay.fromString("2000-03-01"), global.getAttributeValue("d_nd"));
        // The next Monday after Wednesday 1 December is 6 December.
        assertEquals(YearMonthDay.fromString("1999-12-06"), global.getAttributeValue("d_mon"));
        // The first day on which b_born is true, matching its change in b_born.
        assertEquals(YearMonthDay.fromString("1999-12-02"), global.getAttributeValue("d_when"));
        // On the birth day itself, b_born is still false.
        assertEquals(Boolean.FALSE, global.getAttributeValue("b_at"));
        // December 1999 has 23 weekdays: Wednesday to Friday of the first week, plus four full
        // weeks of five.
        assertEquals(23.0, ((Number) global.getAttributeValue("a_wd")).doubleValue());
        // 4 December 1999 is a Saturday.
        assertEquals(Boolean.FALSE, ((TemporalValue) global.getAttributeValue("b_wd")).valueAtDate(YearMonthDay.fromString("1999-12-04")));
        assertEquals(Boolean.TRUE, ((TemporalValue) global.getAttributeValue("b_mid")).valueAtDate(YearMonthDay.fromString("1999-12-15")));
        // The only child's age, 7, at the start date 1999-12-01.
        assertEquals(7.0, ((Number) ((TemporalValue) global.getAttributeValue("a_sel")).valueAtDate(YearMonthDay.fromString("1999-12-01"))).doubleValue());
    }

    /** A global conclusion of the given value, where %s stands for d_birth. */
    private static String day(String attr, String function)
    {
        // String.format fills the single %s with a d_birth reference, so any other % in function
        // would be read as a format specifier.
        return "<conclude entity-id=\"global\" attr-id=\"" + attr + "\"><value>" + String.format(function, "<attribute attr-id=\"d_birth\"/>") + "</value></conclude>";
    }
}
