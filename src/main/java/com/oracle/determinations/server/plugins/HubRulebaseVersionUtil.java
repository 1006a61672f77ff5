package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Identifiers of rulebases stored in the hub: "name" names the latest deployed version,
 * "name:version" a given deployable version.
 */
public final class HubRulebaseVersionUtil
{
  /** Separates the rulebase name from its deployable version in an identifier. */
  public static final char VERSION_SEPARATOR = ':';

  private HubRulebaseVersionUtil() {}

  /**
   * @return the identifier naming the given version of the rulebase
   */
  public static String makeIdentifier(String name, long version)
  {
    return name + VERSION_SEPARATOR + version;
  }

  /**
   * @return the version in the identifier, or -1 when it names no version
   */
  public static long versionFromIdentifier(String identifier)
  {
    int idx = identifier.lastIndexOf(VERSION_SEPARATOR);
    if (idx < 0)
      return -1;
    try
    {
      return Long.parseLong(identifier.substring(idx + 1));
    }
    catch (NumberFormatException ex)
    {
      return -1;
    }
  }

  /**
   * @return the rulebase name in the identifier, without any version
   */
  public static String nameFromIdentifier(String identifier)
  {
    if (versionFromIdentifier(identifier) == -1)
      return identifier;
    return identifier.substring(0, identifier.lastIndexOf(VERSION_SEPARATOR));
  }

  /**
   * @return the deployment channels of a hub rulebase as a {@link RulebaseInfo} bitmask
   */
  public static byte getDeploymentChannels(RulebaseData rb)
  {
    byte channels = 0;
    if (rb.isActivatedForInterview())
      channels |= RulebaseInfo.DEPLOYED_INTERVIEW;
    if (rb.isActivatedForEmbedJS())
      channels |= RulebaseInfo.DEPLOYED_EMBEDJS;
    if (rb.isActivatedForMobile())
      channels |= RulebaseInfo.DEPLOYED_MOBILE;
    if (rb.isActiveForAssessServices())
      channels |= RulebaseInfo.DEPLOYED_ASSESS_SERVICES;
    if (rb.isActiveForInterviewService())
      channels |= RulebaseInfo.DEPLOYED_INTERVIEW_SERVICE;
    if (rb.isActivatedForChatService())
      channels |= RulebaseInfo.DEPLOYED_CHAT_SERVICE;
    return channels;
  }

  /**
   * @return the info of a hub rulebase, identified by its name and version
   */
  public static RulebaseInfo getInfoFromData(RulebaseData rb)
  {
    Map<String, Object> metadata = new HashMap<String, Object>();
    metadata.put(RulebaseInfo.NEW_SESSIONS, rb.isActivated());
    metadata.put(RulebaseInfo.VERSION, rb.getVersion());
    metadata.put(RulebaseInfo.COMPATIBILITY_MODE, rb.isInCompatibilityMode());
    RulebaseIdentifier identifier = new RulebaseIdentifier(makeIdentifier(rb.getName(), rb.getVersion()));
    return new RulebaseInfo(identifier, rb.getName(), getDeploymentChannels(rb), metadata);
  }

  /**
   * @return the info of a hub rulebase with a stream over its zip data
   */
  public static RulebaseInfoStream getInfoStreamFromData(RulebaseData rb)
  {
    return new RulebaseInfoStream(getInfoFromData(rb), new ByteArrayInputStream(rb.getData()));
  }
}
