package com.oracle.determinations.util.http;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parsing of HTTP header values: Accept and Accept-Encoding with their q-values, and ETag lists
 * of If-Match and If-None-Match.
 */
public final class HttpUtils
{
	private HttpUtils() {}

	/**
	 * One media range of an Accept header, such as "text/*;q=0.5". Type and subtype are lower
	 * case; "*" is the wildcard.
	 */
	public static final class MimeQ
	{
		private final String type;
		private final String subtype;
		private final float q;

		private MimeQ(String type, String subtype, float q)
		{
			this.type = type;
			this.subtype = subtype;
			this.q = q;
		}

		/**
		 * Parses one media range; without a q parameter q is 1. A range without "/" is taken as
		 * a type with any subtype.
		 */
		public static MimeQ makeMimeQ(String token)
		{
			String[] parts = token.split(";");
			String range = parts[0].trim().toLowerCase(Locale.ROOT);
			int slash = range.indexOf('/');
			String type = slash < 0 ? range : range.substring(0, slash).trim();
			String subtype = slash < 0 ? "*" : range.substring(slash + 1).trim();
			return new MimeQ(type, subtype, parseQ(parts));
		}

		public String getType() { return type; }
		public String getSubtype() { return subtype; }
		public float getQ() { return q; }

		/** 0 if this range does not cover the media type, else its specificity (1 to 3). */
		int match(MimeQ target)
		{
			if (type.equals("*"))
				return subtype.equals("*") ? 1 : 0;
			if (!type.equals(target.type))
				return 0;
			if (subtype.equals("*"))
				return 2;
			return subtype.equals(target.subtype) ? 3 : 0;
		}

		@Override
		public String toString()
		{
			return type + '/' + subtype + ";q=" + q;
		}
	}

	/**
	 * One coding of an Accept-Encoding header, such as "gzip;q=0.8". The coding is lower case;
	 * "*" is the wildcard.
	 */
	public static final class EncodingQ
	{
		private final String encoding;
		private final float q;

		private EncodingQ(String encoding, float q)
		{
			this.encoding = encoding;
			this.q = q;
		}

		public static EncodingQ makeEncodingQ(String token)
		{
			String[] parts = token.split(";");
			return new EncodingQ(parts[0].trim().toLowerCase(Locale.ROOT), parseQ(parts));
		}

		public String getEncoding() { return encoding; }
		public float getQ() { return q; }

		/** 0 if this coding does not cover the target, 1 for the wildcard, 2 for the same coding. */
		int match(EncodingQ target)
		{
			if (encoding.equals("*"))
				return 1;
			return encoding.equals(target.encoding) ? 2 : 0;
		}

		@Override
		public String toString()
		{
			return encoding + ";q=" + q;
		}
	}

	/** The q parameter among parts[1..]; 1 when absent, 0 when unreadable, clamped to 0..1. */
	private static float parseQ(String[] parts)
	{
		for (int i = 1; i < parts.length; i++)
		{
			String p = parts[i].trim();
			int eq = p.indexOf('=');
			if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase("q"))
			{
				try
				{
					float q = Float.parseFloat(p.substring(eq + 1).trim());
					return Math.max(0f, Math.min(1f, q));
				}
				catch (NumberFormatException ex)
				{
					return 0f;
				}
			}
		}
		return 1f;
	}

	private static List<String> splitList(String header)
	{
		List<String> tokens = new ArrayList<String>();
		if (header == null)
			return tokens;
		for (String token : header.split(","))
		{
			if (token.trim().length() > 0)
				tokens.add(token.trim());
		}
		return tokens;
	}

	/** The media ranges of an Accept header, in header order. */
	public static List<MimeQ> tokenizeAcceptHeader(String header)
	{
		List<MimeQ> result = new ArrayList<MimeQ>();
		for (String token : splitList(header))
			result.add(MimeQ.makeMimeQ(token));
		return result;
	}

	/** The codings of an Accept-Encoding header, in header order. */
	public static List<EncodingQ> tokenizeAcceptEncoding(String header)
	{
		List<EncodingQ> result = new ArrayList<EncodingQ>();
		for (String token : splitList(header))
			result.add(EncodingQ.makeEncodingQ(token));
		return result;
	}

	/**
	 * Matches the media type against the ranges. The most specific covering range decides the
	 * q-value; among equally specific ones the first wins.
	 */
	public static QValueResult selectQValue(MimeQ target, List<MimeQ> accepts)
	{
		QValueResult best = QValueResult.NO_MATCH;
		for (MimeQ m : accepts)
		{
			int c = m.match(target);
			if (c > best.getComponents())
				best = new QValueResult(c, m.getQ());
		}
		return best;
	}

	/**
	 * Matches the coding against the codings, like the media type form. "identity" is acceptable
	 * unless the header excludes it: when no token covers it, the result has q 1 (and components
	 * 0).
	 */
	public static QValueResult selectQValue(EncodingQ target, List<EncodingQ> encodings)
	{
		QValueResult best = "identity".equals(target.getEncoding()) ? new QValueResult(0, 1f) : QValueResult.NO_MATCH;
		for (EncodingQ e : encodings)
		{
			int c = e.match(target);
			if (c > best.getComponents())
				best = new QValueResult(c, e.getQ());
		}
		return best;
	}

	/** The q-value that the Accept ranges give the media type, 0 if none covers it. */
	public static float selectBestQ(String mimeType, List<MimeQ> accepts)
	{
		return selectQValue(MimeQ.makeMimeQ(mimeType), accepts).getQ();
	}

	/**
	 * The entity tags of an If-Match or If-None-Match header, without their quotes or weak "W/"
	 * prefix. A tag may hold commas inside its quotes.
	 */
	public static List<String> tokenizeETag(String header)
	{
		List<String> tags = new ArrayList<String>();
		if (header == null)
			return tags;
		int i = 0;
		int n = header.length();
		while (i < n)
		{
			char c = header.charAt(i);
			if (c == ',' || Character.isWhitespace(c))
			{
				i++;
				continue;
			}
			if (header.startsWith("W/", i) || header.startsWith("w/", i))
				i += 2;
			if (i < n && header.charAt(i) == '"')
			{
				int end = header.indexOf('"', i + 1);
				if (end < 0)
					end = n;
				tags.add(header.substring(i + 1, end));
				i = end + 1;
			}
			else
			{
				int end = header.indexOf(',', i);
				if (end < 0)
					end = n;
				String tag = header.substring(i, end).trim();
				if (tag.length() > 0)
					tags.add(tag);
				i = end + 1;
			}
		}
		return tags;
	}

	/**
	 * An entity tag for the content: the SHA-256 of the buffer's remaining bytes as lower-case hex.
	 * The buffer's position is not moved.
	 */
	public static String createETagFromByteBuffer(ByteBuffer data)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(data.duplicate());
			byte[] digest = md.digest();
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest)
			{
				sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
			}
			return sb.toString();
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new IllegalStateException("SHA-256 is not available", ex);
		}
	}
}
