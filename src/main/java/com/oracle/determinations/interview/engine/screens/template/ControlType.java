/*
 * A fixed set of control kinds, each an instance with a name and two flags: whether it edits an
 * attribute and whether it holds other controls. The constructor is private, so the constants
 * below are the only instances and two types can be compared with ==. valueOf turns a name back
 * into its constant.
 */
package com.oracle.determinations.interview.engine.screens.template;

public final class ControlType {

    /**
     * Of the types below, eight are attribute controls (Statement, Date, DateTime, TimeOfDay,
     * Number, Currency, Text, Explanation) and four are containers (Entity, RelationshipContainer,
     * EntityGroup, Container). None is both, and the rest are neither.
     */
    public static final ControlType ENTITY = new ControlType("Entity", false, true);
    public static final ControlType STATEMENT = new ControlType("Statement", true, false);
    public static final ControlType DATE = new ControlType("Date", true, false);
    public static final ControlType DATETIME = new ControlType("DateTime", true, false);
    public static final ControlType TIME_OF_DAY = new ControlType("TimeOfDay", true, false);
    public static final ControlType NUMBER = new ControlType("Number", true, false);
    public static final ControlType CURRENCY = new ControlType("Currency", true, false);
    public static final ControlType TEXT = new ControlType("Text", true, false);
    public static final ControlType LABEL = new ControlType("Label", false, false);
    public static final ControlType GOAL = new ControlType("Goal", false, false);
    public static final ControlType DOCUMENT = new ControlType("Document", false, false);
    public static final ControlType RELATIONSHIP_CONTAINER = new ControlType("RelationshipContainer", false, true);
    public static final ControlType REFERENCE_RELATIONSHIP = new ControlType("ReferenceRelationship", false, false);
    /** The name later releases give the entity (containment) collect control: the same constant as ENTITY. */
    public static final ControlType ENTITY_COLLECT = ENTITY;
    /** A container over all instances of its context entity, optionally filtered. */
    public static final ControlType ENTITY_GROUP = new ControlType("EntityGroup", false, true);
    /** Uploads files into an upload group of an entity instance. */
    public static final ControlType ATTACHMENT = new ControlType("Attachment", false, false);
    /** Collects a signature image for an entity instance. */
    public static final ControlType SIGNATURE = new ControlType("Signature", false, false);
    /** Shows an image. */
    public static final ControlType IMAGE = new ControlType("Image", false, false);
    /** A captcha to complete. */
    public static final ControlType CAPTCHA = new ControlType("Captcha", false, false);
    /** Lays out controls of one entity instance together. */
    public static final ControlType CONTAINER = new ControlType("Container", false, true);
    /** Explains an attribute's value by its decision report. */
    public static final ControlType EXPLANATION = new ControlType("Explanation", true, false);

    private static final long serialVersionUID = -6550774243588381589L;
    /**
     * The name that getName returns and that valueOf matches, case-sensitively.
     */
    private final String m_Value;

    /**
     * Set once by the constructor; for example, NUMBER has the attribute flag true and the
     * container flag false.
     */
    private final transient boolean m_AttributeControl;
    private final transient boolean m_ContainerControl;

    private ControlType(String value, boolean attribute, boolean container) {
        this.m_Value = value;
        this.m_AttributeControl = attribute;
        this.m_ContainerControl = container;
    }

    public String getName() {
        return m_Value;
    }

    public boolean isAttributeControl() {
        return m_AttributeControl;
    }

    public boolean isContainerControl() {
        return m_ContainerControl;
    }

    @Override
    public String toString() {
        // For example, NUMBER prints as ControlType {Number}.
        return "ControlType {"+m_Value+'}';
    }

    /**
     * Compares the name against each constant in turn with String.equals. A null argument
     * therefore throws NullPointerException, and a name with different case or spacing falls
     * through to the exception. For example, valueOf("DateTime") returns DATETIME.
     */
    public static ControlType valueOf(String stringVal) {
        if (stringVal.equals(ENTITY.m_Value)) {
            return ENTITY;
        } else if (stringVal.equals(STATEMENT.m_Value)) {
            return STATEMENT;
        } else if (stringVal.equals(DATE.m_Value)) {
            return DATE;
        } else if (stringVal.equals(DATETIME.m_Value)) {
            return DATETIME;
        } else if (stringVal.equals(TIME_OF_DAY.m_Value)) {
            return TIME_OF_DAY;
        } else if (stringVal.equals(NUMBER.m_Value)) {
            return NUMBER;
        } else if (stringVal.equals(CURRENCY.m_Value)) {
            return CURRENCY;
        } else if (stringVal.equals(TEXT.m_Value)) {
            return TEXT;
        } else if (stringVal.equals(LABEL.m_Value)) {
            return LABEL;
        } else if (stringVal.equals(GOAL.m_Value)) {
            return GOAL;
        } else if (stringVal.equals(RELATIONSHIP_CONTAINER.m_Value)) {
            return RELATIONSHIP_CONTAINER;
        } else if (stringVal.equals(REFERENCE_RELATIONSHIP.m_Value)) {
            return REFERENCE_RELATIONSHIP;
        } else if (stringVal.equals(DOCUMENT.m_Value)) {
            return DOCUMENT;
        } else if (stringVal.equals("EntityCollect")) {
            return ENTITY_COLLECT;
        } else if (stringVal.equals(ENTITY_GROUP.m_Value)) {
            return ENTITY_GROUP;
        } else if (stringVal.equals(ATTACHMENT.m_Value)) {
            return ATTACHMENT;
        } else if (stringVal.equals(SIGNATURE.m_Value)) {
            return SIGNATURE;
        } else if (stringVal.equals(IMAGE.m_Value)) {
            return IMAGE;
        } else if (stringVal.equals(CAPTCHA.m_Value)) {
            return CAPTCHA;
        } else if (stringVal.equals(CONTAINER.m_Value)) {
            return CONTAINER;
        } else if (stringVal.equals(EXPLANATION.m_Value)) {
            return EXPLANATION;
        }
        // Reached for any name not listed above, so adding a constant also needs a branch here.
        throw new IllegalArgumentException("unrecognised control type: " + stringVal);
    }
    

}
