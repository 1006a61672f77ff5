package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNode;

import java.util.List;
import java.util.Map;

/**
 * <p>Upgrades to the 12.1 release.</p>
 */
public final class UpgradeRulebase_12_1 {

  /**
   * <p>Upgrades the given rulebase and increments its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.1.0.0");
    
    // Do the interview XML upgrade
    upgradeInterview(rulebase);
    
    // Upgrade the metadata
    upgradeMetadata(rulebase);
  }

  /**
   * Edits each screens document in place and then writes it back with putFile.
   */
  private static void upgradeInterview(ExpandedRulebase rb) {
    for (Map.Entry<String, XmlDocument> entry : rb.getAllScreensDocuments().entrySet()) {
      String filename = entry.getKey();
      XmlDocument xd = entry.getValue();

      for (Object el : xd.selectElements("//expr")) {
        upgradeExpression((XmlElement)el);
      }
      for (Object el : xd.selectElements("//hide-expr")) {
        upgradeExpression((XmlElement)el);
      }
      for (Object el : xd.selectElements("//read-only-expr")) {
        upgradeExpression((XmlElement)el);
      }
      for (Object el : xd.selectElements("//optional-expr")) {
        upgradeExpression((XmlElement)el);
      }
      for (Object el : xd.selectElements("//item-filter")) {
        XmlElement filterEl = (XmlElement)el;
        XmlElement relEl = filterEl.getParentElement();
        if (filterEl.hasAttribute("attr")) {
          String attrId = filterEl.getAttribute("attr");
          String entId = filterEl.getAttribute("entity");
          String val = filterEl.getAttribute("value");
          // The sense is flipped: a type of If becomes Unless, and any other value becomes If.
          String type = filterEl.getAttribute("type").equals("If") ? "Unless" : "If";
          // The old item-filter is removed and replaced by a new filter element created on the
          // same parent, carrying the attribute, entity, flipped type, op == and the value as a
          // val child.
          relEl.removeChild(filterEl);
          XmlElement exprEl = relEl.createChildElement("filter");
          exprEl.setAttribute("attr", attrId);
          exprEl.setAttribute("type", type);
          exprEl.setAttribute("op", "==");
          exprEl.setAttribute("entity", entId);
          XmlElement valEl = exprEl.createChildElement("val");
          valEl.setInnerText(val);
        }
        else {
          // Without an attr attribute the filter is treated as relationship-based: only rel,
          // entity and the flipped type carry over, with no op or val.
          String relId = filterEl.getAttribute("rel");
          String entId = filterEl.getAttribute("entity");
          String type = filterEl.getAttribute("type").equals("If") ? "Unless" : "If";
          relEl.removeChild(filterEl);
          XmlElement exprEl = relEl.createChildElement("filter");
          exprEl.setAttribute("rel", relId);
          exprEl.setAttribute("entity", entId);
          exprEl.setAttribute("type", type);
        }
      }
      
      // Each screens document is written back whether or not anything in it matched.
      rb.putFile(filename, xd);
    }
  }

  /**
   * For example, an expr with value x becomes an expr with op == and a child val whose text is x;
   * other attributes are left untouched.
   */
  private static void upgradeExpression(XmlElement exprEl) {
    exprEl.setAttribute("op", "==");
    String val = exprEl.getAttribute("value");
    exprEl.removeAttribute("value");
    XmlElement valEl = exprEl.createChildElement("val");
    valEl.setInnerText(val);
  }

  private static void upgradeMetadata(ExpandedRulebase rb) {
    XmlDocument doc = rb.getMetadataDocument();
    XmlElement root = doc.getDocumentElement();
    if (!root.hasAttribute("id")) {
      String id = root.getAttribute("build-time");
      // When a __ProjectName property exists, the id is prefixed with it, so name P and build-time
      // B give P:B; otherwise the id is the build-time alone.
      List<XmlNode> name = root.selectNodes("properties-list/property[@key='__ProjectName']");
      if (name.size() > 0) {
        id = name.get(0).getInnerText() + ":" + id;
      }
      root.setAttribute("id", id);
    }
    rb.putMetadataDocument(doc);
  }

  private UpgradeRulebase_12_1() {}

}
