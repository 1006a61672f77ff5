/*
 * Pairs an API version name with its feature flags. The experimental version is built from a
 * feature set alone, passes every version check and gains the experimental flag bits, while a
 * named version loses those bits. Equality and hashing cover both the name and the flags.
 */
package com.oracle.determinations.server.features;

import com.oracle.determinations.util.VersionUtils;

/**
 * A class for holding an API version string and the DSFeatureSet for that version
 *
 */
public final class APIVersion {
  public static final String EXPERIMENTAL_VERSION = "experimental";

  public final String apiVersion;
  public final DSFeatureSet features;

  private static int EXPERIMENTAL_FEATURES = 0;

  public APIVersion(String apiVersion, DSFeatureSet features) {
    this.apiVersion = apiVersion;
    // Clears the EXPERIMENTAL_FEATURES bits from the supplied flags; with that mask at 0, flags of
    // 5 stay 5.
    this.features = new DSFeatureSet(features.getFeaturesEnabled() & ~EXPERIMENTAL_FEATURES);
  }

  public APIVersion(DSFeatureSet features) {
    this.apiVersion = EXPERIMENTAL_VERSION;
    this.features = new DSFeatureSet(features.getFeaturesEnabled() | EXPERIMENTAL_FEATURES);
  }

  public boolean isVersionOrHigher(String apiVersionToTest) {
    // The experimental version counts as at or above any version, so the check returns before
    // VersionUtils is consulted.
    if (apiVersion.equals(EXPERIMENTAL_VERSION)) {
      return true;
    } else {
      return VersionUtils.isVersionOrHigher(apiVersion, apiVersionToTest);
    }
  }

  public String getName()
  {
    return apiVersion;
  }

    /**
     * Returns true if compared object exactly matches current instance
     *
     * @param obj to compare features to
     */

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof APIVersion))
            return false;

        APIVersion other = (APIVersion)obj;

        return other.apiVersion.equals(this.apiVersion) &&
                other.features.equals(this.features);
    }

    @Override
    public int hashCode() {
        // XOR of both hashes keeps equal instances, which share name and flags, on equal hash
        // codes.
        return this.apiVersion.hashCode() ^ this.features.hashCode();
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("{ ");
        sb.append(this.apiVersion);
        sb.append(", ");
        sb.append(this.features);
        sb.append(" }");
        return sb.toString();
    }
}
