/*
 * Pairs an API version name with a feature set, and ties the experimental feature bit to the
 * version. A named version always has that bit cleared, and the experimental version always has it
 * set. isVersionOrHigher treats the experimental version as meeting every version and otherwise
 * defers to VersionUtils. Equality and hashing use both fields.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.HubFeatureSet;
import com.oracle.determinations.util.VersionUtils;

public class APIVersion
{
    public final String         apiVersion;
    public final HubFeatureSet  features;

    @Deprecated
    public APIVersion(String v)
    {
        this.apiVersion = v;
        // The feature set starts empty, so an instance from this constructor has no features
        // enabled.
        this.features = new HubFeatureSet(0);
    }

    public APIVersion(String v, HubFeatureSet features)
    {
        this.apiVersion = v;
        // Make sure the EXPERIMENTAL_VERSION features are not set when the
        // version is set:
        this.features = new HubFeatureSet(features.getFeaturesEnabled()&~EXPERIMENTAL_FEATURES);
    }

    public APIVersion(HubFeatureSet f)
    {
        this.apiVersion = EXPERIMENTAL_VERSION;
        // The experimental bit is OR-ed in, so it is set whatever f held.
        this.features = new HubFeatureSet(f.getFeaturesEnabled()|EXPERIMENTAL_FEATURES);
    }

    public static final String EXPERIMENTAL_VERSION = "experimental";
    private static int EXPERIMENTAL_FEATURES = 65536;

    public boolean isVersionOrHigher(String v)
    {
        // For the experimental version the check succeeds for any requested version, so no version
        // string is parsed.
        if(apiVersion.equals(EXPERIMENTAL_VERSION))
            return true;
        return VersionUtils.isVersionOrHigher(apiVersion, v);
    }

    public String getName()
    {
        return apiVersion;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof APIVersion))
            return false;
        final APIVersion other = (APIVersion) obj;
        return other.apiVersion.equals(this.apiVersion)
                && other.features.equals(this.features);
    }

    @Override
    public int hashCode()
    {
        return this.apiVersion.hashCode() ^ this.features.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder("{ ");
        sb.append(apiVersion);
        sb.append(", ").append(features);
        sb.append(" }");
        return sb.toString();
    }
}
