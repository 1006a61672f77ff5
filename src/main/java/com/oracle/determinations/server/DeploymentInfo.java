/*
 * Pairs one rulebase with its service descriptions, grouped as lists under string keys; the
 * constructor stores both references as passed and the getters return them.
 */
package com.oracle.determinations.server;

import com.oracle.determinations.interview.engine.InterviewRulebase;

import java.util.List;
import java.util.Map;

/**
 * Placeholder for all processed service info
 *
 */
public class DeploymentInfo
{
    private final InterviewRulebase rb;
    /**
     * The map is kept without copying, so later changes the caller makes to it show through
     * getServices.
     */
    private final Map<String, List<ServiceDescription>> services;


    public DeploymentInfo(InterviewRulebase rb, Map<String, List<ServiceDescription>> services)
    {
        this.rb       = rb;
        this.services = services;
    }


    /**
     * @return The {@link InterviewRulebase}.
     */
    public InterviewRulebase getRulebase()
    {
        return rb;
    }


    /**
     * @return The service definition.
     */
    public Map<String, List<ServiceDescription>> getServices()
    {
        return services;
    }
}
