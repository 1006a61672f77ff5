/*
 * Collects pending rulebase changes: new rulebase archives keyed by canonical id, module streams
 * keyed by resource name, and ids to remove or undeploy. The getters return the live collections,
 * so callers can change them directly.
 */
package com.oracle.determinations.interview.engine;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RulebaseChangeSet
{
	private final Map<String, RulebaseInfoStream> rulebaseFiles = new HashMap<String, RulebaseInfoStream>();// <rulebaseID, rulebaseInfoStream>
	private final Map<String, InputStream> moduleFiles = new HashMap<String, InputStream>();//<resourceName, module file stream>
	private final List<String> rulebasesToRemove = new ArrayList<String>();
	private final List<String> rulebasesToUndeploy = new ArrayList<String>();

	public boolean isEmpty()
	{
		return rulebaseFiles.isEmpty()
			&& moduleFiles.isEmpty()
			&& rulebasesToUndeploy.isEmpty()
			&& rulebasesToRemove.isEmpty()
		;
	}

	public Map<String, RulebaseInfoStream> getRulebaseFiles()
	{
		return this.rulebaseFiles;
	}

	public Map<String, InputStream> getModuleFiles()
	{
		return this.moduleFiles;
	}

	public List<String> getRulebasesToRemove()
	{
		return this.rulebasesToRemove;
	}

	public List<String> getRulebasesToUndeploy()
	{
		return this.rulebasesToUndeploy;
	}

	/**
	 * Both id lists keep insertion order and duplicates, and neither is checked against the other.
	 */
	public void addRulebaseToRemove(String rulebaseIdentifier)
	{
		rulebasesToRemove.add(rulebaseIdentifier);
	}

	public void addRulebaseToUndeploy(String rulebaseIdentifier)
	{
		rulebasesToUndeploy.add(rulebaseIdentifier);
	}

	public void addRulebaseFile(RulebaseInfoStream rbZipData)
	{
		// A null entry, or one with no info, is silently dropped. A later file with the same
		// canonical id replaces the earlier one.
		if (rbZipData != null && rbZipData.getInfo() != null)
		{
			rulebaseFiles.put(rbZipData.getInfo().getCanonicalIdentifier().id, rbZipData);//use canonical rulebase identifier id
		}
	}
}
