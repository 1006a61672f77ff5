/*
 * Reads rulebase XML through a StAX event reader and builds a Rulebase of entities, attributes,
 * relationships and rules whose conditions and values are expression trees. The public loadFromXml
 * and loadRulebase entry points create a reader, give a fresh loader its custom function map and
 * call load. load checks the document element and version, then hands each top-level entity,
 * relationship and rules element to its parser. Rule parsers create the rule and an EntityContext,
 * and parseRuleElement recursively turns each nested element into an Expression, pushing and
 * popping context nodes as it enters relationship and scope elements. After parsing, load checks
 * the entity hierarchy and relationship pairs, adds rules for externally loaded entities, orders
 * the rules and sets the containment model.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.engine.exceptions.UnsupportedRulebaseVersionException;
import com.oracle.determinations.engine.eval.Expression;
import com.oracle.determinations.engine.eval.ExpressionAddSubtract;
import com.oracle.determinations.engine.eval.ExpressionAttributeRef;
import com.oracle.determinations.engine.eval.ExpressionBinaryMinMax;
import com.oracle.determinations.engine.eval.ExpressionCastToDate;
import com.oracle.determinations.engine.eval.ExpressionCastToDateTime;
import com.oracle.determinations.engine.eval.ExpressionCastToNumber;
import com.oracle.determinations.engine.eval.ExpressionCastToTimeOfDay;
import com.oracle.determinations.engine.eval.ExpressionConcatenate;
import com.oracle.determinations.engine.eval.ExpressionContains;
import com.oracle.determinations.engine.eval.ExpressionCurrentDate;
import com.oracle.determinations.engine.eval.ExpressionCurrentTime;
import com.oracle.determinations.engine.eval.ExpressionCustomFunction;
import com.oracle.determinations.engine.eval.ExpressionDateConstant;
import com.oracle.determinations.engine.eval.ExpressionDateDifference;
import com.oracle.determinations.engine.eval.ExpressionDateNumeric;
import com.oracle.determinations.engine.eval.ExpressionDateTimeConstant;
import com.oracle.determinations.engine.eval.ExpressionDivMod;
import com.oracle.determinations.engine.eval.ExpressionEndsWith;
import com.oracle.determinations.engine.eval.ExpressionExtractDate;
import com.oracle.determinations.engine.eval.ExpressionInstanceCount;
import com.oracle.determinations.engine.eval.ExpressionInstanceDistinctValue;
import com.oracle.determinations.engine.eval.ExpressionInstanceMinMax;
import com.oracle.determinations.engine.eval.ExpressionInstanceSelect;
import com.oracle.determinations.engine.eval.ExpressionInstanceSum;
import com.oracle.determinations.engine.eval.ExpressionIntervalAverage;
import com.oracle.determinations.engine.eval.ExpressionIntervalCountDistinct;
import com.oracle.determinations.engine.eval.ExpressionIntervalMinMax;
import com.oracle.determinations.engine.eval.ExpressionIntervalSum;
import com.oracle.determinations.engine.eval.ExpressionIsNumber;
import com.oracle.determinations.engine.eval.ExpressionLength;
import com.oracle.determinations.engine.eval.ExpressionMakeDate;
import com.oracle.determinations.engine.eval.ExpressionMakeDateTime;
import com.oracle.determinations.engine.eval.ExpressionMarker;
import com.oracle.determinations.engine.eval.ExpressionMultiply;
import com.oracle.determinations.engine.eval.ExpressionNextDate;
import com.oracle.determinations.engine.eval.ExpressionNextDoW;
import com.oracle.determinations.engine.eval.ExpressionNumberConstant;
import com.oracle.determinations.engine.eval.ExpressionPower;
import com.oracle.determinations.engine.eval.ExpressionRoundTrunc;
import com.oracle.determinations.engine.eval.ExpressionScopeSelect;
import com.oracle.determinations.engine.eval.ExpressionStartsWith;
import com.oracle.determinations.engine.eval.ExpressionSubstring;
import com.oracle.determinations.engine.eval.ExpressionTemporalAge;
import com.oracle.determinations.engine.eval.ExpressionTemporalConsecutiveDays;
import com.oracle.determinations.engine.eval.ExpressionTemporalIsWeekday;
import com.oracle.determinations.engine.eval.ExpressionTemporalOncePerMonth;
import com.oracle.determinations.engine.eval.ExpressionTemporalSelect;
import com.oracle.determinations.engine.eval.ExpressionTextConstant;
import com.oracle.determinations.engine.eval.ExpressionTimeOfDayConstant;
import com.oracle.determinations.engine.eval.ExpressionUnaryDate;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumeric;
import com.oracle.determinations.engine.eval.ExpressionUnaryNumericCurrency;
import com.oracle.determinations.engine.eval.ExpressionUncertain;
import com.oracle.determinations.engine.eval.ExpressionValueAt;
import com.oracle.determinations.engine.eval.ExpressionWeekdayCount;
import com.oracle.determinations.engine.eval.ExpressionWhen;
import com.oracle.determinations.engine.eval.PremiseAndOr;
import com.oracle.determinations.engine.eval.PremiseCertain;
import com.oracle.determinations.engine.eval.PremiseCompareDate;
import com.oracle.determinations.engine.eval.PremiseCompareNumeric;
import com.oracle.determinations.engine.eval.PremiseCompareText;
import com.oracle.determinations.engine.eval.PremiseConstant;
import com.oracle.determinations.engine.eval.PremiseEqualityText;
import com.oracle.determinations.engine.eval.PremiseExistsInScope;
import com.oracle.determinations.engine.eval.PremiseInstanceEquals;
import com.oracle.determinations.engine.eval.PremiseIntervalConditionTest;
import com.oracle.determinations.engine.eval.PremiseKnown;
import com.oracle.determinations.engine.eval.PremiseNot;
import com.oracle.determinations.engine.eval.PremiseQuantify;
import com.oracle.determinations.engine.eval.PremiseTemporalCompare;
import com.oracle.determinations.engine.eval.PremiseUncertain;
import com.oracle.determinations.engine.eval.PremiseUnknown;
import com.oracle.determinations.engine.eval.RelationshipRef;
import com.oracle.determinations.engine.eval.TemporalCompareType;
import com.oracle.determinations.engine.util.HaleyDateFormat;
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

/**
 * Provides XML deserialization functionality to Rulebase.
 */
public final class RulebaseCoreLoader
{
    /**
     * XML attribute names read from rulebase elements. Each QName is built from a bare local name
     * with no namespace URI, so getAttributeByName matches only attributes that are not in a
     * namespace.
     */
    private static final QName QNAME_NAME = QName.valueOf("name");
    private static final QName QNAME_SOURCE = QName.valueOf("source");
    private static final QName QNAME_TARGET = QName.valueOf("target");
    private static final QName QNAME_TYPE = QName.valueOf("type");
    private static final QName QNAME_IS_CONDITION = QName.valueOf("condition");
    /**
     * display-unformatted and display-seconds are presence flags: only whether the attribute
     * exists is tested, so any value, even "false", turns the setting on.
     */
    private static final QName QNAME_DISPLAY_UNFORMATTED = QName.valueOf("display-unformatted");
    private static final QName QNAME_DISPLAY_SECONDS = QName.valueOf("display-seconds");
    /**
     * gender-ref names another attribute of the same entity, resolved after all of the entity's
     * attributes are read; gender-default is the gender text given to GenderType.getGender.
     */
    private static final QName QNAME_GENDER_REF = QName.valueOf("gender-ref");
    private static final QName QNAME_GENDER_DEFAULT = QName.valueOf("gender-default");
    private static final QName QNAME_ATTRIBUTE_ID = QName.valueOf("attr-id");
    private static final QName QNAME_ENTITY_ID = QName.valueOf("entity-id");
    private static final QName QNAME_RELATIONSHIP_ID = QName.valueOf("relationship-id");
    private static final QName QNAME_REVERSE_RELATIONSHIP_ID = QName.valueOf("reverse-relationship-id");
    /**
     * is-containment turns on containment only for the exact value "true"; an absent attribute or
     * any other value leaves the relationship non-containing.
     */
    private static final QName QNAME_CONTAINMENT_RELATIONSHIP = QName.valueOf("is-containment");
    private static final QName QNAME_TARGET_ENTITY_ID = QName.valueOf("target-entity-id");
    private static final QName QNAME_RETURN_TYPE = QName.valueOf("return-type");
    private static final QName QNAME_ACTION = QName.valueOf("action");
    private static final QName QNAME_TEXT = QName.valueOf("text");
    private static final QName QNAME_IDENTIFYING_ATTRIBUTE_NAME = QName.valueOf("identifying-attribute-name");
    private static final QName QNAME_MODULE = QName.valueOf("module");
    private static final QName QNAME_RELATIONSHIP_TEXT = QName.valueOf("relationship-text");
    private static final QName QNAME_REVERSE_RELATIONSHIP_TEXT = QName.valueOf("reverse-relationship-text");
    /**
     * heuristic marks a conclude or table-conclude rule as heuristic only for the exact value
     * "true".
     */
    private static final QName QNAME_HEURISTIC = QName.valueOf("heuristic");
    /**
     * The silent and invisible names below are presence flags wherever they are read; their values
     * are never inspected, and which combinations are honoured differs between attributes,
     * relationships and references.
     */
    private static final QName QNAME_SILENT = QName.valueOf("silent");
    private static final QName QNAME_SILENT_IF_TRUE = QName.valueOf("silent-if-true");
    private static final QName QNAME_SILENT_IF_FALSE = QName.valueOf("silent-if-false");
    private static final QName QNAME_SILENT_IF_CERTAIN = QName.valueOf("silent-if-certain");
    private static final QName QNAME_SILENT_IF_UNCERTAIN = QName.valueOf("silent-if-uncertain");
    private static final QName QNAME_SILENT_IF_UNKNOWN = QName.valueOf("silent-if-unknown");
    private static final QName QNAME_SILENT_IF_KNOWN = QName.valueOf("silent-if-known");
    private static final QName QNAME_INVISIBLE = QName.valueOf("invisible");
    private static final QName QNAME_INVISIBLE_IF_TRUE = QName.valueOf("invisible-if-true");
    private static final QName QNAME_INVISIBLE_IF_FALSE = QName.valueOf("invisible-if-false");
    private static final QName QNAME_INVISIBLE_IF_CERTAIN = QName.valueOf("invisible-if-certain");
    private static final QName QNAME_INVISIBLE_IF_UNCERTAIN = QName.valueOf("invisible-if-uncertain");
    private static final QName QNAME_INVISIBLE_IF_UNKNOWN = QName.valueOf("invisible-if-unknown");
    private static final QName QNAME_INVISIBLE_IF_KNOWN = QName.valueOf("invisible-if-known");
    /**
     * scope-id names the instances reached by a quantifying element, so nested scope-ref and
     * scope-for elements can look that id up in the context.
     */
    private static final QName QNAME_SCOPE_ID = QName.valueOf("scope-id");
    private static final QName QNAME_SCOPE_REF = QName.valueOf("scope-ref");
    /**
     * Holds the XML attribute scope-entity-id, read by exists-in elements to name the entity a
     * relationship starts from when it starts at the scope.
     */
    private static final QName QNAME_SOURCE_ENTITY_ID = QName.valueOf("scope-entity-id");
    /**
     * Holds scope-is-source; only the exact value "true" makes an exists-in relationship start at
     * the scope entity.
     */
    private static final QName QNAME_SOURCE_IS_SCOPE_REF = QName.valueOf("scope-is-source");
    private static final QName QNAME_SOURCE_SCOPE_ID = QName.valueOf("source-scope-id");
    private static final QName QNAME_TARGET_SCOPE_ID = QName.valueOf("target-scope-id");
    /**
     * sort on an order attribute; only "descending" selects descending order.
     */
    private static final QName QNAME_SORT = QName.valueOf("sort");
    private static final QName QNAME_ORDER_ID = QName.valueOf("order-id");
    private static final QName QNAME_ID = QName.valueOf("id");
    private static final QName QNAME_REGION = QName.valueOf("region");
    /**
     * product-version must have four dot-separated parts, of which only the first two are compared
     * with the engine's version.
     */
    private static final QName QNAME_PRODUCT_VERSION = QName.valueOf("product-version");
    private static final QName QNAME_TIMEZONE = QName.valueOf("timezone");
    private static final QName QNAME_ENUMERATION = QName.valueOf("enumeration");
    private static final QName QNAME_ENUM_FILTER = QName.valueOf("enum-filter");
    /**
     * public-name defaults to true and only "false" clears it; seedable defaults to false and only
     * "true" sets it.
     */
    private static final QName QNAME_PUBLIC_NAME = QName.valueOf("public-name");
    private static final QName QNAME_SEEDABLE = QName.valueOf("seedable");
    /**
     * can-load-externally enables external loading of an entity only for the exact value "true".
     */
    private static final QName QNAME_CAN_LOAD_EXTERNALLY = QName.valueOf("can-load-externally");
    /**
     * max-files, file-prefix and extensions configure an upload-group element inside an entity.
     */
    private static final QName QNAME_MAX_FILES = QName.valueOf("max-files");
    private static final QName QNAME_FILE_PREFIX = QName.valueOf("file-prefix");
    private static final QName QNAME_EXTENSIONS = QName.valueOf("extensions");

