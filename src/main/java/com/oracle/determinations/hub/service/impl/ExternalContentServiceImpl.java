/*
 * Serves news content from a URL template held in the hub_news_url property, caching each request
 * locale's result for five minutes. Lookups fall back from language-country to language and then
 * to English. The three news maps are read and written only inside blocks synchronized on
 * hubNewsCached. A second feature downloads the list named by pwned_password_url once and caches
 * its bytes under the instance monitor until it is reset.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.service.ExternalContentService;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.util.WebUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExternalContentServiceImpl implements ExternalContentService {
	private static final Logger log = LogManager.getLogger(ExternalContentServiceImpl.class);
	
    private static final int HUB_NEWS_CACHE_TIMEOUT_MILLIS = 300000; // 5 minutes
	/**
	 * The three maps share the request locale as key and are updated together; localeStringCache
	 * holds the locale tag that actually produced the news, which can differ from the request
	 * locale.
	 */
	private HashMap<Locale, String> hubNewsCached = new HashMap<Locale, String>();
	private HashMap<Locale, String> localeStringCache = new HashMap<Locale, String>();
    private HashMap<Locale, Long> hubNewsCachedTime = new HashMap<Locale, Long>();

	private ConfigPropertyDAO propertyDAO;
	
	public ExternalContentServiceImpl(ConfigPropertyDAO propertyDAO) {
		this.propertyDAO = propertyDAO;
	}
	
	@Override
	public String getNews(HttpServletRequest request, StringBuffer successfulLocaleString)
			throws HubServiceException {
		return getNews(request, false, successfulLocaleString);
	}
	
	/**
	 * The tag that succeeded is appended to successfulLocaleString; with a null argument a local
	 * buffer is used and the caller sees nothing. A cache entry stored at time t is served until t
	 * + 300000 ms, and at exactly that time it is fetched again.
	 */
	@Override
	public String getNews(HttpServletRequest request, boolean cachedOnly, StringBuffer successfulLocaleString)
			throws HubServiceException {
		Locale locale = WebUtil.getLocale(request);

		if (successfulLocaleString == null) {
			successfulLocaleString = new StringBuffer(5);
		}
		
		String hubNewsProperty = null;
		String news = null;
		if (locale == null) {
			locale = Locale.ENGLISH;
		}
		String lang = locale.getLanguage();
		String country = locale.getCountry();
		
        synchronized (hubNewsCached) {
            if (hubNewsCached.containsKey(locale) && 
                    (System.currentTimeMillis() <  (hubNewsCachedTime.get(locale) + HUB_NEWS_CACHE_TIMEOUT_MILLIS))) {
            	successfulLocaleString.append(localeStringCache.get(locale));
                return hubNewsCached.get(locale);
            }
        }
        
        // With cachedOnly, a miss or an expired entry returns null without any network access.
        if (cachedOnly) {
        	return null;
        }
        
		try {
			hubNewsProperty = propertyDAO.getProperty("hub_news_url", true).getStringValue();
			if (hubNewsProperty.indexOf(':') < 0) { // no scheme: treat as a web-app-relative URL
				hubNewsProperty = WebUtil.getWebAppRelativeUrl(request, hubNewsProperty);
			}
			// Example: the locale fr_CA tries "fr-CA", then "fr", then "en". Country is cleared
			// before the fallbacks, so only the language is recorded as the successful tag.
			if (!"".equals(country)) {
				news = getNews(request, lang + "-" + country, hubNewsProperty);
			}
			if (news == null) {
				country = "";
				news = getNews(request, lang, hubNewsProperty);
				if (news == null && !"en".equals(lang)) {
					lang  = "en";
					news = getNews(request, lang, hubNewsProperty);
				}
			}
			// Null results are not cached, so the next call tries the fetch again.
			if (news != null) {
				successfulLocaleString.append(!"".equals(country) ? lang + "-" + country : lang);
				synchronized (hubNewsCached) {
					hubNewsCached.put(locale, news);
					localeStringCache.put(locale, successfulLocaleString.toString());
					hubNewsCachedTime.put(locale, System.currentTimeMillis());
				}
			}
			return news;
		} catch (SocketTimeoutException stex){
			log.error("Socket timed out for url: " + hubNewsProperty);
			synchronized (hubNewsCached) {
				return hubNewsCached.get(locale);
			}
		} catch (HubStorageException hse) {
			throw new HubServiceException("could not load 'hub_news_url' property", hse);
		}
	}
	
	/**
	 * MessageFormat fills placeholder {0} with a fixed token and {1} with localeString. A
	 * "resource:" URL is read from the servlet context; any other URL gets a GET request with a 5
	 * s connect timeout and a 3 s read timeout. Lines are joined without separators. A missing
	 * resource or a non-200 response gives null.
	 */
	private String getNews(HttpServletRequest request, String localeString, String hubNewsProperty) throws HubServiceException, SocketTimeoutException {

		try {
			final String hubNewsUrl = MessageFormat.format(hubNewsProperty, "cloud19d", localeString);
			log.info("Getting news from URL: " + hubNewsUrl);
			if (hubNewsUrl.startsWith("resource:")) {
				InputStream is = request.getSession().getServletContext().getResourceAsStream(hubNewsUrl.substring("resource:".length()));
				if (is != null) {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
						StringBuilder news = new StringBuilder();
						String line = null;
						while ((line = in.readLine()) != null) {
							news.append(line);
						}
						return news.toString();
					}
				}
			} else {
				final URL url = new URL(hubNewsUrl);
				
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(3000);
				connection.setRequestMethod("GET");
				
				try {
					int responseCode = connection.getResponseCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
							StringBuilder news = new StringBuilder();
							String line = null;
							while ((line = in.readLine()) != null) {
								news.append(line);
							}
							return news.toString();
						}
					}
				} finally {
					connection.disconnect();
				}
			}
		} catch (SocketTimeoutException stex) {
			throw stex;
		} catch (Exception ex) {
			log.error("Error getting news content", ex);
		}
		return null;
	}
	
	/**
	 * Null means the list is not loaded, either because it was never fetched or because it was
	 * reset.
	 */
	private byte[] pwnedPasswordListCached;

	@Override
	public synchronized void resetPwnedPasswordCache() {
		// The next getPwnedPasswordList call reads the property again and downloads the list
		// again.
		pwnedPasswordListCached = null;
	}

	/**
	 * Reads the list from the URL in the pwned_password_url property (a file: or http URL), once
	 * until the cache is reset. Without a URL there is no list and null is returned.
	 */
	@Override
	public synchronized InputStream getPwnedPasswordList(ServletContext servletContext) throws HubServiceException {
		if (pwnedPasswordListCached == null) {
			String url;
			try {
				Property urlProperty = propertyDAO.getProperty("pwned_password_url", false);
				url = urlProperty == null ? null : urlProperty.getStringValue();
			} catch (HubStorageException e) {
				throw new HubServiceException("could not load 'pwned_password_url' property", e);
			}
			// A blank or missing URL is not cached, so every call reads the property again until
			// one is set.
			if (url == null || url.trim().isEmpty()) {
				return null;
			}
			try {
				// On an IOException the cache stays null, so a later call retries the download.
				java.net.URLConnection connection = new URL(url.trim()).openConnection();
				connection.setRequestProperty("User-Agent", servletContext.getServerInfo());
				try (InputStream in = connection.getInputStream()) {
					pwnedPasswordListCached = in.readAllBytes();
				}
			} catch (java.io.IOException e) {
				throw new HubServiceException("could not read the pwned password list from " + url, e);
			}
		}
		// Each call gets its own stream over the shared cached bytes, so callers read
		// independently.
		return new java.io.ByteArrayInputStream(pwnedPasswordListCached);
	}

}
