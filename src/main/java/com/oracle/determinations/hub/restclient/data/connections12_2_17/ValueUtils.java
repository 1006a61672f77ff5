/*
 * Groups the fields of a connection request by the service kind they belong to, and tests whether
 * two such groups overlap. A request keeps an EnumSet of the fields its caller has set. It writes
 * a service section only when that set shares a member with the section's group here, checked
 * through containsAny.
 */
package com.oracle.determinations.hub.restclient.data.connections12_2_17;

import java.util.EnumSet;

final class ValueUtils {
  private ValueUtils() {}
  
  /**
   * Each constant stands for one settable field, so a field set to null can still be told apart
   * from one never set.
   */
  enum NullableValues {
    ServiceName, 
    ServiceType,
    Status,
    Workspaces,
    Metadata,
    Url,
    UseCustomRootCertificates,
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
    SoapActionPattern
  }
  
  static final EnumSet<NullableValues> ConnectionValues = EnumSet.of(
    NullableValues.Url, 
    NullableValues.UseCustomRootCertificates,
    NullableValues.ClientCertificateName,
    NullableValues.ServiceUser, 
    NullableValues.ServicePassword
  );
  
  static final EnumSet<NullableValues> ServiceCloudValues = EnumSet.of(
    NullableValues.Url, 
    NullableValues.UseCustomRootCertificates,
    NullableValues.ClientCertificateName,
    NullableValues.ServiceUser, 
    NullableValues.ServicePassword,
    NullableValues.CxSiteName, 
    NullableValues.SharedSecret,
    NullableValues.RnSharedSecret
  );
  
  static final EnumSet<NullableValues> WebServiceValues = EnumSet.of(
    NullableValues.Url, 
    NullableValues.UseCustomRootCertificates,
    NullableValues.ClientCertificateName,
    NullableValues.ServiceUser, 
    NullableValues.ServicePassword,
    NullableValues.SchemaVersion,
    NullableValues.UseWSS,
    NullableValues.UseWSSTimestamp,
    NullableValues.BearerTokenName,
    NullableValues.SoapActionPattern
  );
  
  static final EnumSet<NullableValues> IntegrationCloudValues = EnumSet.of(
    NullableValues.Url,
    NullableValues.ServiceUser,
    NullableValues.ServicePassword
  );
  
  static final EnumSet<NullableValues> GenericProviderValues = EnumSet.of(
    NullableValues.Url,
    NullableValues.ServiceUser,
    NullableValues.ServicePassword
  );
  
  /**
   * Returns true when the sets share a constant, and false if either is empty. Loops over the
   * smaller set, or over enumSet2 when sizes are equal. Example: {ServiceName, Url} against
   * IntegrationCloudValues (three members) loops over the first set, finds Url and returns true.
   */
  static <E extends Enum<E>> boolean containsAny(EnumSet<E> enumSet1, EnumSet<E> enumSet2) {
    if (enumSet1.size() < enumSet2.size()) {
      for (E e: enumSet1) {
        if (enumSet2.contains(e)) {
          return true;
        }
      }
    }
    else {
      for (E e: enumSet2) {
        if (enumSet1.contains(e)) {
          return true;
        }
      }
    }
    
    return false;
  }

}