    /**
     * Parses one rulebase document from the reader and returns the finished Rulebase. It reads
     * m_CustomFunctions, so setCustomFunctions must have been called on this loader first, as
     * loadRulebase does. The reader is closed once the document's top-level children have all been
     * parsed.
     */
    private Rulebase load(XMLEventReader reader) throws XMLStreamException
    {
        // Determine what kind of XML is being parsed
        XMLEvent firstEvent = reader.peek();
        // A reader may report the start-document event before any element, so it is skipped only
        // when present, leaving the next start tag as the document element.
        if(firstEvent.isStartDocument())
        {
            // nextEvent consumes the event that peek only looked at.
            reader.nextEvent(); // Advance past the document event
        }
        StAXUtilities.consumeByteOrderMark(reader);
        // Read the document element 'rulebase'
        StartElement rulebaseElement = StAXUtilities.nextStartTag(reader);
        // Only the local part is compared, so a namespace on the rulebase element is accepted; any
        // other document element stops the load before anything is built.
        if(!rulebaseElement.getName().getLocalPart().equals("rulebase"))
        {
            throw new RulebaseLoadException("The source does not contain rulebase XML");
        }

        // An absent product-version is read as the empty string; the value must split on dots into
        // exactly four parts before the major and minor parts are compared.
        String[] version = StringUtils.split(XMLUtilities.getAttributeValue(rulebaseElement, QNAME_PRODUCT_VERSION, ""), ".");
        if(version.length != 4) {
            // A malformed version stops the load before any Rulebase object is created.
            throw new RulebaseLoadException("Rulebase contains invalid product version.");
        }
        
        // Only policy models of this release (major.minor) are supported; older ones go through
        // the RulebaseUpgrader first.
        if(version[0].equals(Version.VERSION_MAJOR) && version[1].equals(Version.VERSION_MINOR)) {
	       // Region and timezone are optional; an absent region is stored as null, and an absent
	       // timezone leaves the rulebase's own time zone untouched.
	       String region = XMLUtilities.getAttributeValue(rulebaseElement, QNAME_REGION, null);
	        
	        // The Rulebase is created only after the document element and version have passed
	        // their checks.
	        Rulebase rulebase = new Rulebase();
	        rulebase.setRegion(region);
	        String timezone = XMLUtilities.getAttributeValue(rulebaseElement, QNAME_TIMEZONE, null);
	        if (timezone != null) {
	            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an
	            // unrecognised timezone value does not fail the load.
	            rulebase.setTimeZone(java.util.TimeZone.getTimeZone(timezone));
	        }

            // Every declaration in the loader's map is registered on the rulebase before any child
            // element is read, so they are already present while rules are parsed. The map must
            // not be null, since its values are iterated here.
            Iterator customFunctionIter = m_CustomFunctions.values().iterator();
            while(customFunctionIter.hasNext())
            {
                rulebase.addCustomFunction((CustomFunctionDeclaration)customFunctionIter.next());
            }
	       // Parse the rulebase XML
	        for(XMLEvent event = reader.nextTag(); event.isStartElement(); event = reader.nextTag())
	        {
	            // nextTag skips whitespace, comments and processing instructions and returns the
	            // next start or end tag; the loop stops at the rulebase end tag, so each child
	            // parser must leave the reader just after its own element's end tag.
	            StartElement element = event.asStartElement();
	            String elementName = element.getName().getLocalPart();
	            // Children are handled in document order, and the relationship and rule parsers
	            // look entities up and fail when they are missing, so an entity must be declared
	            // before anything that names it.
	            if ("entity".equals(elementName))
	            {
	                parseEntity(reader, rulebase, element);
	            }
	            else if("relationship".equals(elementName))
	            {
	                parseRelationship(reader, rulebase, element);
	            }
	            else if("rules".equals(elementName))
	            {
	                // The optional module attribute becomes the module id of every rule inside
	                // this rules element, and is null when absent.
	                Attribute moduleAttr = element.getAttributeByName(QNAME_MODULE);
	                String module = moduleAttr == null ? null : moduleAttr.getValue();
	                parseRules(reader, rulebase, module);
	            }
	            else
	            {
	                // loadRulebase catches this XMLStreamException and rethrows it as
	                // RulebaseLoadException.
	                throw new XMLStreamException("Unexpected element encountered when parsing rulebase " + elementName);
	            }
	        }
	
	        // The reader is closed once the rulebase end tag is reached; the steps below work only
	        // on the built rulebase.
	        reader.close();
	
	        // These checks run after the whole document is read, so they see every entity,
	        // relationship and rule whatever order they were declared in. verifyEntityHierarchy
	        // throws IllegalStateException, which loadRulebase does not catch, while the other two
	        // throw XMLStreamException, which it wraps.
	        verifyEntityHierarchy(rulebase);
	        verifyRelationshipPairs(rulebase);
	        verifyInferedRelationships(rulebase);
	
	        // The instances of an entity loaded externally come from the session's external
	        // entity handler, through a rule that proves the entity's containment relationship.
	        for (Entity e : rulebase.getEntities())
	        {
	            // Each entity marked can-load-externally gets one ExternalEntityInstanceRule with
	            // an empty expression array, added before orderRules so it is ordered together
	            // with the parsed rules.
	            if (e.canLoadExternally())
	            {
	                rulebase.addRule(new ExternalEntityInstanceRule(e, new Expression[0]));
	            }
	        }
	
	        // Ordering runs once, after every rule, including the external-instance rules just
	        // added, is in the rulebase.
	        rulebase.orderRules();
	
	        // The containment model is built last, from the finished and ordered rulebase.
	        rulebase.setContainmentModel(new ContainmentModel(rulebase));
	
	        return rulebase;
        } else {
  	        // The exception receives the supported major.minor and the full product-version text
  	        // from the document, read again here with the same empty-string default.
  	        throw new UnsupportedRulebaseVersionException(Version.VERSION_MAJOR + "." + Version.VERSION_MINOR,
  	                XMLUtilities.getAttributeValue(rulebaseElement, QNAME_PRODUCT_VERSION, ""));
        }
    }

    /**
     * Reads one entity element with its attribute, upload-group and order children into the
     * rulebase and leaves the reader after the entity's end tag. An entity named "global" reuses
     * the rulebase's existing global entity rather than adding one, so a global element adds its
     * attributes to that entity.
     */
    private static void parseEntity(XMLEventReader reader, Rulebase rulebase, StartElement entity) throws XMLStreamException
    {
        // The name attribute must be present, since getValue is called directly on the lookup
        // result; text and identifying-attribute-name are optional and become null when absent.
        String name = entity.getAttributeByName(QNAME_NAME).getValue();
        Attribute textAttr = entity.getAttributeByName(QNAME_TEXT);
        String textValue = textAttr != null ? textAttr.getValue() : null;
        Attribute identifyingAttributeTextAttr = entity.getAttributeByName(QNAME_IDENTIFYING_ATTRIBUTE_NAME);
        String identifyingAttributeName = identifyingAttributeTextAttr != null ? identifyingAttributeTextAttr.getValue() : null;

        // Maps each attribute's name to the name in its gender-ref. It is filled while reading
        // attributes and applied after the loop, so a gender-ref may name an attribute declared
        // later in the same entity; a repeated attribute name keeps only its last gender-ref.
        Map genderFixups = new HashMap();

        Entity currentEntity;
        // The name check is exact and case-sensitive; "Global" would be added as an ordinary
        // entity.
        if("global".equals(name))
        {
            currentEntity = rulebase.getGlobalEntity();
        }
        else
        {
            currentEntity = rulebase.addEntity(name);
        }
        if(textValue != null)
        {
            // Text is set only when the attribute was given, so an entity without it keeps
            // whatever text it had, which matters for the reused global entity.
            currentEntity.setText(textValue);
        }
        // Only the exact value "true" enables external loading; absent or any other value gives
        // false, which load later uses to decide on adding an ExternalEntityInstanceRule.
        currentEntity.setLoadExternally("true".equals(XMLUtilities.getAttributeValue(entity, QNAME_CAN_LOAD_EXTERNALLY, "false")));
        for(XMLEvent event = reader.nextTag(); event.isStartElement(); event = reader.nextTag())
        {
            // Each child is an XML element; the variable name attribute refers to the element, not
            // to an engine attribute.
            StartElement attribute = event.asStartElement();
            String elemName = attribute.getName().getLocalPart();
            if ("attribute".equals(elemName))
            {
                String attrName = attribute.getAttributeByName(QNAME_NAME).getValue();
                String attrType = attribute.getAttributeByName(QNAME_TYPE).getValue();
                // name and type are required; AttributeType.fromString turns the type text into
                // the byte type code passed to addAttribute.
                com.oracle.determinations.engine.Attribute attr = Rulebase.addAttribute(currentEntity, attrName, AttributeType.fromString(attrType));

                Attribute genderAttr = attribute.getAttributeByName(QNAME_GENDER_REF);
                Attribute genderDefault = attribute.getAttributeByName(QNAME_GENDER_DEFAULT);

                if(attribute.getAttributeByName(QNAME_DISPLAY_UNFORMATTED) != null)
                {
                    attr.setDisplayUnformatted(true);
                }

                if(attribute.getAttributeByName(QNAME_DISPLAY_SECONDS) != null)
                {
                    attr.setDisplaySeconds(true);
                }

                // Without gender-default the attribute gets the GENERIC gender; the handler set
                // just below stays in place unless a gender-ref is resolved after the loop.
                GenderType genderType;
                if(genderDefault == null)
                {
                    genderType = GenderType.GENERIC;
                }
                else
                {
                    genderType = GenderType.getGender(genderDefault.getValue());
                }
                attr.setGenderHandler(GenderHandler.getDefaultGenderHandler(genderType));
                // The default gender handler is replaced below, once all attributes are read,
                // if a gender-ref attribute names another attribute of this entity.
                if(genderAttr != null)
                {
                    genderFixups.put(attrName, genderAttr.getValue());
                }

                // One reference expression is shared by every silent and invisible premise built
                // for this attribute.
                Expression attributeRef = new ExpressionAttributeRef(attr);
                // Premises are collected in a fixed order: unknown, uncertain, then either certain
                // or the true/false pair. For example silent-if-certain with silent-if-true yields
                // only certain(a), because the true and false flags are read only when certain is
                // absent.
                List silentExpressions = new ArrayList(4);

                if (attribute.getAttributeByName(QNAME_SILENT) != null)
                {
                    silentExpressions.add(PremiseConstant.TRUE_VALUE);
                }
                // if silent unconditionally, then ignore any silent-if attributes
                else
                {
                    if (attribute.getAttributeByName(QNAME_SILENT_IF_UNKNOWN) != null)
                    {
                        silentExpressions.add(new PremiseUnknown(attributeRef));
                    }
                    if (attribute.getAttributeByName(QNAME_SILENT_IF_UNCERTAIN) != null)
                    {
                        silentExpressions.add(new PremiseUncertain(attributeRef));
                    }
                    if (attribute.getAttributeByName(QNAME_SILENT_IF_CERTAIN) != null)
                    {
                        silentExpressions.add(new PremiseCertain(attributeRef));
                    }
                    // if silent-if-certain, then ignore any silent-if attributes dependent on the value of the attribute
                    // since if the attribute is certain then its value is known.
                    else
                    {
                        if (attribute.getAttributeByName(QNAME_SILENT_IF_TRUE) != null)
                        {
                            silentExpressions.add((attributeRef));
                        }
                        if (attribute.getAttributeByName(QNAME_SILENT_IF_FALSE) != null)
                        {
                            silentExpressions.add(new PremiseNot(attributeRef));
                        }
                    }
                }
                // When no silent flag is present the count is zero, silentExpr stays null and the
                // attribute's silent expression is never set.
                Expression silentExpr;
                int expressionCount = silentExpressions.size();
                // Several silent conditions are combined with or, and any one of them makes the
                // attribute silent. For example,
                // silent-if-unknown together with silent-if-false gives or(unknown(a), not(a)).
                if (expressionCount > 1)
                {
                    Expression[] expressions = new Expression[expressionCount];
                    silentExpressions.toArray(expressions);
                    silentExpr = new PremiseAndOr(PremiseAndOr.OR, expressions);
                }
                else if (expressionCount == 1)
                {
                    silentExpr = (Expression)silentExpressions.get(0);
                }
                else
                {
                    silentExpr = null;
                }

                // Built the same way as the silent list, from the invisible flags. For example
                // invisible together with invisible-if-false gives just the constant true, because
                // the unconditional flag suppresses every conditional one.
                List invisibleExpressions = new ArrayList(4);

                if (attribute.getAttributeByName(QNAME_INVISIBLE) != null)
                {
                    invisibleExpressions.add(PremiseConstant.TRUE_VALUE);
                }
                // if invisible unconditionally, then ignore any invisible-if attributes
                else
                {
                    if (attribute.getAttributeByName(QNAME_INVISIBLE_IF_UNKNOWN) != null)
                    {
                        invisibleExpressions.add(new PremiseUnknown(attributeRef));
                    }
                    if (attribute.getAttributeByName(QNAME_INVISIBLE_IF_UNCERTAIN) != null)
                    {
                        invisibleExpressions.add(new PremiseUncertain(attributeRef));
                    }
                    if (attribute.getAttributeByName(QNAME_INVISIBLE_IF_CERTAIN) != null)
                    {
                        invisibleExpressions.add(new PremiseCertain(attributeRef));
                    }
                    // if invisible-if-certain, then ignore any invisible-if attributes dependent on the value of the attribute
                    // since if the attribute is certain then its value is known.
                    else
                    {
                        if (attribute.getAttributeByName(QNAME_INVISIBLE_IF_TRUE) != null)
                        {
                            invisibleExpressions.add(attributeRef);
                        }
                        if (attribute.getAttributeByName(QNAME_INVISIBLE_IF_FALSE) != null)
                        {
                            invisibleExpressions.add(new PremiseNot(attributeRef));
                        }
                    }
                }
                Expression invisibleExpr;
                expressionCount = invisibleExpressions.size();
                if (expressionCount > 1)
                {
                    Expression[] expressions = new Expression[expressionCount];
                    invisibleExpressions.toArray(expressions);
                    invisibleExpr = new PremiseAndOr(PremiseAndOr.OR, expressions);
                }
                else if (expressionCount == 1)
                {
                    invisibleExpr = (Expression)invisibleExpressions.get(0);
                }
                else
                {
                    invisibleExpr = null;
                }

                // Each setter is called only when at least one matching flag was present.
                if(silentExpr != null)
                {
                    attr.setSilentExpression(silentExpr);
                }
                if(invisibleExpr != null)
                {
                    attr.setInvisibleExpression(invisibleExpr);
                }

                // A name in identifying-attribute-name that matches no attribute leaves the entity
                // without an identifying attribute, and conclude-instance and
                // table-conclude-instance rules whose relationship targets this entity then fail
                // to load.
                if(attrName.equals(identifyingAttributeName))
                {
                    currentEntity.setIdentifyingAttribute(attr);
                }
                // The enumeration id is stored as text; nothing here checks that it names
                // anything.
                Attribute enumAttr = attribute.getAttributeByName(QNAME_ENUMERATION);
                if (enumAttr != null)
                {
                    attr.setEnumerationId(enumAttr.getValue());
                }
                Attribute enumFilterAttr = attribute.getAttributeByName(QNAME_ENUM_FILTER);
                if (enumFilterAttr != null)
                {
                    // The filter attribute is declared before the filtered one, in the same entity
                    // or in the global entity.
                    String filterName = enumFilterAttr.getValue();
                    // The filter attribute is looked up at this point, so it must already have
                    // been read; the current entity is searched first, so a local attribute
                    // shadows a global attribute of the same name.
                    com.oracle.determinations.engine.Attribute filterAttr = currentEntity.getAttribute(filterName);
                    if (filterAttr == null) {filterAttr = rulebase.getGlobalEntity().getAttribute(filterName);}
                    if (filterAttr == null)
                    {
                        throw new IllegalArgumentException("Unknown enumeration filter attribute " + filterName + " for " + attrName);
                    }
                    attr.setEnumFilterAttribute(filterAttr);
                }
                // public-name defaults to true and only "false" clears it; seedable is the
                // opposite, false unless exactly "true".
                attr.setPublicName(!"false".equals(XMLUtilities.getAttributeValue(attribute, QNAME_PUBLIC_NAME, "true")));
                attr.setSeedableByQueryParameter("true".equals(XMLUtilities.getAttributeValue(attribute, QNAME_SEEDABLE, "false")));
                // Consumes the attribute element's end tag, so the loop's next nextTag returns the
                // following sibling or the entity's end tag.
                StAXUtilities.nextEndTag(reader);
            }
            else if ("upload-group".equals(elemName))
            {
                // <upload-group name max-files file-prefix extensions="pdf,png"/>
                java.util.HashSet<String> extensions = new java.util.HashSet<String>();
                // Extensions are split on commas, trimmed and lowercased, and empty items are
                // dropped; for example " PDF, png,," gives the set {pdf, png}, and an absent
                // attribute gives an empty set.
                String extList = XMLUtilities.getAttributeValue(attribute, QNAME_EXTENSIONS, "");
                for (String ext : extList.split(","))
                {
                    if (ext.trim().length() > 0) {extensions.add(ext.trim().toLowerCase());}
                }
                // name is required, max-files defaults to 0 and must be an integer, and
                // file-prefix is null when absent. A bad max-files throws NumberFormatException,
                // an IllegalArgumentException, which loadRulebase wraps into
                // RulebaseLoadException.
                currentEntity.addUploadGroup(attribute.getAttributeByName(QNAME_NAME).getValue(),
                    Integer.parseInt(XMLUtilities.getAttributeValue(attribute, QNAME_MAX_FILES, "0")),
                    XMLUtilities.getAttributeValue(attribute, QNAME_FILE_PREFIX, null), extensions);
                StAXUtilities.nextEndTag(reader);
            }
            else if ("order".equals(elemName))
            {
                String orderName = attribute.getAttributeByName(QNAME_NAME).getValue();
                // The order is registered by name only; its sort attributes come later from an
                // order-conclude rule.
                Rulebase.addOrder(currentEntity, orderName);

                StAXUtilities.nextEndTag(reader);
            }
            else
            {
                // Any child other than attribute, upload-group or order stops the load;
                // MessageFormat puts the element name in place of {0}.
                throw new IllegalArgumentException(MessageFormat.format("Unexpected element {0} inside entity element", elemName));
            }
        }
        // Runs after every child of the entity is read, so both names in each fixup are looked up
        // among all of the entity's local attributes.
        if(!genderFixups.isEmpty())
        {
            // Insert any further gender handlers
            for(Iterator iGender = genderFixups.entrySet().iterator(); iGender.hasNext();)
            {
                Map.Entry entry = (Map.Entry)iGender.next();
                String attrName = (String)entry.getKey();
                String genderAttrName = (String)entry.getValue();
                com.oracle.determinations.engine.Attribute attr = currentEntity.getLocalAttribute(attrName);
                com.oracle.determinations.engine.Attribute genderAttr = currentEntity.getLocalAttribute(genderAttrName);
                // A gender-ref that names no local attribute is ignored, and the attribute keeps
                // the default handler built from gender-default.
                if(genderAttr != null)
                {
                    // The new handler is given the attribute's default gender together with the
                    // referenced attribute, replacing the default-only handler.
                    GenderHandler handler = new GenderHandler(attr.getDefaultGender(), genderAttr);
                    attr.setGenderHandler(handler);
                }
            }
        }
    }

