/*
 * Resolves rulebases from memory: each rulebase registered through addRulebase is stored in two
 * maps keyed by its canonical identifier id, one holding the info and one holding the stream.
 * getInstance returns this same object, so the engine and the caller of addRulebase share one
 * registry. getRulebases, isDeployedRulebase and findRulebase(String) throw
 * UnsupportedOperationException, and getRulebaseInfos reports no rulebases.
 */
package com.oracle.determinations.mobile.platform.controller.local;

import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseNotFoundException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;

import java.util.HashMap;
import java.util.Map;

public class MobileRulebaseResolver implements RulebaseResolverPlugin {
    
    /**
     * Both maps share keys because addRulebase always puts into both under the same id.
     */
    private Map<String, RulebaseInfo> rulebaseInfos = new HashMap<String, RulebaseInfo>();
    private Map<String, RulebaseInfoStream> rulebases = new HashMap<String, RulebaseInfoStream>();
    
    public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args) {
        return this;
    }
        
    public RulebaseInfoStream[] getRulebases() {
        throw new UnsupportedOperationException();
    }
    
    public RulebaseInfo[] getRulebaseInfos() {
        return new RulebaseInfo[0];
    }
    
    public void initialise() {
    }

    /**
     * Looks up by identifier id and returns null for an unknown id rather than throwing
     * RulebaseNotFoundException.
     */
    public RulebaseInfoStream findRulebase(RulebaseIdentifier identifier)
      throws RulebaseNotFoundException {
        return rulebases.get(identifier.id);
    }
    
    /**
     * Scans the registered infos for a matching name and returns the canonical identifier of the
     * first match, or null when none matches. Map order is unspecified if two rulebases share a
     * name.
     */
    public RulebaseIdentifier getIdentifier(String rulebaseName) {
        for (RulebaseInfo rb : rulebaseInfos.values()) {
            if (rb.getName()
                  .equals(rulebaseName)) {
                return rb.getCanonicalIdentifier();
            }
        }
        
        return null;
    }
    
    public boolean hasRulebase(RulebaseIdentifier identifier)
      throws RulebaseLoadingException {
        // A null identifier gives false rather than a NullPointerException.
        return identifier != null && rulebases.containsKey(identifier.id);
    }
    
    public boolean isDeployedRulebase(RulebaseIdentifier identifier)
      throws RulebaseLoadingException {
        throw new UnsupportedOperationException();
    }
    
    public void destroy() {
    }

    public void initialise(RulebaseService rulebaseService) {
        // Do nothing
    }

    public RulebaseInfoStream findRulebase(
        String identifier) {
        throw new UnsupportedOperationException();
    }

    /**
     * Adding a rulebase whose id is already present replaces the earlier info and stream.
     */
    public void addRulebase(RulebaseInfoStream rulebase) {
        rulebaseInfos.put(rulebase.getInfo()
                                  .getCanonicalIdentifier().id, rulebase.getInfo());
        
        rulebases.put(rulebase.getInfo()
                              .getCanonicalIdentifier().id, rulebase);
    }

    @Override
    public RulebaseInfo getRulebaseInfo(String rulebase) {
        // Builds a fresh RulebaseInfo from the name without consulting the registered rulebases.
        return new RulebaseInfo(rulebase);
    }
}
