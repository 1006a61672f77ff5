package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/**
 * Upgrades to the 11.2 release.
 */
public final class UpgradeRulebase_Feb2014 {

  private UpgradeRulebase_Feb2014() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("11.2.0.0");
  }

}
