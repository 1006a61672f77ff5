package com.oracle.determinations.util.security;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Helpers for the certificates and keys the hub stores: certificates are PEM text (or base64 or
 * DER), kept as strings whose chars are the bytes (ISO-8859-1).
 */
public final class SSLUtils
{
	private static final String PEM_BEGIN = "-----BEGIN";

	private SSLUtils()
	{
	}

	/**
	 * Reads every X.509 certificate in the buffers. A buffer holds PEM text (one or more
	 * certificates), base64 text of one DER certificate, or DER bytes.
	 *
	 * @throws CertificateException when a buffer holds no readable certificate data
	 */
	public static List<X509Certificate> createX509CertsFromBuffers(ByteBuffer[] buffers) throws IOException, CertificateException
	{
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		List<X509Certificate> result = new ArrayList<X509Certificate>();

		for (ByteBuffer buffer : buffers)
		{
			ByteBuffer b = buffer.duplicate();
			byte[] bytes = new byte[b.remaining()];
			b.get(bytes);

			String text = new String(bytes, StandardCharsets.ISO_8859_1).trim();

			if (!text.contains(PEM_BEGIN) && text.length() > 0 && text.charAt(0) != 0x30)
			{
				// base64 of a DER certificate, without PEM markers
				try
				{
					bytes = Base64.getMimeDecoder().decode(text);
				}
				catch (IllegalArgumentException ex)
				{
					throw new CertificateException("Certificate data is neither PEM, base64 nor DER", ex);
				}
			}
			else if (text.contains(PEM_BEGIN))
			{
				bytes = text.substring(text.indexOf(PEM_BEGIN)).getBytes(StandardCharsets.ISO_8859_1);
			}

			for (Certificate c : factory.generateCertificates(new ByteArrayInputStream(bytes)))
			{
				if (c instanceof X509Certificate)
				{
					result.add((X509Certificate) c);
				}
			}
		}

		return result;
	}

	/**
	 * A trust store (of the default key store type) holding the certificates of the map. Each
	 * value is read as by {@link #createX509CertsFromBuffers(ByteBuffer[])}; a value holding
	 * several certificates gives the entries alias, alias-1, alias-2, ...
	 */
	public static KeyStore createTrustStore(Map<String, String> certificates)
			throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException
	{
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);

		if (certificates != null)
		{
			for (Map.Entry<String, String> entry : certificates.entrySet())
			{
				List<X509Certificate> certs = createX509CertsFromBuffers(
						new ByteBuffer[] { ByteBuffer.wrap(entry.getValue().getBytes(StandardCharsets.ISO_8859_1)) });

				for (int i = 0; i < certs.size(); i++)
				{
					trustStore.setCertificateEntry(i == 0 ? entry.getKey() : entry.getKey() + "-" + i, certs.get(i));
				}
			}
		}

		return trustStore;
	}

	/**
	 * The "Bag Attributes" that precede the key in PEM text written from a PKCS#12 file, for
	 * example <code>friendlyName: my key</code>, by name. Attributes after the first PEM block
	 * are not read.
	 *
	 * @throws IOException when the text has no bag attributes
	 */
	public static Map<String, String> parseBagAttributes(String pem) throws IOException
	{
		Map<String, String> attributes = new LinkedHashMap<String, String>();
		boolean inBag = false;

		try (BufferedReader reader = new BufferedReader(new StringReader(pem)))
		{
			String line;

			while ((line = reader.readLine()) != null)
			{
				String trimmed = line.trim();

				if (trimmed.startsWith(PEM_BEGIN))
				{
					break;
				}

				if (trimmed.equalsIgnoreCase("Bag Attributes") || trimmed.toLowerCase().startsWith("bag attributes"))
				{
					inBag = true;
					continue;
				}

				int colon = trimmed.indexOf(':');

				if (inBag && colon > 0)
				{
					attributes.put(trimmed.substring(0, colon).trim(), trimmed.substring(colon + 1).trim());
				}
			}
		}

		if (!inBag)
		{
			throw new IOException("No bag attributes found");
		}

		return attributes;
	}

	public static String toSha1Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException
	{
		return fingerprint("SHA-1", certificate);
	}

	public static String toSha256Fingerprint(X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException
	{
		return fingerprint("SHA-256", certificate);
	}

	/**
	 * The digest of the certificate's encoded form as upper-case hex pairs joined by ':'.
	 */
	private static String fingerprint(String algorithm, X509Certificate certificate) throws NoSuchAlgorithmException, CertificateEncodingException
	{
		byte[] digest = MessageDigest.getInstance(algorithm).digest(certificate.getEncoded());
		StringBuilder sb = new StringBuilder(digest.length * 3);

		for (byte b : digest)
		{
			if (sb.length() > 0)
			{
				sb.append(':');
			}

			sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)));
			sb.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		}

		return sb.toString();
	}

	/**
	 * A distinguished name (RFC 2253, as X500Principal.getName gives it) as its readable parts in
	 * their order, e.g. "CN=host, O=Company, C=US"; values are unescaped. Text that is no DN is
	 * returned as it is.
	 */
	public static String toSimpleDN(String dn)
	{
		if (dn == null)
		{
			return null;
		}

		try
		{
			List<Rdn> rdns = new LdapName(dn).getRdns();
			StringBuilder sb = new StringBuilder();

			// LdapName lists the parts right to left
			for (int i = rdns.size() - 1; i >= 0; i--)
			{
				if (sb.length() > 0)
				{
					sb.append(", ");
				}

				Rdn rdn = rdns.get(i);
				sb.append(rdn.getType()).append('=').append(rdn.getValue());
			}

			return sb.toString();
		}
		catch (InvalidNameException ex)
		{
			return dn;
		}
	}
}
