package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/**
 * Upgrades to the 12.2.6 release.
 */
public final class UpgradeRulebase_12_2_6 {

  private UpgradeRulebase_12_2_6() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void upgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.6.0");
  }

}
