/*
 * Holds one deployed rulebase version: its name, version number, identifier, optional compiled
 * content, the channels it is activated for, and its mapping and workspace settings. Every field
 * is final, and getActivatedChannels returns a clone, so its callers cannot change the stored set.
 * The content bytes are transient, so a Java-serialized copy carries metadata only and reports no
 * data.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class RulebaseData implements Serializable, HubCollectionMember {
  
  private static final long   serialVersionUID = 457247324955999740L;
  
  private static final String CURRENT_OPA_MAJOR_VERSION = "12";
  private static final String CURRENT_OPA_MINOR_VERSION = "2";
  private static final String CURRENT_OPA_PATCH_VERSION = "17";
  private static final String CURRENT_OPA_BUILD_VERSION = "350";
  private static final String CURRENT_OPA_VERSION = CURRENT_OPA_MAJOR_VERSION + "." + CURRENT_OPA_MINOR_VERSION + "." + CURRENT_OPA_PATCH_VERSION + "." + CURRENT_OPA_BUILD_VERSION;
  
  private final String       name;
  private final int          version;

  // The identifier as contained in the strings file
  private final String identifier;
  
  // The content of the data
  private final transient byte[]            data;
  
  private final EnumSet<DeploymentChannel> activatedChannels;
  
  // Compatibility mode or not
  private final boolean compatibilityMode;
  
  private final String mappingType;
  
  private final String workspace;

  /**
   * Method to validate if a given rulebase OPA version is for current OPA version.
   */
  public static boolean isRulebaseForCurrentVersion(String rulebaseOPAVersion) { 
    return CURRENT_OPA_VERSION.startsWith(rulebaseOPAVersion + ".");
  }

  /**
   * Note: for only fetching metadata the data-parameter can be null.
   */
  public RulebaseData(final String name,
                      final int version,
                      final String identifier,
                      final byte[] data,
                      final EnumSet<DeploymentChannel> channels,
                      final boolean compatibilityMode,
                      final String mappingType,
                      final String workspace) {
    
    this.name = name;
    this.version = version;
    this.identifier = identifier;
    this.data = data;
    // A null channel set throws NullPointerException here. An empty set means the rulebase is
    // activated for no channel, so isActivated returns false.
    this.activatedChannels = Objects.requireNonNull(channels);
    this.compatibilityMode = compatibilityMode;
    this.mappingType = mappingType;
    this.workspace = workspace;
  }

  public String getName() {
    return name;
  }
  
  public int getVersion() {
    return version;
  }
  
  public String getIdentifier() {
    return identifier;
  }
  
  public boolean hasData() {
    return data != null;
  }
  
  /**
   * Returns the stored array itself, not a copy. It is null when only metadata was loaded or after
   * deserialization, so check hasData first.
   */
  public byte[] getData() {
    return data;
  }
  
  public int getContentLength() {
    return (data == null) ? 0 : data.length;
  }
  
  public boolean isActivated() {
    return !activatedChannels.isEmpty();
  }
  
  public boolean isActivatedForInterview() {
    return activatedChannels.contains(DeploymentChannel.INTERVIEW);
  }
  
  public boolean isActivatedForEmbedJS() {
    return activatedChannels.contains(DeploymentChannel.EMBEDJS);
  }
  
  public boolean isActiveForAssessServices() {
    return activatedChannels.contains(DeploymentChannel.ASSESS_SERVICES);
  }
  
  public boolean isActiveForInterviewService() {
    return activatedChannels.contains(DeploymentChannel.INTERVIEW_SERVICE);
  }
  
  public boolean isActivatedForMobile() {
    return activatedChannels.contains(DeploymentChannel.MOBILE);
  }
  
  public boolean isActivatedForChatService() {
    return activatedChannels.contains(DeploymentChannel.CHATSERVICE);
  }
  
  public EnumSet<DeploymentChannel> getActivatedChannels() {
    return activatedChannels.clone();
  }

  public boolean isInCompatibilityMode() {
    return compatibilityMode;
  }
  
  public String getMappingType() {
    return this.mappingType;
  }

  @Override
  public Set<String> getCollectionNames() {
    // Always a one-element set holding the workspace. A null workspace yields a set containing
    // null.
    return Collections.unmodifiableSet(new HashSet<>(Arrays.asList(workspace)));
  }

  public String getWorkspace() {
    return workspace;
  }
}
