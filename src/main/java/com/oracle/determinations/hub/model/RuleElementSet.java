/*
 * Counts how often each element name appears beneath the rules section of a compiled rulebase's
 * rulebase.xml. load opens that file from a zip-backed or supplied FilesContainer and walks the
 * direct children of the rulebase root. Each rules child goes to a recursive counter, which
 * increments the per-name count in referenceMap for every nested element at any depth. A missing
 * rulebase or a missing rulebase.xml gives an empty set rather than an error.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents a set of RuleXML elements in a rulebase.
 * Content elements are addressed using names, with
 * reference counting for each name.
 *
 */
public class RuleElementSet {

  private static final String RULEBASE_FILE    = "rulebase.xml";
  private static final String RULEBASE_ELEMENT = "rulebase";
  private static final String RULES_ELEMENT    = "rules";

  private final Map<String, Integer> referenceMap = new HashMap<>();
  
  /**
   * Returns the map's live key view, so increments made later still show through it.
   */
  public Set<String> getReferencedElementNames() {
    return referenceMap.keySet();
  }
 
  /**
   * A name that has never been counted is absent from the map and reads as zero.
   */
  public int getReferenceCount(final String elementName) {
    final Integer referenceCount = referenceMap.get(elementName);
    return referenceCount != null ? referenceCount : 0;
  }
  
  public void setReferenceCount(final String elementName, final int referenceCount) {
    referenceMap.put(elementName, referenceCount);
  }
  
  public void incrementReferenceCount(final String elementName) {
    setReferenceCount(elementName, getReferenceCount(elementName) + 1);
  }
  
  /**
   * A null buffer becomes a null container, which the other overload turns into an empty set.
   */
  public static final RuleElementSet load(final ByteBuffer compiledRulebase) {
    final FilesContainer filesContainer = compiledRulebase != null ? new FilesContainerWithZip(compiledRulebase) : null;
    return load(filesContainer);
  }
  
  public static final RuleElementSet load(final FilesContainer compiledRulebase) {
  
    final RuleElementSet functionSet = new RuleElementSet();

    if (compiledRulebase != null && compiledRulebase.hasFile(RULEBASE_FILE)) {
      
      // Ensure that the XML walker is closed
      try (XMLWalker xmlWalker = new XMLWalker(compiledRulebase.getFileStream(RULEBASE_FILE))) {
        
        // Walk the top level
        xmlWalker.enterRequiredElement(RULEBASE_ELEMENT);
        
        String elementName = xmlWalker.enterElement();
        
        while (elementName != null) {
          
          if (elementName.equals(RULES_ELEMENT)) {
            countElementReferences(xmlWalker, functionSet);
          }
          else {
            xmlWalker.skip();
          }
          
          // Leaving the element after either branch keeps the walker positioned at the next
          // sibling under rulebase.
          xmlWalker.leaveElement();
          elementName = xmlWalker.enterElement();
        }
        
        xmlWalker.leaveElement();
      }
    }

    return functionSet;
  }
  
  /**
   * Counts every descendant, not only direct children. For
   * <rules><rule><and><and/></and></rule></rules> the counts become rule=1 and and=2. The
   * recursion depth follows the XML nesting depth.
   */
  private static final void countElementReferences(final XMLWalker xmlWalker, final RuleElementSet elementSet) {
    
    // Walk the current level
    String elementName = xmlWalker.enterElement();
        
    while (elementName != null) {
      elementSet.incrementReferenceCount(elementName);
      
      countElementReferences(xmlWalker, elementSet);
      
      xmlWalker.leaveElement();
      elementName = xmlWalker.enterElement();
    }
  }
}
