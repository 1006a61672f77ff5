/*
 * Contract for engine plugins that supply rulebases and modules: initialise hands over the service
 * that receives loaded changes, two lookups return streams by identifier, and destroy ends the
 * plugin's work.
 */
package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.engine.ModuleResolver;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;

import java.io.InputStream;

public interface RulebaseResolverPlugin extends InterviewEnginePlugin, ModuleResolver
{
    void initialise(RulebaseService rulebaseService);


    InputStream findRulebase(String identifier);


    InputStream resolveModule(String identifier);


    void destroy();
}
