/*
 * Holds the element and attribute names used when reading and writing rulebase XML in this package
 * as string constants, in groups for root elements, metadata elements, property elements,
 * sentence-text elements and attributes.
 */
package com.oracle.determinations.engine.local.modules;

final class XmlConstants {

    /** the various top level elements that are used */
    public static final String STXTRootEl = "sentence-text";
    public static final String RBCoreRootEl = "rulebase";
    public static final String MetaDataRootEl = "rulebase-metadata";
    public static final String XFaceRootEl = "root";
    public static final String ESXRootEl = "interactive-components";
    
    /** the metadata elements that are used */
    public static final String AttrEl = "attribute";
    public static final String EntEl = "entity";
    public static final String EntitiesEl = "entities";
    public static final String RelationshipsEl = "relationships";
    public static final String RelEl = "relationship";
    public static final String RulesEl = "rules";
    public static final String ConcludeEl = "conclude";
    public static final String TblConcludeEl = "table-conclude";
    public static final String ConcludeInstEl = "conclude-instance";
    public static final String TblConclueInstEl = "table-conclude-instance";
    public static final String ExistsInEl = "exists-in";
    public static final String ConclueRelEl = "conclude-rel";
    public static final String ScopeForEl = "scope-for";
    public static final String SelectEl = "select";
    public static final String EventEl = "event";

    /** the property elements */
    public static final String PropsListEl = "properties-list";
    public static final String PropEl = "property";
    
    /** the various stxt elements */
    public static final String PositiveEl = "positive";
    /**
     * PositiveEl through TextEl are the names whose inner text
     * VirtualRulebaseStxtWriter.reWriteTokens rewrites as substitution text; a new name added here
     * is not rewritten unless that check also lists it.
     */
    public static final String NegativeEl = "negative";
    public static final String QuestionEl = "question";
    public static final String UncertainEl = "uncertain";
    public static final String UnknownEl = "unknown";
    public static final String TextEl = "text";
    /**
     * Each event-text element copied into a virtual rulebase's sentence text keeps only its key
     * attribute and inner text.
     */
    public static final String EventTxtEl = "event-text";
    
    /** various attributes that are used */
    public static final String RefAttr = "ref";
    public static final String PubNameAttr = "public-name";
    public static final String PubIdAttr = "public-id";
    public static final String RevPubIdAttr = "reverse-public-id";
    /**
     * Includes the xml prefix, so it names the standard xml:lang attribute rather than a plain
     * local name.
     */
    public static final String LangAttr = "xml:lang";
    /**
     * attr-id and entity are overwritten on each copied attribute text element with the virtual
     * model's attribute and entity names.
     */
    public static final String AttrIdAttr = "attr-id";
    /**
     * Holds the same string as EntEl; that constant is used as an element name and this one as an
     * attribute name.
     */
    public static final String EntAttr = "entity";
    public static final String VersionAttr = "product-version";
    public static final String RegionAttr = "region";
    public static final String GenderRefAttr = "gender-ref";
    public static final String GenderDefaultAttr = "gender-default";
    public static final String ModuleAttr = "module";
    public static final String NameAttr = "name";
    /**
     * Holds the same string as TextEl, which names an element rather than an attribute.
     */
    public static final String TextAttr = "text";
    public static final String IdAttrAttr = "identifying-attribute-name";
    /**
     * Set on copied forward relationship text to the relationship's model name and on reverse text
     * to its reverse model name.
     */
    public static final String RelIdAttr = "relationship-id";
    public static final String RelTextAttr = "relationship-text";
    public static final String RevRelIdAttr = "reverse-relationship-id";
    public static final String RevTextAttr = "reverse-text";
    public static final String SourceAttr = "source";
    public static final String TargetAttr = "target";
    public static final String TypeAttr = "type";
    public static final String ContainmentAttr = "is-containment";
    public static final String ContainmentRelAttr = "containment-relationship-id";
    public static final String ContainmentEntAttr = "containment-parent-id";
    public static final String ImportedAttr = "imported";
    public static final String ComputedAttr = "is-computed";
    public static final String BaseAttr = "is-base";
    public static final String ScopeEntIdAttr = "scope-entity-id";
    public static final String EntIdAttr = "entity-id";
    public static final String TargetEntIdAttr = "target-entity-id";
    /**
     * Read from each source event-text element and written unchanged onto its copy.
     */
    public static final String KeyAttr = "key";
    public static final String InvisibleAttr = "invisible";
    public static final String InvisibleTrueAttr = "invisible-if-true";
    public static final String InvisibleFalseAttr = "invisible-if-false";
    public static final String InvisibleCertainAttr = "invisible-if-certain";
    public static final String InvisibleUncertainAttr = "invisible-if-uncertain";
    public static final String InvisibleUnknownAttr = "invisible-if-unknown";
    public static final String InvisibleKnownAttr = "invisible-if-known";
    public static final String SilentAttr = "silent";
    public static final String SilentTrueAttr = "silent-if-true";
    public static final String SilentFalseAttr = "silent-if-false";
    public static final String SilentCertainAttr = "silent-if-certain";
    public static final String SilentUncertainAttr = "silent-if-uncertain";
    public static final String SilentUnknownAttr = "silent-if-unknown";
    public static final String SilentKnownAttr = "silent-if-known";
    
    /**
     * Private, so the class can't be instantiated and only supplies its static constants.
     */
    private XmlConstants()
    {
    }
}
