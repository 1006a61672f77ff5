package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;

/**
 * Interface for rulebase resolver plugin. The Rulebase resolver plugin is used
 *  to interface with a repository of rulebases in order to load the rulebase
 *  for interview interaction later on.
 *<p>
 * Note that if this implementation uses shared state, any listener classes or inner
 *  classes used to manage the life-cycle of this class <b>must</b> provide logic to perform
 *  {@link #destroy()};
 */
public interface RulebaseResolverPlugin extends InterviewEnginePlugin {
    
    /**
     * Returns an array of rulebase streams in the resolver's configured
     * format. This list should not contain null values.
     * 
     * @return rulebases available for interviews
     */
    RulebaseInfoStream[] getRulebases();
    
    /**
     * Returns an array of rulebase information in the resolver's configured
     * format. This list should not contain null values.
     * 
     * @return rulebases information
     */
    RulebaseInfo[] getRulebaseInfos();
    
    /**
     * Initialises this resolver.
     */
    void initialise();
    
    /**
     * Finds the download stream based upon the specified identifier.
     *
     * @param identifier
     *          The identifier to find the rulebase for 
     * @return the rulebase info (if found), null otherwise
     * @throws RulebaseNotFoundException
     *          if the rulebase cannot be found.
     */
    RulebaseInfoStream findRulebase(RulebaseIdentifier identifier)
            throws RulebaseNotFoundException;

    /**
     * Returns the identifier for the rulebase. In most cases this is just
     * the same name as what was passed in, but in certain cases (like the
     * file system implementation), a rulebase with a name and no version
     * will load the latest version of the rulebase. This will return this
     * in a rulebase name:version format to be used within the configuration.
     * 
     * @param rulebase instance that we wish to get id of
     * @return identifier for rulebase
     */
    RulebaseIdentifier getIdentifier(String rulebase);

    /**
     * Returns information about the rulebase identified in name.
     * You may pass in the full path of a rulebase to get information about
     * a specific version of the rulebase, i.e. name:version.
     * <p>
     * If version is not specified then the information about the latest version
     * is returned.
     *
     * @param rulebase
     *          The full path to the rulebase.
     * @return the rulebase info
     */
    RulebaseInfo getRulebaseInfo(String rulebase);


    /**
     * Called by the engine when this plugin needs to be detached and shut-down.
     * <p>
     * This can be used by inner class implementations to manage the life-cycle
     *  of an instance of this class used as a shared object.
     */
    void destroy();
}
