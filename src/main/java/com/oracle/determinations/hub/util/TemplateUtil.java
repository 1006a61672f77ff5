/*
 * Escapes text for HTML, XML, JSON and URL output, formats dates, shortens text and turns a small
 * star, slash and underscore markup into HTML tags, for use from page templates. Every HTML-style
 * escaper is one pass over the string that returns "" for null and the same instance when nothing
 * needs changing, copying untouched runs in bulk between replacements. An instance adds only a
 * time zone and a localizer, which the friendly-date and localized-JSON methods read; the static
 * methods share no mutable state.
 */
package com.oracle.determinations.hub.util;

import com.oracle.determinations.util.localization.Localizable;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TemplateUtil {

	private static final Logger log = LogManager.getLogger(TemplateUtil.class);
	private static final String DATETIME_FORMAT_TZ = "dd MMM yyyy hh:mm:ss a Z";
	private static final String DATETIME_FORMAT = "dd MMM yyyy hh:mm:ss a";
	private static final String DATE_FORMAT_TZ = "dd MMMM yyyy Z";
	private static final String DATE_FORMAT = "dd MMMM yyyy";

	private TimeZone tz;
	private HubLocalizer localizer;

	public TemplateUtil(TimeZone tz, HubLocalizer localizer) {
		// A null zone falls back to the JVM default, so formatFriendlyDate always has a zone to
		// pass on; the localizer is stored as given and both instance methods dereference it.
		this.tz = tz != null ? tz : TimeZone.getDefault();
		this.localizer = localizer;
	}

	public static String url(final String text) {
		if (text == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, so a space becomes "+" rather than "%20", e.g. "a
			// b&c" gives "a+b%26c". Every Java platform must support UTF-8, so the catch branch is
			// not expected to run.
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error("error getting encoded string");
			return "";
		}
	}

	public static String html(final Object obj) {
		if (obj == null) {
			return "";
		}
		return html(obj.toString());
	}

	/**
	 * Escapes < > & " and every char at or above 0x80 as a decimal reference, e.g. "a<é" becomes
	 * "a&lt;&#233;". The single quote is left as is. When nothing needs escaping, the same String
	 * instance is returned and no builder is allocated.
	 */
	public static String html(final String text) {
		if (text == null) {
			return "";
		}

		// message stays null until the first character that needs escaping; prev marks the start
		// of the pending run of plain characters, which is copied in one substring just before
		// each entity.
		StringBuilder message = null;
		int len = text.length();
		int prev = 0;
		int curr = 0;
		char c = 0;
		while (curr < len) {
			c = text.charAt(curr);
			switch (c) {
			case '<':
				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&lt;");
				prev = curr + 1;
				break;
			case '>':
				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&gt;");
				prev = curr + 1;
				break;
			case '&':
				if (message == null) {
					message = new StringBuilder(len + 4);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&amp;");
				prev = curr + 1;
				break;
			case '"':
				if (message == null) {
					message = new StringBuilder(len + 5);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&quot;");
				prev = curr + 1;
				break;
			default:
				// Chars from 0x80 up include both halves of a surrogate pair; codePointAt joins
				// them, so U+1F600 becomes the single reference "&#128512;", and the step below
				// moves curr onto the low half so the loop's curr++ skips it.
				if (c >= 0x80) {
					if (message == null) {
						message = new StringBuilder(len + 8);
					}
					if (prev < curr) {
						message.append(text.substring(prev, curr));
					}
					int cp = text.codePointAt(curr);
					message.append("&#").append(cp).append(';');
					curr += Character.charCount(cp) - 1;
					prev = curr + 1;
				}
				break;
			}
			curr++;
		}

		if (message == null) {
			// no entities
			return text;
		}

		if (prev < curr) {
			message.append(text.substring(prev));
		}
		return message.toString();
	}

	public String formatFriendlyDate(final Date theDateTime) {
		// The date becomes a localizable message built with this instance's zone and the
		// localizer's locale, and the localizer's html method turns that message into the returned
		// text.
		LocalizableMessage msg = DateUtil.formatFriendlyDate(theDateTime, tz, localizer.getLocale());
		return localizer.html(msg);
	}

	/**
	 * Method call from templates to json encode a localized string.
	 *
	 * @param msg
	 *            message to localize
	 * @return json with message localized
	 */
	public String jsonMsg(final Localizable msg) {
		// The localized text goes through json, so the result carries its own double quotes and
		// can be placed directly as a script or JSON value.
		return json(localizer.localize(msg));
	}

	/**
	 * Same as html(), but also escapes the single quote as &apos;.
	 */
	public static String xml(final String text) {
		if (text == null) {
			return "";
		}

		StringBuilder message = null;
		int len = text.length();
		int prev = 0;
		int curr = 0;
		char c = 0;
		while (curr < len) {
			c = text.charAt(curr);
			switch (c) {
			case '<':
				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&lt;");
				prev = curr + 1;
				break;
			case '>':
				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&gt;");
				prev = curr + 1;
				break;
			case '&':
				if (message == null) {
					message = new StringBuilder(len + 4);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&amp;");
				prev = curr + 1;
				break;
			case '"':
				if (message == null) {
					message = new StringBuilder(len + 5);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&quot;");
				prev = curr + 1;
				break;
			case '\'':
				if (message == null) {
					message = new StringBuilder(len + 5);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&apos;");
				prev = curr + 1;
				break;
			default:
				if (c >= 0x80) {
					if (message == null) {
						message = new StringBuilder(len + 8);
					}
					if (prev < curr) {
						message.append(text.substring(prev, curr));
					}
					int cp = text.codePointAt(curr);
					message.append("&#").append(cp).append(';');
					curr += Character.charCount(cp) - 1;
					prev = curr + 1;
				}
				break;
			}
			curr++;
		}

		if (message == null) {
			// no entities
			return text;
		}

		if (prev < curr) {
			message.append(text.substring(prev));
		}
		return message.toString();
	}

	/**
	 * Null gives an empty string, not a quoted literal; any other input, even "", comes back
	 * wrapped in double quotes.
	 */
	public static String json(final String text) {
		if (text == null) {
			return "";
		}

		int len = text.length();
		StringBuilder buffer = new StringBuilder(len);
		char curr;
		char prev = 0;
		buffer.append('"');
		for (int i = 0; i < len; ++i) {
			curr = text.charAt(i);
			switch (curr) {
			case '\\':
			case '"':
				buffer.append('\\').append(curr);
				break;
			case '\f':
				buffer.append("\\f");
				break;
			case '\n':
				buffer.append("\\n");
				break;
			case '\r':
				buffer.append("\\r");
				break;
			case '\t':
				buffer.append("\\t");
				break;
			case '\b':
				buffer.append("\\b");
				break;
			case '/':
				// prevent script tag xss
				if (prev == '<') {
					// Only a slash right after '<' is escaped, so "</script>" is written as
					// "<\/script>", which a JSON parser reads back unchanged but an HTML parser
					// does not take as a closing tag; prev holds the previous input char.
					buffer.append('\\');
				}
				buffer.append(curr);
				break;
			default:
				// Control chars below space and every char from 0x80 up become a backslash-u
				// escape with four hex digits, e.g. 'é' (0xE9) gives "e9", padded with two zeros
				// from "0000" to "00e9". A char never exceeds 0xFFFF, so hex never passes four
				// digits, and a surrogate pair is written as two escapes.
				if (curr < ' ' || curr >= 0x80) {
					String hex = Integer.toHexString(curr);
					buffer.append("\\u").append("0000", 0, 4 - hex.length()).append(hex);
				} else {
					buffer.append(curr);
				}
				break;
			}
			prev = curr;
		}
		buffer.append('"');
		return buffer.toString();
	}

	public static String formatDateTime(final Date d, final TimeZone tz) {
		SimpleDateFormat f;
		// With no zone the pattern ends in Z and the formatter keeps the JVM default zone, so an
		// offset such as "+0100" is printed; with a zone, time is shown in that zone without an
		// offset. A new formatter is made per call because SimpleDateFormat holds mutable state.
		if (tz == null) {
			f = new SimpleDateFormat(DATETIME_FORMAT_TZ);
		} else {
			f = new SimpleDateFormat(DATETIME_FORMAT);
			f.setTimeZone(tz);
		}
		return f.format(d);
	}

	public static String formatDate(final Date d, final TimeZone tz) {
		SimpleDateFormat f;
		if (tz == null) {
			f = new SimpleDateFormat(DATE_FORMAT_TZ);
		} else {
			f = new SimpleDateFormat(DATE_FORMAT);
			f.setTimeZone(tz);
		}
		return f.format(d);
	}

	public static String sizeHtml(final String text, final int maxSize) {
		// Shortening happens before escaping, so maxSize counts raw characters and the result can
		// be longer, e.g. "<<<<<" with maxSize 4 becomes "<..." and then "&lt;...".
		return html(sizeText(text, maxSize));
	}

	/**
	 * Text no longer than maxSize is returned unchanged. Longer text keeps maxSize - 3 chars plus
	 * "...", e.g. "abcdefghij" with maxSize 8 gives "abcde...", or just maxSize chars when maxSize is 2.
	 */
	public static String sizeText(final String text, final int maxSize) {
		if (text == null) {
			throw new IllegalArgumentException("text cannot be null");
		}
		// maxSize 3 is accepted and keeps only the dots, e.g. "abcd" gives "...".
		if (maxSize < 2) {
			throw new IllegalArgumentException("maxsize must be greater than 1");
		}

		String sized = text;
		if (sized.length() > maxSize) {
			sized = maxSize < 3 ? sized.substring(0, maxSize) : sized.substring(0, maxSize - 3) + "...";
		}
		return sized;
	}

	/**
	 * Open formatting states plus a pending-escape flag; biuMarkup keeps the current set in one
	 * EnumSet for the whole scan.
	 */
	private enum BIU {
		Bold, Italic, Underline, Escape
	}

	/**
	 * Each '*', '/' and '_' toggles <b>, <i> or <u>, e.g. "*a* /b/" becomes "<b>a</b> <i>b</i>". A
	 * backslash is dropped and makes the next marker or backslash literal, e.g. "\*a*b*" gives
	 * "*a<b>b</b>" and a\\b gives a\b. The characters html escapes are escaped here too.
	 */
	public static String biuMarkup(final String text) {
		if (text == null) {
			return "";
		}

		StringBuilder message = null;
		int len = text.length();
		int prev = 0;
		int curr = 0;
		char c = 0;
		EnumSet<BIU> biu = EnumSet.noneOf(BIU.class);
		while (curr < len) {
			c = text.charAt(curr);
			switch (c) {
			case '<':
				// an escaped markup-sensitive character is still encoded
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
				}

				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&lt;");
				prev = curr + 1;
				break;
			case '>':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
				}

				if (message == null) {
					message = new StringBuilder(len + 3);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&gt;");
				prev = curr + 1;
				break;
			case '&':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
				}

				if (message == null) {
					message = new StringBuilder(len + 4);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&amp;");
				prev = curr + 1;
				break;
			case '"':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
				}

				if (message == null) {
					message = new StringBuilder(len + 5);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				message.append("&quot;");
				prev = curr + 1;
				break;
			case '*':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
					// An escaped marker is not written here; prev stays put, so the marker remains
					// in the pending plain run and is copied with it later.
					break;
				}

				if (message == null) {
					message = new StringBuilder(len + 8);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				if (biu.contains(BIU.Bold)) {
					message.append("</b>");
					biu.remove(BIU.Bold);
				} else {
					message.append("<b>");
					biu.add(BIU.Bold);
				}
				prev = curr + 1;
				break;
			case '_':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
					break;
				}

				if (message == null) {
					message = new StringBuilder(len + 8);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				if (biu.contains(BIU.Underline)) {
					message.append("</u>");
					biu.remove(BIU.Underline);
				} else {
					message.append("<u>");
					biu.add(BIU.Underline);
				}
				prev = curr + 1;
				break;
			case '/':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
					break;
				}

				if (message == null) {
					message = new StringBuilder(len + 8);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				if (biu.contains(BIU.Italic)) {
					message.append("</i>");
					biu.remove(BIU.Italic);
				} else {
					message.append("<i>");
					biu.add(BIU.Italic);
				}
				prev = curr + 1;
				break;
			case '\\':
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
					break;
				}

				if (message == null) {
					message = new StringBuilder(len + 8);
				}
				if (prev < curr) {
					message.append(text.substring(prev, curr));
				}
				// The backslash itself is never copied: prev moves past it, and the flag it sets
				// is cleared by whatever character comes next.
				biu.add(BIU.Escape);
				prev = curr + 1;
				break;
			default:
				// Any other character clears the flag, so a backslash affects only the one
				// character after it, e.g. "\a" just gives "a".
				if (biu.contains(BIU.Escape)) {
					biu.remove(BIU.Escape);
				}
				if (c >= 0x80) {
					if (message == null) {
						message = new StringBuilder(len + 8);
					}
					if (prev < curr) {
						message.append(text.substring(prev, curr));
					}
					int cp = text.codePointAt(curr);
					message.append("&#").append(cp).append(';');
					curr += Character.charCount(cp) - 1;
					prev = curr + 1;
				}
				break;
			}
			curr++;
		}

		if (message == null) {
			// no entities
			return text;
		}

		if (prev < curr) {
			message.append(text.substring(prev));
		}
		return message.toString();
	}

}
