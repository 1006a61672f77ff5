package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

/**
 * <p>Upgrades to the 12.2 release.</p>
 */
public final class UpgradeRulebase_12_2 {
    
  /**
   * Name of the attribute set to "true" on every enumeration list that existed before the 12.2
   * step.
   */
  public static String PRE_12_2_ENUM = "__pre-12_2_enum";

  /**
   * <p>Upgrades the given rulebase and increments its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.0.0");
    
    // Mark existing enumerations as pre-12.2 enumerations
    XmlDocument xd = rulebase.getFileAsDocument("rulebase-enumerations.xml");
    // Without rulebase-enumerations.xml, only the product version changes.
    if (xd != null) {
      for (Object el : xd.selectElements("/enumerations/enumeration-list")) {
        ((XmlElement)el).setAttribute(UpgradeRulebase_12_2.PRE_12_2_ENUM, "true");
      }
      rulebase.putFile("rulebase-enumerations.xml", xd);
    }
  }

  private UpgradeRulebase_12_2() {}

}
