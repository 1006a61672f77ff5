package com.oracle.determinations.web.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WebUtil {

	public final static String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss zzz";

	/**
	 * Return encoded pathinfo of request
	 * 
	 * @param request
	 */
	public static String getEncodedPathInfo(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		String servletPath = request.getServletPath();
		String pathInfo = request.getRequestURI();

		if (contextPath != null) {
			if (!pathInfo.startsWith(contextPath)) {
				throw new IllegalArgumentException(
						"expected requestURI to have the context path");
			}

			// getRequestURI is not decoded, so the remainder keeps its percent escapes, e.g.
			// "/ctx/svc/a%20b" with context "/ctx" and servlet "/svc" gives "/a%20b".
			pathInfo = pathInfo.substring(contextPath.length());
		}

		if (servletPath != null) {
			if (!pathInfo.startsWith(servletPath)) {
				throw new IllegalArgumentException(
						"expected requestURI to have the context path");
			}

			// The servlet path is stripped only after the context path, since it follows it in the
			// URI.
			pathInfo = pathInfo.substring(servletPath.length());
		}

		return pathInfo;
	}

	private static final Logger LOG = LogManager.getLogger(WebUtil.class);

	private static HashMap<String, String> localeLanguageAliases = new HashMap<String, String>();
	static {
		localeLanguageAliases.put("zh-tw", "zh-hk");
	}

	/**
	 * A Pattern to test for URL compliance with RFC2396 and to disallow URLs
	 * containing HTTP protocols or other illegal characters.
	 */
	public static final Pattern URL_BAD = Pattern.compile(
			"([<>#%{}\\|^\\^`;\\t\\r\\n\\f\\e\\a\\\\\\x7F\\x00-\\x1F])|" + // Illegal
																			// characters
					"(:\\/\\/)", // Protocol control strings
			Pattern.CASE_INSENSITIVE);

	public static String urlPathEncode(String text) {
		String encoded = null;
		try {
			encoded = URLEncoder.encode(text, "UTF-8");

			// URLEncoder put char + instead of %20
			encoded = encoded.replace("+", "%20"); 
		} catch (UnsupportedEncodingException e) {
			LOG.error("error getting encoded string");
		}
		// Null if UTF-8 encoding fails.
		return encoded;
	}

	// -- get server path base
	/**
	 * Return server path http://servername[:port]
	 * 
	 * @param request
	 * @return
	 */
	public static String getServerPath(HttpServletRequest request) {
		String serverPath;

		// -- https or normal http
		if (request.isSecure()) {
			serverPath = "https://";
		} else {
			serverPath = "http://";
		}

		// -- concat server name
		serverPath += request.getServerName();

		// -- concat server port number if it is non default
		if (request.getServerPort() != 80 && request.getServerPort() != 443) {
			serverPath = serverPath + ":" + request.getServerPort();
		}
		return serverPath;
	}

	/**
	 * Take a string and
	 * 
	 * <OL>
	 * <LI>Remove all chars - and space
	 * <LI>The word that follows - or <space> should be converted to uppercase
	 * <LI>Make sure the first letter is lower case. All the letters before the
	 * first lowercase letter are converted to lower case, i.e.
	 * "MISCommentry" is made into "miscommentry"
	 * </OL>
	 * 
	 * @param input
	 *            the string to convert
	 * @return the converted string
	 */
	public static String camelCaseString(String input) {
		StringBuilder cc = new StringBuilder(input.trim());
		int len = cc.length();

		// Make sure there is one lowercase char in the front.
		if ((len > 0) && Character.isUpperCase(cc.charAt(0))) {
			int i = 0;
			// Only the leading run of uppercase chars is lowered, e.g. "ABc d" becomes "abc d"
			// before the separator pass.
			for (i = 0; i < len; i++) {
				// Move the upper case chars to lower until you have a
				// lower case or there are no
				// more chars.
				if (!Character.isUpperCase(cc.charAt(i)))
					break;

				cc.setCharAt(i, Character.toLowerCase(cc.charAt(i)));
			}

		}

		// -- remove spaces and - and uppercase the following
		// character.
		for (int x = 0; x < (len); x++) {
			while ((x < len)
					&& ((cc.charAt(x) == '-') || (cc.charAt(x) == ' '))) {
				cc.deleteCharAt(x);

				// Deleting the separator shifts the next char into position x and shortens the
				// string, so len drops first; the while loop then handles runs, e.g. "first--name"
				// becomes "firstName".
				if (x < --len) {
					cc.setCharAt(x, Character.toUpperCase(cc.charAt(x)));
				}
			}
		}

		return cc.toString();
	}

	/**
	 * Parses the Accept-Languages header of the request and compares it to the
	 * list of available languages. Returns the first match, otherwise the
	 * default language.
	 *
	 * @param supportedLocales
	 *            the list of locale languages that are supported
	 * @param defaultLocale
	 *            the locale to use if there is no match
	 * @return
	 */
	public static final Locale getLocale(HttpServletRequest request,
			final String[] supportedLocales, final Locale defaultLocale) {
		String locales = request.getHeader("Accept-Language");

		if (locales != null) {
			// -- split by clause
			String[] localesArray = locales.split(",");

			// -- loop through each clause
			for (int idx = 0; idx < localesArray.length; idx++) {

				// -- strip anything after a semicolon
				String testLocale = localesArray[idx];

				int semiPos = testLocale.indexOf(';');

				if (semiPos > 0)

					testLocale = testLocale.substring(0, semiPos).trim();
				else {

					testLocale = testLocale.trim();

				}

				// Alias keys must be lowercase because the lookup lowercases the tag, so "zh-TW"
				// maps to "zh-hk".
				if (localeLanguageAliases.containsKey(testLocale.toLowerCase())) {
					testLocale = localeLanguageAliases.get(testLocale.toLowerCase());

				}
				// Header clauses are tried in the order sent and q-values are ignored, so the
				// first listed tag with any match wins.
				for (String loc : supportedLocales) {

					// Every supported entry must contain '-', or substring(0, -1) throws. A header
					// tag matches either the full entry or its bare language, so "en" picks
					// "en-US" and yields Locale("en", "US").
					int localeSplit = loc.indexOf("-");
					String sLang = loc.substring(0, localeSplit);
					String sCountry = loc.substring(localeSplit + 1);

					if (testLocale.equalsIgnoreCase(loc)
							|| testLocale.equalsIgnoreCase(sLang))
						return new Locale(sLang, sCountry);
				}
			}
		}
		return defaultLocale;
	}

	/**
	 * Writes the given cookies to the specified response object.
	 *
	 * @param cookies
	 *            The cookies to be set to the client.
	 * @param response
	 *            The response to set the cookies against.
	 */
	public static void writeCookies(Map<String, SimpleCookie> cookies,
			HttpServletResponse response) {

		// One Set-Cookie header per entry, in the map's iteration order.
		for (String name : cookies.keySet()) {
			SimpleCookie c = cookies.get(name);
			response.addHeader(
					"SET-COOKIE",
					getCookieString(name, c.value, c.path, c.maxAge,
							c.httpOnly, c.secure));

		}
	}

	/**
	 * Create and return a string which represents a HTTP cookie header value.
	 * 
	 * @param name
	 *            name of the cookie
	 * @param value
	 *            value of the cookie
	 * @param path
	 *            path of the cookies
	 * @param maxAge
	 *            max cookie age in seconds, negative to delete the cookie, 0
	 *            for no max-age
	 * @param httpOnly
	 *            httponly flag
	 * @param secure
	 *            secure flag
	 * @return string with cookie header value
	 */
	public static String getCookieString(String name, String value,
			String path, int maxAge, boolean httpOnly, boolean secure) {

		StringBuilder cookieBuilder = new StringBuilder();
		String pathEnc = path != null ? path : "/";
        // A null value or negative maxAge produces an expiring cookie dated at the epoch, with no
        // value and without the secure or HttpOnly flags.
        if (value == null || maxAge < 0) {
            // clear cookie
        	cookieBuilder.append(name).append('=').append(";Path=")
                .append(pathEnc).append(';').append("expires=")
                .append(formatCookieDate(new Date(0)));

        } else {
        	cookieBuilder.append(name).append('=').append(value).append(';')
					.append("Path=").append(pathEnc);

            // maxAge 0 adds neither max-age nor expires, so the browser keeps it for the session
            // only.
            if (maxAge > 0) {
            	cookieBuilder.append(';').append("max-age=").append(maxAge);
            	cookieBuilder.append(" ;").append("expires=")
                        .append(formatCookieDate(new Date(System.currentTimeMillis()
                                        + (maxAge * 1000L))));
            }

            if (secure) {
            	cookieBuilder.append(';').append("secure");
            }

            if (httpOnly) {
            	cookieBuilder.append(';').append("HttpOnly");
            }
        }
        return cookieBuilder.toString();
	}

	private static String formatCookieDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}
	
	
	/**
	 * Set a cookie. If the response is an OPACloudResponseWrapper the cookie
	 * is stored in the wrapper, otherwise the header is added directly.
	 * 
	 * @param response
	 * 	The servlet response object.
	 * 
	 * @param name
	 *            name of the cookie
	 * @param value
	 *            value of the cookie
	 * @param path
	 *            path of the cookies
	 * @param maxAge
	 *            max cookie age in seconds, negative to delete the cookie, 0
	 *            for no max-age
	 * @param httpOnly
	 *            httponly flag
	 * @param secure
	 *            secure flag
	 */
	public static void setCookie(HttpServletResponse response, String name, String value,
			String path, int maxAge, boolean httpOnly, boolean secure) throws IllegalStateException {
		// The wrapper holds cookies by name, and writeCookies emits them later.
		if (response instanceof OPACloudResponseWrapper) {
			((OPACloudResponseWrapper)response).setCookie(name, new SimpleCookie(value, path, maxAge, httpOnly, secure));
		} else {
			response.addHeader("SET-COOKIE", 
					getCookieString(name, value, path, maxAge, httpOnly, secure));
		}
	}
	
	
	/**
	 * Clear an OPA Cloud cookie. If the response is an
	 * OPACloudResponseWrapper the clearing cookie is stored in the wrapper,
	 * otherwise the header is added directly.
	 * 
	 * @param response
	 * 	The servlet response object.
	 * 
	 * @param name
	 *            name of the cookie
	 * @param path
	 *            path of the cookie
	 */
	public static void clearCookie(HttpServletResponse response, String name,
			String path) throws IllegalStateException {
		if (response instanceof OPACloudResponseWrapper) {
			((OPACloudResponseWrapper)response).setCookie(name, new SimpleCookie(path));
		} else {
			response.addHeader("SET-COOKIE", 
					getCookieString(name, null, path, -1, false, false));
		}
	}
	
	
	/**
	 * Perform OPA Internal URL check.
	 * 
	 * <p>
	 * This method verifies that the URL is a valid OPA internal URL. It checks
	 * to see if the URL is relative, is valid URI and does not contain any
	 * invalid characters (like newlines that are used to inject HTTP headers).
	 * <p>
	 * URL is valid if it is relative and does not contain any illegal URI
	 * characters.
	 * 
	 * @param url
	 *            The URL to verify.
	 * @return True if the URL passes all tests.
	 */
	public static boolean checkOPAInternalUrl(String url) {
		boolean result = false;

		try {
			// The result is discarded; the call only rejects malformed input through
			// URISyntaxException.
			new URI(url);
			// Ensure it is an OPA URL and not to somewhere else.
			if (url.startsWith("/") && !url.startsWith("//")) {
				// Does it contain any illegal characters?
				result = !URL_BAD.matcher(url).find();
			}

		} catch (URISyntaxException e) {
			result = false;
		}

		return result;
	}

	public static String getAppPathFromOPAServlet(HttpServletRequest request) {

		String ctx = request.getContextPath();

		// Strip off the last path segment to get app context path
		String appPath = ctx.substring(0, ctx.lastIndexOf("/"));
		

		// A single-segment context such as "/opa" leaves an empty string, which is mapped to "/".
		return appPath.length() > 1 ? appPath : "/";
	}

	/**
	 * Extract the value of a named cookie from a request.
	 * 
	 * @param request
	 *            the current request
	 * @param cookieName
	 *            the cookie name
	 * @return the value of the cookie or null if the cookie does not exist
	 */
	public static String getCookieValue(HttpServletRequest request, String cookieName) {
		// getCookies returns null when the request carries no cookies; the first cookie with the
		// name wins.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				if (cookie.getName().equals(cookieName)) {
					return cookie.getValue();
				}
			}
		}
		
		return null;
		
	}
	
	public final static String COOKIES_REQUEST_ATTR = "opa.cookies"; 
	
	
	/**
	 * Returns a formatted host name.
	 * 
	 * @param hostname
	 *            the server name
	 * @param port
	 *            the server port
	 * @return a formatted hostname:port|[ipv6address]:port string
	 */
	public static final String formatHostName( String hostname, int port )
	{
		String result;
		// A colon marks an IPv6 literal, which needs brackets before the port, e.g. "fe80::1" and
		// 8080 give "[fe80::1]:8080".
		if ( hostname.indexOf( ':' ) > 0 )
			result = '[' + hostname + ']';
		else
			result = hostname;
		
		return result + ":" + String.valueOf( port );
	}
	
	/**
	 * Extract access token from request header
	 * 
	 * @param request
	 */
	public static String getAccessTokenFromRequestHeader( HttpServletRequest request )
	{
		String accessToken = request.getHeader("Authorization");
		if ( accessToken != null )
			accessToken = accessToken.trim().replaceAll("^Bearer\\s+", "");
		
		return accessToken;
	}
	
}
