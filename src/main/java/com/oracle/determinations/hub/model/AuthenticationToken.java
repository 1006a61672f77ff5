/*
 * Holds an authenticated caller's identity and per-collection permissions, and answers
 * authorization questions against them. Static factories build a token from a User, ApiClient or
 * other AuthenticationEntity. Each constructor flattens the permissions into two index-aligned
 * arrays: collection names, and the role bits granted in each. It also keeps the union of all
 * those bits, which the checks use as a quick pre-check. The check and filter methods test an
 * object's collection names against those arrays, either requiring one collection to grant every
 * requested bit or accepting any overlap. Identity, id token and traits such as ExternalAuth or
 * GSEUser live in the AuthenticationArgs held by the token.
 */
package com.oracle.determinations.hub.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AuthenticationToken implements Serializable {

  /**
   * Deserialization rejects a stream whose serialVersionUID differs from this value, so tokens
   * serialized under another value cannot be read back.
   */
  private static final long serialVersionUID = 4L;

  /**
   * Union of every collection's role bits, plus bit 4 (the bit isAdmin tests) when the token is
   * hub admin; it lets checks reject a request before scanning collections.
   */
  private final int roleBits;
  private final boolean forceChangePassword;
  /**
   * Parallel to rolesBits: rolesBits[i] holds the bits granted in hubCollections[i]; every loop
   * runs over hubCollections.length.
   */
  private final String[] hubCollections;
  private final int[] rolesBits;
  private final boolean integrationUser;

  private final AuthenticationArgs args;

  /**
   * The only accepted values for the int flag of makeTokenForUser(User, int); any other value
   * raises IllegalArgumentException.
   */
  public static final int DISABLE_HUB_ADMIN_ROLE = 0;
  public static final int ALLOW_HUB_ADMIN_ROLE = 1;


  /**
   * Takes already-flattened arrays, as held by another token, and copies them so later changes to
   * the caller's arrays do not reach this token. The hub-admin bit 4 goes only into the union
   * roleBits, not into each per-collection entry, so per-collection checks see exactly the bits
   * passed in.
   */
  private AuthenticationToken(String userName, boolean forceChangePassword, String[] hubCollections, int[] rolesBits,
      boolean hubAdmin, boolean integrationUser, boolean externalAuth, String idToken) {

    // A null name or array fails here; arrays of different lengths fail next, in createRoleBits,
    // with IllegalStateException.
    if (userName == null || hubCollections == null || rolesBits == null) {
      throw new NullPointerException();
    }

    this.hubCollections = Arrays.copyOf(hubCollections, hubCollections.length);
    this.rolesBits = Arrays.copyOf(rolesBits, rolesBits.length);
    this.roleBits = createRoleBits(hubCollections, rolesBits, hubAdmin ? 4 : 0);
    EnumSet<AuthTraits> traits = EnumSet.noneOf(AuthTraits.class);
    this.forceChangePassword = forceChangePassword;
    this.integrationUser = integrationUser;
    if (externalAuth) {
      traits.add(AuthTraits.ExternalAuth);
    }

    args = new AuthenticationArgs(userName, idToken, traits);
  }

  /**
   * Builds a token with no user id, no collections and a zero union, for GSE and unknown external
   * users; only the traits tell them apart.
   */
  private AuthenticationToken(boolean gseUser, boolean externalAuth) {
    this.roleBits = 0;
    this.hubCollections = new String[0];
    // roleBits was just set to 0, so this holds a single zero; the loops run over hubCollections,
    // which is empty, so the entry is not read.
    this.rolesBits = new int[] { roleBits };
    this.forceChangePassword = false;
    this.integrationUser = false;
    EnumSet<AuthTraits> traits = EnumSet.noneOf(AuthTraits.class);
    if (gseUser) {
      traits.add(AuthTraits.GSEUser);
    }
    if (externalAuth) {
      traits.add(AuthTraits.ExternalAuth);
    }

    args = new AuthenticationArgs(null, null, traits);
  }

  /**
   * Flattens a collection-to-bits map into the parallel arrays in the map's iteration order.
   * Unlike the array constructor, the hub-admin bit is ORed into every per-collection entry as
   * well as the union. Example: {A=1, B=2} with hubAdmin gives rolesBits A=5, B=6 and roleBits 3|4
   * = 7. No traits are set, so the token is not external.
   */
  private AuthenticationToken(String userName, boolean forceChangePassword, Map<String,Integer> roleBitsByCollection, 
      boolean hubAdmin, boolean integrationUser, String idToken) {

    if (userName == null || roleBitsByCollection == null) {
      throw new NullPointerException();
    }

    int hubAdminBits = hubAdmin ? 4 : 0;
    this.hubCollections = new String[roleBitsByCollection.size()];
    this.rolesBits = new int[roleBitsByCollection.size()];
    int cumulativeRoles = 0;
    int i = 0;
    for (Map.Entry<String,Integer> entry : roleBitsByCollection.entrySet()) {
      // Unboxing throws NullPointerException if a map value is null.
      int bits = entry.getValue();
      cumulativeRoles |= bits;
      this.hubCollections[i] = entry.getKey();
      this.rolesBits[i] = (bits | hubAdminBits);
      i++;
    }
    this.roleBits = cumulativeRoles | hubAdminBits;
    EnumSet<AuthTraits> traits = EnumSet.noneOf(AuthTraits.class);
    this.forceChangePassword = forceChangePassword;
    this.integrationUser = integrationUser;

    args = new AuthenticationArgs(userName, idToken, traits);

  }

  /**
   * Same flattening as the map constructor, but identity and traits come from the given args, and
   * the token is never an integration user or forced to change password. A null map throws
   * NullPointerException at size().
   */
  private AuthenticationToken(AuthenticationArgs args, Map<String,Integer> roleBitsByCollection, 
      boolean hubAdmin) {

    this.args = Objects.requireNonNull(args);

    this.hubCollections = new String[roleBitsByCollection.size()];
    this.rolesBits = new int[roleBitsByCollection.size()];
    this.integrationUser = false;
    this.forceChangePassword = false;

    int hubAdminBits = hubAdmin ? 4 : 0;
    int cumulativeRoles = 0;
    int i = 0;
    for (Map.Entry<String,Integer> entry : roleBitsByCollection.entrySet()) {
      int bits = entry.getValue();
      cumulativeRoles |= bits;
      this.hubCollections[i] = entry.getKey();
      this.rolesBits[i] = (bits | hubAdminBits);
      i++;
    }
    this.roleBits = cumulativeRoles | hubAdminBits;
  }

  public String getIdToken() {
    return this.args.getToken();
  }

  public boolean isForceChangePassword() {
    return this.forceChangePassword;
  }

  /**
   * @return true if this authentication comes from an external authentication provider.
   */
  boolean isExternalAuth() {
    return this.args.hasTrait(AuthTraits.ExternalAuth);
  }

  /**
   * @return the identifier for the user/client-app this {@link AuthenticationToken}
   *         is associated with.
   */
  public String getUserName() {
    return this.args.getUserId();
  }

  /**
   * Passes the union roleBits, so the answer covers all collections together rather than any
   * single one.
   */
  private boolean hasRole(int role) {
    return Role.roleBitsContainsRole(roleBits, role);
  }

  /**
   * False for a null member; otherwise true when a collection shared with member has bits
   * overlapping role (see anyOrNull).
   */
  private boolean hasRoleFor(int role, HubCollectionMember member) {
    return anyOrNull(member, role) != null;
  }

  /**
   * Bit 4 is the one the constructors add when hubAdmin is true.
   */
  public boolean isAdmin() {
    return hasRole(4);
  }

  public boolean isDeploymentAdmin() {
    return hasRole(2);
  }

  public boolean isDeploymentAdminFor(HubCollectionMember member) {
    return hasRoleFor(2, member);
  }

  public boolean isProjectAuthor() {
    return hasRole(1);
  }

  public boolean isProjectAuthorFor(HubCollectionMember member) {
    return hasRoleFor(1, member);
  }

  public boolean isGSEUser() {
    return this.args.hasTrait(AuthTraits.GSEUser);
  }

  public boolean isIntegrationUser() {
    return this.integrationUser;
  }

  public boolean isMobileUser() {
    return hasRole(16);
  }

  public boolean isMobileUserFor(HubCollectionMember member) {
    return hasRoleFor(16, member);
  }

  public AuthenticationArgs getAuthenticationArgs() {
    return this.args;
  }

  // Rebuilds a token from the prototype's collections and role bits, keeping its admin flag.
  public static AuthenticationToken recreateToken(AuthenticationToken proto) {
    // Tokens without a user id (GSE or unknown external) go through the no-collection constructor,
    // carrying over only their two traits.
    if (proto.getUserName() == null) {
      return new AuthenticationToken(proto.isGSEUser(), proto.isExternalAuth());
    }
    // forceChangePassword is reset to false here.
    return new AuthenticationToken(proto.getUserName(), false, proto.hubCollections, proto.rolesBits, 
        proto.isAdmin(), proto.isIntegrationUser(), proto.isExternalAuth(), proto.getIdToken());
  }


  public static AuthenticationToken makeTokenForUser(HubCollectionMember auth) {
    return makeTokenForUser(auth, null);
  }

  public static AuthenticationToken makeTokenForUser(HubCollectionMember auth, String idToken) {
    AuthenticationToken token;
    // Any entity that is not a User is cast to ApiClient, so other types throw ClassCastException.
    // Api clients are always integration users; users are only when isApiClient() is true.
    if (auth instanceof User) {
      //note that if user is hub-admin, then the token is admin irrespective of the roleBits
      User user = (User) auth;
      token = new AuthenticationToken(user.getIdentifier(), user.isForceChangePassword(), 
          user.getPermissions().allRoleCollections(), user.isHubAdmin(), user.isApiClient(), idToken);
    } 
    else {
      ApiClient client = (ApiClient) auth;
      token = new AuthenticationToken(client.getIdentifier(), false, 
          client.getPermissions().allRoleCollections(), client.isHubAdmin(), true, idToken);
    }

    return token;
  }

  public static AuthenticationToken makeTokenForExternalUser(AuthenticationEntity auth, String idToken) {
    AuthenticationToken token;
    // Built the same way as makeTokenForUser, then rebuilt with the ExternalAuth trait set so
    // isExternalAuth() returns true for these tokens.
    if (auth instanceof User) {
      //note that if user is hub-admin, then the token is admin irrespective of the roleBits
      User user = (User) auth;
      token = new AuthenticationToken(user.getIdentifier(), user.isForceChangePassword(), 
          user.getPermissions().allRoleCollections(), user.isHubAdmin(), user.isApiClient(), idToken);
    } 
    else {
      ApiClient client = (ApiClient) auth;
      token = new AuthenticationToken(client.getIdentifier(), false, 
          client.getPermissions().allRoleCollections(), client.isHubAdmin(), true, idToken);
    }

    // Unlike recreateToken, the forceChangePassword flag of the first token is kept.
    token = new AuthenticationToken(token.getUserName(), token.isForceChangePassword(), token.hubCollections,
        token.rolesBits, token.isAdmin(), token.isIntegrationUser(), true, idToken);

    return token;
  }

  public static AuthenticationToken makeTokenForEntity(AuthenticationEntity auth, AuthenticationArgs authArgs) {
    // With no entity the token has no collections and no admin bit but still carries authArgs,
    // which must not be null.
    if (auth == null) {
      return new AuthenticationToken(authArgs, Collections.emptyMap(), false);
    }
    return new AuthenticationToken(authArgs, auth.getPermissions().allRoleCollections(), auth.isHubAdmin());
  }

  public static AuthenticationToken makeTokenForUser(User user, int allowHubAdmin) {
    // Only 0 and 1 pass. The token is admin only when 1 is passed and the user is hub admin, so 0
    // strips admin rights. No id token is stored.
    if (allowHubAdmin < DISABLE_HUB_ADMIN_ROLE || allowHubAdmin > ALLOW_HUB_ADMIN_ROLE) {
      throw new IllegalArgumentException("Hub admin flag an unknown value");
    }

    return new AuthenticationToken(user.getUserName(), user.isForceChangePassword(), 
        user.getPermissions().allRoleCollections(), allowHubAdmin == ALLOW_HUB_ADMIN_ROLE && user.isHubAdmin(), user.isApiClient(), null);
  }

  public static AuthenticationToken makeTokenForGSEUser() {
    return new AuthenticationToken(true, false);
  }

  /**
   * If Role maps the name to 0, filterByAll returns an empty list.
   */
  public <T extends HubCollectionMember> List<T> filterBy(Collection<T> candidates, String role) {
    int roleBits = Role.bitsForRole(role);
    return filterByAll(candidates, roleBits);
  }

  public <T extends HubCollectionMember> List<T> filterByAll(Collection<T> memberObjects, Set<String> roles) {
    int roleBits = Role.bitsForRoleSet(roles);
    return filterByAll(memberObjects, roleBits);
  }

  /**
   * Filters out the objects that doesn't have all the privileges given by roleBits.
   * @param memberObjects objects to be filtered
   * @param roleBits privilege to check
   */
  public <T extends HubCollectionMember> List<T> filterByAll(Collection<T> memberObjects, int roleBits) {
    // Every requested bit must be in the union, or no collection can hold them all; a request of 0
    // matches nothing.
    if (roleBits == 0 
        || (roleBits & this.roleBits) != roleBits 
        || memberObjects.isEmpty())
    {
      return Collections.emptyList();
    }

    List<T> result = new ArrayList<>();
    for (T obj : memberObjects) {
      Set<String> objCollections = obj.getCollectionNames();
      if (objCollections != null) {
        // An object is kept only if a single shared collection grants every bit. Example: request
        // 3 against A=5 and B=6 gives 3&5=1 and 3&6=2, so an object in both A and B is dropped
        // although the union 7 covers 3. The break adds each object at most once.
        for (int i=0; i<this.hubCollections.length; i++) {
          String coll = this.hubCollections[i];
          if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) == roleBits) {
            result.add(obj);
            break;
          }
        }
      }
    }

    return result;
  }

  public <T extends HubCollectionMember> boolean acceptAll(T obj, Set<String> roles) {
    int roleBits = Role.bitsForRoleSet(roles);
    return acceptAll(obj, roleBits);
  }
  
  /**
   * Checks if the given objects belongs to the collection that this token has
   * and token has at least the given roleBits
   * @param obj the object to be checked
   * @param roleBits privilege check
   * @return true if the token has given roleBits privilege
   */ 
  public <T extends HubCollectionMember> boolean acceptAll(T obj, int roleBits) {
    // obj must not be null. There is no union pre-check here; the loop alone decides.
    Set<String> objCollections = obj.getCollectionNames();
    if (roleBits == 0 || objCollections == null) {
      return false;
    }

    for (int i=0; i<this.hubCollections.length; i++) {
      String coll = this.hubCollections[i];
      if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) == roleBits) {
        return true;
      }
    }

    return false;
  }

  public <T extends HubCollectionMember> List<T> filterByAny(Collection<T> memberObjects, Set<String> roles) {
    int roleBits = Role.bitsForRoleSet(roles);
    return filterByAny(memberObjects, roleBits);
  }

  /**
   * Filters out objects that doesn't have any privileges given by the roleBits
   * @param memberObjects objects that has to be filtered
   * @param roleBits privileges to check
   * @return the objects for which the token has any privilege given by roleBits
   */
  public <T extends HubCollectionMember> List<T> filterByAny(Collection<T> memberObjects, int roleBits) {
    // A zero request or one sharing no bit with the union returns empty at once, so no separate
    // zero check is needed.
    if ((roleBits & this.roleBits) == 0 
        || memberObjects.isEmpty())
    {
      return Collections.emptyList();
    }

    List<T> result = new ArrayList<>();
    for (T obj : memberObjects) {
      Set<String> objCollections = obj.getCollectionNames();
      if (objCollections != null) {
        for (int i=0; i<this.hubCollections.length; i++) {
          String coll = this.hubCollections[i];
          // Any overlap within one shared collection is enough; for example, request 3 against A=5
          // matches, since 3&5=1.
          if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) != 0) {
            result.add(obj);
            break;
          }
        }
      }
    }

    return result;
  }

  public <T extends HubCollectionMember> T anyOrNull(T obj, int roleBits) {
    // Returns obj itself, or null when obj is null, the request shares no bit with the union, or
    // no shared collection overlaps it.
    if ((roleBits & this.roleBits) == 0 || obj == null) {
      return null;
    }

    Set<String> objCollections = obj.getCollectionNames();
    if (objCollections != null) {
      for (int i=0; i<this.hubCollections.length; i++) {
        String coll = this.hubCollections[i];
        if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) != 0)  {
          return obj;
        }
      }
    }
    return null;
  }

  // Returns obj if one of its collections grants all of roleBits, otherwise null.
  public <T extends HubCollectionMember> T allOrNull(T obj, int roleBits) {
    // This pre-check tests only overlap with the union; the loop enforces that one collection
    // holds every requested bit. A request of 0 returns null here.
    if ((roleBits & this.roleBits) == 0 || obj == null) {
      return null;
    }

    Set<String> objCollections = obj.getCollectionNames();
    if (objCollections != null) {
      for (int i=0; i<this.hubCollections.length; i++) {
        String coll = this.hubCollections[i];
        if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) == roleBits)  {
          return obj;
        }
      }
    }
    
    return null;
  }

  /**
   * Only the first entry with this name is consulted; a later duplicate name is never reached.
   */
  public boolean hubCollectionMatchesAnyRoles(String collectionName, int roleBits) {
    if (collectionName == null || (roleBits & this.roleBits) == 0) {
      return false;
    }

    for (int i=0; i<this.hubCollections.length; i++) {
      String coll = this.hubCollections[i];
      if (collectionName.equals(coll)) {
        return (roleBits & this.rolesBits[i]) != 0;
      }
    }

    return false;
  }

  /**
   * The named collection itself must hold every requested bit; for example, request 3 on a
   * collection with 5 is false.
   */
  public boolean hubCollectionMatchesAllRoles(String collectionName, int roleBits) {
    if (roleBits == 0 
        || collectionName == null 
        || (roleBits & this.roleBits) != roleBits)
    {
      return false;
    }

    for (int i=0; i<this.hubCollections.length; i++) {
      String coll = this.hubCollections[i];
      if (collectionName.equals(coll)) {
        return (roleBits & this.rolesBits[i]) == roleBits;
      }
    }

    return false;
  }

  public <T extends HubCollectionMember> boolean acceptAny(T obj, Set<String> roles) {
    int roleBits = Role.bitsForRoleSet(roles);
    return acceptAny(obj, roleBits);
  }

  /**
   * Check if this token gives any privilege as given by roleBits
   * @param obj object for which we check for privileges
   * @param roleBits privileges to check against
   * @return true if the given obj has any privilege by the given roleBits
   */
  public <T extends HubCollectionMember> boolean acceptAny(T obj, int roleBits) {
    // A request of 0 yields false, because no overlap can be non-zero.
    Set<String> objCollections = obj.getCollectionNames();
    if (objCollections != null) {
      for (int i=0; i<this.hubCollections.length; i++) {
        String coll = this.hubCollections[i];
        if (objCollections.contains(coll) && (roleBits & this.rolesBits[i]) != 0) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Tests against the union, so any bit granted in any collection is enough.
   */
  public boolean matchesAnyRoles(int roleBits) {
    return (roleBits & this.roleBits) != 0;
  }

  /**
   * Needs one collection holding all bits: with A=1 and B=2, matchesAllRoles(3) is false while
   * matchesAnyRoles(3) is true.
   */
  public boolean matchesAllRoles(int roleBits) {
    if (roleBits != 0) {
      for (int i=0; i<this.hubCollections.length; i++) {
        if ((roleBits & this.rolesBits[i]) == roleBits) {
          return true;
        }
      }
    }

    return false;
  }

  private static int createRoleBits(String[] hubCollections, int[] rolesBits, int hubAdminBits) {
    if (hubCollections == null || rolesBits == null || hubCollections.length != rolesBits.length) {
      throw new IllegalStateException("hubCollections or rolesBits an unexpected length");
    }

    // The union starts from the admin bit, so a hub admin has it even with no collections.
    int cumulativeRoles = hubAdminBits;
    for (int i=0; i<rolesBits.length; i++) {
      cumulativeRoles |= rolesBits[i];
    }

    return cumulativeRoles;
  }

  public List<String> getHubCollections() {
    // Fixed-size view over the internal array; add and remove throw UnsupportedOperationException.
    return Arrays.asList(this.hubCollections);
  }

  public static AuthenticationToken makeTokenForUnknownExternalAuthUser(String userName) {
    // The token has no user id and only the ExternalAuth trait, so isUnknownExternalAuth() is true
    // for it.
    return new AuthenticationToken(false, true);
  }

  public boolean isUnknownExternalAuth() {
    return this.args.getUserId() == null && this.args.hasTrait(AuthTraits.ExternalAuth);
  }

  public List<String> getHubCollectionsForRoleBits(int roleBits) {
    // Names come back in array order for any overlap with roleBits; a zero request, or one with
    // nothing in the union, gives an immutable empty list.
    if (roleBits == 0 || ((roleBits & this.roleBits) == 0)) {
      return Collections.emptyList();
    }

    ArrayList<String> collections = new ArrayList<>();
    for (int i=0; i<this.hubCollections.length; i++) {
      if ((roleBits & this.rolesBits[i]) != 0) {
        collections.add(this.hubCollections[i]);
      }
    }

    return collections;
  }

}
