/*
 * Wraps a bit mask of enabled hub features and answers per-feature checks by testing bits through
 * isEnabled. A few checks ignore the mask: chat service is fixed on, embed JS fixed off, and the
 * interview service follows the global KUBERNETES flag. Equality and hash code depend on the mask
 * alone, so two sets with the same bits are interchangeable.
 */
package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.feature.FeatureFlags;

import java.io.Serializable;

public final class HubFeatureSet implements Serializable
{

	private static final long serialVersionUID = 1L;

	public static final int FEATURE_NONE = 0;
	public static final int FEATURE_REPOSITORY = 1 << 1;
	public static final int FEATURE_MOBILE = 1 << 3;
	public static final int FEATURE_DEPLOYMENT_STATS = 1 << 4;
	public static final int FEATURE_GSE_OPERATIONS = 1 << 5;
	public static final int FEATURE_COMPATIBILITY_MODE = 1 << 6;
	public static final int FEATURE_ASSESS_API = 1 << 7;
	public static final int FEATURE_OFFER_ANON_ASSESS = 1 << 8;
	public static final int FEATURE_LIVEPROJECTS = 1 << 10;
	public static final int FEATURE_LINKED_SITES = 1<< 11;
	public static final int FEATURE_AUTO_DATA_MAINTENANCE = 1 << 12;
	public static final int FEATURE_INTERACTION_STATISTICS = 1 << 13;
	public static final int FEATURE_WEBRULES = 1 << 16;

	/**
	 * Each FEATURE_ constant is one bit of this mask; set bits with no constant here are kept but
	 * never tested by name.
	 */
	private final int featuresEnabled;


	public HubFeatureSet(int featuresEnabled)
	{
		this.featuresEnabled = featuresEnabled;
	}


	public boolean isEnabledRepository()
	{
		return isEnabled(FEATURE_REPOSITORY);
	}


	public boolean isEnabledModules()
	{
		return isEnabled(FEATURE_WEBRULES);
	}


	/**
	 * The chat service has no feature bit of its own in this release; it is on with the hub.
	 */
	public boolean isEnabledChatService()
	{
		return true;
	}

	public boolean isEnabledMobile()
	{
		return isEnabled(FEATURE_MOBILE);
	}


	public boolean isEnabledDeploymentStats()
	{
		return isEnabled(FEATURE_DEPLOYMENT_STATS);
	}


	public boolean isEnabledGSEOperations()
	{
		return isEnabled(FEATURE_GSE_OPERATIONS);
	}


	public boolean isEnabledAssessAPI()
	{
		return isEnabled(FEATURE_ASSESS_API);
	}


	public boolean isEnabledEmbedJS()
	{
		return false;
	}


	public boolean isEnabledLiveProjects()
	{
		return isEnabled(FEATURE_LIVEPROJECTS);
	}


	public boolean isEnabledInterviewService()
	{
		/* 
		 * The opposite of "Kubernetes Mode"
		 */
		return !FeatureFlags.KUBERNETES;
	}


	public boolean isEnabledAutoDataMaintenance()
	{
		return isEnabled(FEATURE_AUTO_DATA_MAINTENANCE);
	}


	public boolean isEnabledLinkedSites()
	{
		return isEnabled(FEATURE_LINKED_SITES);
	}


	public boolean isEnabledInteractionStatistics()
	{
		return isEnabled(FEATURE_INTERACTION_STATISTICS);
	}


	public boolean hasOfferAnonAssess()
	{
		return isEnabled(FEATURE_OFFER_ANON_ASSESS);
	}


	/**
	 * True only when every bit of the argument is set: with a mask of 2 (repository),
	 * isEnabled(FEATURE_REPOSITORY | FEATURE_MOBILE) computes 10 & 2 = 2, which is not 10, so
	 * false. FEATURE_NONE is 0 and always gives true.
	 */
	public boolean isEnabled(int features)
	{
		return (features & featuresEnabled) == features;
	}


	public int getFeaturesEnabled()
	{
		return featuresEnabled;
	}


	@Override
	public String toString()
	{
		// Reports only five of the features, so it does not show the full mask.
		return "{ repository: " + isEnabledRepository() + "; mobile: " +
			isEnabledMobile() + "; deployment stats: " + isEnabledDeploymentStats() +
			"; gse operations: " + isEnabledGSEOperations() + "; assess api: " +
			isEnabledAssessAPI() + " }";
	}


	@Override
	public boolean equals(Object obj)
	{
		// instanceof is false for null, so equals(null) returns false.
		return (obj instanceof HubFeatureSet)
			? featuresEnabled == ((HubFeatureSet) obj).featuresEnabled
			: false;
	}


	@Override
	public int hashCode()
	{
		return featuresEnabled;
	}

}
