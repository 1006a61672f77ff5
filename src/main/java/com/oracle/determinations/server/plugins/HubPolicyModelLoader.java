package com.oracle.determinations.server.plugins;

import com.oracle.determinations.hub.model.RulebaseData;
import com.oracle.determinations.hub.service.PolicyModelService;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the infos of the latest deployed rulebases of one runtime type, as last loaded from the
 * hub, so that rulebase names resolve to the identifier of their latest deployed version.
 */
public final class HubPolicyModelLoader
{
  private final int runtimeType;

  /** Latest deployed info by rulebase name. */
  private final Map<String, RulebaseInfo> latest = new LinkedHashMap<String, RulebaseInfo>();

  public HubPolicyModelLoader(int runtimeType)
  {
    this.runtimeType = runtimeType;
  }

  public int getRuntimeType()
  {
    return runtimeType;
  }

  /**
   * @return the identifier of the latest deployed version of the named rulebase, or the bare name
   *         (which the resolver loads as the latest deployed) when it is not known yet
   */
  public synchronized RulebaseIdentifier getIdentifier(String name)
  {
    RulebaseInfo info = latest.get(name);
    return info != null ? info.getCanonicalIdentifier() : new RulebaseIdentifier(name);
  }

  /**
   * @return the info of the latest deployed version of the named rulebase, null if unknown
   */
  public synchronized RulebaseInfo getLatestRulebaseInfo(String name)
  {
    return latest.get(name);
  }

  public synchronized RulebaseInfo[] getRulebaseInfos()
  {
    return latest.values().toArray(new RulebaseInfo[latest.size()]);
  }

  /**
   * Loads every deployed rulebase of the given type from the hub and remembers their infos.
   */
  public RulebaseInfoStream[] getAllDeployed(int type, PolicyModelService service) throws RulebaseLoadingException
  {
    List<RulebaseData> deployed;
    try
    {
      deployed = service.getAllDeployed(type, true);
    }
    catch (Exception ex)
    {
      throw new RulebaseLoadingException("Could not load the deployed rulebases from the hub", ex);
    }

    List<RulebaseInfoStream> streams = new ArrayList<RulebaseInfoStream>(deployed.size());
    Map<String, RulebaseInfo> infos = new LinkedHashMap<String, RulebaseInfo>();
    for (RulebaseData rb : deployed)
    {
      RulebaseInfoStream stream = HubRulebaseVersionUtil.getInfoStreamFromData(rb);
      streams.add(stream);
      infos.put(rb.getName(), stream.getInfo());
    }

    synchronized (this)
    {
      latest.clear();
      latest.putAll(infos);
    }
    return streams.toArray(new RulebaseInfoStream[streams.size()]);
  }
}
