package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.io.StreamUtils;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reading the answers of outside services.
 */
public final class InputStreamUtility
{
	private static final Pattern FAULT_STRING = Pattern.compile("<(?:\\w+:)?faultstring[^>]*>(.*?)</(?:\\w+:)?faultstring>", Pattern.DOTALL);

	private InputStreamUtility()
	{
	}

	/**
	 * The faultstring of a SOAP fault response (XML entities decoded), or the whole response text
	 * when it holds none.
	 */
	public static String getSOAPFault( InputStream stream )
	{
		String body = StreamUtils.toUTF8String(stream);
		Matcher m = FAULT_STRING.matcher(body);
		if (!m.find())
		{
			return body;
		}
		return m.group(1).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}
}
