package com.oracle.determinations.upgrade.versions;

import com.oracle.determinations.upgrade.ExpandedRulebase;

/**
 * Upgrades to the 12.2.11 release.
 */
public final class UpgradeRulebase_12_2_11 {
    
  /**
   * This step changes nothing but the version. It still has to run so the 12.2.12 step's guard
   * sees 12.2.11.
   */
  private UpgradeRulebase_12_2_11() {}

  /**
   * <p>Upgrades the given rulebase by incrementing its product version.</p>
   *
   * @param rulebase
   *   The rulebase to upgrade
   */
  public static void upgradeRulebase(ExpandedRulebase rulebase) {
    // Increment the product version
    rulebase.setProductVersion("12.2.11.0");
  }

}
