/*
 * Pairs a required key identifier with a Java security key, and the constructor rejects null for
 * either with NullPointerException. The asRSA methods cast the key and throw ClassCastException
 * when it is not the requested RSA public or private kind.
 */
package com.oracle.determinations.hub.model;

import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Objects;

public class SecurityKeyContainer {
  
  public final String id;
  public final Key key;
  
  public SecurityKeyContainer(final String id, final Key key) {
    
    Objects.requireNonNull(id);
    Objects.requireNonNull(key);

    this.id = id;
    this.key = key;
  }
  
  public RSAPublicKey asRSAPublicKey() {
    return (RSAPublicKey) this.key;
  }
  
  public RSAPrivateKey asRSAPrivateKey() {
    return (RSAPrivateKey) this.key;
  }
}
