package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

import java.nio.charset.StandardCharsets;

/**
 * Upgrades to the 12.2.2 release.
 */
public final class UpgradeRulebase_12_2_2 {

  private UpgradeRulebase_12_2_2() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.2.0");
  }

  /**
   * From 12.2.2 the version information is read from version.xml (its root element's product-version,
   * region, build-time, opm-version, project-name and id attributes) rather than rulebase.metadata.
   * A rulebase that still has only rulebase.metadata gets a version.xml made from it; the metadata
   * file itself is left in place.
   */
  public static void upgradeMetadata(ExpandedRulebase rulebase) {
    if (rulebase.hasFile("version.xml")) {
      return;
    }
    StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<version");
    appendAttribute(xml, "product-version", rulebase.getProductVersion());
    appendAttribute(xml, "region", rulebase.getRegion());
    appendAttribute(xml, "build-time", rulebase.getBuildTime());
    appendAttribute(xml, "opm-version", rulebase.getOPMVersion());
    appendAttribute(xml, "project-name", rulebase.getProjectName());
    appendAttribute(xml, "id", rulebase.getMetadataDocument().getDocumentElement().getAttribute("id", null));
    xml.append("/>\n");
    rulebase.putFile("version.xml", xml.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void appendAttribute(StringBuilder xml, String name, String value) {
    if (value == null) {
      return;
    }
    xml.append(' ').append(name).append("=\"");
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': xml.append("&amp;"); break;
        case '<': xml.append("&lt;"); break;
        case '"': xml.append("&quot;"); break;
        default: xml.append(c);
      }
    }
    xml.append('"');
  }

}
