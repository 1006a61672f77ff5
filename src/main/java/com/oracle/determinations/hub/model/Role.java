package com.oracle.determinations.hub.model;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A role that a user holds in a collection (a row of ROLE). Each role has one bit in a role
 * mask (SecuredOperation, HubPermissions): 1 Project Author, 2 Project Admin, 4 Hub Manager,
 * 8 Web Service API, 16 Mobile User, 32 Chat Service. The REST API and pages show the display
 * text.
 */
public class Role {

  private static final String[] NAMES = { "Project Author", "Project Admin", "Hub Manager", "Web Service API", "Mobile User", "Chat Service" };
  private static final String[] DISPLAY = { "Policy Author", "Deploy Admin", "Hub Manager", "Determinations API", "Mobile User", "Chat Service" };

  private final int roleId;
  private final String roleName;

  public Role(int roleId, String roleName) {
    this.roleId = roleId;
    this.roleName = roleName;
  }

  public int getRoleId() {
    return roleId;
  }

  public String getRoleName() {
    return roleName;
  }

  /** The role's bit, or 0 for an unknown name. */
  public static int bitsForRole(String roleName) {
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equals(roleName)) {
        return 1 << i;
      }
    }
    return 0;
  }

  public static int bitsForRoleSet(Collection<String> roleNames) {
    int bits = 0;
    if (roleNames != null) {
      for (String name : roleNames) {
        bits |= bitsForRole(name);
      }
    }
    return bits;
  }

  public static Set<String> roleSetForBits(int roleBits) {
    Set<String> roles = new LinkedHashSet<String>();
    for (int i = 0; i < NAMES.length; i++) {
      if ((roleBits & (1 << i)) != 0) {
        roles.add(NAMES[i]);
      }
    }
    return Collections.unmodifiableSet(roles);
  }

  /** Whether the mask holds any of the given role bits. */
  public static boolean roleBitsContainsRole(int roleBits, int role) {
    return (roleBits & role) != 0;
  }

  public static boolean roleBitsContainsRole(int roleBits, String roleName) {
    int bit = bitsForRole(roleName);
    return bit != 0 && (roleBits & bit) != 0;
  }

  /** The display text of a role name; an unknown name is returned as given. */
  public static String getDisplayText(String roleName) {
    for (int i = 0; i < NAMES.length; i++) {
      if (NAMES[i].equals(roleName)) {
        return DISPLAY[i];
      }
    }
    return roleName;
  }

  /** The role name for a display text (case ignored), or null when there is none. */
  public static String getRoleFromDisplayText(String displayText) {
    if (displayText == null) {
      return null;
    }
    for (int i = 0; i < DISPLAY.length; i++) {
      if (DISPLAY[i].equalsIgnoreCase(displayText.trim())) {
        return NAMES[i];
      }
    }
    return null;
  }

  @Override
  public String toString() {
    return roleName;
  }
}
