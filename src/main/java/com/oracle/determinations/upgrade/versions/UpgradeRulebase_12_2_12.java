package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.util.Map;

/**
 * Upgrades to the 12.2.12 release.
 */
public final class UpgradeRulebase_12_2_12 {
    
  private UpgradeRulebase_12_2_12() {}

  /**
   * <p>Upgrades the given rulebase and increments its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void upgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.12.0");
    
    upgradeScreens(rulebase);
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
          // Every control with both properties gets type string on them, so the file is marked
          // dirty even when the range text stays the same.
          startEl.setAttribute("type", "string");
          endEl.setAttribute("type", "string");
          // The 2018/1918 pair, which the 12.2.10 step produces from 2017/1917, becomes 0 and
          // -100; other ranges keep their text.
          if (startEl.getInnerText().equals("2018") && endEl.getInnerText().equals("1918")) {
            startEl.setInnerText("0");
            endEl.setInnerText("-100");
          }
          dirty = true;
        }
      }
      if (dirty) {
        rulebase.putFile(fileName, xd);
      }
    }
  }

}
