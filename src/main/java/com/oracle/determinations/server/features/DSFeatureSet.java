package com.oracle.determinations.server.features;

import com.oracle.determinations.util.feature.FeatureFlags;

import java.io.Serializable;

/**
 * Class that supports API featureset handling for specific releases.
 * 
 * Features are enabled based on a set of feature flags.
 * 
 *
 */

public final class DSFeatureSet implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final int FEATURE_NONE = 0;

  private final int featuresEnabled;

  public DSFeatureSet(int featureFlags) {
    this.featuresEnabled = featureFlags;
  }
  
  public boolean isEnabledInterviewService() {
    // Ignores featuresEnabled entirely and follows only the global KUBERNETES flag.
    return !FeatureFlags.KUBERNETES;
  }
  
  public boolean isEnabled(int featureFlag) {
    // True only when every bit of featureFlag is set. With flags 0b0110, testing 0b0010 gives true
    // and 0b0011 gives false. FEATURE_NONE always gives true.
    return (featureFlag & featuresEnabled) == (featureFlag);
  }

  public int getFeaturesEnabled() {
    return this.featuresEnabled;
  }

  /**
   * Dumps the string representation of a DSFeatureSet.
   *
   */

  public String toString() {
    // Fixed text that does not show the flags.
    return "[ feature set ]";
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof DSFeatureSet) && (this.featuresEnabled == ((DSFeatureSet)obj).featuresEnabled);
  }

  @Override
  public int hashCode() {
    return this.featuresEnabled;
  }
}
