/*
 * Lists the deployment channels, each pairing a lowercase key with a localizable display name;
 * toString returns the key and fromString maps a key back to its constant.
 */
package com.oracle.determinations.hub.model;

public enum DeploymentChannel
{
  INTERVIEW( "interview", new LocalizableMessage( "interview" ) ),
  WEBSERVICE( "webservice", new LocalizableMessage( "web service" ) ),
  MOBILE( "mobile", new LocalizableMessage("mobile")),
  EMBEDJS( "embedjs", new LocalizableMessage("javascript")),
  ;

  private final String postgresDBName;

  private final LocalizableMessage friendlyName;

  private DeploymentChannel(final String postgresDBName, final LocalizableMessage friendlyName)
  {
    this.postgresDBName = postgresDBName;
    this.friendlyName = friendlyName;
  }

  public LocalizableMessage getFriendlyName() {
    return this.friendlyName;
  }

  @Override
  public String toString() {
    return this.postgresDBName;
  }

  /**
   * Scans every constant for an exact, case-sensitive key match. An unknown name throws
   * IllegalArgumentException, and a null name throws NullPointerException from equals.
   */
  public static DeploymentChannel fromString(String name)
  {
    for (DeploymentChannel channel : DeploymentChannel.values())
    {
      if (name.equals( channel.postgresDBName ))
      {
        return channel;
      }
    }

    throw new IllegalArgumentException( "Name " + name + " is not a deployment channel" );
  }
}
