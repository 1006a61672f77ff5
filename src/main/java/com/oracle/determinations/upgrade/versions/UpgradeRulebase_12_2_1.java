package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

/**
 * Upgrades to the 12.2.1 release.
 */
public final class UpgradeRulebase_12_2_1 {

  /**
   * <p>Upgrades the given rulebase and increments its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.1.0");

    upgradeDataMapping(rulebase);
  }
  
  private UpgradeRulebase_12_2_1() {}

  /**
   * Only a WebService mapping gains checkpoint-type "none". Other endpoint types and a missing
   * mapping file leave the rulebase unchanged, and the file is written only when changed.
   */
  private static void upgradeDataMapping(ExpandedRulebase rulebase) {
    XmlDocument mappingXml = rulebase.getFileAsDocument("rulebase-mapping.xml");
    if (mappingXml != null) {
      XmlElement root = mappingXml.getDocumentElement();
      if (root.getAttribute("endpoint-type").equals("WebService")) {
        root.setAttribute("checkpoint-type", "none");
        rulebase.putFile("rulebase-mapping.xml", mappingXml);
      }
    }
  }

}