    /**
     * Reads one relationship element, adds the forward relationship to the rulebase with its
     * reverse id and text, and applies the same silent and invisible flags to both directions. The
     * element has no children that are read; the method only moves past its end tag.
     */
    private static void parseRelationship(XMLEventReader reader, Rulebase rulebase, StartElement element) throws XMLStreamException
    {
        // relationship-id, source, target and type are required; reverse-relationship-id is
        // optional in the XML lookup, but an absent or empty value is rejected below.
        String id = element.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        Attribute reverseAttr = element.getAttributeByName(QNAME_REVERSE_RELATIONSHIP_ID);
        String source = element.getAttributeByName(QNAME_SOURCE).getValue();
        String target = element.getAttributeByName(QNAME_TARGET).getValue();
        String type = element.getAttributeByName(QNAME_TYPE).getValue();
        Attribute textAttr = element.getAttributeByName(QNAME_RELATIONSHIP_TEXT);
        String text = textAttr != null ? textAttr.getValue() : null;
        Attribute reverseTextAttr = element.getAttributeByName(QNAME_REVERSE_RELATIONSHIP_TEXT);
        String reverseText = reverseTextAttr != null ? reverseTextAttr.getValue() : null;
        Attribute isContainmentAttribute = element.getAttributeByName(QNAME_CONTAINMENT_RELATIONSHIP);
        // An empty id is rejected as well as a missing one.
        if(   id == null || id.length() == 0)
        {
            throw new IllegalArgumentException("No id for relationship");
        }

        // Containment is false unless is-containment is present with the exact value "true".
        boolean isContainment = false;
        if(isContainmentAttribute != null)
        {
            isContainment = "true".equals(isContainmentAttribute.getValue());
        }

        String reverseId = null;
        if(reverseAttr != null)
        {
            reverseId = reverseAttr.getValue();
        }
        if(reverseId == null || reverseId.length() == 0)
        {
            throw new IllegalArgumentException("No reverse id for relationship " + id);
        }

        // Both entities must have been declared by earlier entity elements; an unknown name fails
        // here.
        Entity sourceEntity = rulebase.getEntity(source);
        Entity targetEntity = rulebase.getEntity(target);
        if(sourceEntity == null)
        {
            throw new IllegalArgumentException("Null Entity name in relationship " + id);
        }
        if(targetEntity == null)
        {
            throw new IllegalArgumentException("Null Entity name in relationship " + id);
        }
        // A target entity can be contained through only one relationship, so a second
        // is-containment relationship into the same target fails, and each entity ends with at
        // most one containing relationship.
        if(isContainment)
        {
            if(targetEntity.getContainingRelationship() != null)
            {
                throw new IllegalArgumentException("Multiple containment relationships defined for entity " + target);
            }
        }

        // The type text must match one of the four names exactly, case included; for example
        // "oneToMany" is rejected.
        RelationshipType relType;
        if("OneToOne".equals(type))
        {
            relType = RelationshipType.ONE_TO_ONE;
        }
        else if("ManyToOne".equals(type))
        {
            relType = RelationshipType.MANY_TO_ONE;
        }
        else if("OneToMany".equals(type))
        {
            relType = RelationshipType.ONE_TO_MANY;
        }
        else if("ManyToMany".equals(type))
        {
            relType = RelationshipType.MANY_TO_MANY;
        }
        else
        {
            throw new IllegalArgumentException("Unknown relationship type: " + type + " for relationship " + id);
        }
        // The call is given both id/text pairs and the containment flag; the reverse direction is
        // reached afterwards through getSymmetricRelationship.
        Relationship forward = rulebase.addRelationship(sourceEntity, targetEntity, relType, text, id, reverseText, reverseId, isContainment);

        // For containment, the target records the forward relationship as its containing one and
        // the source gains the target as a child; verifyEntityHierarchy later requires a
        // containing relationship and a parent on every non-global entity.
        if(isContainment)
        {
            targetEntity.setContainingRelationship(forward);
            sourceEntity.addChildEntity(targetEntity);
        }

        // Both directions read the same XML flags, but each call builds its own RelationshipRef,
        // so the premises on each direction refer to that direction.
        parseSilentInvisibleRel(element, forward);

        Relationship backward = forward.getSymmetricRelationship();
        parseSilentInvisibleRel(element, backward);

        // Consumes the relationship element's end tag so the caller's nextTag moves to the next
        // top-level element.
        StAXUtilities.nextEndTag(reader);
    }

    /**
     * Sets a relationship's silent and invisible premises from flags on its element. Unlike
     * attributes, only one flag is used per kind, chosen by precedence: the unconditional flag,
     * then the if-unknown flag, then the if-known flag; for example silent-if-unknown with
     * silent-if-known gives just unknown(r). When none is present the relationship is left
     * unchanged.
     */
    private static void parseSilentInvisibleRel(StartElement element, Relationship relationship)
    {
        Expression silentExpr;
        Expression invisibleExpr;

        // One reference object is shared by the silent and invisible premises built here.
        Expression attributeRef = new RelationshipRef(relationship);

        if (element.getAttributeByName(QNAME_SILENT) != null)
        {
            silentExpr = PremiseConstant.TRUE_VALUE;
        }
        else if (element.getAttributeByName(QNAME_SILENT_IF_UNKNOWN) != null)
        {
            silentExpr = new PremiseUnknown(attributeRef);
        }
        else if (element.getAttributeByName(QNAME_SILENT_IF_KNOWN) != null)
        {
            silentExpr = new PremiseKnown(attributeRef);
        }
        else
        {
            silentExpr = null;
        }

        // The invisible flags follow the same precedence as the silent ones, independently of
        // them.
        if (element.getAttributeByName(QNAME_INVISIBLE) != null)
        {
            invisibleExpr = PremiseConstant.TRUE_VALUE;
        }
        else if (element.getAttributeByName(QNAME_INVISIBLE_IF_UNKNOWN) != null)
        {
            invisibleExpr = new PremiseUnknown(attributeRef);
        }
        else if (element.getAttributeByName(QNAME_INVISIBLE_IF_KNOWN) != null)
        {
            invisibleExpr = new PremiseKnown(attributeRef);
        }
        else
        {
            invisibleExpr = null;
        }

        if(silentExpr != null)
        {
            relationship.setSilentExpression(silentExpr);
        }
        if(invisibleExpr != null)
        {
            relationship.setInvisibleExpression(invisibleExpr);
        }

    }

    /**
     * Dispatches each child of a rules element to the parser for its kind, passing the module id
     * so every created rule records it. Each parser returns with the reader after its element's
     * end tag, so nextTag here reaches the next rule or the rules end tag, which ends the loop.
     */
    private void parseRules(XMLEventReader reader, Rulebase rulebase, String module) throws XMLStreamException
    {
        for (XMLEvent event = reader.nextTag(); event.isStartElement(); event = reader.nextTag())
        {
            StartElement ruleElement = event.asStartElement();
            String name = ruleElement.getName().getLocalPart();
            if ("conclude".equals(name))
            {
                parseConclude(reader, rulebase, ruleElement, module);
            }
            else if ("table-conclude".equals(name))
            {
                parseTableConclude(reader, rulebase, ruleElement, module);
            }
            else if ("event".equals(name))
            {
                parseEvent(reader, rulebase, ruleElement, module);
            }
            else if (("conclude-rel").equals(name))
            {
                parseConcludeRel(reader, rulebase, ruleElement, module);
            }
            else if (("conclude-instance").equals(name))
            {
                parseConcludeInstance(reader, rulebase, ruleElement, module);
            }
            else if (("table-conclude-instance").equals(name))
            {
                parseTableConcludeInstance(reader, rulebase, ruleElement, module);
            }
            else if (("order-conclude").equals(name))
            {
                parseOrderConclude(reader, rulebase, ruleElement, module);
            }
            else
            {
                // An unknown rule element stops the whole load; nothing after it in the rules
                // element is read.
                throw new XMLStreamException("Unexpected element encountered when parsing rules " + name);
            }
        }
    }

    /**
     * Builds an OrderRule for an order declared by an order element on the named entity, and marks
     * each attribute child as a sort key with its direction. order-id and entity-id are required,
     * and the order found is cast to LocalOrder.
     */
    private void parseOrderConclude(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String orderName = ruleElement.getAttributeByName(QNAME_ORDER_ID).getValue();
        String entityName = ruleElement.getAttributeByName(QNAME_ENTITY_ID).getValue();
        Entity currEntity = rulebase.getEntity(entityName);
        if(currEntity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        LocalOrder currOrder = (LocalOrder)currEntity.getOrder(orderName);
        if (currOrder == null)
        {
            throw new IllegalArgumentException("Unknown order " + orderName + " on entity " + entityName);
        }
        OrderRule rule = new OrderRule(currOrder);
        rule.setModuleID(module);
        // The first nextTag moves from the order-conclude start tag to its first child or its end
        // tag; with no children the rule is added with no sort keys.
        XMLEvent event = reader.nextTag();
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            if ("attribute".equals(elementName))
            {
               // The attribute is looked up only among the entity's local attributes.
               String attrName = elem.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();

               Attribute sortAttr = elem.getAttributeByName(QNAME_SORT);
               boolean descOrder = false;
               com.oracle.determinations.engine.Attribute attr = currEntity.getLocalAttribute(attrName);
               // Only sort="descending" gives descending order; an absent attribute or any other
               // value is ascending.
               if (sortAttr != null)
               {
                  descOrder = "descending".equals(sortAttr.getValue());
               }

               // Boolean attributes cannot be sort keys; the check runs before the attribute is
               // marked, so the rule never holds one.
               if(attr.getValueType() == AttributeType.BOOLEAN) throw new XMLStreamException("Ordering cannot be performed on boolean attributes");
               // Keys are marked in document order, which is the order the rule receives them.
               rule.markUsedAttribute(attr, descOrder);

               // Each attribute child's end tag is consumed so the loop's nextTag sees the next
               // key or the order-conclude end tag.
               StAXUtilities.nextEndTag(reader);
            }
            else
            {
               throw new XMLStreamException("Unexpected element encountered when parsing order rule " + elementName);
            }

        }
        // The rule is added even when no attribute child was given.
        rulebase.addRule(rule);
    }

    /**
     * Builds a RelationshipRule that concludes a relationship from a condition. relationship-id,
     * source, source-scope-id and target-scope-id are all required here, unlike the optional scope
     * ids of other rule kinds.
     */
    private void parseConcludeRel(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String relationshipId = ruleElement.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        String sourceEntityName = ruleElement.getAttributeByName(QNAME_SOURCE).getValue();
        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        if(sourceEntity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + sourceEntityName);
        }
        // The relationship is found by id on the source entity, so it must be one that starts
        // there.
        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if (relationship == null)
        {
            throw new IllegalArgumentException("Unknown relationship " + relationshipId + " on entity " + sourceEntityName);
        }
        RelationshipRule rule = new RelationshipRule(relationship);
        rule.setModuleID(module);

        String sourceScopeId = ruleElement.getAttributeByName(QNAME_SOURCE_SCOPE_ID).getValue();
        String targetScopeId = ruleElement.getAttributeByName(QNAME_TARGET_SCOPE_ID).getValue();
        rule.setSourceScopeId(sourceScopeId);
        rule.setTargetScopeId(targetScopeId);

        // The context starts at the source entity under the source scope id, then steps along the
        // relationship and takes the target scope id, so the condition is parsed after that step
        // with both scope ids on the context's stack for scope-ref and scope-for lookups.
        EntityContext ctx = new EntityContext(sourceEntity);
        ctx.setCurrentScopeId(sourceScopeId);
        ctx.addNode(relationship);
        ctx.setCurrentScopeId(targetScopeId);


