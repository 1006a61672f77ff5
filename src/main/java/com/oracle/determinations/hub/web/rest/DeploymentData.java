/*
 * Holds the settings of one deployment: its name, description, compatibility mode, enabled
 * channels, collections, channel URLs and versions. It answers channel questions from the
 * enabled-channel set. Each channel query treats a null set the same as no channels enabled.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DeploymentChannel;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

final class DeploymentData {
    String               deploymentName;
    String               deploymentDescription;
    String               compatibilityMode;
    /**
     * A null value means no channel set was supplied, and every query below then returns false
     * rather than throwing.
     */
    EnumSet<DeploymentChannel> enableChannels = null;
    Collection<String>   collections;
    Map<String, String> channelURLs;
    List<DeploymentVersionData> versions;

    public EnumSet<DeploymentChannel> getChannels() {
        // Returns a clone, so a caller that changes the returned set leaves the stored set
        // untouched.
        return enableChannels == null ? null : enableChannels.clone();
    }

    public boolean enableInterview() {
        return enableChannels != null && enableChannels.contains(DeploymentChannel.INTERVIEW);
    }

    public boolean enableAssessServices() {
        return enableChannels != null && enableChannels.contains(DeploymentChannel.ASSESS_SERVICES);
    }

    public boolean enableInterviewService() {
        return enableChannels != null && enableChannels.contains(DeploymentChannel.INTERVIEW_SERVICE);
    }

    public boolean enableMobile() {
        return enableChannels != null && enableChannels.contains(DeploymentChannel.MOBILE);
    }

    public boolean isEnabled() {
        // True only when at least one channel is present, so an empty set counts as disabled just
        // like null.
        return enableChannels != null && !enableChannels.isEmpty();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("DeploymentData { ")
                .append(" deploymentName = '")
                .append(deploymentName)
                .append("', deploymentDescription = '")
                .append(deploymentDescription)
                .append("', compatibilityMode = '")
                .append(compatibilityMode)
                .append("', enableChannels = ")
                .append(enableChannels)
                .append(", collections = ")
                .append(collections)
                .append(", channelURLs = ")
                .append(channelURLs)
                .append(", versions = ")
                .append(versions)
                .append(" }");
        return sb.toString();
    }
}
