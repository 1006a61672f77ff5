package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;

import java.util.Objects;

/**
 * Used for caching information about a rulebase that's deployed. 
 */
public final class RulebaseVersionCacheItem implements Comparable<RulebaseVersionCacheItem> {
    /** Deployed ID for the rulebase. */
    public final RulebaseIdentifier id;

    /** Time this deployment was cached. */
    public final long cacheTime;
    
    /** 
     * Indicates if this rulebase is a compatibility deployment.
     * 
     * @see RuntimeRulebaseResolver#isCompatibilityDeployment
     */
    public final boolean compatibility;

    /**
     * Creates a new rulebase version cache item.
     * 
     * @param identifier
     *          identifier of rulebase
     * @param versionCacheTime
     *          time this version was cached
     * @param compatibility
     *          true if this is a compatibility rulebase
     */
    public RulebaseVersionCacheItem(final RulebaseIdentifier identifier,
            final long versionCacheTime, final boolean compatibility) {
        // There is no null check. A null identifier makes compareTo throw NullPointerException.
        this.cacheTime = versionCacheTime;
        this.id = identifier;
        this.compatibility = compatibility;
    }

    /**
     * Returns debug string.
     */
    @Override
    public String toString() {
        return new StringBuilder().append("RulebaseVersionCacheItem { ")
                .append("id = ").append(this.id)
                .append(", cacheTime = ").append(this.cacheTime)
                .append("}").toString();
    }

    /**
     * Checks if this instance is equal to another.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) {
			return true;
		}
        if ((o == null) || (getClass() != o.getClass())) {
			return false;
		}

        final RulebaseVersionCacheItem that = (RulebaseVersionCacheItem) o;

        // All three fields must match. Objects.equals boxes the two longs and compares their
        // values.
        return Objects.equals(this.cacheTime, that.cacheTime)
                && Objects.equals(this.id, that.id)
                && this.compatibility == that.compatibility;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal items always hash alike.
        return Objects.hash(this.cacheTime, this.id, this.compatibility);
    }

    /**
     * Used for ordering rulebases in a sorted set.
     * 
     * @param o other version cache item
     * @return 0 if this rulebase is the same as the other
     */
    @Override
    public int compareTo(final RulebaseVersionCacheItem o) {
        // Orders by identifier, then by cache time with the older first. compatibility is not
        // compared, so two items differing only in it return 0, and a sorted set keeps just one of
        // them.
        int c = this.id.compareTo(o.id);
        if (c != 0) {
            return c;
        }
        return Long.compare(this.cacheTime, o.cacheTime);
    }
}
