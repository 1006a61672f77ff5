/*
 * Holds one hypermedia link: a required rel and href, plus an optional media type, method and
 * profile. Each setter stores a null, empty or whitespace-only value as null, so the matching has*
 * method tells whether a usable value is set.
 */
package com.oracle.determinations.web.rest;

import java.util.Objects;

public class Link
{
  private final String rel;
  private final String href;
  private String mediaType = null;
  private String method = null;
  private String profile = null;

  public Link(String rel, String href)
  {
    // requireNonNull throws NullPointerException at construction, so rel and href are never null
    // afterwards.
    this.rel = Objects.requireNonNull(rel);
    this.href = Objects.requireNonNull(href);
  }

  public Link(String rel, String href, String profile)
  {
    this(rel, href);
    setProfile(profile);
  }

  public void setMediaType(String mediaType)
  {
    // Trimming is used only for the blank test; the stored value keeps its surrounding spaces, so
    // " json " is stored as " json ".
    this.mediaType = (mediaType != null && mediaType.trim().length() > 0) ? mediaType : null;
  }

  public void setMethod(String method)
  {
    this.method = (method != null && method.trim().length() > 0) ? method : null;
  }

  public void setProfile(String profile)
  {
    this.profile = (profile != null && profile.trim().length() > 0) ? profile : null;
  }

  public String getRel()
  {
    return rel;
  }

  public String getHRef()
  {
    return href;
  }

  public boolean hasMediaType()
  {
    return mediaType != null;
  }

  public String getMediaType()
  {
    return mediaType;
  }

  public boolean hasMethod()
  {
    return method != null;
  }

  public String getMethod()
  {
    return method;
  }

  public boolean hasProfile()
  {
    return profile != null;
  }

  public String getProfile()
  {
    return profile;
  }
}