        XMLEvent event = reader.nextTag();
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            // With several condition children the last one replaces the earlier ones; with none,
            // this method sets no condition on the rule.
            if ("condition".equals(elementName))
            {
                Expression condition = parseRuleElement(reader, rule, ctx);
                rule.setCondition(condition);
                StAXUtilities.nextEndTag(reader);
            }
            else
            {
                // Only condition children are allowed; any other child stops the load.
                throw new XMLStreamException("Unexpected element encountered when parsing relationship rule " + elementName);
            }
        }
        // The rule is added after its end tag has been reached by the loop's final nextTag.
        rulebase.addRule(rule);
    }

    /**
     * Builds an EntityInstanceRule with a single option, made of one identity expression and one
     * condition, for a relationship starting at the source entity. The relationship's target
     * entity must have an identifying attribute, set through identifying-attribute-name when that
     * entity was read.
     */
    private void parseConcludeInstance(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String relationshipId = ruleElement.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        String sourceEntityName = ruleElement.getAttributeByName(QNAME_SOURCE).getValue();
        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        if(sourceEntity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + sourceEntityName);
        }
        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if (relationship == null)
        {
            throw new IllegalArgumentException("Unknown relationship " + relationshipId + " on entity " + sourceEntityName);
        }
        com.oracle.determinations.engine.Attribute identifyingAttribute = relationship.getTargetEntity().getIdentifyingAttribute();
        if(identifyingAttribute == null)
        {
            throw new IllegalArgumentException("No identifying attribute for target entity " + relationship.getTargetEntity().getName());
        }
        EntityInstanceRule rule = new EntityInstanceRule(relationship);
        rule.setModuleID(module);
        EntityContext ctx = new EntityContext(sourceEntity);
        // source-scope-id is optional; when present it is recorded on the rule and becomes the
        // scope id of the context's starting node.
        if(ruleElement.getAttributeByName(QNAME_SOURCE_SCOPE_ID) != null)
        {
            String scopeId = ruleElement.getAttributeByName(QNAME_SOURCE_SCOPE_ID).getValue();
            rule.setScopeId(scopeId);
            ctx.setCurrentScopeId(scopeId);
        }
        // Both stay null until their element is read; a later child of the same kind replaces an
        // earlier one.
        Expression conditionExpr = null, identityExpr = null;
        XMLEvent event = reader.nextTag();
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            if ("condition".equals(elementName))
            {
                conditionExpr = parseRuleElement(reader, rule, ctx);
            }
            else if ("identity".equals(elementName))
            {
                identityExpr = parseRuleElement(reader, rule, ctx);
            }
            else
            {
                throw new XMLStreamException("Unexpected element encountered when parsing entity instance rule " + elementName);
            }
            // Each child's end tag is consumed after its expression so the loop's nextTag sees the
            // next child or the conclude-instance end tag.
            StAXUtilities.nextEndTag(reader);
        }
        // A missing condition is replaced by the true constant; a missing identity is passed on as
        // null.
        if(conditionExpr == null)
        {
            conditionExpr = PremiseConstant.TRUE_VALUE;
        }
        rule.addOption(new EntityInstanceRuleOption(identityExpr, conditionExpr));

        rulebase.addRule(rule);
    }

    /**
     * Works like parseConcludeInstance but builds one option per row element, in document order,
     * all sharing one rule and one context. Only row children are accepted.
     */
    private void parseTableConcludeInstance(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String relationshipId = ruleElement.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        String sourceEntityName = ruleElement.getAttributeByName(QNAME_SOURCE).getValue();
        Entity sourceEntity = rulebase.getEntity(sourceEntityName);
        if(sourceEntity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + sourceEntityName);
        }

        Relationship relationship = sourceEntity.getRelationship(relationshipId);
        if (relationship == null)
        {
            throw new IllegalArgumentException("Unknown relationship " + relationshipId + " on entity " + sourceEntityName);
        }
        com.oracle.determinations.engine.Attribute identifyingAttribute = relationship.getTargetEntity().getIdentifyingAttribute();
        if(identifyingAttribute == null)
        {
            throw new IllegalArgumentException("No identifying attribute for target entity " + relationship.getTargetEntity().getName());
        }
        EntityInstanceRule rule = new EntityInstanceRule(relationship);
        rule.setModuleID(module);
        EntityContext ctx = new EntityContext(sourceEntity);
        if(ruleElement.getAttributeByName(QNAME_SOURCE_SCOPE_ID) != null)
        {
            String scopeId = ruleElement.getAttributeByName(QNAME_SOURCE_SCOPE_ID).getValue();
            rule.setScopeId(scopeId);
            ctx.setCurrentScopeId(scopeId);
        }

        XMLEvent event = reader.nextTag();
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            if("row".equals(elementName)){
                Expression conditionExpr = null, identityExpr = null;
                // The inner loop reuses event, so when it ends event holds the row's end tag.
                for(event = reader.nextTag(); event.isStartElement(); event = reader.nextTag())
                {
                    elem = event.asStartElement();
                    elementName = elem.getName().getLocalPart();
                    if ("condition".equals(elementName))
                    {
                        conditionExpr = parseRuleElement(reader, rule, ctx);
                    }
                    else if ("identity".equals(elementName))
                    {
                        identityExpr = parseRuleElement(reader, rule, ctx);
                    }
                    else
                    {
                        throw new XMLStreamException("Unexpected element encountered when parsing entity instance rule " + elementName);
                    }
                    StAXUtilities.nextEndTag(reader);
                }
                // Each row defaults to the true constant separately; an identity that is absent in
                // a row is passed as null.
                if(conditionExpr == null)
                {
                    conditionExpr = PremiseConstant.TRUE_VALUE;
                }
                EntityInstanceRuleOption option = new EntityInstanceRuleOption(identityExpr, conditionExpr);
                rule.addOption(option);
            }
            // After a row, event is that row's end tag and the check passes; any other child
            // leaves event at its start tag, so it fails here and the load stops.
            if (!event.isEndElement())
            {
                throw new IllegalArgumentException("Expected end element in table entity instance conclusion");
            }
        }
        // With no rows the rule is added with no options.
        rulebase.addRule(rule);
    }

    /**
     * Builds a RuleSimpleValue that concludes one attribute from a condition, a value and an
     * optional otherwise expression. It is also called for conclude elements nested inside an
     * expression, where the nested element's own attributes and children define a separate rule
     * parsed in a fresh context.
     */
    private void parseConclude(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String attrName = ruleElement.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();
        String entityName = ruleElement.getAttributeByName(QNAME_ENTITY_ID).getValue();
        Attribute heuristicAttr = ruleElement.getAttributeByName(QNAME_HEURISTIC);
        // The rule is heuristic only when heuristic is exactly "true".
        boolean heuristicRule = heuristicAttr != null && "true".equals(heuristicAttr.getValue());
        Entity entity = rulebase.getEntity(entityName);
        if(entity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        // Only the entity's local attributes are searched, so entity-id must name the entity that
        // declares the attribute.
        com.oracle.determinations.engine.Attribute concludeAttr = entity.getLocalAttribute(attrName);
        if (concludeAttr == null)
        {
            throw new IllegalArgumentException("Unknown attribute " + attrName);
        }

        // This check runs before the rule is built, so a rejected conclusion adds nothing to the
        // rulebase.
        if(concludeAttr.hasInfluencingRule())
        {
            throw new IllegalArgumentException("The attribute " + attrName + " already has a proving rule, cannot add a new rule.");
        }
        RuleSimpleValue rule = new RuleSimpleValue(concludeAttr);
        rule.setHeuristicRule(heuristicRule);
        rule.setModuleID(module);
        // The context starts at the concluding entity, with the rule's scope id when scope-id is
        // given.
        EntityContext ctx = new EntityContext(entity);
        if(ruleElement.getAttributeByName(QNAME_SCOPE_ID) != null)
        {
            String scopeId = ruleElement.getAttributeByName(QNAME_SCOPE_ID).getValue();
            rule.setScopeId(scopeId);
            ctx.setCurrentScopeId(scopeId);
        }
        XMLEvent event = reader.nextTag();
        boolean conditionFound = false;
        // Only condition, value and otherwise children are parsed; for any other child the loop
        // still consumes an end tag.
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            if ("condition".equals(elementName))
            {
                Expression condition = parseRuleElement(reader, rule, ctx);
                rule.setCondition(condition);
                conditionFound = true;
            }
            else if ("value".equals(elementName))
            {
                // value supplies the rule's true value and otherwise its false value; either may
                // be absent, in which case its setter is never called.
                Expression trueValue = parseRuleElement(reader, rule, ctx);
                rule.setTrueValue(trueValue);
            }
            else if ("otherwise".equals(elementName))
            {
                Expression falseValue = parseRuleElement(reader, rule, ctx);
                rule.setFalseValue(falseValue);
            }
            StAXUtilities.nextEndTag(reader);
        }
        // Without a condition element the rule's condition is the true constant.
        if(!conditionFound)
        {
            rule.setCondition(PremiseConstant.TRUE_VALUE);
        }
        rulebase.addRule(rule);
    }

    /**
     * Builds an EventRule for an entity, with an EventHandler parsed from the action text and an
     * optional condition that defaults to true. entity-id and action are required.
     */
    private void parseEvent(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String entityName = ruleElement.getAttributeByName(QNAME_ENTITY_ID).getValue();
        String action = ruleElement.getAttributeByName(QNAME_ACTION).getValue();
        Entity entity = rulebase.getEntity(entityName);
        if(entity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }

        EventRule rule = new EventRule(entity);

        // The action text is split into event name and parameters by parseEventAction.
        EventHandler handler = parseEventAction(action);
        rule.setResultHandler(handler);
        rule.setModuleID(module);
        EntityContext ctx = new EntityContext(entity);
        String scopeId = null;
        if(ruleElement.getAttributeByName(QNAME_SCOPE_ID) != null)
        {
            scopeId = ruleElement.getAttributeByName(QNAME_SCOPE_ID).getValue();
            rule.setScopeId(scopeId);
            ctx.setCurrentScopeId(scopeId);
        }
        XMLEvent event = reader.nextTag();
        boolean conditionFound = false;
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement elem = event.asStartElement();
            String elementName = elem.getName().getLocalPart();
            // Only condition children are parsed; the end tag is consumed for every child.
            if ("condition".equals(elementName))
            {
                Expression condition = parseRuleElement(reader, rule, ctx);
                rule.setCondition(condition);
                conditionFound = true;
            }
            StAXUtilities.nextEndTag(reader);
        }
        if(!conditionFound)
        {
            rule.setCondition(PremiseConstant.TRUE_VALUE);
        }
        rulebase.addRule(rule);
    }

    /**
     * Splits the action at the first '(' and the last ')'. For example "notify( a, b )" gives the
     * event name "notify" and the parameters "a, b", and "f(g(x))" keeps the inner parentheses as
     * "g(x)"; without '(' the whole text becomes the event name and the single-argument handler is
     * used.
     */
    private static EventHandler parseEventAction(String action)
    {
        // Parse an action in the formats:
        //   eventName
        //   eventName(parameters)

        int i = action.indexOf('(');
        if(i < 0) return new EventHandler(action);

        String eventName = action.substring(0, i);
        String parameters;
        int j = action.lastIndexOf(')');
        // Without a closing ')' everything after '(' is taken, so "notify(a" gives the parameters
        // "a".
        if(j < 0)
        {
           parameters = action.substring(i+1);
        }
        else
        {
           parameters = action.substring(i+1, j);
        }
        // Only the parameters are trimmed; the event name keeps any spaces before '('.
        return new EventHandler(eventName, parameters.trim());
    }

    /**
     * Builds a RuleTableValue from row elements, each a condition with a value, plus an optional
     * otherwise element giving the false value. Rows are added in document order and share one
     * rule and one context.
     */
    private void parseTableConclude(XMLEventReader reader, Rulebase rulebase, StartElement ruleElement, String module) throws XMLStreamException
    {
        String attrName = ruleElement.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();
        String entityName = ruleElement.getAttributeByName(QNAME_ENTITY_ID).getValue();
        Attribute heuristicAttr = ruleElement.getAttributeByName(QNAME_HEURISTIC);
        boolean heuristicRule = heuristicAttr != null && "true".equals(heuristicAttr.getValue());
        Entity entity = rulebase.getEntity(entityName);
        if(entity == null)
        {
            throw new IllegalArgumentException("Unknown entity " + entityName);
        }
        com.oracle.determinations.engine.Attribute concludeAttr = entity.getLocalAttribute(attrName);
        if (concludeAttr == null)
        {
            throw new IllegalArgumentException("Unknown attribute " + attrName);
        }
        // An attribute with an influencing rule already is rejected here as in parseConclude,
        // before any row is read.
        if(concludeAttr.hasInfluencingRule())
        {
            throw new IllegalArgumentException("The attribute " + attrName + " already has a proving rule, cannot add a new rule.");
        }

        RuleTableValue rule = new RuleTableValue(concludeAttr);
        rule.setHeuristicRule(heuristicRule);
        rule.setModuleID(module);
        EntityContext ctx = new EntityContext(entity);
        if(ruleElement.getAttributeByName(QNAME_SCOPE_ID) != null)
        {
            String scopeId = ruleElement.getAttributeByName(QNAME_SCOPE_ID).getValue();
            rule.setScopeId(scopeId);
            ctx.setCurrentScopeId(scopeId);
        }
        XMLEvent event = reader.nextTag();
        for (; event.isStartElement(); event = reader.nextTag())
        {
            StartElement element = event.asStartElement();
            String elementName = element.getName().getLocalPart();
            if ("row".equals(elementName))
            {
                Expression ruleValueElem = null;
                Expression ruleConditionElem = null;
                // The first nextTag moves into the row; the inner loop then reads value and
                // condition children until the row's end tag.
                event = reader.nextTag();

                for(; event.isStartElement(); event = reader.nextTag())
                {
                    element = event.asStartElement();
                    elementName = element.getName().getLocalPart();

                    // Inside a row, a child other than value or condition is not parsed; its end
                    // tag is still consumed.
                    if ("value".equals(elementName))
                    {
                        ruleValueElem = parseRuleElement(reader, rule, ctx);
                    }
                    else if ("condition".equals(elementName))
                    {
                        ruleConditionElem = parseRuleElement(reader, rule, ctx);
                    }
                    StAXUtilities.nextEndTag(reader);
                }
                // A row missing its value or its condition is dropped without an error.
                if(ruleValueElem != null && ruleConditionElem != null)
                {
                    rule.addRow(ruleConditionElem, ruleValueElem);
                }

            }
            else if ("otherwise".equals(elementName))
            {
                // otherwise holds one expression directly; after it, nextTag must return the
                // otherwise end tag for the check below to pass.
                Expression otherwise = parseRuleElement(reader, rule, ctx);
                rule.setFalseValue(otherwise);
                event = reader.nextTag();
            }
            // Any child other than row or otherwise leaves event at its own start tag, so the load
            // stops here.
            if (!event.isEndElement())
            {
                throw new IllegalArgumentException("Expected end element in table conclusion");
            }
        }
        rulebase.addRule(rule);
    }

    /**
     * Builds a reference to a local attribute of the context's current entity, with silent and
     * invisible premises taken from flags on the referencing element or, where none are given,
     * from the attribute's declaration. attr-id is required, and the global entity is not searched
     * unless it is the current entity.
     */
    private static Expression getAttributeReference(StartElement element, EntityContext ctx, AbstractRule rule)
    {
        String attrName = element.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();
        com.oracle.determinations.engine.Attribute attr = ctx.currentEntity().getLocalAttribute(attrName);
        if (attr == null)
        {
            throw new IllegalArgumentException("Unknown attribute " + attrName + " in entity " + ctx.currentEntity().getName());
        }
        // The premises built below all refer to this plain reference.
        Expression attributeRef = new ExpressionAttributeRef(attr);

        // Parse the silent expression attributes
        List silentExpressions = new ArrayList(3);

        // if silent unconditionally, then ignore any silent-if attributes
        if (element.getAttributeByName(QNAME_SILENT) != null)
        {
            silentExpressions.add(PremiseConstant.TRUE_VALUE);
        }
        else {
            // The reference form reads silent-if-uncertain, silent-if-certain, silent-if-true and
            // silent-if-false; silent-if-unknown is not read for a reference.
            if (element.getAttributeByName(QNAME_SILENT_IF_UNCERTAIN) != null)
            {
                silentExpressions.add(new PremiseUncertain(attributeRef));
            }
            // if silent-if-certain, then ignore any silent-if attributes dependent on the value of the attribute
            // since if the attribute is certain then its value is known.
            if (element.getAttributeByName(QNAME_SILENT_IF_CERTAIN) != null)
            {
                silentExpressions.add(new PremiseCertain(attributeRef));
            }
            else {
                if (element.getAttributeByName(QNAME_SILENT_IF_TRUE) != null)
                {
                    silentExpressions.add(attributeRef);
                }
                if (element.getAttributeByName(QNAME_SILENT_IF_FALSE) != null)
                {
                    silentExpressions.add(new PremiseNot(attributeRef));
                }
            }
        }
        Expression silentExpr;
        int expressionCount = silentExpressions.size();
        // For example silent-if-uncertain with silent-if-false on a reference gives
        // or(uncertain(a), not(a)) for that reference only, leaving the attribute's declared
        // expression unchanged.
        if (expressionCount > 1)
        {
            Expression[] expressions = new Expression[expressionCount];
            silentExpressions.toArray(expressions);
            silentExpr = new PremiseAndOr(PremiseAndOr.OR, expressions);
        }
        else if (expressionCount == 1)
        {
            silentExpr = (Expression)silentExpressions.get(0);
        }
        else
        {
            // Inherit from the current silent expression of the attribute
            silentExpr = attr.getSilentExpression();
        }
        List invisibleExpressions = new ArrayList(3);

        // if invisible unconditionally, then ignore any invisible-if attributes
        if (element.getAttributeByName(QNAME_INVISIBLE) != null)
        {
            invisibleExpressions.add(PremiseConstant.TRUE_VALUE);
        }
        else {
            // The invisible flags follow the same rules as the silent flags above, again without
            // an if-unknown flag.
            if (element.getAttributeByName(QNAME_INVISIBLE_IF_UNCERTAIN) != null)
            {
                invisibleExpressions.add(new PremiseUncertain(attributeRef));
            }
            // if invisible-if-certain, then ignore any invisible-if attributes dependent on the value of the attribute
            // since if the attribute is certain then its value is known.
            if (element.getAttributeByName(QNAME_INVISIBLE_IF_CERTAIN) != null)
            {
                invisibleExpressions.add(new PremiseCertain(attributeRef));
            }
            else {
                if (element.getAttributeByName(QNAME_INVISIBLE_IF_TRUE) != null)
                {
                    invisibleExpressions.add(attributeRef);
                }
                if (element.getAttributeByName(QNAME_INVISIBLE_IF_FALSE) != null)
                {
                    invisibleExpressions.add(new PremiseNot(attributeRef));
                }
            }
        }
        Expression invisibleExpr;
        expressionCount = invisibleExpressions.size();
        if (expressionCount > 1)
        {
            Expression[] expressions = new Expression[expressionCount];
            invisibleExpressions.toArray(expressions);
            invisibleExpr = new PremiseAndOr(PremiseAndOr.OR, expressions);
        }
        else if (expressionCount == 1)
        {
            invisibleExpr = (Expression)invisibleExpressions.get(0);
        }
        else
        {
            // Inherit from the current invisible expression of the attribute
            invisibleExpr = attr.getInvisibleExpression();
        }

        // When neither kind is set on the element or the declaration the plain reference is
        // returned; otherwise a new reference carries both expressions, one of which may be null.
        if (invisibleExpr == null && silentExpr == null)
        {
            return attributeRef;
        }
        else
        {
            // Inherited expressions keep referring to the reference built when the attribute was
            // declared, not to this one.
            return new ExpressionAttributeRef(attr, silentExpr, invisibleExpr);
        }
    }

    /**
     * Reads the next start tag and builds the matching Expression, recursing once per child
     * expression. Every branch reads its children in a fixed order, the order of the constructor
     * arguments, and then consumes its own end tag, so the reader ends just after this element.
     * The switch on the first letter only narrows the name tests: a known letter with an unknown
     * name reaches the final throw, an unknown letter the default case.
     */
    private Expression parseRuleElement(XMLEventReader reader, AbstractRule rule, EntityContext ctx) throws XMLStreamException
    {
        StartElement root = StAXUtilities.nextStartTag(reader);
        String name = root.getName().getLocalPart();

        char firstChar = name.charAt(0);

        switch(firstChar)
        {
        case 'a':
            if ("attribute".equals(name))
            {
               // attribute has no child expression, so its end tag is consumed first and the
               // reference is built from the start tag's attributes.
               StAXUtilities.nextEndTag(reader);
               return getAttributeReference(root, ctx, rule);
            }
            // and takes any number of children, read until its end tag by parseChildElements.
            if("and".equals(name))
            {
               // An element with no children still produces an expression over an empty array.
               Expression[] children = parseChildElements(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new PremiseAndOr(PremiseAndOr.AND, children);
            }
            // The add-* elements each take two children, and the first child read is the first
            // operand of ExpressionDateNumeric with the unit constant chosen by the element name.
            if("add-seconds".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                // plus and minus reuse ADD_DAYS and ADD_SECONDS.
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, leftExpr, rightExpr);
            }
            if("add-minutes".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_MINUTES, leftExpr, rightExpr);

            }
            if("add-hours".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_HOURS, leftExpr, rightExpr);

            }
            if("add-days".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, leftExpr, rightExpr);
            }
            if("add-weeks".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_WEEKS, leftExpr, rightExpr);
            }
            if("add-months".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_MONTHS, leftExpr, rightExpr);
            }
            if("add-years".equals(name))
            {
                Expression leftExpr = parseRuleElement(reader, rule, ctx);
                Expression rightExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateNumeric(ExpressionDateNumeric.ADD_YEARS, leftExpr, rightExpr);
            }
            // The trigonometric, exponential and logarithmic elements use ExpressionUnaryNumeric,
            // while abs, negate and sqrt use ExpressionUnaryNumericCurrency; each reads exactly
            // one child.
            if ("acos".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ACOS, subPremise);
            }
            if("asin".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ASIN, subPremise);
            }
            if("atan".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.ATAN, subPremise);
            }
            if("abs".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);

                return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.ABS, subPremise);
            }
            break;
        case 'c':
            // current-date and current-time take no child and are built with the context's
            // rulebase.
            if ("current-date".equals(name))
            {
                StAXUtilities.nextEndTag(reader);
                ExpressionCurrentDate currentDateExpr = new ExpressionCurrentDate(ctx.getRulebase());
                return currentDateExpr;
            }
            if ("current-time".equals(name))
            {
                StAXUtilities.nextEndTag(reader);
                ExpressionCurrentTime currentTimeExpr = new ExpressionCurrentTime(ctx.getRulebase());
                return currentTimeExpr;
            }
            // A conclude inside an expression defines a separate rule for an attribute of the
            // current entity and stands in the expression as a reference to that attribute.
            // entity-id, if given, must name the current entity; for example inside a for over a
            // relationship into another entity, naming the outer entity is rejected.
            if("conclude".equals(name))
            {
               Attribute entAttr = root.getAttributeByName(QNAME_ENTITY_ID);
               if(entAttr != null)
               {
                  String entityName = entAttr.getValue();
                  Entity entity = ctx.getRulebase().getEntity(entityName);
                  if(entity == null)
                  {
                      throw new IllegalArgumentException("Unknown entity " + entityName);
                  }
                  if(entity != ctx.currentEntity())
                  {
                      String attrName = root.getAttributeByName(QNAME_ATTRIBUTE_ID).getValue();
                      throw new IllegalArgumentException("Cannot conclude attribute " + attrName + " in entity " + entityName
                                                          + " from current entity " + ctx.currentEntity().getName());
                  }
               }
               // The reference is built from the conclude element's own flags before parseConclude
               // reads its children, and the nested rule takes the enclosing rule's module id.
               // parseConclude's loop ends by consuming the conclude end tag, so no nextEndTag
               // follows here.
               Expression attributeRef = getAttributeReference(root, ctx, rule);
               parseConclude(reader, ctx.getRulebase(), root, rule.getModuleID());
               return attributeRef;
            }
            // concatenate-datetime reads exactly two children: the date first, then the time of
            // day.
            if("concatenate-datetime".equals(name))
            {
               Expression dateExpression = parseRuleElement(reader, rule, ctx);
               Expression timeOfDayExpression = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionMakeDateTime(dateExpression, timeOfDayExpression);
            }
            // concatenate accepts any number of children, including none.
            if("concatenate".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionConcatenate(children);
            }
            // certain, known, uncertain and unknown each wrap exactly one child in the matching
            // premise.
            if("certain".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new PremiseCertain(subPremise);
            }
            if("contains".equals(name))
            {
               Expression textExpression = parseRuleElement(reader, rule, ctx);
               Expression substringExpression = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionContains(textExpression,substringExpression);
            }
            if ("cos".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.COS, subPremise);
            }
            // Builds a custom function call. With a name attribute the declaration comes from the
            // loader's map; without one, the older layout is read where the first child holds the
            // name and the rest are arguments.
            if("custom-function".equals(name))
            {
                Attribute returnTypeAttr = root.getAttributeByName(QNAME_RETURN_TYPE);
                byte returnType;
                // Without return-type the call is treated as returning text.
                if(returnTypeAttr == null)
                {
                    returnType = AttributeType.TEXT; // Default return type
                }
                else
                {
                    returnType = AttributeType.fromString(returnTypeAttr.getValue());
                }
                Attribute functionNameAttr = root.getAttributeByName(QNAME_NAME);
                String functionName = functionNameAttr != null ? functionNameAttr.getValue() : null;
                // Children are parsed before the declaration is resolved; in the named layout
                // every child is an argument.
                Expression[] children = parseChildElements(reader, rule, ctx);
                ExpressionCustomFunction func = new ExpressionCustomFunction(functionName, returnType, children);

                if(functionName != null)
                {
                    // Named functions are resolved only through the map given to
                    // setCustomFunctions; a name not in it stops the load.
                    CustomFunctionDeclaration decl = (CustomFunctionDeclaration)m_CustomFunctions.get(functionName);

                    if (decl == null)
                    {
                        throw new IllegalArgumentException("There is no handler registered for custom function '" + functionName + "'");
                    }

                    func.setDeclaration(decl);
                }
                else
                {
                    // Older format: the function name is held in the first child expression
                    functionName = (String)((ExpressionTextConstant)children[0]).getValue();
                    // For example children [text "f", a number, a date] give the name "f" and
                    // paramTypes of length 2 holding the value types of the number and the date;
                    // the name child stays in the argument array already given to the constructor.
                    byte[] paramTypes = new byte[children.length - 1];
                    for(int i = 1; i < children.length; i++)
                    {
                        paramTypes[i-1] = children[i].getValueType();
                    }

                    // For the older format, the Rulebase resolves the function declaration
                    // from the function signature.
                    func.setDeclaration(ctx.getRulebase().resolveOldCustomFunctionDecl(functionName, returnType, paramTypes));
                }

                // The end tag is consumed after all children, since parseChildElements stops at it
                // without reading it.
                StAXUtilities.nextEndTag(reader);
                return func;
            }
            break;
        case 'd':
            // The text body is required for date-value, datetime-value and time-of-day-value,
            // unlike string-value, which accepts an empty body.
            if("date-value".equals(name))
            {
                String text = StAXUtilities.getTextData(reader);
                if(text == null)
                {
                   throw new IllegalArgumentException("Expected character data for date-value");
                }
                StAXUtilities.nextEndTag(reader);
                return new ExpressionDateConstant(com.oracle.determinations.util.datetime.YearMonthDay.fromString(text).toEngineDate());
            }
            // The text is parsed by the engine's date format class; the end tag is consumed before
            // the parse.
            if ("datetime-value".equals(name))
            {
               String text = StAXUtilities.getTextData(reader);
               if(text == null)
               {
                  throw new IllegalArgumentException("Expected character data for datetime-value");
               }
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateTimeConstant(HaleyDateFormat.parse(text));
            }
            // date, datetime, number and time-of-day each convert exactly one child to the named
            // type.
            if("date".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionCastToDate(subPremise);
            }
            if("datetime".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionCastToDateTime(subPremise);
            }
            // Children fold from the left: divide(a, b, c) becomes DIVIDE(DIVIDE(a, b), c), and a
            // single child is returned unchanged with no division.
            if("divide".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Divide operator needs at least one operand");
               }
               Expression accumulatedExpr = children[0];
               for(int i = 1; i < children.length; i++)
               {
                  Expression leftExpr = accumulatedExpr, rightExpr = children[i];
                  accumulatedExpr = new ExpressionDivMod(ExpressionDivMod.DIVIDE, leftExpr, rightExpr);
               }
               StAXUtilities.nextEndTag(reader);
               return accumulatedExpr;
            }

            // Each difference element maps to a fixed code passed to ExpressionDateDifference,
            // with its two children in document order as the two operands.
            if("day-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(33, leftExpr, rightExpr);
            }
            if("day-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(35, leftExpr, rightExpr);
            }
            if("day-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(34, leftExpr, rightExpr);
            }
            break;
        case 'e':
            // earliest and latest return shared date constants and take no children.
            if("earliest".equals(name))
            {
               StAXUtilities.nextEndTag(reader);
               return ExpressionDateConstant.EARLIEST;
            }
            // ends-with and starts-with take the text first and the part to test second.
            if("ends-with".equals(name))
            {
               Expression sourceExpr = parseRuleElement(reader, rule, ctx);
               Expression subExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionEndsWith(sourceExpr, subExpr);
            }
            // The scope-id attribute, read before the relationship child, is set on the
            // relationship's node so nested scope-ref and scope-for lookups by that id can find
            // it.
            if("exists".equals(name))
            {
               String scopeId = getScopeIdentifier(root);

               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

               // The relationship node is pushed only while the single sub-premise is parsed and
               // popped before returning, so siblings are parsed in the outer context; each push
               // in these quantifying branches is balanced by one pop.
               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                   ctx.setCurrentScopeId(scopeId);
               }
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               // exists passes true here where for-all passes false, and the scope id may be null.
               return new PremiseQuantify(rel, subPremise, true, scopeId);
            }

            // The numeric comparison is used only when both operand value types pass the same bit
            // test; any other pairing, mixed types included, uses text equality. Unlike the
            // ordering comparisons there is no date branch here.
            if("equals".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
                  (rightExpr.getValueType() & 0xc) != 0)
               {
                  return new PremiseCompareNumeric(PremiseCompareNumeric.EQUALS, leftExpr, rightExpr);
               }
               return new PremiseEqualityText(PremiseEqualityText.EQUAL, leftExpr, rightExpr);
            }
            // scope-ref is required and is accepted if it is the global scope id or any node on
            // the context's stack carries it.
            if("exists-in".equals(name))
            {
               Entity source = null;
               // Obtain the scope id that this premise is quantified over
               String scopeRef = root.getAttributeByName(QNAME_SCOPE_REF).getValue();
               // If the referenced scope id exists in current node - search back if necessary
               // - or it is the global scope id then all is okay - otherwise its a problem
               if(!Rulebase.isGlobalScopeId(scopeRef) && ctx.findNodeWithScopeId(scopeRef) == null)
               {
                   throw new IllegalArgumentException(MessageFormat.format("Referenced scope id {0} does not exist in the scope stack", scopeRef));
               }
               // Obtain the entity id of the relationship we wish to test for existence in the scope identified
               // above
               String scopeEntityId = root.getAttributeByName(QNAME_SOURCE_ENTITY_ID).getValue();
               // True if the relationship starts from the scope and false if it starts from the current context
               Attribute sourceIsScopeAttr = root.getAttributeByName(QNAME_SOURCE_IS_SCOPE_REF);
               // Only the exact value "true" makes the relationship start at the scope entity,
               // which must then be an entity named by scope-entity-id; otherwise it starts at the
               // current entity. scope-entity-id is read as a required attribute either way.
               boolean sourceIsScope = sourceIsScopeAttr == null ? false : "true".equals(sourceIsScopeAttr.getValue());
               if(sourceIsScope)
               {
                  source = ctx.getRulebase().getEntity(scopeEntityId);
                  if(source == null)
                  {
                     throw new IllegalArgumentException("Could not find an entity for " + scopeEntityId);
                  }
               }
               else
               {
                   source = ctx.currentEntity();
               }
               // Parse the relationship reference
               RelationshipRef rel = parseRelationshipRef(reader, source, rule);
               // No expression is parsed between this push and pop, so the context ends as it
               // began.
               ctx.addNode(rel.getRelationship());
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new PremiseExistsInScope(rel, scopeRef, sourceIsScope);
            }

            // The extract-* elements take one child and pick the ExpressionExtractDate part from
            // the element name.
            if("extract-year".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.YEAR, subPremise);
            }
            if("extract-month".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.MONTH, subPremise);
            }
            if("extract-day".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.DAY, subPremise);
            }
            if("extract-hour".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.HOUR, subPremise);
            }
            if("extract-minute".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.MINUTE, subPremise);
            }
            if("extract-second".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.SECOND, subPremise);
            }
            if("extract-date".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.DATE, subPremise);
            }
            if ("extract-time-of-day".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionExtractDate(ExpressionExtractDate.TIME_OF_DAY, subPremise);
            }
            // ex maps to the EXP operation with one child.
            if("ex".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.EXP, subPremise);
            }
            break;
        case 'f':
            // false-value and true-value return shared premise constants and take no children.
            if("false-value".equals(name))
            {
               StAXUtilities.nextEndTag(reader);
               return PremiseConstant.FALSE_VALUE;
            }
            // Same sequence as exists: scope id, relationship child, push, one sub-expression,
            // pop; the result is an ExpressionInstanceSelect.
            if("for".equals(name))
            {
               String scopeId = getScopeIdentifier(root);

               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                   ctx.setCurrentScopeId(scopeId);
               }

               Expression subPremise = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceSelect(rel, subPremise, scopeId);
            }
            // Same as exists except that false is passed to PremiseQuantify.
            if("for-all".equals(name))
            {
               String scopeId = getScopeIdentifier(root);

               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                   ctx.setCurrentScopeId(scopeId);
               }

               Expression subPremise = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new PremiseQuantify(rel, subPremise, false, scopeId);
            }
            break;
        case 'g':
            // The comparison class is chosen from both operand types: numeric when both pass the
            // first bit test, date when both pass the second, and text for everything else,
            // including one number with one date.
            if("greater-than".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
                  (rightExpr.getValueType() & 0xc) != 0)
               {
                   return new PremiseCompareNumeric(PremiseCompareNumeric.GREATER_THAN, leftExpr, rightExpr);
               }
               else if((leftExpr.getValueType()  & 0x50) != 0 &&
                       (rightExpr.getValueType() & 0x50) != 0)
               {
                  return new PremiseCompareDate(PremiseCompareDate.GREATER_THAN, leftExpr, rightExpr);
               }
               return new PremiseCompareText(PremiseCompareText.GREATER_THAN, leftExpr, rightExpr);
            }
            if("greater-than-equals".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
               (rightExpr.getValueType() & 0xc) != 0)
               {
                  return new PremiseCompareNumeric(PremiseCompareNumeric.GREATER_THAN_EQUALS, leftExpr, rightExpr);
               }
               else if((leftExpr.getValueType()  & 0x50) != 0 &&
                       (rightExpr.getValueType() & 0x50) != 0)
               {
                  return new PremiseCompareDate(PremiseCompareDate.GREATER_THAN_EQUALS, leftExpr, rightExpr);
               }
               return new PremiseCompareText(PremiseCompareText.GREATER_THAN_EQUALS, leftExpr, rightExpr);
            }
            break;
        case 'h':
            // The hour, minute, second, week, month and year difference elements follow the same
            // two-child layout as the day ones, each with its own code.
            if("hour-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(25, leftExpr, rightExpr);
            }
            if("hour-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(27, leftExpr, rightExpr);
            }
            if("hour-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(26, leftExpr, rightExpr);
            }
            break;
        case 'i':
            // Folds from the left like divide; a single child is returned unchanged.
            if("integer-divide".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Integer divide operator needs at least one operand");
               }
               Expression accumulatedExpr = children[0];
               for(int i = 1; i < children.length; i++)
               {
                  Expression leftExpr = accumulatedExpr, rightExpr = children[i];
                  accumulatedExpr = new ExpressionDivMod(ExpressionDivMod.INTEGER_DIVIDE, leftExpr, rightExpr);
               }
               StAXUtilities.nextEndTag(reader);
               return accumulatedExpr;
            }
            // The relationship is the only child, so the end tag follows it directly; the push and
            // pop enclose no parsing, and the count uses the true constant with no scope id.
            if("instance-count".equals(name))
            {
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               StAXUtilities.nextEndTag(reader);
               ctx.addNode(rel.getRelationship());
               ctx.popCurrentNode();
               return new ExpressionInstanceCount(rel, PremiseConstant.TRUE_VALUE);
            }
            // Here the relationship child is read before the scope-id attribute, which changes
            // nothing, since getScopeIdentifier only reads the start tag already in hand.
            if ("instance-count-if".equals(name))
            {
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               String scopeId = getScopeIdentifier(root);
               ctx.addNode(rel.getRelationship());
               if (scopeId != null)
               {
                  ctx.setCurrentScopeId(scopeId);
               }
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceCount(rel, subPremise, scopeId);
            }
            // Children are the relationship and then the value expression, parsed in the related
            // context; the condition is the true constant.
            if("instance-sum".equals(name))
            {
               String scopeId = getScopeIdentifier(root);
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                  ctx.setCurrentScopeId(scopeId);
               }
               Expression expr = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceSum(rel, expr, PremiseConstant.TRUE_VALUE, scopeId);
            }
            // Children are the relationship, the value and the condition, the last two parsed in
            // the related context.
            if("instance-sum-if".equals(name))
            {
               String scopeId = getScopeIdentifier(root);
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                  ctx.setCurrentScopeId(scopeId);
               }
               Expression expr = parseRuleElement(reader, rule, ctx);
               Expression condition = parseRuleElement(reader, rule, ctx);
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceSum(rel, expr, condition, scopeId);
            }
            // Children are the relationship, the value and the condition, as for instance-sum-if.
            if("instance-value-if".equals(name))
            {
                String scopeId = getScopeIdentifier(root);
                RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
                ctx.addNode(rel.getRelationship());
                if(scopeId != null)
                {
                   ctx.setCurrentScopeId(scopeId);
                }
                Expression expr = parseRuleElement(reader, rule, ctx);
                Expression condition = parseRuleElement(reader, rule, ctx);
                ctx.popCurrentNode();
                StAXUtilities.nextEndTag(reader);
                return new ExpressionInstanceDistinctValue(rel, expr, condition, scopeId);
            }
            // Both names share one branch; the -if form reads one more child as the condition, and
            // otherwise the condition is the true constant.
            if("instance-maximum".equals(name) || "instance-maximum-if".equals(name))
            {
               String scopeId = getScopeIdentifier(root);
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                  ctx.setCurrentScopeId(scopeId);
               }
               Expression valueExpr = parseRuleElement(reader, rule, ctx);
               Expression condExpr = PremiseConstant.TRUE_VALUE;
               if (name.endsWith("-if")) {
                   condExpr = parseRuleElement(reader, rule, ctx);
               }
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceMinMax(ExpressionInstanceMinMax.MAXIMUM, rel, valueExpr, condExpr, scopeId);
            }
            if("instance-minimum".equals(name) || "instance-minimum-if".equals(name))
            {
               String scopeId = getScopeIdentifier(root);
               RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);
               ctx.addNode(rel.getRelationship());
               if(scopeId != null)
               {
                  ctx.setCurrentScopeId(scopeId);
               }
               Expression valueExpr = parseRuleElement(reader, rule, ctx);
               Expression condExpr = PremiseConstant.TRUE_VALUE;
               if (name.endsWith("-if")) {
                   condExpr = parseRuleElement(reader, rule, ctx);
               }
               ctx.popCurrentNode();
               StAXUtilities.nextEndTag(reader);
               return new ExpressionInstanceMinMax(ExpressionInstanceMinMax.MINIMUM, rel, valueExpr, condExpr, scopeId);
            }
            // Reads two scope-ref children in order; the -not-equals suffix sets notEquals, and
            // each id is checked by parseScopeRef.
            if("instance-equals".equals(name) || "instance-not-equals".equals(name))
            {
               String scopeRef1 = parseScopeRef(reader, ctx);
               String scopeRef2 = parseScopeRef(reader, ctx);
               boolean notEquals = name.endsWith("-not-equals");
               StAXUtilities.nextEndTag(reader);
               return new PremiseInstanceEquals(scopeRef1, scopeRef2, notEquals);
            }
            // Children are the start date, end date and value, plus a condition for the -if form;
            // these interval elements do not change the context.
            if("interval-daily-sum".equals(name) || "interval-daily-sum-if".equals(name))
            {
                Expression startDateExpr = parseRuleElement(reader, rule, ctx);
                Expression endDateExpr = parseRuleElement(reader, rule, ctx);
                Expression valueExpr = parseRuleElement(reader, rule, ctx);
                Expression condExpr = PremiseConstant.TRUE_VALUE;
                if (name.endsWith("-if"))
                {
                    condExpr = parseRuleElement(reader, rule, ctx);
                }
                StAXUtilities.nextEndTag(reader);
                return new ExpressionIntervalSum(startDateExpr, endDateExpr, valueExpr, condExpr);
            }
         // interval-sometimes and interval-always read start, end and test, and build through the
         // matching PremiseIntervalConditionTest factory.
         if ("interval-sometimes".equals(name))
         {
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression testExpr = parseRuleElement(reader, rule, ctx);
            StAXUtilities.nextEndTag(reader);
            return PremiseIntervalConditionTest.newIntervalSometimes(startExpr, endExpr, testExpr);
         }

         if ("interval-always".equals(name))
         {
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression testExpr = parseRuleElement(reader, rule, ctx);
            StAXUtilities.nextEndTag(reader);
            return PremiseIntervalConditionTest.newIntervalAlways(startExpr, endExpr, testExpr);
         }
         // interval-consecutive-days passes true and interval-at-least-days false as the first
         // constructor argument; both read start, end, day count and test in that order.
         if ("interval-consecutive-days".equals(name))
         {
             Expression startExpr = parseRuleElement(reader, rule, ctx);
             Expression endExpr = parseRuleElement(reader, rule, ctx);
             Expression numberOfDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression testExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new PremiseIntervalConditionTest(true, startExpr, endExpr, numberOfDaysExpr, testExpr);
         }
         if ("interval-at-least-days".equals(name))
         {
             Expression startExpr = parseRuleElement(reader, rule, ctx);
             Expression endExpr = parseRuleElement(reader, rule, ctx);
             Expression numberOfDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression testExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new PremiseIntervalConditionTest(false, startExpr, endExpr, numberOfDaysExpr, testExpr);
         }
         // Children are start, end and value, plus a condition for the -if form, defaulting to the
         // true constant.
         if ("interval-weighted-average".equals(name) || "interval-weighted-average-if".equals(name))
         {
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            Expression condExpr = PremiseConstant.TRUE_VALUE;
            if (name.endsWith("-if"))
            {
               condExpr = parseRuleElement(reader, rule, ctx);
            }
            StAXUtilities.nextEndTag(reader);
            return new ExpressionIntervalAverage(startExpr, endExpr, valueExpr, condExpr);
         }
         if ("interval-maximum".equals(name) || "interval-maximum-if".equals(name) ||
            "interval-minimum".equals(name) || "interval-minimum-if".equals(name))
         {
            // indexOf returns -1 for the minimum names, so they get MINIMUM. For example,
            // "interval-maximum-if" contains "maximum" at index 9 and gets MAXIMUM.
            byte op = name.indexOf("maximum") > 0 ? ExpressionIntervalMinMax.MAXIMUM : ExpressionIntervalMinMax.MINIMUM;
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            Expression condExpr = PremiseConstant.TRUE_VALUE;
            if (name.endsWith("-if"))
            {
               condExpr = parseRuleElement(reader, rule, ctx);
            }
            StAXUtilities.nextEndTag(reader);
            return new ExpressionIntervalMinMax(op, startExpr, endExpr, valueExpr, condExpr);
         }
         // Same child layout as the other interval aggregates.
         if ("interval-count-distinct".equals(name) || "interval-count-distinct-if".equals(name))
         {
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            Expression condExpr = PremiseConstant.TRUE_VALUE;
            if (name.endsWith("-if"))
            {
               condExpr = parseRuleElement(reader, rule, ctx);
            }
            StAXUtilities.nextEndTag(reader);
            return new ExpressionIntervalCountDistinct(startExpr, endExpr, valueExpr, condExpr);
         }
         // is-number and length each read one text child.
         if ("is-number".equals(name))
         {
             Expression textExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionIsNumber(textExpr);
         }
         break;
        case 'k':
            // known wraps one child in PremiseKnown.
            if("known".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new PremiseKnown(subPremise);
            }
            break;
        case 'l':
            if("latest".equals(name))
            {
               StAXUtilities.nextEndTag(reader);
               return ExpressionDateConstant.LATEST;
            }
            if("length".equals(name))
            {
               Expression textExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionLength(textExpr);
            }
            // ln maps to LOG and log to LOG10, each with one child.
            if("ln".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.LOG, subPremise);
            }
            if("log".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.LOG10, subPremise);
            }
            // less-than and less-than-equals pick numeric, date or text comparison by the same
            // operand type tests as greater-than.
            if("less-than".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
                  (rightExpr.getValueType() & 0xc) != 0)
               {
                  return new PremiseCompareNumeric(PremiseCompareNumeric.LESS_THAN, leftExpr, rightExpr);
               }
               else if((leftExpr.getValueType()  & 0x50) != 0 &&
                       (rightExpr.getValueType() & 0x50) != 0)
               {
                  return new PremiseCompareDate(PremiseCompareDate.LESS_THAN, leftExpr, rightExpr);
               }
               return new PremiseCompareText(PremiseCompareText.LESS_THAN, leftExpr, rightExpr);
            }
            if("less-than-equals".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
                      (rightExpr.getValueType() & 0xc) != 0)
               {
                  return new PremiseCompareNumeric(PremiseCompareNumeric.LESS_THAN_EQUALS, leftExpr, rightExpr);
               }
               else if((leftExpr.getValueType()  & 0x50) != 0 &&
                       (rightExpr.getValueType() & 0x50) != 0)
               {
                  return new PremiseCompareDate(PremiseCompareDate.LESS_THAN_EQUALS, leftExpr, rightExpr);
               }
               return new PremiseCompareText(PremiseCompareText.LESS_THAN_EQUALS, leftExpr, rightExpr);
            }
            break;
        case 'm':
            // isCondition is true when the condition attribute is absent or exactly "true"; for
            // example condition="yes" gives false. The marker records the enclosing rule's module
            // id, the required id attribute and exactly one child.
            if("marker".equals(name))
            {
               String identifier = root.getAttributeByName(QNAME_ID).getValue();
               Attribute isConditionAttribute = root.getAttributeByName(QNAME_IS_CONDITION);
               boolean isCondition = isConditionAttribute == null || isConditionAttribute.getValue().equals("true");

               Expression childExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionMarker(childExpr, rule.getModuleID(), identifier, isCondition );
            }
            // Children fold from the left, choosing the operation at each step from the value type
            // of the running result and the next child, so minus(a, b, c) becomes (a - b) - c and
            // a single child is returned unchanged.
            if("minus".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Minus operator needs at least one operand");
               }
               Expression accumulatedExpr = children[0];
               for(int i = 1; i < children.length; i++)
               {
                  Expression leftExpr = accumulatedExpr, rightExpr = children[i];
                  byte leftType = leftExpr.getValueType();
                  byte rightType = rightExpr.getValueType();
                  // A left operand passing the number test always subtracts, whatever the right
                  // operand's type.
                  if((leftType & 0xc) != 0)
                  {
                     accumulatedExpr = new ExpressionAddSubtract(ExpressionAddSubtract.SUBTRACT, leftExpr, rightExpr);
                  }
                  else if((leftType  & 0x50) != 0)
                  {
                    if((rightType  & 0xc) != 0)
                       {
                          // Date minus number is built as date plus the negated number, with the
                          // same codes as the negate element and add-days. For example, minus(d, 3)
                          // becomes ExpressionDateNumeric(ADD_DAYS, d, negate(3)).
                          rightExpr = new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.NEGATE, rightExpr);
                          accumulatedExpr = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, leftExpr, rightExpr);
                       }
                  else
                  {
                     // A date minus a non-number builds a difference with the operands swapped, so
                     // minus(d1, d2) gives a difference whose first operand is d2 and second d1.
                     accumulatedExpr = new ExpressionDateDifference(32, rightExpr, leftExpr);
                  }
               }
                  else if((leftType & ~0x7f) == 0)
                  {
                     // A left type that passes neither earlier test and has no bits outside the
                     // low seven is rejected; any remaining type reaches the last branch.
                     throw new IllegalArgumentException("Left argument of minus expression is not number, date or time."
                                                       + "  It is " + AttributeType.toString(leftType));
                  }
                  else
                  {
                     // For a time-typed left operand the same pattern applies with ADD_SECONDS.
                     // Time minus number becomes time plus the negated number, and time minus
                     // time becomes a difference with the operands swapped.
                     if((rightType  & 0xc) != 0)
                     {
                        rightExpr = new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.NEGATE, rightExpr);
                        accumulatedExpr = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, leftExpr, rightExpr);
                     }
                     else
                     {
                        accumulatedExpr = new ExpressionDateDifference(8, rightExpr, leftExpr);
                     }
                  }
               }
               // The end tag is consumed only after all children are folded, since
               // parseChildElements leaves it unread.
               StAXUtilities.nextEndTag(reader);
               return accumulatedExpr;
            }
            // Every step is an ExpressionMultiply with no type dispatch; a single child is
            // returned unchanged.
            if("multiply".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Minus operator needs at least one operand");
               }
               Expression accumulatedExpr = children[0];
               for(int i = 1; i < children.length; i++)
               {
                  Expression leftExpr = accumulatedExpr, rightExpr = children[i];
                  accumulatedExpr = new ExpressionMultiply(leftExpr, rightExpr);
               }
               StAXUtilities.nextEndTag(reader);
               return accumulatedExpr;
            }
            // minimum and maximum take exactly two children, unlike the folding arithmetic
            // elements.
            if("minimum".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionBinaryMinMax(ExpressionBinaryMinMax.MINIMUM, leftExpr, rightExpr);
            }
            if("maximum".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionBinaryMinMax(ExpressionBinaryMinMax.MAXIMUM, leftExpr, rightExpr);
            }
            // Folds from the left with MODULUS, so modulo(a, b, c) becomes (a mod b) mod c.
            if("modulo".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Modulo operator needs at least one operand");
               }
               Expression accumulatedExpr = children[0];
               for(int i = 1; i < children.length; i++)
               {
                  Expression leftExpr = accumulatedExpr, rightExpr = children[i];
                  accumulatedExpr = new ExpressionDivMod(ExpressionDivMod.MODULUS, leftExpr, rightExpr);
               }
               StAXUtilities.nextEndTag(reader);
               return accumulatedExpr;
            }
            // make-date reads year, month and day in that order.
            if("make-date".equals(name))
            {
               Expression yearExpr = parseRuleElement(reader, rule, ctx);
               Expression monthExpr = parseRuleElement(reader, rule, ctx);
               Expression dayExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionMakeDate(yearExpr, monthExpr, dayExpr);
            }
            if("month-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(49, leftExpr, rightExpr);
            }
            if("month-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(51, leftExpr, rightExpr);
            }
            if("month-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(50, leftExpr, rightExpr);
            }
            if("minute-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(17, leftExpr, rightExpr);
            }
            if("minute-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(19, leftExpr, rightExpr);
            }
            if("minute-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(18, leftExpr, rightExpr);
            }
            break;
        case 'n':
            // The text is parsed with a fixed pattern and US symbols, so '.' is the decimal
            // separator whatever the default locale. DecimalFormat.parse(String) reads from the
            // start and may stop before the end, so "12.5kg" gives 12.5, while text with no
            // leading number, such as "abc", throws ParseException.
            if("number-value".equals(name))
            {
               String text = StAXUtilities.getTextData(reader);
               if(text == null)
               {
                  throw new IllegalArgumentException("Expected character data for number-value");
               }
               // The end tag is consumed before parsing, so the reader is past the element even
               // when the parse fails.
               StAXUtilities.nextEndTag(reader);
               try
               {
                    // A new DecimalFormat is built per constant from NUM_FORMAT and US symbols.
                    DecimalFormat f = new DecimalFormat(NUM_FORMAT, new DecimalFormatSymbols(Locale.US));
                    // parse may return a Long for whole numbers, so doubleValue gives a double in
                    // every case.
                    double value = f.parse(text).doubleValue();
                  return new ExpressionNumberConstant(value);
               }
               catch(ParseException ex)
               {
                  // ParseException becomes IllegalArgumentException, which loadRulebase wraps into
                  // RulebaseLoadException.
                  throw new IllegalArgumentException("could not parse number from  attribute " + text);
               }
            }
            // not wraps exactly one child.
            if("not".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new PremiseNot(subPremise);
            }
            if("negate".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.NEGATE, subPremise);
            }
            // next-day-of-the-week reads two children in order.
            if("next-day-of-the-week".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionNextDoW(leftExpr, rightExpr);
            }
            // not-equals follows the same type test as equals, giving numeric or text inequality.
            if("not-equals".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               if((leftExpr.getValueType() & 0xc) != 0 &&
                  (rightExpr.getValueType() & 0xc) != 0)
               {
                  return new PremiseCompareNumeric(PremiseCompareNumeric.NOT_EQUALS, leftExpr, rightExpr);
               }
               return new PremiseEqualityText(PremiseEqualityText.NOT_EQUAL, leftExpr, rightExpr);
            }
            // next-date reads the date, then the day, then the month.
            if("next-date".equals(name))
            {
               Expression dateExpr = parseRuleElement(reader, rule, ctx);
               Expression dayExpr = parseRuleElement(reader, rule, ctx);
               Expression monthExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionNextDate(dateExpr, dayExpr, monthExpr);
            }
            if("number".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionCastToNumber(subPremise);
            }
            break;
        case 'o':
            // or accepts any number of children, including none.
            if("or".equals(name))
            {
               Expression[] children = parseChildElements(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new PremiseAndOr(PremiseAndOr.OR, children);
            }
            break;
        case 'p':
            if("plus".equals(name))
            {
               // These three masks are the same bit values used elsewhere in this method as the
               // literals 0xc, 0x50 and ~0x7f. isTime is -128 as a byte, so it selects the sign bit
               // once it is sign-extended.
               final byte isNumber = AttributeType.NUMBER_OR_CURRENCY;
               final byte isDate = AttributeType.DATE_OR_DATETIME;
               final byte isTime = AttributeType.TIME_OF_DAY;

               Expression[] children = parseChildElements(reader, rule, ctx);
               if(children.length == 0)
               {
                  throw new IllegalArgumentException("Plus operator needs at least one operand");
               }
               // Moving left to right, add the next operand.
               // After each addition, the sum is the left operand of the following addition.
               Expression left = children[0];
               // Pairs such as date plus date or text plus number match none of the tests and stop
               // the load; types are read afresh at each step from the running result.
               for(int i = 1; i < children.length; i++)
               {
                  Expression right = children[i];
                  byte typeL = left.getValueType();
                  byte typeR = right.getValueType();
                  // For example plus(2, d) gives ADD_DAYS(d, 2), with the date moved to the first
                  // operand, and a third number child is then added according to the value type of
                  // that result.
                  if((typeL & isNumber) != 0 && (typeR & isNumber) != 0)
                  {
                     // number + number = number
                     left = new ExpressionAddSubtract(ExpressionAddSubtract.ADD, left, right);
                  }
                  else if((typeL & isDate) != 0 && (typeR & isNumber) != 0)
                  {
                     // date + number = add number of days
                     left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, left, right);
                  }
                  else if((typeR & isDate) != 0 && (typeL & isNumber) != 0)
                  {
                     // number + date = add number of days
                     left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_DAYS, right, left);
                  }
                  else if((typeL & isTime) != 0 && (typeR & isNumber) != 0)
                  {
                     // time + number = add number of seconds
                     left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, left, right);
                  }
                  else if((typeR & isTime) != 0 && (typeL & isNumber) != 0)
                  {
                     // number + time = add number of seconds
                     left = new ExpressionDateNumeric(ExpressionDateNumeric.ADD_SECONDS, right, left);
                  }
                  else throw new IllegalArgumentException("Arguments of plus expression have unexpected type, left is "
                                                            + AttributeType.toString(typeL) + ", right is: " + AttributeType.toString(typeR));
               }
               // The end tag is consumed after all children are folded.
               StAXUtilities.nextEndTag(reader);
               return left;
            }
            break;
        case 'r':
            // round and trunc each read the value first, then a second child.
            if("round".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionRoundTrunc(ExpressionRoundTrunc.ROUND, leftExpr, rightExpr);
            }
            break;
        case 's':
            if("starts-with".equals(name))
            {
               Expression sourceExpr = parseRuleElement(reader, rule, ctx);
               Expression subExpr = parseRuleElement(reader, rule, ctx);

               StAXUtilities.nextEndTag(reader);
               return new ExpressionStartsWith(sourceExpr, subExpr);
            }
            // A missing text body gives an empty text constant rather than an error.
            if("string-value".equals(name))
            {
               String text = StAXUtilities.getTextData(reader);
               if(text == null)
               {
                  text = "";
               }
               StAXUtilities.nextEndTag(reader);
               return new ExpressionTextConstant(text);
            }
            // substring reads text, offset and length in that order.
            if("substring".equals(name))
            {
               Expression textExpr = parseRuleElement(reader, rule, ctx);
               Expression offsetExpr = parseRuleElement(reader, rule, ctx);
               Expression lengthExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionSubstring(textExpr, offsetExpr, lengthExpr);
            }
            if("sqrt".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumericCurrency(ExpressionUnaryNumericCurrency.SQRT, subPremise);
            }
            if ("sin".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.SIN, subPremise);
            }
            // Parses one sub-expression from the node that carries the referenced scope id, then
            // restores the previous current node. target-entity-id and scope-ref are required
            // attributes.
            if("scope-for".equals(name))
            {
               String targetEntity = root.getAttributeByName(QNAME_TARGET_ENTITY_ID).getValue();

               // Obtain the scope id that this premise is quantified over
               String scopeRef = root.getAttributeByName(QNAME_SCOPE_REF).getValue();
               // Look up the referenced scope id from the current node, searching back if necessary. If it is
               // not found, it must be the global scope id with the global entity as target; otherwise it is an error.
               EntityNode referencedNode = ctx.findNodeWithScopeId(scopeRef);

               // The global case is considered only when no node carries the id, and then the id
               // must be the global scope id and target-entity-id must equal the global entity's
               // name.
               if(referencedNode == null)
               {
                   Entity globalEntity = ctx.getRulebase().getGlobalEntity();

                   if(Rulebase.isGlobalScopeId(scopeRef) && targetEntity.equals(globalEntity.getName()))
                   {
                       // Must reset the current node after the parse, as may have moved many levels in the hierarchy.
                       EntityNode previousNode = ctx.getCurrentNode();
                       // The global entity is pushed as a new node for the sub-expression, and the
                       // saved node is restored directly afterwards.
                       ctx.addNode(globalEntity);
                       Expression subPremise = parseRuleElement(reader, rule, ctx);
                       ctx.setCurrentNode(previousNode);

                       StAXUtilities.nextEndTag(reader);
                       return new ExpressionScopeSelect(scopeRef, subPremise);
                   }

                   throw new IllegalArgumentException(MessageFormat.format("Referenced scope id {0} does not exist in the scope stack", scopeRef));
               }
               // Must reset the current node after the parse, as may have moved at least one level in the hierarchy.
               EntityNode previousNode = ctx.getCurrentNode();
               // The current node is moved back to the node holding the scope id, so the
               // sub-expression is parsed from that earlier node.
               ctx.setCurrentNode(referencedNode);
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               ctx.setCurrentNode(previousNode);

               StAXUtilities.nextEndTag(reader);
               return new ExpressionScopeSelect(scopeRef, subPremise);
            }
            // The second-difference elements use the same two-child layout as the other difference
            // elements.
            if("second-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(9, leftExpr, rightExpr);
            }
            if("second-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(11, leftExpr, rightExpr);
            }
            if("second-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(10, leftExpr, rightExpr);
            }
            break;
        case 't':
            if("true-value".equals(name))
            {
               StAXUtilities.nextEndTag(reader);
               return PremiseConstant.TRUE_VALUE;
            }
            if ("tan".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryNumeric(ExpressionUnaryNumeric.TAN, subPremise);
            }
            if("trunc".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionRoundTrunc(ExpressionRoundTrunc.TRUNCATE, leftExpr, rightExpr);
            }
          // Each temporal compare reads one child and differs only in the TemporalCompareType
          // passed.
          if ("temporal-after".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.GREATER_THAN );
          }
          if ("temporal-on-or-after".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.GREATER_THAN_EQUALS);
          }
          if ("temporal-before".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.LESS_THAN);
          }
          if ("temporal-on-or-before".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.LESS_THAN_EQUALS);
          }
          if ("temporal-on".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.EQUALS);
          }
          if ("temporal-not-on".equals(name))
          {
              Expression expr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new PremiseTemporalCompare(expr, TemporalCompareType.NOT_EQUALS);
          }
         // temporal-consecutive-days reads the minimum days, the search days and the condition in
         // that order.
         if ("temporal-consecutive-days".equals(name))
         {
             Expression minDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression searchDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression conditionExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
         }
         // The single days child is used as both minimum and search length, so the same expression
         // object fills both arguments; for example a child of 7 passes 7 for both.
         if ("temporal-always-days".equals(name))
         {
             Expression minDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression searchDaysExpr = minDaysExpr;
             Expression conditionExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
         }
         // The minimum is a new constant 1.0, and only the search days and condition are read as
         // children.
         if ("temporal-sometimes-days".equals(name))
         {
             Expression minDaysExpr = new ExpressionNumberConstant(1.0);
             Expression searchDaysExpr = parseRuleElement(reader, rule, ctx);
             Expression conditionExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalConsecutiveDays(minDaysExpr, searchDaysExpr, conditionExpr);
         }
         // Each temporal-*-since element reads a start date then an end date and differs only in
         // the unit constant.
         if ("temporal-years-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.YEARS, startDateExpr, endDateExpr);
         }
         if ("temporal-months-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.MONTHS, startDateExpr, endDateExpr);
         }
         if ("temporal-weeks-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.WEEKS, startDateExpr, endDateExpr);
         }
         if ("temporal-days-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.DAYS, startDateExpr, endDateExpr);
         }
         if ("temporal-hours-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.HOURS, startDateExpr, endDateExpr);
         }
         if ("temporal-minutes-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.MINUTES, startDateExpr, endDateExpr);
         }
         if ("temporal-seconds-since".equals(name))
         {
             Expression startDateExpr = parseRuleElement(reader, rule, ctx);
             Expression endDateExpr = parseRuleElement(reader, rule, ctx);
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTemporalAge(ExpressionTemporalAge.SECONDS, startDateExpr, endDateExpr);
         }
         // Same context handling as for: push the relationship node, set the optional scope id,
         // parse the children, pop; the children here are a start expression and a value.
         if ("temporal-from-start-date".equals(name))
         {
            String scopeId = getScopeIdentifier(root);

            RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

            ctx.addNode(rel.getRelationship());
            if(scopeId != null)
            {
                ctx.setCurrentScopeId(scopeId);
            }
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            ctx.popCurrentNode();
            StAXUtilities.nextEndTag(reader);
            return ExpressionTemporalSelect.newTemporalFromStartDate(rel, startExpr, valueExpr, scopeId);
         }
         // Children after the relationship are the end expression and the value.
         if ("temporal-from-end-date".equals(name))
         {
            String scopeId = getScopeIdentifier(root);

            RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

            ctx.addNode(rel.getRelationship());
            if(scopeId != null)
            {
                ctx.setCurrentScopeId(scopeId);
            }
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            ctx.popCurrentNode();
            StAXUtilities.nextEndTag(reader);
            return ExpressionTemporalSelect.newTemporalFromEndDate(rel, endExpr, valueExpr, scopeId);
         }
         // Children after the relationship are start, end and value, all parsed in the related
         // context.
         if ("temporal-from-range".equals(name))
         {
            String scopeId = getScopeIdentifier(root);

            RelationshipRef rel = parseRelationshipRef(reader, ctx.currentEntity(), rule);

            ctx.addNode(rel.getRelationship());
            if(scopeId != null)
            {
                ctx.setCurrentScopeId(scopeId);
            }
            Expression startExpr = parseRuleElement(reader, rule, ctx);
            Expression endExpr = parseRuleElement(reader, rule, ctx);
            Expression valueExpr = parseRuleElement(reader, rule, ctx);
            ctx.popCurrentNode();
            StAXUtilities.nextEndTag(reader);
            return ExpressionTemporalSelect.newTemporalFromRange(rel, startExpr, endExpr, valueExpr, scopeId);
         }
         // The text is parsed as a time of day by the engine's date format class.
         if ("time-of-day-value".equals(name))
         {
             String text = StAXUtilities.getTextData(reader);
             if (text == null)
             {
                 throw new IllegalArgumentException("Expected character data for time-of-day-value");
             }
             StAXUtilities.nextEndTag(reader);
             return new ExpressionTimeOfDayConstant(HaleyDateFormat.parseTime(text));
         }

         if ("time-of-day".equals(name))
         {
            Expression subPremise = parseRuleElement(reader, rule, ctx);
            StAXUtilities.nextEndTag(reader);
            return new ExpressionCastToTimeOfDay(subPremise);
         }
         // temporal-is-weekday reads a start and an end date; temporal-once-per-month adds a
         // day-of-month child.
         if ("temporal-is-weekday".equals(name))
          {
              Expression startDateExpr = parseRuleElement(reader, rule, ctx);
              Expression endDateExpr = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new ExpressionTemporalIsWeekday(startDateExpr, endDateExpr);
          }
          if ("temporal-once-per-month".equals(name))
          {
              Expression startDateExpr = parseRuleElement(reader, rule, ctx);
              Expression endDateExpr = parseRuleElement(reader, rule, ctx);
              Expression dayOfMonth = parseRuleElement(reader, rule, ctx);
              StAXUtilities.nextEndTag(reader);
              return new ExpressionTemporalOncePerMonth(startDateExpr, endDateExpr, dayOfMonth);
          }
         // text builds the same ExpressionConcatenate as concatenate, from any number of children.
         if("text".equals(name))
         {
            Expression[] expression = parseChildElements(reader, rule, ctx);
            StAXUtilities.nextEndTag(reader);
            return new ExpressionConcatenate(expression);
         }
         break;
        case 'u':
            // uncertain-value returns the shared ExpressionUncertain instance and takes no
            // children.
            if("uncertain-value".equals(name))
            {
                StAXUtilities.nextEndTag(reader);
                return ExpressionUncertain.INSTANCE;
            }
            if("uncertain".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new PremiseUncertain(subPremise);
            }
            if("unknown".equals(name))
            {
                Expression subPremise = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new PremiseUnknown(subPremise);
            }
            break;
        case 'v':
            // value-at reads the date first, then the value.
            if ("value-at".equals(name))
            {
                Expression dateExpr = parseRuleElement(reader, rule, ctx);
                Expression valueExpr = parseRuleElement(reader, rule, ctx);
                StAXUtilities.nextEndTag(reader);
                return new ExpressionValueAt(dateExpr, valueExpr);
            }
            break;
        case 'w':
            // weekday-count reads two children in order.
            if("weekday-count".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionWeekdayCount(leftExpr, rightExpr);
            }
            if("week-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(41, leftExpr, rightExpr);
            }
            if("week-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(43, leftExpr, rightExpr);
            }
            if("week-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(42, leftExpr, rightExpr);
            }
            // when-next and when-last read the from-date and condition and differ only in the
            // boolean passed, false for next and true for last.
            if("when-next".equals(name))
            {
               Expression fromDateExpr = parseRuleElement(reader, rule, ctx);
               Expression condExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionWhen(fromDateExpr, condExpr, false);
            }
            if("when-last".equals(name))
            {
               Expression fromDateExpr = parseRuleElement(reader, rule, ctx);
               Expression condExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionWhen(fromDateExpr, condExpr, true);
            }
            break;
        case 'x':
            // xy reads two children, the first being the first argument to ExpressionPower.
            if("xy".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionPower(leftExpr, rightExpr);
            }
            break;
        case 'y':
            // year-start and year-end each read one child.
            if("year-start".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryDate(ExpressionUnaryDate.YEAR_START, subPremise);
            }
            if("year-end".equals(name))
            {
               Expression subPremise = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionUnaryDate(ExpressionUnaryDate.YEAR_END, subPremise);
            }
            if("year-difference".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(57, leftExpr, rightExpr);
            }
            if("year-difference-inclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(59, leftExpr, rightExpr);
            }
            if("year-difference-exclusive".equals(name))
            {
               Expression leftExpr = parseRuleElement(reader, rule, ctx);
               Expression rightExpr = parseRuleElement(reader, rule, ctx);
               StAXUtilities.nextEndTag(reader);
               return new ExpressionDateDifference(58, leftExpr, rightExpr);
            }
            break;
        default:
            // A first letter with no case here stops the load.
            throw new IllegalArgumentException("Unknown expression element " + name);
        }
        // Reached when the first letter has a case but no name matched; for example "add-decades"
        // falls through case 'a'.
        throw new IllegalArgumentException("Unhandled rulebase item " + name);
    }

    /**
     * Reads the relationship element that must be the next child and returns a reference to it
     * with silent and invisible premises. The relationship is looked up on relEntity, must have
     * relEntity as its source, and its target entity's name must equal target-entity-id.
     */
    private static RelationshipRef parseRelationshipRef(XMLEventReader reader, Entity relEntity, AbstractRule rule) throws XMLStreamException
    {
        StartElement element = StAXUtilities.nextStartTag(reader);
        if(!"relationship".equals(element.getName().getLocalPart()))
        {
            throw new IllegalArgumentException("Expected relationship element here, got " + element.getName());
        }
        String relName = element.getAttributeByName(QNAME_RELATIONSHIP_ID).getValue();
        String targetEntity = element.getAttributeByName(QNAME_TARGET_ENTITY_ID).getValue();
        Relationship rel = relEntity.getRelationship(relName);
        if(rel == null)
        {
            throw new IllegalArgumentException("Relationship is missing: " + relName);
        }
        if(relEntity != rel.getSourceEntity())
        {
            throw new IllegalArgumentException("Relationship source entity does not match expression source entity");
        }
        if(!targetEntity.equals(rel.getTargetEntity().getName()))
        {
            throw new IllegalArgumentException("Target entity name does not match relationship's target entity");
        }
        RelationshipRef relationshipRef = new RelationshipRef(rel);

        // Parse the silent expression attributes
        Expression silentExpr;

        // Precedence matches parseSilentInvisibleRel: unconditional, then if-unknown, then
        // if-known; without any flag the relationship's declared expression is used.
        if (element.getAttributeByName(QNAME_SILENT) != null)
        {
            silentExpr = PremiseConstant.TRUE_VALUE;
        }
        else if (element.getAttributeByName(QNAME_SILENT_IF_UNKNOWN) != null)
        {
            silentExpr = new PremiseUnknown(relationshipRef);
        }
        else if (element.getAttributeByName(QNAME_SILENT_IF_KNOWN) != null)
        {
            silentExpr = new PremiseKnown(relationshipRef);
        }
        else
        {
            // Inherit the silent expression of the relationship
            silentExpr = rel.getSilentExpression();
        }
        Expression invisibleExpr;
        // The invisible flags use the same precedence, falling back to the relationship's declared
        // invisible expression.
        if (element.getAttributeByName(QNAME_INVISIBLE) != null)
        {
            invisibleExpr = PremiseConstant.TRUE_VALUE;
        }
        else if (element.getAttributeByName(QNAME_INVISIBLE_IF_UNKNOWN) != null)
        {
            invisibleExpr = new PremiseUnknown(relationshipRef);
        }
        else if (element.getAttributeByName(QNAME_INVISIBLE_IF_KNOWN) != null)
        {
            invisibleExpr = new PremiseKnown(relationshipRef);
        }
        else
        {
            invisibleExpr = rel.getInvisibleExpression();
        }

        // The relationship element has no children, so its end tag follows directly.
        StAXUtilities.nextEndTag(reader);

        // The plain reference is returned when neither kind is set here or on the declaration;
        // otherwise a new reference carries both, one of which may be null.
        if (invisibleExpr == null && silentExpr == null)
        {
            return relationshipRef;
        }
        else
        {
            return new RelationshipRef(rel, silentExpr, invisibleExpr);
        }
    }

    /**
     * Reads a scope-ref element and returns its id after checking that some node on the context's
     * stack carries it. No global scope id check is made here, unlike exists-in and scope-for.
     */
    private static String parseScopeRef(XMLEventReader reader, EntityContext ctx) throws XMLStreamException
    {
        StartElement element = StAXUtilities.nextStartTag(reader);
        if(!"scope-ref".equals(element.getName().getLocalPart()))
        {
            throw new IllegalArgumentException("Expected scope-ref element here, got " + element.getName());
        }
        String scopeId = element.getAttributeByName(QNAME_ID).getValue();
        if(ctx.findNodeWithScopeId(scopeId) == null)
        {
            throw new IllegalArgumentException("Scope-ref element refers to an unknown scope id " + scopeId);
        }
        StAXUtilities.nextEndTag(reader);
        return scopeId;
    }

    /**
     * Returns the element's optional scope-id, or null when absent; callers set it on the context
     * only when it is non-null.
     */
    private static String getScopeIdentifier(StartElement elem)
    {
       Attribute scopeAttr = elem.getAttributeByName(QNAME_SCOPE_ID);
       if (scopeAttr == null)
       {
          return null;
       }
       else
       {
          return scopeAttr.getValue();
       }
    }

    /**
     * Parses every child element up to the parent's end tag, which is left unread for the caller's
     * nextEndTag. peek keeps each start tag in the stream for parseRuleElement's own nextStartTag,
     * while other events such as whitespace text and comments are consumed and skipped. No
     * children gives an empty array.
     */
    private Expression[] parseChildElements(XMLEventReader reader, AbstractRule rule, EntityContext ctx) throws XMLStreamException
    {
        List childList = new ArrayList(5);
        for (XMLEvent event = reader.peek(); !event.isEndElement(); event = reader.peek())
        {
            if (event.isStartElement())
            {
                Expression expr = parseRuleElement(reader, rule, ctx);
                childList.add(expr);
            }
            else
            {
                reader.nextEvent();
            }
        }
        Expression[] childArray = new Expression[childList.size()];
        childList.toArray(childArray);
        return childArray;
    }

    /**
     * Size in bytes of the BufferedInputStream wrapped around the source stream.
     */
    private static final int BUFFER_SIZE = 8192;

    /**
     * Pattern used with US symbols to parse number-value text.
     */
    private static String NUM_FORMAT = "0.0########################";

    /**
     * Mapping from custom function name to custom function declaration.
     */
    private Map m_CustomFunctions;

    /**
     * Sets the map of custom function names to their declarations.
     * @param customFunctions a map of names to declarations
     */
    void setCustomFunctions(Map customFunctions) {
        // The map is stored as given and is read in load and for each named custom-function
        // element.
        this.m_CustomFunctions = customFunctions;
    }

    /**
     * Checks that every non-global entity has a parent entity and a containment relationship.
     */
    protected static void verifyEntityHierarchy(Rulebase rulebase) throws XMLStreamException
    {
        // Every entity except the global one must have both a parent and a containing
        // relationship; parseRelationship sets the containing relationship only for is-containment
        // relationships, so each non-global entity needs one into it.
        List entities = rulebase.getEntities();
        for(int i = 0; i < entities.size(); i++) {
            Entity e = (Entity)entities.get(i);
            if(!e.isGlobal())
            {
               if(e.getParentEntity() == null)
               {
                   // IllegalStateException is not among the exceptions loadRulebase wraps, so it
                   // reaches the caller unchanged.
                   throw new IllegalStateException("Incorrectly defined entity hierarchy - entity " + e.getName() + " has no parent entity");
               }
               if (e.getContainingRelationship() == null)
               {
                   throw new IllegalStateException("Incorrectly defined entity hierarchy - entity " + e.getName() + " has no containment relationship");
               }
            }
        }
    }

    /**
     * Checks that every inferred relationship has a proving rule.
     *
     * @param rulebase
     * @throws javax.xml.stream.XMLStreamException No proving rule.
     */
    private static void verifyInferedRelationships(Rulebase rulebase) throws XMLStreamException
    {
        // Runs after all rules are parsed, so a proving rule from any rules element in the
        // document counts.
        List entities = rulebase.getEntities();
        for(int i = 0; i < entities.size(); i++) {
            Entity e = (Entity)entities.get(i);
            List rels = e.getRelationships();
            for(int j = 0; j < rels.size(); j++) {
                Relationship r = (Relationship)rels.get(j);
                if(r.isInferred() && r.getProvingRule() == null) {
                    throw new XMLStreamException("Invalid inferred relationship, expected a proving rule: " + r.getName());
                }
            }
        }
    }

    private static void verifyRelationshipPairs(Rulebase rulebase) throws XMLStreamException
    {
        // Every relationship the rulebase lists must have a symmetric counterpart; the first one
        // without it stops the load.
        List relationships = rulebase.getRelationships();
        for(int i = 0; i < relationships.size(); i++) {
            Relationship rel = (Relationship)relationships.get(i);
            if(rel.getSymmetricRelationship() == null) {
                throw new XMLStreamException("Invalid inferred relationship, no symmetric relationship defined: " + rel.getName());
            }
        }
    }

    /**
     * Loads rulebase.xml from the stream, and the rule scripts (scripts/*.js) of the container.
     */
    public static Rulebase loadFromXml(InputStream stream, FilesContainer container)
    {
        // No custom functions are passed through this entry point: an empty map is used. Scripts
        // are loaded only when a container is given and RuleScript reports that it needs a script
        // context, and the script loader works on the finished rulebase.
        Rulebase rulebase = loadFromXml(stream, new HashMap());
        if (container != null && RuleScript.scriptContextRequired(container))
        {
            RuleScriptLoader loader = new RuleScriptLoader(rulebase);
            loader.load(container);
            rulebase.setRulebaseScriptContext(RuleScript.createRulebaseContext(loader));
        }
        return rulebase;
    }

    /**
     * Opens the file, loads it with no custom functions and closes the stream in finally. An
     * IOException, such as a missing file, becomes RulebaseLoadException carrying the absolute
     * path and the cause.
     */
    public static Rulebase loadFromXml(File path) {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(path);
            return loadFromXml( stream, new HashMap() );
        }
        catch ( IOException ex ) {
            throw new RulebaseLoadException("Can't load rulebase xml file from '"+path.getAbsolutePath()+"': "+ex.getMessage(), ex);
        }
        finally {
            if( stream != null )
                try { stream.close(); } catch ( IOException e ) {}
        }
    }

    public static Rulebase loadFromXml(InputStream stream, Map customFunctions)
    {
        // External entities are switched off on the factory before the reader is created, so
        // external entity references in the document are not resolved.
        XMLInputFactory xif = XMLInputFactory.newInstance();
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        BufferedInputStream bis = new BufferedInputStream(stream, BUFFER_SIZE);
        XMLEventReader reader;
        try
        {
            reader = xif.createXMLEventReader(bis);
            // loadRulebase already wraps XMLStreamException, so this catch only sees one thrown
            // while the reader is being created.
            return loadRulebase(reader, customFunctions);
        }
        catch (XMLStreamException e)
        {
            // Unlike loadRulebase, no cause is attached; only the exception class and message are
            // kept.
            throw new RulebaseLoadException("Caught " + e.getClass() + ": " + e.getMessage());
        }
        finally {
            // Closing the buffer closes the caller's stream as well, and a failure to close is
            // ignored.
            try{  bis.close();  } catch ( IOException e ) {}
        }
    }

    /**
     * Creates a fresh loader per call, so the custom functions given here never carry over to
     * another load. XMLStreamException and IllegalArgumentException, including
     * NumberFormatException, become RulebaseLoadException with the cause attached; other runtime
     * exceptions such as the IllegalStateException from verifyEntityHierarchy pass through.
     * customFunctions must not be null, since load iterates its values.
     */
    public static Rulebase loadRulebase(XMLEventReader reader, Map customFunctions)
    {
        try {
            RulebaseCoreLoader loader = new RulebaseCoreLoader();
            loader.setCustomFunctions(customFunctions);

            return loader.load(reader);
        }
        catch(XMLStreamException ex)
        {
            // The prefix is joined to the cause's message with no separator between them.
            String message = "XML stream exception" + ex.getMessage();
            throw new RulebaseLoadException(message, ex);
        }
        catch(IllegalArgumentException ex)
        {
            String message = "Error in rulebase: " + ex.getMessage();
            throw new RulebaseLoadException(message, ex);
        }
    }

}
