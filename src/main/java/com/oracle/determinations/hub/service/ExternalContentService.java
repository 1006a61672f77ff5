package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.exception.HubServiceException;

import java.io.InputStream;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Service for retrieving external web content
 *
 */
public interface ExternalContentService {

  /**
   * The hub news (HTML) for the request's locale, read from the hub_news_url property's URL and
   * cached for a few minutes; the locale that was found is appended to successfulLocaleString.
   */
  String getNews(HttpServletRequest request, StringBuffer successfulLocaleString)
  throws HubServiceException;

  /**
   * As getNews(request, successfulLocaleString); with cachedOnly, only a cached copy is returned.
   */
  String getNews(HttpServletRequest request, boolean cachedOnly, StringBuffer successfulLocaleString)
  throws HubServiceException;

  /**
   * Clear the pwned password timeseries, call immediately after updating the pwned password url
   */
  void resetPwnedPasswordCache();

  /**
   * Retrieve the pwned password list from the configured pwnedPasswordURL,
   * returns a cached version if the url was not modified
   * @param servletContext the servlet context of this Hub instance
   * from which the user-agent for this HTTP/GET request will be composed
   * @return an InputStream with the requested, cached, or bundled pwned password list
   * @throws HubServiceException if configuration property was not valid
   */
  InputStream getPwnedPasswordList(ServletContext servletContext)
  throws HubServiceException;
}
