/*
 * Defines the flags that connection requests use to track which setters were called, the groups of
 * those flags for each service type, and a test for whether two flag sets overlap. Request
 * builders such as RESTClientPutConnection call containsAny with their recorded set and a group to
 * decide whether to write that service's JSON block.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_16;

import java.util.EnumSet;

public final class ValueUtils
{
  private ValueUtils()
  {}
  
  /**
   * Also used by the older connections and connections12_2_13 request classes (UsePrivateCertificates
   * is their name for the custom root certificates flag).
   *
   * One constant per optional request field. Membership in a set means the matching setter was
   * called, whatever value it was given.
   */
  public static enum NullableValues
  {
    ServiceName, 
    ServiceType, 
    Status, 
    Collections, 
    Metadata, 
    Url, 
    UseCustomRootCertificates, 
    UsePrivateCertificates, 
    ClientCertificateName, 
    ServiceUser, 
    ServicePassword, 
    CxSiteName, 
    SharedSecret, 
    RnSharedSecret, 
    SchemaVersion, 
    UseWSS, 
    UseWSSTimestamp, 
    BearerTokenName, 
    SoapActionPattern;
  }
  
  /**
   * Each group lists the fields that can appear in one service type's JSON block. The integration
   * cloud and generic provider groups hold the same three flags.
   */
  static final EnumSet<NullableValues> ConnectionValues = EnumSet.of(NullableValues.Url, NullableValues.UseCustomRootCertificates, NullableValues.ClientCertificateName, NullableValues.ServiceUser, NullableValues.ServicePassword);
  public static final EnumSet<NullableValues> ServiceCloudValues = EnumSet.of(NullableValues.Url, NullableValues.UseCustomRootCertificates, NullableValues.ClientCertificateName, NullableValues.ServiceUser, NullableValues.ServicePassword, NullableValues.CxSiteName, NullableValues.SharedSecret, NullableValues.RnSharedSecret);
  public static final EnumSet<NullableValues> WebServiceValues = EnumSet.of(NullableValues.Url, NullableValues.UseCustomRootCertificates, NullableValues.ClientCertificateName, NullableValues.ServiceUser, NullableValues.ServicePassword, NullableValues.SchemaVersion, NullableValues.UseWSS, NullableValues.UseWSSTimestamp, NullableValues.BearerTokenName, NullableValues.SoapActionPattern);
  static final EnumSet<NullableValues> IntegrationCloudValues = EnumSet.of(NullableValues.Url, NullableValues.ServiceUser, NullableValues.ServicePassword);
  static final EnumSet<NullableValues> GenericProviderValues = EnumSet.of(NullableValues.Url, NullableValues.ServiceUser, NullableValues.ServicePassword);
  
  /**
   * Returns true if the two sets share any constant. It iterates the smaller set and probes the
   * larger, and equal sizes take the second branch. Example: a set holding only Url checked
   * against WebServiceValues (10 flags) takes the first branch and finds Url in one probe. If
   * either set is empty, the loop runs zero times and the result is false.
   */
  public static <E extends Enum<E>> boolean containsAny(EnumSet<E> enumSet1, EnumSet<E> enumSet2)
  {
    if (enumSet1.size() < enumSet2.size()) {
      for (Enum e : enumSet1) {
        if (enumSet2.contains(e)) return true;
      } 
    } else { for (Enum e : enumSet2) {
        if (enumSet1.contains(e)) return true;
      } 
    } 
    return false;
  }
}
