package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.service.ServiceLocator;
import com.oracle.determinations.hub.service.UserService;

import java.io.Serializable;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Objects;

/**
 * This class represents the arguments taken to conduct authentication, primarily the 
 * necessary arguments to create a corresponding {@link AuthenticationToken}
 * 
 */
public final class AuthenticationArgs implements Serializable
{
  private final String userId;
  
  private final String token;

  /**
   * This enumset will be used to collate various traits attached to an authentication.
   * See {@link AuthTraits} for details on each member's meaning.
   */
  private final EnumSet<AuthTraits> traits;  
  
  /**
   * Kept fixed so previously serialized instances remain readable after the class changes.
   */
  private static final long serialVersionUID = 5412976882905774471L;

  AuthenticationArgs(String userId, String token, 
    Collection<AuthTraits> traits)
  {
    this.userId = userId;
    this.token = token;
    // EnumSet.copyOf throws IllegalArgumentException on an empty collection that is not an
    // EnumSet, so null or empty input maps to an empty set instead.
    this.traits = (traits != null && !traits.isEmpty()) ?
      EnumSet.copyOf(traits) :
        EnumSet.noneOf(AuthTraits.class);
  }

  /**The id of the user this authentication info represents.
   * @return the user id
   */
  public String getUserId()
  {
    return userId;
  }

  /**Auth token associated with this userId.
   * @return the auth token
   */
  public String getToken()
  {
    return token;
  }
  
  /**
   * Returns whether or not this authentication contains a specific trait.
   * 
   * @param trait
   * @return returns whether or not this authentication contains a specific trait
   */
  public boolean hasTrait(AuthTraits trait)
  {
    return traits.contains(trait);
  }

  /**{@inheritDoc}
   */
  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof AuthenticationArgs))
      return false;
    AuthenticationArgs other = (AuthenticationArgs)obj;
    return Objects.equals(this.userId, other.userId)
      && Objects.equals(this.token, other.token)
      && Objects.equals(this.traits, other.traits);
  }

  /**{@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Hashes the same three fields that equals compares, keeping equal instances' hash codes
    // equal.
    int prime = 31;
    int result = Objects.hashCode(this.userId);
    result = prime * result 
            + Objects.hashCode(this.token);
    result = prime * result 
            + Objects.hashCode(this.traits);
    return result;
  }

  public AuthenticationToken toAuthenticationToken()
  {
    final String userId = this.userId;
    AuthenticationToken authToken;
    // GSEUser takes precedence over ExternalAuth and ignores both userId and token.
    if(hasTrait(AuthTraits.GSEUser))
    {
      
      authToken = AuthenticationToken.makeTokenForGSEUser();
    }
    else
    {
      try
      {
        final UserService userService = ServiceLocator.getInstance().getUserService();
        // A null userId skips the lookup. With ExternalAuth this still yields an unknown-external
        // token for a null id; without it the result is null.
        final AuthenticationEntity user = (userId == null)?
          null:userService.getAuthEntity(userId, PermissionContext.getInternalSystemPermissionContext());
        // Under ExternalAuth an unknown user still gets a token. Without that trait an unknown
        // user gets null.
        if(hasTrait(AuthTraits.ExternalAuth))
        {
          if(user != null)
            authToken = AuthenticationToken.makeTokenForExternalUser(user, token);
          else
            authToken = AuthenticationToken.makeTokenForUnknownExternalAuthUser(userId);  
        }
        else if(user != null)
          authToken = AuthenticationToken.makeTokenForUser(user, token);
        else
          authToken = null;
      }
      catch(HubPermissionException ex)
      {
        // A permission failure also returns null, even under ExternalAuth, so callers must treat
        // null as authentication failure.
        authToken = null;
      }
    }
    return authToken;
  }

}
