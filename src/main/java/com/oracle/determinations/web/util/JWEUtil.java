/*
 * Chooses the JWE content encryption method: A256GCM when an installed security provider offers
 * the needed cipher, otherwise A128CBC_HS256. The check runs once and the answer is cached in a
 * static field.
 */
package com.oracle.determinations.web.util;

import com.nimbusds.jose.EncryptionMethod;

import java.security.Provider;
import java.security.Security;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JWEUtil {
	
	private static final Logger log = LogManager.getLogger(JWEUtil.class);
	
	/**
	 * Null until the first call; the synchronized getter fills it, so the provider scan happens
	 * only once per class load.
	 */
	private static Boolean supportsAES256GCM;
	
	/**
	 * Scans every service of every installed provider for a Cipher whose algorithm name equals the
	 * argument exactly. Aliases are not consulted.
	 */
	private static boolean supportsCipherAlgorithm(String cipherAlgorithm) {
		for (Provider provider : Security.getProviders()) {
			for (Provider.Service service : provider.getServices()) {
				if ("Cipher".equals(service.getType()) && cipherAlgorithm.equals(service.getAlgorithm())) {
					return true;
				}
			}
		}
		return false;
	}
	
	public static synchronized EncryptionMethod getJWEEncryptionMethod() {
		if (supportsAES256GCM == null) {
			supportsAES256GCM = supportsCipherAlgorithm("AES_256/GCM/NoPadding");
			if (!supportsAES256GCM) {
				log.warn("Platform doesn't support AES_256/GCM/NoPadding");
			}
		}
			
		if (supportsAES256GCM) {
			return EncryptionMethod.A256GCM;
		}
		
		return EncryptionMethod.A128CBC_HS256;
	}
	
}
