/*
 * Holds a deployment's identity, its activation state and, once set, its versions and activation
 * history. Each channel check needs both activatedVersionId and activatedChannels: a channel
 * counts as active only while a version is activated and the channel is in the set. The
 * name-and-versions constructor leaves id at 0 and the activation fields null, while the longer
 * constructor copies a given activation state. Versions and history are attached afterwards
 * through setters. Collection membership defaults to empty.
 */
package com.oracle.determinations.hub.model;

import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The essential identifying information for a deployment.
 *
 */
public class Deployment implements HubCollectionMember
{

	private int id;
	private String name;
	private String description;
	private Integer activatedVersionId;
	private EnumSet<DeploymentChannel> activatedChannels;
	private Date lastUpdated;
	private List<DeploymentVersion> versions;
	private List<DeploymentActivation> activationHistory;
	private CompatibilityType compatibilityMode;
	private Date deletedDate;
	private Set<String> collectionNames = Collections.emptySet();

	public static final int STATUS_NOT_DEPLOY = 0;
	public static final int STATUS_DEPLOY = 1;
	
	/**
	 * Leaves activatedVersionId and activatedChannels null. The channel checks test the version id
	 * first, so they return false without reading the null set.
	 */
	public Deployment( String name, List<DeploymentVersion> versions )
		{
		this.name = name;
		setVersions( versions );
		}

	public Deployment( int id, String name, String description, Integer activatedVersionId, Set<DeploymentChannel> activatedChannels, Date lastUpdated, CompatibilityType compatibilityMode, Date deletedDate )
		{
		this.id = id;
		this.name = name;
		this.description = description;
		this.activatedVersionId = activatedVersionId;
		// EnumSet.copyOf throws on an empty collection that is not an EnumSet, so the empty case
		// builds an empty EnumSet instead. Copying also keeps later changes to the caller's set
		// out of this object. A null set throws NullPointerException.
		this.activatedChannels = activatedChannels.isEmpty() ? EnumSet.noneOf( DeploymentChannel.class ) : EnumSet.copyOf( activatedChannels );
		this.lastUpdated = lastUpdated;
		this.compatibilityMode = compatibilityMode;
		this.deletedDate = deletedDate;
		}

	public int getIdentity()
		{
		return id;
		}

	public String getName()
		{
		return name;
		}

	public void setVersions( List<DeploymentVersion> versions )
		{
		this.versions = versions;
		}

	public List<DeploymentVersion> getVersions()
		{
		return versions;
		}
	
	/**
	 * Scans versions in order and returns the first match, or null when no id matches. The
	 * versions list must have been set.
	 */
	public DeploymentVersion getVersionById( int deploymentVersionId )
		{
		for( DeploymentVersion version : versions )
			if( version.getId() == deploymentVersionId )
				return version;
		return null;
		}
	
	/**
	 * Returns the first element of the versions list, so the list's order decides which version
	 * counts as latest. Returns null when versions is null or empty.
	 */
	public DeploymentVersion getLatestVersion()
		{
		if( versions != null && !versions.isEmpty() )
			return versions.get( 0 );
		else return null;
		}

	public String getDescription()
		{
		return description;
		}

	public Integer getActivatedVersionId()
		{
		return activatedVersionId;
		}

	public boolean isActivated()
		{
		return activatedVersionId != null;
		}
	
