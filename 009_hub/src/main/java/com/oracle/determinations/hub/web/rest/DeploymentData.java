/*
 * Holds the metadata of one deployment as plain fields, with enabled channels kept in one EnumSet
 * that every channel check reads. Each enable method and isEnabled treats a null set as "no
 * channels", so callers get false rather than an exception before any channel is set.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DeploymentChannel;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Metadata about a deployment.
 */
final class DeploymentData {
    String deploymentName;
    String deploymentDescription;
    String compatibilityMode;
    /**
     * Null and an empty set give the same results from every enable check; only getChannels tells
     * them apart, returning null versus an empty set.
     */
    EnumSet<DeploymentChannel> enableChannels = null;

    Collection<String> collections;
    Map<String, String> channelURLs;
    List<DeploymentVersionData> versions;
    
    public EnumSet<DeploymentChannel> getChannels() {
        // The clone is a separate EnumSet, so a caller changing the returned set leaves this
        // object's channels untouched; null stays null.
        return ((enableChannels == null) ? null : enableChannels.clone());
    }
    
    public boolean enableInterview() {
        return (enableChannels != null && enableChannels.contains(DeploymentChannel.INTERVIEW));
    }
    
    public boolean enableAssessServices() {
        return (enableChannels != null && enableChannels.contains(DeploymentChannel.ASSESS_SERVICES));
    }
    
    public boolean enableInterviewService() {
        return (enableChannels != null && enableChannels.contains(DeploymentChannel.INTERVIEW_SERVICE));
    }
    
    public boolean enableMobile() {
        return (enableChannels != null && enableChannels.contains(DeploymentChannel.MOBILE));
    }

    public boolean enableEmbedJS() {
        return (enableChannels != null && enableChannels.contains(DeploymentChannel.EMBEDJS));
    }
    
    /**
     * True once any channel is present, e.g. {MOBILE} gives true while null or {} gives false.
     */
    public boolean isEnabled() {
        return (enableChannels != null && !enableChannels.isEmpty());
    }
    
    @Override
    public String toString() {
        // String fields are wrapped in quotes, so a missing name prints as 'null' rather than
        // blank.
        final StringBuilder sb = new StringBuilder("DeploymentData { ")
            .append(" deploymentName = ").append("'").append(deploymentName).append("'")
            .append(", deploymentDescription = ").append("'").append(deploymentDescription).append("'")
            .append(", compatibilityMode = ").append("'").append(compatibilityMode).append("'")
            .append(", enableChannels = ").append(enableChannels)
            .append(", collections = ").append(collections)
            .append(", channelURLs = ").append(channelURLs)
            .append(", versions = ").append(versions)
            .append(" }");
        return sb.toString();
    }
}
