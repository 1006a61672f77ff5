/*
 * A mutable bean of a certificate's descriptive fields and a reference count, with a comparator
 * that orders instances by certificate id. Object fields start null and the count starts at 0
 * until a setter runs. Setters store each value as given, and the class computes nothing from
 * these fields apart from the comparison.
 */
package com.oracle.determinations.hub.model;

import java.util.Comparator;
import java.util.Date;

/**
 * What the hub shows and indexes of a stored certificate or private key's certificate.
 */
public class SSLCertificateMetadata {

  public static final Comparator<SSLCertificateMetadata> COMPARE_BY_ID = new Comparator<SSLCertificateMetadata>() {
    @Override
    public int compare(SSLCertificateMetadata a, SSLCertificateMetadata b) {
      // Both certificate ids must be set before sorting, because they are unboxed here and a null
      // id throws NullPointerException. Integer.compare also avoids the overflow that subtraction
      // would give, for example with ids Integer.MIN_VALUE and 1.
      return Integer.compare(a.certificateId, b.certificateId);
    }
  };

  /**
   * Boxed so it can stay null until an id is assigned; COMPARE_BY_ID needs it to be non-null.
   */
  private Integer certificateId;
  private String alias;
  private String subject;
  private String issuer;
  private String sha1Fingerprint;
  private String sha256Fingerprint;
  /**
   * The Date objects are stored without copying, so changing one after handing it to a setter also
   * changes what this object returns.
   */
  private Date validFrom;
  private Date validTo;
  private Date lastUpdated;
  /**
   * Only setReferenceCount changes this value; the class does no counting of its own.
   */
  private int referenceCount;

  public Integer getCertificateId() {
    return certificateId;
  }

  public void setCertificateId(Integer certificateId) {
    this.certificateId = certificateId;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getIssuer() {
    return issuer;
  }

  public void setIssuer(String issuer) {
    this.issuer = issuer;
  }

  public String getSha1Fingerprint() {
    return sha1Fingerprint;
  }

  public void setSha1Fingerprint(String sha1Fingerprint) {
    this.sha1Fingerprint = sha1Fingerprint;
  }

  public String getSha256Fingerprint() {
    return sha256Fingerprint;
  }

  public void setSha256Fingerprint(String sha256Fingerprint) {
    this.sha256Fingerprint = sha256Fingerprint;
  }

  public Date getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Date validFrom) {
    this.validFrom = validFrom;
  }

  public Date getValidTo() {
    return validTo;
  }

  public void setValidTo(Date validTo) {
    this.validTo = validTo;
  }

  public Date getLastUpdated() {
    return lastUpdated;
  }

  public void setLastUpdated(Date lastUpdated) {
    this.lastUpdated = lastUpdated;
  }

  public int getReferenceCount() {
    return referenceCount;
  }

  public void setReferenceCount(int referenceCount) {
    this.referenceCount = referenceCount;
  }
}
