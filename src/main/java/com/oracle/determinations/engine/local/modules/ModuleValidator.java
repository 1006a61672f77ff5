/*
 * Checks that the interface a child module provides matches, item for item, the interface its
 * parent expects, and throws UnsatisfiedModuleDependencyException at the first difference it
 * finds. validateInterface is the public entry point. It pairs entities by ref or id, and for each
 * pair it goes into validateRulebaseAttributes and into validateRulebaseRelationships for the
 * relationships whose source is that entity. Each validate method compares counts first. On a
 * count or lookup mismatch it hands both lists to a report method, which works out which items are
 * missing and which are unexpected, and that report method throws on every path. No state is kept
 * between calls.
 */
package com.oracle.determinations.engine.local.modules;

import com.oracle.determinations.engine.exceptions.UnsatisfiedModuleDependencyException;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ModuleValidator {
	
	/**
	 * Not instantiable; every member is static.
	 */
	private ModuleValidator(){}
	
	/*
	  Validate the interface of the child module against the interface the parent 
	  module expects.
	  
	  The child model either matches the expectation exactly or the engine throws an 
	  error.  We test that the interface is the same size, that the ids and 
	  attributes of the entities match, and that the relationships of each entity 
	  match. 
	*/
	public static void validateInterface(XmlDocument parentIntf, XmlDocument childIntf, String moduleName){
		// Entities are read from /root/entities and relationships from /root/relationships. The
		// full relationship lists are selected once here and filtered per entity further down.
		List parentEnts = parentIntf.selectElements("/root/entities/entity");
		List childEnts = childIntf.selectElements("/root/entities/entity");
		List parentRels = parentIntf.selectElements("/root/relationships/relationship");
		List childRels = childIntf.selectElements("/root/relationships/relationship");
		// reportUnexpectedEntities throws on every path, so a count mismatch ends validation here,
		// before the relationship count is checked.
		if (parentEnts.size() != childEnts.size()){
			reportUnexpectedEntities(parentEnts, childEnts, moduleName);
		}
		if (parentRels.size() != childRels.size()){
			reportUnexpectedRelationships(parentRels, childRels, moduleName);
			return;
		}
		Iterator parentEntIter = parentEnts.iterator();
		while (parentEntIter.hasNext()){
			XmlElement parentElem = (XmlElement)parentEntIter.next();
			String elemId;
			XmlElement childElem;
			// An entity with a ref attribute is treated as global: it is paired by ref and its
			// descriptive attributes are not compared. A local entity is paired by id and must
			// agree on name, public-id, both containment ids and is-base.
			boolean isGlobal = parentElem.hasAttribute("ref");
			if (isGlobal){
				elemId = parentElem.getAttribute("ref");
				childElem = findXmlElementByAttribute(childEnts, "ref", elemId);
			} else {
				elemId = parentElem.getAttribute("id");
				childElem = findXmlElementByAttribute(childEnts, "id", elemId);
			}
			// Equal counts do not guarantee that every id pairs up. For example, parent ids A,B
			// against child ids A,C leaves B unpaired, and the report then names B as missing and
			// C as unexpected before throwing.
			if (childElem == null){
				reportUnexpectedEntities(parentEnts, childEnts, moduleName);
				return;
			}
			if (!isGlobal){
				if (   !matchXmlAttribute(parentElem, childElem, "name")
					|| !matchXmlAttribute(parentElem, childElem, "public-id")
					|| !matchXmlAttribute(parentElem, childElem, "containment-relationship-id")
					|| !matchXmlAttribute(parentElem, childElem, "containment-parent-id")
					|| !matchXmlAttribute(parentElem, childElem, "is-base")
					){
					// The message names the entity by its name attribute, although pairing used
					// the id or ref.
					String elemText = parentElem.getAttribute("name");
					throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following entity has changed: " + elemText + ". You may need to update any rulebase or module that relies on this module.");
				}
			}
			validateRulebaseAttributes(parentElem, childElem, moduleName);
			
			// Relationships are checked per source entity, keyed by the same ref or id value used
			// for pairing, so each relationship is validated with the entity it starts from.
			List parentEntRels = filterListByXmlAttribute(parentRels,"source",elemId);
			List childEntRels = filterListByXmlAttribute(childRels,"source",elemId);
			validateRulebaseRelationships(parentEntRels, childEntRels, moduleName);
		}		
	}
	

	/**
	 * Builds comma-separated lists of entity names. A parent entity with no child counterpart is
	 * missing, and a child entity with no parent counterpart is unexpected. Matching uses ref for
	 * global entities and id for local ones, as in validateInterface. One of three messages is
	 * thrown depending on which list is empty, so this method never returns normally.
	 */
	private static void reportUnexpectedEntities(List<XmlElement> parentEnts, List<XmlElement> childEnts, String moduleName) {
		StringBuffer missingEntities = new StringBuffer();
		StringBuffer unexpectedEntities = new StringBuffer();
		String elemId;
		XmlElement childElem;
		XmlElement parentElem;
		String elemText;
		Iterator parentEntIter = parentEnts.iterator();
		while (parentEntIter.hasNext()){
			parentElem = (XmlElement)parentEntIter.next();
			elemText = parentElem.getAttribute("name");
			boolean isGlobal = parentElem.hasAttribute("ref");
			if (isGlobal){
				elemId = parentElem.getAttribute("ref");
				childElem = findXmlElementByAttribute(childEnts, "ref", elemId);
			} else {
				elemId = parentElem.getAttribute("id");
				childElem = findXmlElementByAttribute(childEnts, "id", elemId);
			}
			if (childElem == null){
				if (missingEntities.length() > 0) {missingEntities.append(", ");}
				missingEntities.append(elemText);
			}
			
		}
		Iterator childEntIter = childEnts.iterator();
		while (childEntIter.hasNext()){
			childElem = (XmlElement)childEntIter.next();
			parentElem = null;
			elemText = childElem.getAttribute("name");
			boolean isGlobal = childElem.hasAttribute("ref");
			if (isGlobal){
				elemId = childElem.getAttribute("ref");
				parentElem = findXmlElementByAttribute(parentEnts, "ref", elemId);
			} else {
				elemId = childElem.getAttribute("id");
				parentElem = findXmlElementByAttribute(parentEnts, "id", elemId);
			}
			if (parentElem == null){
				if (unexpectedEntities.length() > 0) {unexpectedEntities.append(", ");}
				unexpectedEntities.append(elemText);
			}
		}
		// With nothing missing, only the unexpected names are reported. With both lists non-empty,
		// the third message joins them with a semicolon.
		if (missingEntities.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following entities are unexpected: " + unexpectedEntities.toString() + ". You may need to update any rulebase or module that relies on this module.");						
		} else if (unexpectedEntities.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following entities are missing: " + missingEntities.toString() + ". You may need to update any rulebase or module that relies on this module.");			
		} else {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following entities are missing: " + missingEntities.toString() + "; the following entities are unexpected: " + unexpectedEntities.toString() + ". You may need to update any rulebase or module that relies on this module.");
		}
	}
	
	/**
	 * Compares the relationships that leave one entity, pairing them by public-id. A count
	 * difference or an unpaired parent relationship goes to reportUnexpectedRelationships, which
	 * always throws, so the comparison below only ever sees a non-null child. A pair must agree on
	 * all nine listed attributes, and the check stops at the first one that differs.
	 */
	private static void validateRulebaseRelationships(List<XmlElement> parentEntRels, List<XmlElement> childEntRels, String moduleName) {
		if (parentEntRels.size() != childEntRels.size()){
			reportUnexpectedRelationships(parentEntRels, childEntRels, moduleName);			
		}
		Iterator parentEntRelIter = parentEntRels.iterator();
		while (parentEntRelIter.hasNext()){
			XmlElement parentElem = (XmlElement)parentEntRelIter.next();
			String publicId = parentElem.getAttribute("public-id");
			XmlElement childElem = findXmlElementByAttribute(childEntRels, "public-id", publicId);
			if (childElem == null){
				reportUnexpectedRelationships(parentEntRels, childEntRels, moduleName);
			}
			if (   !matchXmlAttribute(parentElem, childElem, "public-id") 
					|| !matchXmlAttribute(parentElem, childElem, "reverse-public-id") 
					|| !matchXmlAttribute(parentElem, childElem, "text")
					|| !matchXmlAttribute(parentElem, childElem, "reverse-text")
					|| !matchXmlAttribute(parentElem, childElem, "source")
					|| !matchXmlAttribute(parentElem, childElem, "target")
					|| !matchXmlAttribute(parentElem, childElem, "type")
					|| !matchXmlAttribute(parentElem, childElem, "is-containment")
					|| !matchXmlAttribute(parentElem, childElem, "is-base")
					){
					// In every message, relationships are named by their text attribute.
					String relText = parentElem.getAttribute("text");
					throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following relationship has changed: " + relText + ". You may need to update any rulebase or module that relies on this module.");
			}
		}	
	}
	
	/**
	 * Uses the same missing/unexpected split as for entities, with relationships paired by
	 * public-id and listed by text. For example, parent public-ids r1,r2 against child r1,r3
	 * throws with r2's text as missing and r3's text as unexpected. Never returns normally.
	 */
	private static void reportUnexpectedRelationships(List<XmlElement> parentRels, List<XmlElement> childRels, String moduleName) {
		StringBuffer missingRelationships = new StringBuffer();
		StringBuffer unexpectedRelationships = new StringBuffer();
		XmlElement parentElem;
		XmlElement childElem;
		String relText;
		String publicId;
		Iterator parentRelIter = parentRels.iterator();
		while (parentRelIter.hasNext()){
			parentElem = (XmlElement)parentRelIter.next();
			relText = parentElem.getAttribute("text");
			publicId = parentElem.getAttribute("public-id");
			childElem = findXmlElementByAttribute(childRels, "public-id", publicId);
			if (childElem == null){
				if (missingRelationships.length() > 0) {missingRelationships.append(", ");}
				missingRelationships.append(relText);
			}
		}
		Iterator childRelIter = childRels.iterator();
		while (childRelIter.hasNext()){
			childElem = (XmlElement)childRelIter.next();
			relText = childElem.getAttribute("text");
			publicId = childElem.getAttribute("public-id");
			parentElem = findXmlElementByAttribute(parentRels, "public-id", publicId);
			if (parentElem == null){
				if (unexpectedRelationships.length() > 0) {unexpectedRelationships.append(", ");}
				unexpectedRelationships.append(relText);
			}
		}
		if (missingRelationships.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following relationships are unexpected: " + unexpectedRelationships.toString() + ". You may need to update any rulebase or module that relies on this module.");						
		} else if (unexpectedRelationships.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following relationships are missing: " + missingRelationships.toString() + ". You may need to update any rulebase or module that relies on this module.");			
		} else {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following relationships are missing: " + missingRelationships.toString() + "; the following relationships are unexpected: " + unexpectedRelationships.toString() + ". You may need to update any rulebase or module that relies on this module.");
		}
	}
	
	/**
	 * Pairs one entity pair's attribute elements by public-name. Each pair must agree on is-base,
	 * then type, then the inner text of the text/base child, and the message names whichever check
	 * fails first. A count difference or an unpaired name goes to reportUnexpectedAttributes,
	 * which always throws.
	 */
	private static void validateRulebaseAttributes(XmlElement parentEntity, XmlElement childEntity, String moduleName) {
		List parentAttrs = parentEntity.getElementsByTagName("attribute");
		List childAttrs = childEntity.getElementsByTagName("attribute");
		if (parentAttrs.size() != childAttrs.size()){
			reportUnexpectedAttributes(parentAttrs, childAttrs, moduleName);
		}
		Iterator parentAttrIter = parentAttrs.iterator();
		while (parentAttrIter.hasNext()){
			XmlElement parentElem = (XmlElement)parentAttrIter.next();
			String name = parentElem.getAttribute("public-name");
			XmlElement childElem = findXmlElementByAttribute(childAttrs, "public-name", name);
			if (childElem == null){
				reportUnexpectedAttributes(parentAttrs, childAttrs, moduleName);
			}
			if (   !matchXmlAttribute(parentElem, childElem, "is-base") 
				 ){
				throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attribute has changed its base/inferred status: " + name + ". You may need to update any rulebase or module that relies on this module.");
			}
			if (   !matchXmlAttribute(parentElem, childElem, "type") 
				 ){
				throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attribute has changed its type: " + name + ". You may need to update any rulebase or module that relies on this module.");
			}
			// Both elements are read for a text/base child, and the base wording is compared as an
			// exact, case-sensitive string.
			String parentBaseText = parentElem.selectSingleElement("text/base").getInnerText();
			String childBaseText = childElem.selectSingleElement("text/base").getInnerText();
			if (   !parentBaseText.equals(childBaseText) ){
				throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attribute has changed: " + name + ". You may need to update any rulebase or module that relies on this module.");
			}
		}	
		
	}
	
	
	/**
	 * Splits attribute public-names into a missing list (found only in the parent) and an
	 * unexpected list (found only in the child), then throws one of three messages; it never
	 * returns.
	 */
	private static void reportUnexpectedAttributes(List<XmlElement> parentAttrs, List<XmlElement> childAttrs, String moduleName){
		StringBuffer missingAttributes = new StringBuffer();
		StringBuffer unexpectedAttributes = new StringBuffer();
		XmlElement parentElem;
		XmlElement childElem;
		String name;
		Iterator parentAttrIter = parentAttrs.iterator();
		while (parentAttrIter.hasNext()){
			parentElem = (XmlElement)parentAttrIter.next();
			name = parentElem.getAttribute("public-name");
			childElem = findXmlElementByAttribute(childAttrs, "public-name", name);
			if (childElem == null){
				if (missingAttributes.length() > 0) {missingAttributes.append(", ");}
				missingAttributes.append(name);
			}
		}
		Iterator childAttrIter = childAttrs.iterator();
		while (childAttrIter.hasNext()){
			childElem = (XmlElement)childAttrIter.next();
			name = childElem.getAttribute("public-name");
			parentElem = findXmlElementByAttribute(parentAttrs, "public-name", name);
			if (parentElem == null){
				if (unexpectedAttributes.length() > 0) {unexpectedAttributes.append(", ");}
				unexpectedAttributes.append(name);
			}
		}
		if (missingAttributes.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attributes are unexpected: " + unexpectedAttributes.toString() + ". You may need to update any rulebase or module that relies on this module.");						
		} else if (unexpectedAttributes.length() == 0) {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attributes are missing: " + missingAttributes.toString() + ". You may need to update any rulebase or module that relies on this module.");			
		} else {
			throw new UnsatisfiedModuleDependencyException(moduleName,"the provided interface does not match the expected interface. The following attributes are missing: " + missingAttributes.toString() + "; the following attributes are unexpected: " + unexpectedAttributes.toString() + ". You may need to update any rulebase or module that relies on this module.");
		}		
	}
	
	/**
	 * Returns a new list of the elements whose attribute equals the value exactly, kept in input
	 * order. The result is empty when nothing matches, and the input list is not modified.
	 */
	private static List filterListByXmlAttribute(List list, String attrName, String attrValue){
		List result = new ArrayList();
		Iterator iter = list.iterator();
		XmlElement el;
		while (iter.hasNext()){
			el = (XmlElement)iter.next();
			if (el.getAttribute(attrName).equals(attrValue)){
				result.add(el);
			}	
		}
		return result;
	}
	
	/**
	 * True when both elements hold the same string for the attribute. The comparison uses
	 * String.equals, so case and whitespace count.
	 */
	protected static boolean matchXmlAttribute(XmlElement elem1, XmlElement elem2,
			String attrName) {
		String attrVal = elem1.getAttribute(attrName);
		return elem2.getAttribute(attrName).equals(attrVal);
	}	
	
	/**
	 * Linear search that returns the first element whose attribute equals the value, or null if
	 * none does. When values are duplicated, later elements are never found.
	 */
	private static XmlElement findXmlElementByAttribute(List elemList, String attrName, String attrVal){
		Iterator iter = elemList.iterator();
		XmlElement elem;
		while (iter.hasNext()){
			elem = ((XmlElement)iter.next());
			if (elem.getAttribute(attrName).equals(attrVal)){
				return elem;
			}
		}
		return null;
	}

}
