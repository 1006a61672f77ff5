package com.oracle.determinations.hub.model;

/**
 * Who manages the hub's user identities; index is the value of the
 * externally_managed_identity config property.
 */
public enum IdentityManagement {

  INTERNAL(0),
  EXTERNAL_APP_SERVER(1),
  EXTERNAL_IDCS(2);

  public final int index;

  IdentityManagement(int index) {
    this.index = index;
  }

  public static IdentityManagement getIdentityManagement(int index) {
    for (IdentityManagement idm : values()) {
      if (idm.index == index) {
        return idm;
      }
    }
    throw new IllegalArgumentException("No identity management with index " + index);
  }
}
