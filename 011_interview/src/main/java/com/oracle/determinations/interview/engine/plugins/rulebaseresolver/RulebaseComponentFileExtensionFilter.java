/*
 * Accepts directory entries whose names end in the rulebase extension (.zip) or the module
 * extension (.rmod), using one shared stateless instance; the plugin strips these same extensions
 * to get identifiers.
 */
package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import java.io.File;
import java.io.FilenameFilter;

public final class RulebaseComponentFileExtensionFilter implements FilenameFilter
{
    public static final String RB_EXT = ".zip";
    public static final String MODULE_EXT = ".rmod";

    public static final RulebaseComponentFileExtensionFilter INSTANCE = new RulebaseComponentFileExtensionFilter();


    private RulebaseComponentFileExtensionFilter()
    {
    }


    public boolean accept(File dir, String name)
    {
        // Matches on the name only and is case-sensitive, so RULES.ZIP is not accepted.
        return name.endsWith(RB_EXT) || name.endsWith(MODULE_EXT);
    }
}
