package com.oracle.determinations.util.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SSLUtilsTest
{
	private static String pem;

	/** A self-signed certificate made with the JDK's keytool, exported as PEM. */
	@BeforeAll
	static void makeCertificate(@TempDir Path dir) throws Exception
	{
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		Path store = dir.resolve("ks.p12");
		Path cert = dir.resolve("cert.pem");
		run(keytool, "-genkeypair", "-keystore", store.toString(), "-storepass", "changeit", "-storetype", "PKCS12", "-alias", "test",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=runtime.example, O=Example Org, C=NZ", "-validity", "2");
		run(keytool, "-exportcert", "-rfc", "-keystore", store.toString(), "-storepass", "changeit", "-alias", "test", "-file", cert.toString());
		pem = Files.readString(cert);
	}

	private static void run(String... cmd) throws IOException, InterruptedException
	{
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		p.getInputStream().readAllBytes();
		assertEquals(0, p.waitFor());
	}

	private static ByteBuffer[] buffers(String text)
	{
		return new ByteBuffer[] { ByteBuffer.wrap(text.getBytes(StandardCharsets.ISO_8859_1)) };
	}

	@Test
	void readsPemAndBareBase64CertificatesIntoATrustStore() throws Exception
	{
		List<X509Certificate> fromPem = SSLUtils.createX509CertsFromBuffers(buffers(pem));
		assertEquals(1, fromPem.size());

		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").trim();
		X509Certificate fromBase64 = SSLUtils.createX509CertsFromBuffers(buffers(base64)).get(0);
		assertEquals(fromPem.get(0), fromBase64);

		KeyStore trust = SSLUtils.createTrustStore(Map.of("hub-cert", pem));
		assertEquals(fromPem.get(0), trust.getCertificate("hub-cert"));
		assertTrue(trust.isCertificateEntry("hub-cert"));

		assertThrows(Exception.class, () -> SSLUtils.createX509CertsFromBuffers(buffers("not a certificate!")));
	}

	@Test
	void describesCertificates() throws Exception
	{
		X509Certificate cert = SSLUtils.createX509CertsFromBuffers(buffers(pem)).get(0);

		String sha256 = SSLUtils.toSha256Fingerprint(cert);
		String expected = HexFormat.ofDelimiter(":").withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
		assertEquals(expected, sha256);
		assertEquals(59, SSLUtils.toSha1Fingerprint(cert).length());

		assertEquals("CN=runtime.example, O=Example Org, C=NZ", SSLUtils.toSimpleDN(cert.getSubjectX500Principal().getName()));
	}

	@Test
	void readsTheBagAttributesBeforeTheKey() throws Exception
	{
		String text = "Bag Attributes\n    friendlyName: my client key\n    localKeyID: 54 69 6D 65\n"
				+ "Key Attributes: <No Attributes>\n-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n";

		Map<String, String> attributes = SSLUtils.parseBagAttributes(text);
		assertEquals("my client key", attributes.get("friendlyName"));
		assertEquals("54 69 6D 65", attributes.get("localKeyID"));

		assertThrows(IOException.class, () -> SSLUtils.parseBagAttributes("-----BEGIN PRIVATE KEY-----\nMIIB\n-----END PRIVATE KEY-----\n"));
	}
}