	public boolean isInterviewActivated()
		{
		// The version id is tested first. An activated channel with no activated version therefore
		// reports false, and the channel set is not read when the id is null.
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.INTERVIEW );
		}

	public boolean isEmbedJSActivated()
		{
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.EMBEDJS );
		}

	public boolean isAssessServicesActive()
		{
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.ASSESS_SERVICES );
		}
	
	public boolean isInterviewServiceActive()
		{
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.INTERVIEW_SERVICE );
		}
	
	public boolean isMobileActivated()
		{
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.MOBILE );
		}
	
	public boolean isChatServiceActivated() 
		{
		return activatedVersionId != null && activatedChannels.contains( DeploymentChannel.CHATSERVICE );
		}
	
	public EnumSet<DeploymentChannel> getActiveChannels()
		{
		// Returns a copy, so callers cannot change this deployment's channels through it.
		return activatedChannels.clone();
		}

	/**
	 * How many web channels are active for this deployment.
	 *
	 * @return The number of web channels.
	 */
	public int getActivationCount()
		{
		// Counts at most 2: 1 for INTERVIEW, and 1 more if any of INTERVIEW_SERVICE,
		// ASSESS_SERVICES or EMBEDJS is present. MOBILE and CHATSERVICE add nothing. For example,
		// {INTERVIEW, ASSESS_SERVICES, EMBEDJS} gives 2, and any set gives 0 when no version is
		// activated.
		int count = 0;
		if( activatedVersionId != null )
			{
			if( activatedChannels.contains( DeploymentChannel.INTERVIEW ) )
				count++;
			if( activatedChannels.contains( DeploymentChannel.INTERVIEW_SERVICE ) || activatedChannels.contains( DeploymentChannel.ASSESS_SERVICES ) || activatedChannels.contains( DeploymentChannel.EMBEDJS ) )
				count++;
			}
		return count;
		}

	/**
	 * Returns the number of channels that make up an activation, not counting
	 * the mobile channel.
	 *
	 * @param activatedChannels The set of active channels.
	 *
	 * @return The number of active channels in the set, excluding mobile.
	 */
	public static int getActivationCountForChannels( Set<DeploymentChannel> activatedChannels )
		{
		// Counts every channel except MOBILE, one per channel, unlike getActivationCount. For
		// example, {INTERVIEW, MOBILE, CHATSERVICE} gives 3 - 1 = 2.
		return activatedChannels.size() - (activatedChannels.contains( DeploymentChannel.MOBILE ) ? 1 : 0);
		}

	public CompatibilityType getCompatibilityMode()
		{
		return compatibilityMode;
		}

	public Date getLastUpdated()
		{
		return lastUpdated;
		}

	public void setActivationHistory( List<DeploymentActivation> history )
		{
		activationHistory = history;
		}

	public List<DeploymentActivation> getActivationHistory()
		{
		return activationHistory;
		}

	public Date getDeletedDate()
		{
		return deletedDate;
		}

	public boolean isDeleted()
		{
		return deletedDate != null;
		}

	@Override
	public String toString()
		{
		StringBuilder sb = new StringBuilder();
		sb.append( "Deployment { " );
		sb.append( "id = " );
		sb.append( id );
		sb.append( ", name = '" );
		sb.append( name );
		sb.append( "', description = '" );
		sb.append( description );
		sb.append( "', activatedVersionId = " );
		sb.append( activatedVersionId );
		sb.append( ", activatedChannels = " );
		sb.append( activatedChannels );
		sb.append( ", lastUpdated = " );
		sb.append( lastUpdated );
		sb.append( ", versions = " );
		sb.append( versions );
		sb.append( ", activationHistory = " );
		sb.append( activationHistory );
		sb.append( ", compatibilityMode = " );
		sb.append( compatibilityMode );
		sb.append( ", deletedDate = " );
		sb.append( deletedDate );
		sb.append( " }" );
		return sb.toString();
		}

	public void setCollectionNames(Set<String> collectionNames) {
		this.collectionNames = Objects.requireNonNull(collectionNames, "Collection names not set!");
	}
	
	@Override
	public Set<String> getCollectionNames() {
		return Collections.unmodifiableSet(collectionNames);
	}

	/**
	 * Returns the first name in the set's iteration order, or null when there is none. With
	 * several names, which one is returned depends on the set passed to setCollectionNames.
	 */
	public String getCollection() {
		return collectionNames.size() == 0 ? null : collectionNames.iterator().next();
	}
}
