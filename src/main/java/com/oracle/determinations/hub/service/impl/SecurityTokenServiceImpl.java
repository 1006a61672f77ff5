/*
 * Issues, checks and revokes security tokens kept in a token store, and turns a verified token
 * into the matching authentication entity with role bits for each collection. The issue paths take
 * the current time for both date arguments and store a new token whose value is a random UUID.
 * Each verify method reads the token using cutoff dates counted back from now, then calls
 * updateAccess, and treats a missing token or a failed update as failure. User tokens and
 * long-term tokens are told apart only by the long-term flag. One shared system token with a null
 * user name is reused until it has been idle for more than thirty seconds.
 */
package com.oracle.determinations.hub.service.impl;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.LoginTokenExpiredException;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.SecurityToken;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.service.SecurityTokenService;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.SecurityTokenDAO;
import com.oracle.determinations.hub.storage.UserDAO;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SecurityTokenServiceImpl implements SecurityTokenService
{
    private final static Logger log = LogManager.getLogger (SecurityTokenServiceImpl.class);

    /**
     * Seven days is 1000 × 60 × 60 × 24 × 7 = 604,800,000 ms, used as the second, long-term cutoff
     * passed to readFromTokenValue by the three user-facing verify methods.
     */
    private final static long MAX_LONG_TERM_TOKEN_IDLE_TIME_MILLISECONDS = 1000L * 60 * 60 * 24 * 7;          //  Seven days.
    /**
     * Thirty seconds (30,000 ms) serves both as the read cutoff in verifySystemToken and as the
     * idle limit after which _getSystemTokenValue replaces the stored system token.
     */
    private final static long MAX_SYSTEM_TOKEN_LIFE_TIME_MILLISECONDS    =            30 * 1000;               //  30 seconds.

    private final SecurityTokenDAO securityTokenDAO;
    private final UserDAO userDAO;
    private final RoleDAO roleDAO;
    private final HubCollectionDAO hubCollectionDAO;

    /**
     * securityTokenDAO backs every issue, verify and revoke call, while userDAO and
     * hubCollectionDAO are only used by getAuthenticationEntity to build permissions.
     */
    public SecurityTokenServiceImpl (SecurityTokenDAO securityTokenDAO, UserDAO userDAO, RoleDAO roleDAO, HubCollectionDAO hubCollectionDAO)
    {
        this.securityTokenDAO  = securityTokenDAO;
        this.userDAO           = userDAO;
        this.roleDAO           = roleDAO;
        this.hubCollectionDAO  = hubCollectionDAO;
    }


    /*
     *  The token value is a random UUID; the user name and issue date are not used.
     */
    private String generateTokenValue (String userName, Date issueDate)
    throws    HubRuntimeException
    {
        return UUID.randomUUID().toString ();
    }


    @Override
    public SecurityToken issueLongTermToken (String userName)
    throws    HubRuntimeException
    {
        log.debug ("Issuing long term token for user '" + userName + "'");
        // The same instant fills both date arguments, and the final true marks the token long
        // term, which is the only kind verifyLongTermToken accepts.
        Date            currentDate     = Calendar.getInstance ().getTime ();
        SecurityToken   result          = new SecurityToken (userName, generateTokenValue (userName, currentDate), currentDate, currentDate, true);

        securityTokenDAO.create (result);
        return result;
    }


    @Override
    public SecurityToken issueUserToken (String identifier)
    throws    HubRuntimeException
    {
        log.debug ("Issuing token for id = '" + identifier + "'");
        Date            currentDate     = Calendar.getInstance      ().getTime ();
        // Both cutoffs are thirty minutes (1,800,000 ms) before now, and expireByUserName runs for
        // this identifier before the new token is created.
        Date            minimumLastVerifiedDate = new Date (currentDate.getTime () - (1000L * 60 * 30));
        Date            minimumCreatedDate      = new Date (currentDate.getTime () - (1000L * 60 * 30));
        securityTokenDAO.expireByUserName (identifier, minimumLastVerifiedDate, minimumCreatedDate);
        // The false flag marks a short-lived user token, the kind accepted by verifyToken and
        // verifyClientToken.
        SecurityToken   result          = new SecurityToken (identifier, generateTokenValue (identifier, currentDate), currentDate, currentDate, false);
        securityTokenDAO.create (result);
        return result;
    }


    @Override
    public void revokeToken (String tokenValue)
    throws    HubRuntimeException
    {
        log.debug ("Revoking token");
        // Removes the token by its value alone, without any date check.
        securityTokenDAO.deleteByTokenValue (tokenValue);
    }


    @Override
    public void revokeTokenByIdentifier (String userName)
    throws    HubRuntimeException
    {
        log.debug ("Revoking token for user '" + userName + "'");
        Date            currentDate     = Calendar.getInstance ().getTime ();
        // Makes the same expireByUserName call as issueUserToken, but with the current time in
        // place of the thirty-minutes-ago cutoffs.
        securityTokenDAO.expireByUserName (userName, currentDate, currentDate);
    }


    @Override
    public boolean verifySystemToken (String tokenValue)
    throws    HubStorageException
    {
        log.debug ("Verifying system token");
        Date                currentDate         = Calendar.getInstance     ().getTime ();
        // The read cutoff is thirty seconds before now and the long-term cutoff is null; for
        // example, a check at 12:00:30 uses 12:00:00.
        Date                refDate             = new Date (currentDate.getTime () - MAX_SYSTEM_TOKEN_LIFE_TIME_MILLISECONDS);
        SecurityToken       securityToken       = securityTokenDAO.readFromTokenValue (tokenValue, refDate, null);

        // Unlike the user-token checks, failure here returns false instead of throwing, and the
        // long-term flag is never looked at.
        if (securityToken == null)                                                                              {   log.debug ("Token not found.");                                                 return false;   }
        if (! securityTokenDAO.updateAccess (securityToken.getTokenValue (), currentDate))                      {   log.debug ("Token was not found, possibly due to a timeout.");                  return false;   }
        log.debug ("System token verified");
        return true;
    }


    @Override
    public AuthenticationEntity verifyToken (String tokenValue)
    throws    LoginTokenExpiredException, HubServiceException, HubStorageException
    {
        log.debug ("Verifying token");
        Date                currentDate     = Calendar.getInstance   ().getTime ();
        // The read gets two cutoffs, thirty minutes (1,800,000 ms) and seven days before now, and
        // what the DAO does with them decides whether a token is returned.
        Date                refDate         = new Date (currentDate.getTime () - (1000L * 60 * 30));          //  30 minutes.
        Date                longTermRefDate = new Date (currentDate.getTime () - MAX_LONG_TERM_TOKEN_IDLE_TIME_MILLISECONDS);
        SecurityToken       securityToken   = securityTokenDAO.readFromTokenValue (tokenValue, refDate, longTermRefDate);

        // A long-term token is rejected here even when it is found, so it can only pass through
        // verifyLongTermToken.
        if (securityToken == null || securityToken.isLongTerm ())
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        // updateAccess runs after the read and before the entity lookup, so an access that cannot
        // be recorded ends in the same exception as a missing token.
        if (! securityTokenDAO.updateAccess (securityToken.getTokenValue (), currentDate))
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        log.debug ("token is valid, getting user.");
        // Returns null when no authentication entity matches the token's user name.
        return getAuthenticationEntity (securityToken);
    }


    @Override
    public AuthenticationEntity verifyLongTermToken (String tokenValue)
    throws    LoginTokenExpiredException, HubServiceException, HubStorageException
    {
        log.debug ("Verifying token");
        Date                currentDate     = Calendar.getInstance   ().getTime ();
        Date                refDate         = new Date (currentDate.getTime () - (1000L * 60 * 30));          //  30 minutes.
        Date                longTermRefDate = new Date (currentDate.getTime () - MAX_LONG_TERM_TOKEN_IDLE_TIME_MILLISECONDS);
        SecurityToken       securityToken   = securityTokenDAO.readFromTokenValue (tokenValue, refDate, longTermRefDate);

        // Same read and access update as verifyToken, but the flag test is inverted, so only
        // tokens marked long term pass.
        if (securityToken == null || ! securityToken.isLongTerm ())
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        if (! securityTokenDAO.updateAccess (securityToken.getTokenValue (), currentDate))
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        log.debug ("token is valid, getting user.");
        return getAuthenticationEntity (securityToken);
    }


    @Override
    public String _getSystemTokenValue ()
    throws    HubServiceException, HubStorageException, HubRuntimeException
    {
        Date            currentDate         = Calendar.getInstance ().getTime ();
        SecurityToken   securityToken       = securityTokenDAO.readSystemToken ();

        if (securityToken != null)          //  Check to see whether the one we have has timed out from disuse.
        {
            // Idle time is counted from the last-verified date; a token verified 40,000 ms ago is
            // over the 30,000 ms limit and gets replaced, while one verified 20,000 ms ago is
            // kept.
            long        idleTime    = currentDate.getTime () - securityToken.getLastVerifiedDate ().getTime ();

            if (idleTime > MAX_SYSTEM_TOKEN_LIFE_TIME_MILLISECONDS)
            {
                // The stale token is deleted from storage before the next block creates its
                // replacement.
                securityTokenDAO.deleteSystemToken ();
                securityToken = null;
            }
        }

        if (securityToken == null)
        {
            // The new system token has a null user name and a false long-term flag, and callers
            // receive only its value string.
            securityToken       = new SecurityToken (null, generateTokenValue (null, currentDate), currentDate, currentDate, false);

            securityTokenDAO.create (securityToken);
        }

        return securityToken.getTokenValue ();
    }


    /**
     * Looks up the entity by the token's user name and, when one exists, adds an int of role bits
     * for every collection from getAllCollections(true), keyed by collection name, using the roles
     * that the workspace user roles hold for that collection id and the entity's identifier. A
     * null entity is returned as is, with no permissions added.
     */
    private  AuthenticationEntity           getAuthenticationEntity (SecurityToken token)
    throws    HubStorageException
    {
        AuthenticationEntity    client      = userDAO.getAuthEntityByIdentifier (token.getUserName ());

        if (client != null)
        {
            WorkspaceUserRoles      userRoles   = hubCollectionDAO.getWorkspaceUserRolesByUserId (client.getId ());

            for (HubCollection collection : hubCollectionDAO.getAllCollections (true))
            {
                int                         collectionID    = collection.getId          ();
                String                      collectionName  = collection.getName        ();
                // Role.bitsForRoleSet folds this collection's role set into a single int bit mask.
                int                         roleBits        = Role.bitsForRoleSet ((userRoles.getRolesForWorkspaceUser (collectionID, client.getIdentifier ())));

                client.getPermissions ().addCollectionRoles (collectionName, roleBits);
            }
        }
        return client;
    }


    /**
     * Follows the same path as verifyToken: only short-lived tokens pass, and the access is
     * recorded before the entity is resolved.
     */
    @Override
    public AuthenticationEntity verifyClientToken (String tokenValue, boolean clientOnly)
    throws    LoginTokenExpiredException, HubServiceException, HubStorageException
    {
        log.debug ("Verifying token");
        Date                currentDate     = Calendar.getInstance   ().getTime ();
        Date                refDate         = new Date (currentDate.getTime () - (1000L * 60 * 30));          //  30 minutes.
        Date                longTermRefDate = new Date (currentDate.getTime () - MAX_LONG_TERM_TOKEN_IDLE_TIME_MILLISECONDS);
        SecurityToken       securityToken   = securityTokenDAO.readFromTokenValue (tokenValue, refDate, longTermRefDate);

        if (securityToken == null || securityToken.isLongTerm ())
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        if (! securityTokenDAO.updateAccess (securityToken.getTokenValue (), currentDate))
        {
            log.debug ("Token was not found, so assuming it has expired.");
            throw new LoginTokenExpiredException ();
        }

        log.debug ("token is valid, getting client.");
        return getAuthenticationEntity (securityToken);
    }
}
