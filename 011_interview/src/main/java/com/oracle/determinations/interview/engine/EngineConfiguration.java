/*
 * Mutable holder of engine settings with defaults. It is passed to
 * InterviewEngineFactory.createInstance, which hands it to LocalInterviewEngine. The
 * InterviewRulebase constructor copies allowDebugging, validateScreensHTML and, only when
 * validation is on, the tag whitelist into its own fields. Changing a setting afterwards therefore
 * has no effect on rulebases that were already built. No setter checks its input, and
 * rulebaseResolver stays null until it is set.
 */
package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.plugins.rulebaseresolver.RulebaseResolverPlugin;

public final class EngineConfiguration {
    private String rulebaseDirectory = "";
    private boolean cacheLoadedRulebases = false;
    private boolean loadRulebaseFromClasspath = false;
    private String pluginSearchPath = "";
    private String pluginBaseDirectory = "plugins";
    /**
     * Defaults to true. When it is false, InterviewRulebase never reads the whitelist and leaves
     * its own tag set null.
     */
    private boolean validateScreensHTML = true;
    /**
     * Tag names are separated by semicolons and split on ";" into a set. A caption tag passes if
     * its exact text or its English lower-cased form is in the set. For example, "<IMG" passes
     * through "img", but a whitelist entry "IMG" would not admit "<img".
     */
    private String screensHtmlTagWhiteList = "b;i;del;s;div;p;span;pre;table;td;tr;ol;ul;li;blockquote;font;a;h1;h2;h3;h4;h5;h6;img;hr;br";
    private boolean allowDebugging = false;
    private RulebaseResolverPlugin rulebaseResolver;
    private String documentGenerationServerUrl = "http://localhost:8080/document-generation-server";


    public EngineConfiguration() {
    }

    public EngineConfiguration(String rulebaseDirectory) {
        this.rulebaseDirectory = rulebaseDirectory;
    }

    public String getRulebaseDirectory() {
        return rulebaseDirectory;
    }

    public void setRulebaseDirectory(String rulebaseDirectory) {
        this.rulebaseDirectory = rulebaseDirectory;
    }

    public boolean isCacheLoadedRulebases() {
        return cacheLoadedRulebases;
    }

    public void setCacheLoadedRulebases(boolean cacheLoadedRulebases) {
        this.cacheLoadedRulebases = cacheLoadedRulebases;
    }

    public boolean isLoadRulebaseFromClasspath() {
        return loadRulebaseFromClasspath;
    }

    public void setLoadRulebaseFromClasspath(boolean loadRulebasesFromClasspath) {
        this.loadRulebaseFromClasspath = loadRulebasesFromClasspath;
    }

    public String getPluginSearchPath() {
        return pluginSearchPath;
    }

    public void setPluginSearchPath(String searchPath) {
        this.pluginSearchPath = searchPath;
    }

    public void setPluginBaseDirectory(String path) {
        pluginBaseDirectory = path;
    }

    public String getPluginBaseDirectory() {
        return pluginBaseDirectory;
    }

    public RulebaseResolverPlugin getRulebaseResolver() {
        return rulebaseResolver;
    }

    public void setRulebaseResolver(RulebaseResolverPlugin rulebaseResolver) {
        this.rulebaseResolver = rulebaseResolver;
    }

    public boolean isValidateScreensHTML() {
        return validateScreensHTML;
    }

    public void setValidateScreensHTML(boolean validateScreensHTML) {
        this.validateScreensHTML = validateScreensHTML;
    }

    public String getScreensHtmlTagWhiteList() {
        return screensHtmlTagWhiteList;
    }

    /**
     * The new list only applies to rulebases constructed after this call.
     */
    public void setScreensHtmlTagWhiteList(String screensHtmlTagWhiteList) {
        this.screensHtmlTagWhiteList = screensHtmlTagWhiteList;
    }

    public boolean isAllowDebugging() {
        return allowDebugging;
    }

    public void setAllowDebugging(boolean allowDebugging) {
        this.allowDebugging = allowDebugging;
    }

    public void setDocumentGenerationServerUrl(String documentGenerationServerUrl) {
        this.documentGenerationServerUrl = documentGenerationServerUrl;
    }

    public String getDocumentGenerationServerUrl() {
        return documentGenerationServerUrl;
    }

}
