package com.oracle.determinations.hub.encoding;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hands out the encoders for stored secrets and passwords, and the keys they use. No key is held
 * in the code:
 * <ul>
 * <li>the default key is a random 256 bit key in a key file that is created on first use (by the
 * install); its path is the system property {@value #KEY_FILE_PROPERTY}, else the environment
 * variable {@value #KEY_FILE_ENV}, else ~/.opa-hub/opa_hub.key. The hub and the runtimes on one
 * machine share it through that setting;</li>
 * <li>the application key is derived from the encryption key given to the install (PBKDF2 with the
 * hub's stored salt, config property app_salt) and shipped to each webapp as the class path
 * resource {@value #APP_KEY_RESOURCE}; where a webapp has none, the default key is used.</li>
 * </ul>
 */
public final class EncoderFactory {

	public static final String KEY_FILE_PROPERTY = "opa.hub.keyfile";
	public static final String KEY_FILE_ENV = "OPA_HUB_KEYFILE";
	public static final String APP_KEY_RESOURCE = "opa_app.key";

	private static final String[] APP_KEY_WEBAPPS = { "opa-hub", "web-determinations", "determinations-server" };
	private static final int KEY_BYTES = 32;
	private static final int SALT_BYTES = 16;
	private static final int PBE_ITERATIONS = 65536;
	private static final SecureRandom RANDOM = new SecureRandom();

	private static byte[] defaultKey;
	private static byte[] applicationKey;
	private static boolean applicationKeyLoaded;

	private EncoderFactory() {
	}

	/** The encoder for passwords and CSRF tokens: a salted one-way hash. */
	public static Encoder getStandardEncoder() {
		return new PasswordEncoder();
	}

	/** An unsalted digest, e.g. "MD5" or "SHA-256". */
	public static Encoder getMDEncoder(String algorithm) throws HubEncodingException {
		return new DigestEncoder(algorithm);
	}

	/** The encoder under the default key of this machine's key file. */
	public static DecodingEncoder getDefaultDecodingEncoder() throws HubEncodingException {
		return new DecodingEncoder(new SecretKeySpec(getDefaultKey(), "AES"));
	}

	/** The encoder under this webapp's application key, or the default key where none ships. */
	public static DecodingEncoder getDecodingEncoderPBE() throws HubEncodingException {
		byte[] key = getApplicationKey();
		return key != null ? new DecodingEncoder(new SecretKeySpec(key, "AES")) : getDefaultDecodingEncoder();
	}

	/** The encoder under the key derived from an encryption key and the hub's salt. */
	public static DecodingEncoder getDecodingEncoderPBE(char[] key, byte[] salt) throws HubEncodingException {
		return new DecodingEncoder(new SecretKeySpec(deriveKey(key, salt), "AES"));
	}

	/** A new random salt, Base64 encoded as it is stored in the app_salt property. */
	public static String getEncodedApplicationSalt() {
		byte[] salt = new byte[SALT_BYTES];
		RANDOM.nextBytes(salt);
		return Base64.getEncoder().encodeToString(salt);
	}

	public static byte[] getDecodedApplicationSalt(String encodedSalt) throws HubEncodingException {
		try {
			return Base64.getDecoder().decode(encodedSalt.trim());
		} catch (IllegalArgumentException e) {
			throw new HubEncodingException("The application salt is not Base64", e);
		}
	}

	/**
	 * The key that the hub and the runtimes share for their JWE channel: derived from the
	 * application key where one ships, else from the default key.
	 */
	public static SecretKey getJWESecretKey() throws HubEncodingException {
		byte[] base = getApplicationKey();
		if (base == null) {
			base = getDefaultKey();
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(base, "HmacSHA256"));
			return new SecretKeySpec(mac.doFinal("opa-jwe".getBytes(StandardCharsets.UTF_8)), "AES");
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not derive the JWE key", e);
		}
	}

	/** Writes the application key into the cloud ear for the hub and both runtimes. */
	public static void writeApplicationKey(ZipOutputStream ear, char[] key, byte[] salt) throws HubEncodingException, IOException {
		for (String webapp : APP_KEY_WEBAPPS) {
			writeApplicationKey(webapp, ear, key, salt);
		}
	}

	/** Writes the application key into one webapp of the ear, as WEB-INF/classes/opa_app.key. */
	public static void writeApplicationKey(String webappName, ZipOutputStream ear, char[] key, byte[] salt) throws HubEncodingException, IOException {
		Properties props = new Properties();
		props.setProperty("key", Base64.getEncoder().encodeToString(deriveKey(key, salt)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		props.store(out, "application key");
		ear.putNextEntry(new ZipEntry(webappName + "/WEB-INF/classes/" + APP_KEY_RESOURCE));
		ear.write(out.toByteArray());
		ear.closeEntry();
	}

	public static KeyPair generateKeyPair() throws HubEncodingException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048, RANDOM);
			return generator.generateKeyPair();
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not generate a key pair", e);
		}
	}

	/**
	 * Reads a PEM holding a PKCS#8 private key ("BEGIN PRIVATE KEY", RSA or EC) and its certificate
	 * chain into a key store with one key entry under the alias.
	 */
	public static KeyStore loadPrivateKeyChainFromPEM(InputStream pem, String alias) throws HubEncodingException {
		try {
			String text = new String(readAll(pem), StandardCharsets.US_ASCII);
			Matcher keyMatcher = Pattern.compile("-----BEGIN PRIVATE KEY-----(.*?)-----END PRIVATE KEY-----", Pattern.DOTALL).matcher(text);
			if (!keyMatcher.find()) {
				throw new HubEncodingException("No PKCS#8 private key found in the PEM data");
			}
			byte[] keyBytes = Base64.getMimeDecoder().decode(keyMatcher.group(1));
			Matcher certMatcher = Pattern.compile("-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----", Pattern.DOTALL).matcher(text);
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			List<Certificate> chain = new ArrayList<>();
			while (certMatcher.find()) {
				chain.add(factory.generateCertificate(new ByteArrayInputStream(certMatcher.group().getBytes(StandardCharsets.US_ASCII))));
			}
			if (chain.isEmpty()) {
				throw new HubEncodingException("No certificate found in the PEM data");
			}
			PrivateKey privateKey = null;
			for (String algorithm : new String[] { chain.get(0).getPublicKey().getAlgorithm(), "RSA", "EC" }) {
				try {
					privateKey = KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
					break;
				} catch (GeneralSecurityException e) {
					// try the next algorithm
				}
			}
			if (privateKey == null) {
				throw new HubEncodingException("The private key could not be read");
			}
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(null, null);
			store.setKeyEntry(alias, privateKey, keyStorePassword(), chain.toArray(new Certificate[0]));
			return store;
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new HubEncodingException("Could not read the PEM data: " + e.getMessage(), e);
		}
	}

	/** The key store as Base64 PKCS#12, protected by a password derived from the default key. */
	public static String createBase64EncodedPrivateKey(KeyStore store) throws HubEncodingException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			store.store(out, keyStorePassword());
			return Base64.getEncoder().encodeToString(out.toByteArray());
		} catch (IOException | GeneralSecurityException e) {
			throw new HubEncodingException("Could not encode the private key", e);
		}
	}

	public static KeyStore.Builder builderFromPrivateKeyStore(String encodedStore) throws HubEncodingException {
		try {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(Base64.getDecoder().decode(encodedStore.trim())), keyStorePassword());
			return KeyStore.Builder.newInstance(store, new KeyStore.PasswordProtection(keyStorePassword()));
		} catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
			throw new HubEncodingException("Could not decode the private key", e);
		}
	}

	private static char[] keyStorePassword() throws HubEncodingException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(getDefaultKey(), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal("opa-keystore".getBytes(StandardCharsets.UTF_8))).toCharArray();
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not derive the key store password", e);
		}
	}

	private static byte[] deriveKey(char[] key, byte[] salt) throws HubEncodingException {
		if (key == null || key.length == 0 || salt == null) {
			throw new HubEncodingException("An encryption key and salt are required");
		}
		try {
			PBEKeySpec spec = new PBEKeySpec(key, salt, PBE_ITERATIONS, KEY_BYTES * 8);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
		} catch (GeneralSecurityException e) {
			throw new HubEncodingException("Could not derive the key", e);
		}
	}

	static Path getKeyFile() {
		String path = System.getProperty(KEY_FILE_PROPERTY);
		if (path == null || path.isEmpty()) {
			path = System.getenv(KEY_FILE_ENV);
		}
		if (path == null || path.isEmpty()) {
			return Paths.get(System.getProperty("user.home"), ".opa-hub", "opa_hub.key");
		}
		return Paths.get(path);
	}

	/** Reads the key file, creating it with a new random key (readable by its owner only) if absent. */
	private static synchronized byte[] getDefaultKey() throws HubEncodingException {
		Path file = getKeyFile();
		try {
			if (!Files.exists(file)) {
				byte[] key = new byte[KEY_BYTES];
				RANDOM.nextBytes(key);
				if (file.toAbsolutePath().getParent() != null) {
					Files.createDirectories(file.toAbsolutePath().getParent());
				}
				Files.write(file, Base64.getEncoder().encode(key));
				try {
					Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rw-------"));
				} catch (UnsupportedOperationException e) {
					// not a POSIX file system
				}
			}
			if (defaultKey == null || !file.equals(defaultKeyFile)) {
				byte[] key = Base64.getDecoder().decode(new String(Files.readAllBytes(file), StandardCharsets.US_ASCII).trim());
				if (key.length != KEY_BYTES) {
					throw new HubEncodingException("The key file " + file + " does not hold a 256 bit key");
				}
				defaultKey = key;
				defaultKeyFile = file;
			}
			return defaultKey;
		} catch (IOException | IllegalArgumentException e) {
			throw new HubEncodingException("Could not read the key file " + file, e);
		}
	}

	private static Path defaultKeyFile;

	private static synchronized byte[] getApplicationKey() throws HubEncodingException {
		if (!applicationKeyLoaded) {
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			if (loader == null) {
				loader = EncoderFactory.class.getClassLoader();
			}
			try (InputStream in = loader.getResourceAsStream(APP_KEY_RESOURCE)) {
				if (in != null) {
					Properties props = new Properties();
					props.load(in);
					applicationKey = Base64.getDecoder().decode(props.getProperty("key", "").trim());
				}
			} catch (IOException | IllegalArgumentException e) {
				throw new HubEncodingException("Could not read " + APP_KEY_RESOURCE, e);
			}
			applicationKeyLoaded = true;
		}
		return applicationKey;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
