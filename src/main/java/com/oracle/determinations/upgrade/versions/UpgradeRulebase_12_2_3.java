package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/**
 * Upgrades to the 12.2.3 release.
 */
public final class UpgradeRulebase_12_2_3 {

  private UpgradeRulebase_12_2_3() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.3.0");
  }

}
