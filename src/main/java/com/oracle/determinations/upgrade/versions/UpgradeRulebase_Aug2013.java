package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/**
 * Upgrades to the 11.1 release.
 */
public final class UpgradeRulebase_Aug2013 {

  private UpgradeRulebase_Aug2013() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void UpgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("11.1.0.0");
  }

}
