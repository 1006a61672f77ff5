package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filter of rulebase files in a directory.
 */
public final class RulebaseComponentFileExtensionFilter implements
        FilenameFilter {
    
    /**
     * The rulebase extension string.
     */
    public static final String RB_EXT = ".zip";
    
    /**
     * Instance used for rulebase component extension filtering.
     */
    public static final RulebaseComponentFileExtensionFilter INSTANCE =
            new RulebaseComponentFileExtensionFilter();
    
    /**
     * Instantiates a new rulebase component extension file filter.
     * Made private because this is intended to be used as a singleton.
     */
    private RulebaseComponentFileExtensionFilter() {
        // nothing to do here
    }
    
    @Override
    public boolean accept(final File dir, final String name) {
        // A case-sensitive suffix match: "rates.zip" is accepted and "rates.ZIP" is not. The
        // directory argument is ignored. FileRulebaseResolverPlugin applies the same test with
        // RB_EXT.
        return name.endsWith(RB_EXT);
    }
}
