package com.oracle.determinations.interview.engine;

import com.oracle.determinations.util.collections.ArrayMap;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * <p>Stores metadata relevant to an Interview Rulebase that is only available through deployment.</p>
 * <p>Custom properties can be added to the basic metadata by supplying additional properties in an instance of the
 * <code>Map</code> used to construct this instance. Instances created by
 * {@link #createWithDefaultMetadata(RulebaseIdentifier, String, byte)} contain the following properties:</p>
 * <ul>
 * <li><b>newSessions</b> (boolean): defaults to true.</li>
 * <li><b>versionNum</b> (integer): version number of the associated Interview Rulebase.</li>
 * <li><b>inCompatibilityMode</b> (boolean): defaults to false.</li>
 * </ul>
 */
public final class RulebaseInfo implements Serializable
{
  /**
   * Bitmask value to indicate deployment to the core Interview channel.
   */
  public static final byte DEPLOYED_INTERVIEW = 0x02;
  
  /**
   * Bitmask value to indicate deployment to the EmbedJS channel.
   */
  public static final byte DEPLOYED_EMBEDJS = 0x04;
  
  /**
   * Bitmask value to indicate deployment to the mobile channel.
   */
  public static final byte DEPLOYED_MOBILE = 0x08;
  
  /**
   * Bitmask value to indicate deployment to the Assess Services channel.
   */
  public static final byte DEPLOYED_ASSESS_SERVICES = 0x010;
  
  /**
   * Bitmask value to indicate deployment to the Interview Service channel.
   */
  public static final byte DEPLOYED_INTERVIEW_SERVICE = 0x020;

  /**
   * Bitmask value to indicate deployment to the Chat Service channel.
   */
  public static final byte DEPLOYED_CHAT_SERVICE = 0x040;

  /**
   * Bitmask value combining the Assess Services and Interview Service channels.
   */
  public static final byte DEPLOYED_WEB_SERVICE = DEPLOYED_ASSESS_SERVICES + DEPLOYED_INTERVIEW_SERVICE;
  
  /**
   * Property name for the "new sessions" flag.
   */
  public static final String NEW_SESSIONS = "newSessions";
  
  /**
   * Property name for rulebase version.
   */
  public static final String VERSION = "versionNum";
  
  /**
   * Property name for rulebase in compatibility mode.
   */
  public static final String COMPATIBILITY_MODE = "inCompatibilityMode";
  
	/**
	 * Canonical identifier for the referenced rulebase.
	 */
	private final RulebaseIdentifier identifier;
	
	/**
	 * Rulebase name.
	 */
	private final String name;
	
	/**
	 * Deployment metadata for this rulebase. May be empty, but must never be null.
	 */
	private final Map<String, Object> metadata;
	
	/** Bitmask describing the channels to which this rulebase is deployed. */
	private final byte deploymentChannels;
	
	/** Allows serialisation. */
	private static final long serialVersionUID = -7680923831839868893L;
	
	/**
	 * The info of a rulebase known only by its name: the name is also its identifier, it has the
	 * channels the file and class path resolvers give (interview, assess and interview services,
	 * chat: 114), and the default metadata.
	 */
	public RulebaseInfo(String rulebase)
	{
		this(new RulebaseIdentifier(rulebase), rulebase, (byte) 114, createWithDefaultMetadata(null, null, (byte) 0).metadata);
	}

	/**
	 * Constructs a new Interview Rulebase information instance.
	 * 
	 * @param identifier - rulebase identifier.
	 * @param name - rulebase name (not ID).
	 * @param deploymentChannels Bitmask representing the deployed channels for this rulebase. 
	 * @param metadata - stored metadata (may be null).
	 */
	public RulebaseInfo(RulebaseIdentifier identifier, String name, byte deploymentChannels, Map<String, Object> metadata)
	{
		// The identifier and name are stored without a null check.
		this.identifier = identifier;
		this.name = name;
		this.deploymentChannels = deploymentChannels;
		
		// Null and empty metadata both become the shared empty map, so the field is never null.
		// Any other map is placed in a new ArrayMap built from it.
		if(metadata == null || metadata.isEmpty())
		{
			this.metadata = Collections.emptyMap();
		}
		else
		{
			this.metadata = new ArrayMap<>(metadata);
		}
	}
	
	/**
	 * Test a channel with a mask, for example (getDeploymentChannels() & DEPLOYED_MOBILE) != 0.
	 * DEPLOYED_WEB_SERVICE is 0x10 + 0x20 = 0x30, which equals their OR only because the bits do
	 * not overlap. A non-zero result with it means at least one of the two channels is set.
	 */
	public byte getDeploymentChannels()
	{
	  return deploymentChannels;
	}
	
	/**
	 * Creates a new instance of this class with the specified parameters and the default metadata.
	 * 
	 * @param identifier - rulebase identifier.
	 * @param name - rulebase name.
	 * @param deploymentChannels Bitmask representing the current channels to which this rulebase is deployed (if
   *          any). See class constants for individual channel values.
	 * @return RulebaseInfo object instance with default meta-information.
	 */
	public static RulebaseInfo createWithDefaultMetadata(RulebaseIdentifier identifier, String name, byte deploymentChannels)
	{
		final ArrayMap<String, Object> rbMeta = new ArrayMap<String, Object>(7);
		
		// Version -1 is the default until deployment supplies a real number. Values are stored
		// boxed, so VERSION holds an Integer.
		rbMeta.put(NEW_SESSIONS, true);
		rbMeta.put(VERSION, -1);
		rbMeta.put(COMPATIBILITY_MODE, false);
		
		return new RulebaseInfo(identifier, name, deploymentChannels, rbMeta);			
	}
	
	/**
	 * Requires VERSION metadata holding an Integer. If the key is absent, as when built with null
	 * or empty metadata, unboxing throws NullPointerException. Any other value type throws
	 * ClassCastException.
	 */
	public int getDeploymentVersion()
	{
		return (Integer)metadata.get(VERSION);
	}
	
	public RulebaseIdentifier getCanonicalIdentifier()
	{
		return identifier;
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Retrieves the underlying metadata for this instance in unmodifiable form. It may be empty but not null.
	 */
	public Map<String, Object> getMetadata()
	{
		// Callers always get a read-only map. Writes through the returned map throw
		// UnsupportedOperationException.
		if(metadata.isEmpty())
		{
			return Collections.emptyMap();
		}
		
		return Collections.unmodifiableMap(metadata);
	}
  
  @Override
  public String toString()
  {
    StringBuffer sb = new StringBuffer("RulebaseInfo { identifier = '").append(identifier).
          append(" name = '").append(name).append("', metadata = ").append(metadata).
          append(" }");
    
    return sb.toString();
  }
}
