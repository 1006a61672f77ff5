package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upgrades to the 12.2.10 release.
 */
public final class UpgradeRulebase_12_2_10 {
    
  private UpgradeRulebase_12_2_10() {}

  /**
   * <p>Upgrades the given rulebase and increments its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void upgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.10.0");
    
    upgradeModel(rulebase);
    
    upgradeScreens(rulebase);
  }

  
  private static void upgradeModel(ExpandedRulebase rulebase) {
    if (rulebase.hasFile("rulebase-mapping.xml")) {
      XmlDocument mappingDoc = rulebase.getFileAsDocument("rulebase-mapping.xml");
      // Maps each query-mapped entity id to its mapped attribute ids; a repeated ent-id keeps only
      // the last list seen.
      HashMap<String,List<String>> queryMappedEnts = new HashMap<>();
      for (XmlElement entEl : mappingDoc.selectElements("/opa-connector-mapping/adapter-mappings/mapping[@type=\"Query\"]/entity-mapping")) {
        String entName = entEl.getAttribute("ent-id");
        ArrayList<String> attrs = new ArrayList<>();
        for (XmlElement attrEl : entEl.selectElements("attribute-mappings/attribute-mapping")) {
          attrs.add(attrEl.getAttribute("attr-id"));
        }
        queryMappedEnts.put(entName, attrs);
      }
            
      // rulebase.xml is only loaded and rewritten when at least one query-mapped entity was found.
      if (queryMappedEnts.size() > 0) {
        XmlDocument rbDoc = rulebase.getRulesDocument();
        
        for (Map.Entry<String,List<String>> entry : queryMappedEnts.entrySet()) {
          // Entity and attribute names from the mapping are looked up by name in rulebase.xml,
          // placed inside double quotes in the XPath. Each mapped entity and attribute is expected
          // to have a matching element there.
          XmlElement entEl = rbDoc.selectSingleElement("/rulebase/entity[@name=\"" + entry.getKey() + "\"]");
          entEl.setAttribute("can-load-externally", "true");
          for (String attr : entry.getValue()) {
            XmlElement attrEl = entEl.selectSingleElement("attribute[@name=\"" + attr + "\"]");
            attrEl.setAttribute("can-load-externally", "true");
          }
        }
        
        rulebase.putFile("rulebase.xml", rbDoc);
      }
    }
  }

  private static void upgradeScreens(ExpandedRulebase rulebase) {
    for (Map.Entry<String,XmlDocument> entry : rulebase.getAllScreensDocuments().entrySet()) {
      String fileName = entry.getKey();
      XmlDocument xd = entry.getValue();
      
      boolean dirty = false;
      for (XmlElement el : xd.selectElements("//input-control[@input-type=\"dmy-inputs\" or @input-type=\"dmyhms-inputs\"]")) {
        XmlElement startEl = el.selectSingleElement("internal-properties/property[@name=\"year-start\"]");
        XmlElement endEl = el.selectSingleElement("internal-properties/property[@name=\"year-end\"]");
        if (startEl != null && endEl != null) {
          // Only the exact pair 2017/1917 is shifted by one year; any other range is left as it
          // was.
          if (startEl.getInnerText().equals("2017") && endEl.getInnerText().equals("1917")) {
            startEl.setInnerText("2018");
            endEl.setInnerText("1918");
            dirty = true;
          }
        }
      }
      // A file is rewritten only when one of its controls was changed.
      if (dirty) {
        rulebase.putFile(fileName, xd);
      }
    }
  }

}
