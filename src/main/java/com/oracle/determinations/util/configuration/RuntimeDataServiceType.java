/*
 * Maps the type text of a data service onto one of three kinds.
 */
package com.oracle.determinations.util.configuration;

public enum RuntimeDataServiceType
{
  SERVICE_CLOUD,
  WEB_SERVICE,
  METADATA_ONLY_SERVICE;

  public static final String SERVICE_CLOUD_TYPE_STR = "ServiceCloud";
  public static final String SERVICE_CLOUD_TYPE_ALT_STR = "RightNow";
  public static final String WEBSERVICE_TYPE_STR = "WebService";
  public static final String METADATA_ONLY_SERVICE_TYPE_STR = "MetadataOnlyService";

  /**
   * Matches exactly and case-sensitively. Null gives null, and both service-cloud strings give
   * SERVICE_CLOUD. Any other text, even with a different case or extra spaces, throws
   * IllegalArgumentException.
   */
  public static RuntimeDataServiceType fromString(String type)
    throws IllegalArgumentException
  {
    if (type == null) { return null; }
    switch (type) {
      case SERVICE_CLOUD_TYPE_STR:
      // fall through
      case SERVICE_CLOUD_TYPE_ALT_STR:
        return SERVICE_CLOUD;
      case WEBSERVICE_TYPE_STR:
        return WEB_SERVICE;
      case METADATA_ONLY_SERVICE_TYPE_STR:
        return METADATA_ONLY_SERVICE;
      default:
        throw new IllegalArgumentException("unknown type " + type);
    }
  }
}
