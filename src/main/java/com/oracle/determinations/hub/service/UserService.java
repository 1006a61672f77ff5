package com.oracle.determinations.hub.service;

import com.oracle.determinations.hub.encoding.Encoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubPermissionException;
import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exception.HubServiceException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.exception.LoginFailedException;
import com.oracle.determinations.hub.exception.UserNotFoundException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.AuthenticationPassword;
import com.oracle.determinations.hub.model.AuthenticationToken;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.PasswordPolicy;
import com.oracle.determinations.hub.model.PermissionContext;
import com.oracle.determinations.hub.model.Property;
import com.oracle.determinations.hub.model.Role;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.storage.AuthenticationPasswordDAO;
import com.oracle.determinations.hub.storage.ConfigPropertyDAO;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.hub.storage.MemcachedDAO;
import com.oracle.determinations.hub.storage.ProjectDAO;
import com.oracle.determinations.hub.storage.RoleDAO;
import com.oracle.determinations.hub.storage.UserDAO;
import com.oracle.determinations.hub.util.PasswordGenerator;
import com.oracle.determinations.hub.util.PasswordPolicyChecker;
import com.oracle.determinations.hub.web.action.WebMessage;
import com.oracle.determinations.util.localization.LocalizableMessage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * User and API client management. Every password written is encoded first, and changes that affect
 * Web Service API users or lock state are broadcast to runtime clients.
 */
public class UserService {
	
	private static final String GSE_AUTH_NAME = "gse_auth";
	private static final Logger log = LogManager.getLogger(UserService.class);
	
	private final UserDAO userDAO;
	private final RoleDAO roleDAO;
	private final HubCollectionDAO hubCollectionDAO;
	private final AuthenticationPasswordDAO passwordDAO;
	private final MemcachedDAO memcachedDAO;
	private final ConfigPropertyDAO configDAO;
	private final ProjectDAO projectDAO;
	DataServiceService dataServiceService;
	private final RuntimeConfigurationService runtimeConfigurationService;
	private final Encoder encoder;
	private final PermissionService permissionService;
	
	private final ConfigPropertyService configPropertyService;
	
	/**
	 * Limit on the encoded string length, checked before any password is stored.
	 */
	private static final int MAX_CHARACTERS_PASSWORD_ENCRYPTED = 512;
	
	/**
	 * The same values are held for all-user passwords and for the system user password, but each
	 * has its own constant so one can change without the other.
	 */
	private static final PasswordPolicy GSE_PASSWORD_POLICY = new PasswordPolicy(
			0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 2, 0);
	
	private static final PasswordPolicy GSE_SYSUSER_PASSWORD_POLICY = new PasswordPolicy(
			0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 2, 0);

	public UserService(UserDAO userDAO, RoleDAO roleDAO, HubCollectionDAO hubCollectionDAO, 
			AuthenticationPasswordDAO passwordDAO, 
			MemcachedDAO memcachedDAO, ConfigPropertyDAO configDAO, 
			ProjectDAO projectDAO, Encoder encoder, 
			ConfigPropertyService configPropertyService, PermissionService permissionService,
			DataServiceService dataServiceService,
			RuntimeConfigurationService runtimeConfigurationService) {
		this.userDAO = userDAO;
		this.roleDAO = roleDAO;
		this.hubCollectionDAO = hubCollectionDAO;
		this.passwordDAO = passwordDAO;
		this.memcachedDAO = memcachedDAO;
		this.configDAO = configDAO;
		this.projectDAO = projectDAO;
		this.encoder = encoder;
		this.configPropertyService = configPropertyService;
		this.permissionService = permissionService;
		this.dataServiceService = dataServiceService;
		this.runtimeConfigurationService = runtimeConfigurationService;
	}
	
	public AuthenticationEntity authenticateAndGetClient(String identifier, String password) 
			throws LoginFailedException, HubRuntimeException {
		long start = System.currentTimeMillis();
		if (identifier == null)
			throw new IllegalArgumentException("userName cannot not be null");
		
		if (password == null || password.trim().length() < 1)
			throw new LoginFailedException("Empty Password", identifier);
		
		identifier = normaliseUserName(identifier);
		UserAuth userAuth = userDAO.getAuthForLogin(identifier);
		if (userAuth == null)
			throw new LoginFailedException("Could not authenticate client", identifier);
		
		// only auth type 1 may use a password when identity is managed externally
		if (this.isExternallyManagedIdentity()) {
			if (userAuth.getAuthType() != AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD) {
				throw new LoginFailedException("Cannot authenticate a user with a password when authentication is managed externally");
			}
		}
		
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		try {
			// The password is compared before the real-user, locked and disabled checks. A wrong
			// password therefore always counts as an invalid login, and the locked or disabled
			// messages are only reached with a matching password.
			if (!encoder.compare(userAuth.getPassword(), password)) {
				boolean locked = this.recordInvalidLogin(userAuth);
				throw new LoginFailedException("Could not authenticate API client", identifier, locked);
			}
			
			if (!userAuth.isRealUser())
				throw new LoginFailedException("Could not authenticate API client", identifier);
			
			if (userAuth.isLocked()) {
				if (!removeExpiredLock(userAuth))
					throw new LoginFailedException("API client is locked out", identifier);
			} else if (!userAuth.isEnabled())
				throw new LoginFailedException("API client is disabled", identifier);
			
			AuthenticationEntity authEntity = userDAO.getAuthEntityById(userAuth.getUserId());
			if (authEntity == null)
				throw new HubRuntimeException("Could not get API client after authentication");
			
			populateUserRoles(authEntity);
			
			// The successful login is recorded before the expiry check, so a refusal after the
			// grace period still clears invalid logins and updates the timestamp.
			recordSuccessfulLogin(authEntity);
			
			// check password expiry
			if (authEntity.isUser() && policy.getPasswordExpireIntervalDays() > 0) {
				User user = (User) authEntity;
				
				Date now = Calendar.getInstance().getTime();
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(userAuth.getPasswordCreated());
				cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
				Date expiry = cal.getTime();
				
				// Example: with a 90 day interval and 7 grace days, login is allowed but flagged
				// for a forced change from day 90. After day 97 the entity is set to status 3 and
				// refused. With 0 grace days it is only flagged, never refused.
				if (now.after(expiry)) {
					if (policy.getPasswordExpireGraceDays() > 0) {
						cal.setTime(expiry);
						cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireGraceDays());
						Date grace = cal.getTime();
						
						if (now.after(grace)) {
							// over grace period, lock out and deny login
							userDAO.changeUserStatus(user.getId(), AuthenticationEntity.STATUS_LOCKED);
							throw new LoginFailedException("Could not authenticate API client", identifier);
						}
					}
					
					user.setForceChangePassword(true);
					userDAO.setChangePassword(user.getId(), AuthenticationEntity.CHANGE_PASSWORD);
				}
			}
			
			return authEntity;
		} catch (HubEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		} catch (HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		} finally {
			if (userAuth != null) {
				log.debug("Time taken for API client " + userAuth.getUserName() + " " + (System.currentTimeMillis()-start));
			}
		}
	}
	
	/**
	 * Remove locked status if we are past the lock timeout
	 * @param userAuth
	 * @return true if the user is not locked (anymore), false if still locked
	 * @throws HubRuntimeException
	 */
	public boolean removeExpiredLock(UserAuth userAuth) throws HubRuntimeException {
		boolean isLocked = userAuth.isLocked();
		// Remove locked status if we are past the lock timeout
		if (isLocked) {
			PasswordPolicy policy = configPropertyService._getPasswordPolicy();
			// A lock period of 0 or less means a lock never expires on its own and must be cleared
			// by a status change.
			if (policy.getInvalidLockMinutes() > 0) {
				long currentTime = System.currentTimeMillis();
				// With no recorded lock time the expiry lands in the future, so the user stays
				// locked and is not unlocked here.
				long lockedTime = userAuth.getLastLocked() != null ?
						userAuth.getLastLocked().getTime() :
						currentTime;
				// With a 15 minute policy the lock lasts 15 * 60000 = 900000 ms after the recorded
				// lock time.
				long lockExpiryTime = lockedTime + policy.getInvalidLockMinutes()*60000;
				
				if (currentTime > lockExpiryTime) {
					try {
						// Login has no caller permission context, so the internal system context
						// is used to pass the CHANGE_USER_STATUS check on status 0.
						changeAuthenticationEntityStatus(userAuth.getUserName(), AuthenticationEntity.STATUS_ENABLED, PermissionContext.getInternalSystemPermissionContext());
						isLocked = false;
					} catch (HubPermissionException ex) {
						throw new HubRuntimeException("Error removing expired lock", ex);
					}
				}
			}
		}
		
		return !isLocked;
	}
	
	public User authenticateAndGetUser(String userName, String password)
		throws LoginFailedException, HubRuntimeException {
		// Password login for users is refused outright under external identity management, unlike
		// client login, which still allows auth type 1.
		if (isExternallyManagedIdentity()) {
			throw new LoginFailedException("Cannot authenticate a user with a password when authentication is managed externally");
		}
		long start = System.currentTimeMillis();
		if (userName == null)
			throw new IllegalArgumentException("userName cannot not be null");
		
		if (password == null || password.trim().length() < 1)
			throw new LoginFailedException("Empty Password", userName);
		
		userName = normaliseUserName(userName);
		UserAuth userAuth = userDAO.getUserForLogin(userName);
		if (userAuth == null)
			throw new LoginFailedException("Could not authenticate user", userName);
		
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		try {
			if (!encoder.compare(userAuth.getPassword(), password)) {
				boolean locked = this.recordInvalidLogin(userAuth);
				throw new LoginFailedException("Could not authenticate user", userName, locked);
			}
			
			if (!userAuth.isRealUser())
				throw new LoginFailedException("Could not authenticate user", userName);
			
			if (userAuth.isLocked()) {
				if (!removeExpiredLock(userAuth))
					throw new LoginFailedException("User is locked out", userName);
			} else if (!userAuth.isEnabled())
				throw new LoginFailedException("User is disabled", userName);
			
			User user = userDAO.getUserById(userAuth.getUserId());
			if (user == null)
				throw new HubRuntimeException("Could not get user after authentication");
			
			populateUserRoles(user);
			
			recordSuccessfulLogin(user);
			
			// check password expiry
			if (policy.getPasswordExpireIntervalDays() > 0) {
				Date now = Calendar.getInstance().getTime();
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(userAuth.getPasswordCreated());
				cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
				Date expiry = cal.getTime();
				
				// Same expiry rule as for API client login: flag for a forced change after the
				// interval, refuse with status 3 only once the grace days are also past.
				if (now.after(expiry)) {
					if (policy.getPasswordExpireGraceDays() > 0) {
						cal.setTime(expiry);
						cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireGraceDays());
						Date grace = cal.getTime();
						
						if (now.after(grace)) {
							// over grace period, lock out and deny login
							userDAO.changeUserStatus(user.getId(), AuthenticationEntity.STATUS_LOCKED);
							throw new LoginFailedException("Could not authenticate user", userName);
						}
					}
					
					user.setForceChangePassword(true);
					userDAO.setChangePassword(user.getId(), AuthenticationEntity.CHANGE_PASSWORD);
				}
			}
			
			return user;
		} catch (HubEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		} catch (HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("Error checking password", e);
		} finally {
			if (userAuth != null) {
				log.debug("Time taken for user " + userAuth.getUserName() + " " + (System.currentTimeMillis()-start));
			}
		}
	}
	
	/**
	 * 
	 * @param identifier the identifier of the API client
	 * @param collNames map of Role Groups name to Role short_name
	 * @param plaintextPassword password for the API client
	 * @param hubAdmin if the API client is a hub admin
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 * @throws InputValidationException
	 */
	public void createApiClientLocalPassword(String identifier, Map<String, List<String>> collNames,
			String plaintextPassword, boolean hubAdmin, PermissionContext ctx) throws HubRuntimeException, HubPermissionException, InputValidationException {
		SortedSet<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_USER, collNames.keySet());
		// retainAll on the key set view removes the entries from the caller's map, so collNames
		// must be mutable. Collections the caller may not create users in are dropped silently
		// rather than rejected.
		collNames.keySet().retainAll(filteredCollections);
		createAuthenticationEntity(identifier, collNames, null, null, plaintextPassword, hubAdmin, AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD, false, ctx);
	}

	/**
	 * 
	 * @param identifier
	 * @param collNames map of Role Groups name to Role short_name
	 * @param hubAdmin if the API client is a hub admin
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 * @throws InputValidationException
	 */
	public void createApiClient(String identifier, Map<String, List<String>> collNames, boolean hubAdmin, PermissionContext ctx) throws HubRuntimeException, HubPermissionException, InputValidationException {
		SortedSet<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_USER, collNames.keySet());
		// Same filtering as above; the caller's map is trimmed in place.
		collNames.keySet().retainAll(filteredCollections);
		createAuthenticationEntity(identifier, collNames, null, null, null, hubAdmin, AuthenticationEntity.AUTH_TYPE_CLIENT, false, ctx);
	}

	/**
	 * Creates a user, optionally with a generated password which is returned.
	 * 
	 * @param userName identifier of new user
	 * @param collNames map of Role Groups name to Role short_name
	 * @param fullName title of user
	 * @param emailAddr email of user
	 * @param hubAdmin if the user is a hub admin
	 * @param generatePassword true if password needs to be generated
	 * @param ctx
	 * @return plaintext password, null if password was not generated
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 * @throws InputValidationException 
	 */
	public String createUser(String userName, Map<String, List<String>> collNames, 
			String fullName, String emailAddr, boolean hubAdmin, boolean generatePassword, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException, InputValidationException {
		String passwordPlaintext = null;
		boolean forceChangePassword = generatePassword;
		
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);
		
		if (userName == null || userName.trim().length() == 0)
			throw new IllegalArgumentException("userName cannot be null");
		
		if (generatePassword) {
			PasswordPolicy policy = configPropertyService._getPasswordPolicy();
			passwordPlaintext = getNewPassword(policy);
		}
		
		Set<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_USER, collNames.keySet());
		// Collections the caller may not use are dropped from the caller's map in place, not
		// reported.
		collNames.keySet().retainAll(filteredCollections);
		
		createAuthenticationEntity(userName, collNames, 
				fullName, emailAddr, passwordPlaintext, 
				hubAdmin, AuthenticationEntity.AUTH_TYPE_USER, forceChangePassword, ctx);
		
		return passwordPlaintext;
	}
	
	/**
	 * 
	 * @param userName
	 * @param collNames map of Role Groups name to Role short_name
	 * @param fullName
	 * @param emailAddr
	 * @param passwordPlaintext
	 * @param hubAdmin
	 * @param forceChangePassword
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 * @throws InputValidationException
	 */
	public void createUser(String userName, Map<String, List<String>> collNames, 
			String fullName, String emailAddr, 
			String passwordPlaintext, boolean hubAdmin, boolean forceChangePassword, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException, InputValidationException {
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);
		
		if (userName == null || userName.trim().length() == 0)
			throw new IllegalArgumentException("identity cannot be null");
		
		if (passwordPlaintext == null || passwordPlaintext.length() == 0)
			throw new IllegalArgumentException("Password cannot be null");
		
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		// A password the generator itself accepts skips the policy checker. Any other supplied
		// password must pass the checker with no history.
		if (!validateGeneratedPassword(passwordPlaintext, policy)) {
			// check the password is valid
			PasswordPolicyChecker checker = new PasswordPolicyChecker(
					encoder, policy, Collections.emptyList());
			List<WebMessage> errors = checker.checkPassword(passwordPlaintext);
			if (errors.size() > 0)
				throw new IllegalArgumentException("Password is invalid");
		}
		
		SortedSet<String> filteredCollections = permissionService.filterHubCollectionsForUser(ctx, SecuredOperation.CREATE_USER, collNames.keySet());
		// Collections the caller may not use are removed from the caller's map in place.
		collNames.keySet().retainAll(filteredCollections);
		
		createAuthenticationEntity(userName, collNames, 
				fullName, emailAddr, passwordPlaintext, 
				hubAdmin, AuthenticationEntity.AUTH_TYPE_USER, forceChangePassword, ctx);
	}
	
	/**
	 * Creates an AuthenticationEntity. If password is specified it must be valid. Set password null if you want a token login only.
	 * 
	 * @param identifier
	 * @param collNames
	 * @param fullName
	 * @param emailAddr
	 * @param passwordPlaintext
	 * @param hubAdmin
	 * @param authType 0 for a user, otherwise an API client
	 * @param forceChangePassword
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 * @throws InputValidationException
	 */
	private void createAuthenticationEntity(String identifier, Map<String, List<String>> collNames, 
			String fullName, String emailAddr, String passwordPlaintext,
			boolean hubAdmin, int authType, boolean forceChangePassword, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException, InputValidationException {
		assert(authType >= 0  && authType <= 2);
		
		permissionService.assertPermission(ctx, SecuredOperation.CREATE_USER);
		
		boolean apiClient = (authType != AuthenticationEntity.AUTH_TYPE_USER);
		// A password is stored for auth type 1 whatever the identity setting. For other types it
		// is stored only when identity is not managed externally, so a password passed in may be
		// ignored.
		boolean internalUser = (authType == AuthenticationEntity.AUTH_TYPE_CLIENT_INTERNAL_PWD || !isExternallyManagedIdentity());
		
		if (identifier == null || identifier.trim().length() == 0)
			throw new IllegalArgumentException("userName cannot be null");
		
		// The raw name is validated; normalisation comes after. The duplicate check below then
		// uses the normalised form, so two names that normalise alike collide.
		validateUserName(identifier);
		
		identifier = normaliseUserName(identifier);
		
		if (userDAO.getAuthEntityByIdentifier(identifier) != null)
			throw new HubServiceException("User name already exists");
		
		validatePermissions(false, apiClient, hubAdmin, collNames);
		
		AuthenticationEntity auth;
		if (apiClient) {
			auth = new ApiClient();
		} else {
			User user = new User();
			user.setFullName(fullName);
			user.setEmail(emailAddr);
			auth = user;
		}
		auth.setIdentifier(identifier);
		
		//set hub admin in auth entity object
		auth.getPermissions().setHubAdmin(hubAdmin);
		auth.setType(authType);
		// The entity row is written first because its id is needed for the role and password rows
		// below.
		int userId = userDAO.create(auth);
		SortedMap<String, HubCollection> collMap = 
			hubCollectionDAO.getCollectionsByName(collNames.keySet());
		for (Map.Entry<String, List<String>> entry : collNames.entrySet()) {
			HubCollection hc = collMap.get(entry.getKey());
			// Collection names with no matching collection are skipped without error.
			if (hc != null)
				roleDAO.setRolesForUserCollection(userId, hc.getId(), entry.getValue());
		}
		if (internalUser && passwordPlaintext != null) {
			// encode password
			String passwordEncoded = null;
			
			try {
				passwordEncoded = encoder.encodeToString(passwordPlaintext);
			} catch (HubEncodingException ex) {
				throw new HubRuntimeException("error encoding password");
			}
			// The limit applies to the encoded form, not to the plaintext length.
			if(passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED)
				throw new HubServiceException("Password is too long");
			
			passwordDAO.addUserPassword(userId, passwordEncoded);
			
			if (forceChangePassword) {
				userDAO.setChangePassword(userId, AuthenticationEntity.CHANGE_PASSWORD);
			}
		}
	}
	
	/**
	 * Return a user with populated roles
	 * 
	 * @param userName
	 * @param ctx 
	 * @return user
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public User getUser(String userName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		User user = userDAO.getUserByName(userName);
		populateUserRoles(user);
		return user;
	}
	
	public AuthenticationEntity getAuthEntity(String userName, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		AuthenticationEntity auth = userDAO.getAuthEntityByIdentifier(userName);
		populateUserRoles(auth);
		return auth;
	}

	/**
	 * Return a user for external callers and update their last login timestamp
	 * 
	 * @param userName
	 * @param ctx 
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public AuthenticationEntity getUserForExternalLogin(String userName, PermissionContext ctx) 
			throws UserNotFoundException, HubPermissionException, HubRuntimeException {
		
		// getUser can return null for an unknown name; the null is turned into
		// UserNotFoundException before the timestamp update.
		AuthenticationEntity user = getUser(userName, ctx);
		
		if (user == null)
			throw new UserNotFoundException(userName);
		
		userDAO.updateLoginTimestamp(user.getId());
		
		return user;
	}

	/**
	 * Return a user with populated roles
	 * 
	 * @param userId
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public User getUserById(Integer userId, PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		User user = userDAO.getUserById(userId);
		populateUserRoles(user);
		return user;
	}

	/**
	 * Completely replaces a user's collection roles with the roles listed in collections. 
	 * Also applies the changes of updatedAuth (type, email, full name and hub admin).
	 * 
	 * @param identifier the current identifier of the user
	 * @param updatedAuth the updated authentication entity
	 * @param collections map of collection names to role short names, unspecified collections will be set to have no Role
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public AuthenticationEntity updateAuthenticationEntityByIdentifier(String identifier, AuthenticationEntity updatedAuth,
				Map<String, List<String>> collections, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
			if (collections == null) throw new HubServiceException("collection names cannot be null");
			
			permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER) ;
			
			
			
			// now use the same method to apply other changes
			AuthenticationEntity authEntity = updateAuthenticationEntityByIdentifier(identifier, updatedAuth, ctx);
						
			//set the user permissions given map for collection name role names
			List<HubCollection> allHubCollections = hubCollectionDAO.getAllCollections(true);
			// Every known collection is assigned: those missing from the map get 0, so this
			// replaces the whole role set rather than merging into it. Names in the map with no
			// matching collection are ignored.
			for (HubCollection hubCollection : allHubCollections) {
				String collName = hubCollection.getName();
				List<String> roleNames = collections.get(collName);
				if (roleNames != null) {
					// set the permission bits in the AuthenticationEntity objecct
					int roleBits = Role.bitsForRoleSet(roleNames);
					authEntity.getPermissions().setCollectionRoles(collName, roleBits);
				} else {
					authEntity.getPermissions().setCollectionRoles(collName, 0);
				}	
			}
		
			// Save all the role changes
			for (HubCollection hubCollection : allHubCollections) {
				List<String> roles = collections.get(hubCollection.getName());
				if (roles != null) {
					roleDAO.setRolesForUserCollection(authEntity.getId(), hubCollection.getId(), roles);
				} else {
					roleDAO.setRolesForUserCollection(authEntity.getId(), hubCollection.getId(), Collections.<String>emptyList());
				}
			}
					
			return authEntity;
		}
	
	
	
	
	/**
	 * Update an authentication entity, applying the type, email, full name and hub admin fields of the supplied updatedAuth.
	 * The identifier cannot be changed.
	 * 
	 * @param identifier the current identifier of the entity
	 * @param updatedAuth the new authentication entity
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public AuthenticationEntity updateAuthenticationEntityByIdentifier(String identifier, AuthenticationEntity updatedAuth, PermissionContext ctx)
		throws HubPermissionException, HubRuntimeException {
		if (identifier == null)
			throw new HubServiceException("identifier cannot be null");
		if (updatedAuth == null)
			throw new HubServiceException("updatedAuth cannot be null");
		
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
		AuthenticationEntity authEntity = userDAO.getAuthEntityByIdentifier(identifier);
		if (authEntity == null)
			throw new UserNotFoundException("Could not get user", identifier);
		
		//The identifier cannot be changed
		if (!identifier.equals(updatedAuth.getIdentifier())) {
			throw new HubServiceException("Identifier cannot change.");
		}
		
		// Only type, email and full name (users only) and the hub admin flag are copied.
		// Everything else on updatedAuth is ignored.
		authEntity.setType(updatedAuth.getType());
		
		// Callers may not clear their own hub admin flag. This is only checked when the context
		// carries a token.
		if (ctx.getUserRoles() != null && identifier.equals(ctx.getUserRoles().getUserName())) {
			if(!updatedAuth.isHubAdmin()){
				throw new HubPermissionException(new LocalizableMessage("Cannot remove the hub admin role from yourself", new Object[]{identifier}));
			}
		}
		
		if (updatedAuth.isUser()) {
			User updatedUser = (User) updatedAuth;
			User user = (User) authEntity;
			user.setEmail(updatedUser.getEmail());
			user.setFullName(updatedUser.getFullName());
		}
		
		authEntity.getPermissions().setHubAdmin(updatedAuth.getPermissions().isHubAdmin());
		
		userDAO.update(authEntity);
		return authEntity;
	}
	
	/**
	 * Update the name and email address of the user with the given identifier
	 * 
	 * @param userName
	 * @param fullName
	 * @param email
	 * @param ctx 
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public void selfUpdateUser(String userName, String fullName, String email,
			PermissionContext ctx) throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.SELF_UPDATE_DETAILS);
		
		User user = userDAO.getUserByName(userName);
		if (user == null)
			throw new UserNotFoundException("Could not get user", userName);
		
		user.setFullName(fullName);
		user.setEmail(email);
		
		userDAO.update(user);
	}
	
	/**
	 * Reset the user's password and set the state and invalid login fields, broadcast a useropt notify if they are a web service api client. <br/>
	 * If passwordPlaintext is null, the password will be set to a new one chosen for the user. <br/>
	 * If passwordPlaintext is set, it will be used if it satisfies password policy requirements.
	 * 
	 * @param userName
	 * @param passwordPlaintext if this is null a random password is generated for the user
	 * @param forceChangePassword 
	 * @param ctx
	 * @return the password that was set
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public String resetUserPassword(String userName, String passwordPlaintext, boolean forceChangePassword, PermissionContext ctx) 
		throws PasswordPolicyViolationException, HubRuntimeException, HubPermissionException {

		permissionService.assertPermission(ctx, SecuredOperation.RESET_PASSWORD);
		AuthenticationEntity user = userDAO.getAuthEntityByIdentifier(userName);
		if (user == null) {
			throw new UserNotFoundException("Could not get user", userName);
		}
		populateUserRoles(user);
		
		// A forced change applies only to users, so it is rejected for API clients before anything
		// is written.
		if(!user.isUser() && forceChangePassword)
			throw new HubRuntimeException("Cannot force change password for an Integration User");

		// A supplied password goes through the full policy and history check. The status is only
		// reset to 0 when the entity is currently locked.
		if (passwordPlaintext != null) {			
			List<WebMessage> errors = changePassword(user, passwordPlaintext, forceChangePassword);
			
			if (!errors.isEmpty()) {
				throw new PasswordPolicyViolationException("Password does not meet the existing policies", errors);
			}

			if (user.isLocked()) {
				userDAO.changeUserStatus(user.getId(), AuthenticationEntity.STATUS_ENABLED);
			}
			
		} else {
			PasswordPolicy policy = configPropertyService._getPasswordPolicy();
			passwordPlaintext = getNewPassword(policy);
			// encode password
			String passwordEncoded = null;
			
			try {
				passwordEncoded = encoder.encodeToString(passwordPlaintext);
			} catch (HubEncodingException ex) {
				throw new HubRuntimeException("error encoding password");
			}
			if(passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED)
				throw new HubServiceException("Password is too long");
			
			passwordDAO.addUserPassword(user.getId(), passwordEncoded);
			userDAO.setChangePassword(user.getId(), AuthenticationEntity.CHANGE_PASSWORD);
			
			userDAO.changeUserStatus(user.getId(), AuthenticationEntity.STATUS_ENABLED);
			
			userDAO.setInvalidLogin(user.getId(), 0);
			
			// If it's a WS user then notify the client before returning the new password to the user
			if (user.getPermissions().hasRole("Web Service API")) {
				// broadcast useropt notification
				broadcastRuntimeUserNotify();
			}
		}
		
		return passwordPlaintext;
	}

	/**
	 * Generates and returns a new password
	 * 
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public String generateUserPassword(PermissionContext ctx) throws HubRuntimeException,
			HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.GENERATE_PASSWORD);
		
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		//this method tries up to 200 passwords in an effort to get one valid for the policy
		String passwordPlaintext = getNewValidPassword(policy);
		
		return passwordPlaintext;
	}

	/**
	 * Generates and returns a new password
	 * 
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public String generateLongUserPassword(PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.GENERATE_PASSWORD);
		
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		return getNewLongPassword(policy);
	}

	/**
	 * Does the user exist and have a password?
	 * 
	 * @param userName
	 * @return
	 */
	public boolean isPasswordCurrent(String userName) throws HubRuntimeException {
		// This answers nothing under external identity management: it throws instead of returning
		// false.
		checkNotExternallyManagedIdentity();
		
		AuthenticationEntity user = userDAO.getAuthEntityByIdentifier(userName);
		if (user == null)
			return false;
		AuthenticationPassword userPassword = passwordDAO.getPasswordByUserId(user.getId());
		return userPassword != null;
	}

	/**
	 * Change the status of an AuthenticationEntity (user or API client). Use this method to disable an API client to remove them 
	 * from the system.
	 * 
	 * @param identifier
	 * @param status
	 * @param ctx
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public void changeAuthenticationEntityStatus(String identifier,
			int status, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		
		// Enable and disable need CHANGE_USER_STATUS, delete needs DELETE_USER. Any other value is
		// rejected before the lookup.
		switch (status) {
		case AuthenticationEntity.STATUS_ENABLED: // enabled
		case AuthenticationEntity.STATUS_DISABLED: // disabled
			permissionService.assertPermission(ctx, SecuredOperation.CHANGE_USER_STATUS);
			break;
		case AuthenticationEntity.STATUS_DELETED: // deleted
			permissionService.assertPermission(ctx, SecuredOperation.DELETE_USER);
			break;
		default:
			throw new HubServiceException("status with id=" + status + " is not valid");
		}
		
		AuthenticationEntity auth = userDAO.getAuthEntityByIdentifier(identifier);
		populateUserRoles(auth);
		
		if (auth != null) {
			userDAO.changeUserStatus(auth.getId(), status);
			
			// if enabling the user reset their invalid logins count
			if (status == AuthenticationEntity.STATUS_ENABLED) {
				// Clearing the counter stops a re-enabled entity from being locked again on its
				// next failed attempt.
				userDAO.setInvalidLogin(auth.getId(), 0);
			}
			
			// If it's a WS user then notify the client 
			if (auth.getPermissions().hasRole("Web Service API")) {
				broadcastRuntimeUserNotify();
			}
			
			// Disabling or deleting also revokes the entity's security tokens, so existing tokens
			// stop working at once.
			if (status == AuthenticationEntity.STATUS_DISABLED || status == AuthenticationEntity.STATUS_DELETED) {
				ServiceLocator.getInstance().getSecurityTokenService().revokeTokenByIdentifier(auth.getIdentifier());
			}
		} else {
			throw new UserNotFoundException("User could not be found to be updated", identifier);
		}
	}

	/**
	 * Properly deletes auth entity (user or API client) from the system, preserving referential integrity through 
	 * the release of all objects belonging to the user.
	 * 
	 * @param identifier
	 * @param ctx
	 */
	public void deleteAuthenticationEntity(String identifier, PermissionContext ctx) 
			throws UserNotFoundException, HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.DELETE_USER);
		
		AuthenticationEntity auth = userDAO.getAuthEntityByIdentifier(identifier);
		if (auth != null) {
			
			// API clients tied to a data service cannot be deleted; the check runs before anything
			// is released or removed.
			if (auth instanceof ApiClient && ((ApiClient)auth).hasAssociatedDataService())
				throw new HubRuntimeException("API Client cannot be deleted while it associated with an active connection");
			
			// Objects held by the entity are released before the row is deleted so nothing is left
			// referring to it.
			projectDAO.releaseAllObjectsByUser(auth.getId());
			userDAO.deleteUsers(new Integer[]{auth.getId()});
			
			// If it's a WS user then notify the client 
			if (auth.getPermissions().hasRole("Web Service API")) {
				broadcastRuntimeUserNotify();
			}
			
			// Tokens are revoked after the delete so sessions for the removed identifier end.
			ServiceLocator.getInstance().getSecurityTokenService().revokeTokenByIdentifier(auth.getIdentifier());
		} else {
			throw new UserNotFoundException("User could not be found to be updated", identifier);
		}
		
	}

	/**
	 * Gets all valid users (not deleted) in the system, optionally disabled
	 * 
	 * @param includeDisabled
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public List<User> getUserAll(boolean includeDisabled, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		
		// Get a list of users only
		List<AuthenticationEntity> authEntities = userDAO.getAuthEntityAll(includeDisabled, true, false);
		
		// The list of roles in all collections
		WorkspaceUserRoles workspacePermissions = hubCollectionDAO.getWorkspaceUserRoles();
		
		List<User> users = new ArrayList<>(authEntities.size());
		for (AuthenticationEntity u : authEntities) {
			populateUserRoles(u, workspacePermissions);
			// The cast relies on the DAO flags (true, false) returning users only.
			users.add((User)u);
		}
		
		// return filtered list
		return permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, users);
	}

	/**
	 * Gets all valid auth entities (not deleted) in the system, optionally disabled and optionally not engaged.
	 * API Clients engaged with a data service are not included in the returned list if includeEngagement is false.
	 * 
	 * @param includeDisabled
	 * @param includeEngagement
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public List<AuthenticationEntity> getAuthEntitiesAll(boolean includeDisabled, boolean includeEngagement, PermissionContext ctx) 
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		
		// Get a list of users and API clients
		List<AuthenticationEntity> auths = userDAO.getAuthEntityAll(includeDisabled, true, true);
		
		// The list of roles in all collections
		WorkspaceUserRoles workspacePermissions = hubCollectionDAO.getWorkspaceUserRoles();
		
		if (includeEngagement) {
			for (AuthenticationEntity a : auths) {
				populateUserRoles(a, workspacePermissions);
			}
			
			// return filtered list
			return permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, auths);
			
		} else {
			// Exclude API Clients with an associated data service 
			
			List<AuthenticationEntity> unassociatedAuths = new ArrayList<>(auths.size());
			
			for (AuthenticationEntity a : auths) {
				// Engaged API clients are skipped before role population, so only entities that
				// are returned get roles.
				if (a instanceof ApiClient && ((ApiClient)a).hasAssociatedDataService()) continue;
				
				populateUserRoles(a, workspacePermissions);
				unassociatedAuths.add(a);
			}
			
			return permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, unassociatedAuths);
		}
	}

	/**
	 * Returns the number of logins since the given date
	 * 
	 * @param date
	 * @param ctx
	 * @return
	 * @throws HubRuntimeException
	 * @throws HubPermissionException
	 */
	public int getLoginsSince(Date date, PermissionContext ctx)
			throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.USERS_SUMMARY);
		
		return userDAO.getLoginsSince(date);
	}
	
	/**
	 * 
	 * @param userName user to change password for
	 * @param existingPassword existing password of user
	 * @param newPassword to check and save for user
	 * @param ctx security context
	 * @return whether the new password is valid or not
	 * @throws LoginFailedException 
	 * @throws HubRuntimeException 
	 */
	public List<WebMessage> selfChangePassword(String userName, String existingPassword, String newPassword, 
			PermissionContext ctx) throws LoginFailedException, HubRuntimeException {
		// Authentication runs first, so a wrong existing password fails here and counts as an
		// invalid login.
		User user = authenticateAndGetUser(userName, existingPassword);
		
		if (userName == null)
			throw new IllegalArgumentException("user name cannot be null");
		
		if (existingPassword == null)
			throw new IllegalArgumentException("existing password cannot be null");
		
		if (newPassword == null)
			throw new IllegalArgumentException("New password cannot be null");
		
		return changePassword(user, newPassword, false);
	}
	
	public List<WebMessage> changePassword(AuthenticationEntity user, String newPassword, boolean forceChangePassword) 
			throws HubRuntimeException {
		// The external identity check applies only to users; API client passwords can still be
		// changed under external management.
		if (user.isUser()) {
			checkNotExternallyManagedIdentity();
		}
		
		// Policy failures come back as messages, not exceptions. Nothing is stored unless the list
		// is empty.
		List<WebMessage> errors = checkPassword(user, newPassword, forceChangePassword);
		if (!errors.isEmpty()) {
			return errors;
		}
		
		// encode the password and initiate the change in passwordDao
		try {
			String passwordEncoded = encoder.encodeToString(newPassword);
			
			if(passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED) {
				errors.add(new WebMessage(new LocalizableMessage("Password is too long"), WebMessage.ERROR));
				return errors;
			}
			
			passwordDAO.addUserPassword(user.getId(), passwordEncoded);
			userDAO.setChangePassword(user.getId(), 
					forceChangePassword ? AuthenticationEntity.CHANGE_PASSWORD : 
					AuthenticationEntity.NO_CHANGE_PASSWORD);
			
			// If it's a WS user then notify the client 
			if (user.getPermissions().hasRole("Web Service API")) {
				broadcastRuntimeUserNotify();
			}
		} catch (Exception e) {
			errors.add(new WebMessage(new LocalizableMessage("Error encoding password"), WebMessage.ERROR));
			return errors;
		}
		
		return errors;
	}
	
	public List<WebMessage> checkPassword(String newPassword) throws HubRuntimeException {
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		PasswordPolicyChecker checker = new PasswordPolicyChecker(
				encoder, policy, Collections.<AuthenticationPassword>emptyList());
		return checker.checkPassword(newPassword);
	}
	
	public List<WebMessage> checkPassword(AuthenticationEntity user, String newPassword, boolean forceChangePassword) 
			throws HubRuntimeException {
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		// check against previous passwords
		List<AuthenticationPassword> previousPasswords;
		// A history size of 0 disables the repeat check; otherwise only that many previous
		// passwords are compared.
		if (policy.getPreviousPasswordsNoRepeat() > 0) {
			previousPasswords = passwordDAO.getAllPasswordsByUserId(user.getId(), 
					policy.getPreviousPasswordsNoRepeat());
		} else {
			previousPasswords = Collections.emptyList();
		}
		
		String fullName = (user instanceof User) ? 
				((User) user).getFullName() :
				null;
		
		PasswordPolicyChecker checker = new PasswordPolicyChecker(
				encoder, policy, previousPasswords);
		return checker.checkPassword(user.getIdentifier(), fullName, newPassword);
	}

	/**
	 * Check if the user password warning message should be displayed
	 * 
	 * @param userId
	 * @return days till expiry, or -1 if the warning should not be shown
	 * @throws HubRuntimeException
	 */
	public int warnPasswordExpire(Integer userId) throws HubRuntimeException {
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		AuthenticationPassword userPassword = passwordDAO.getPasswordByUserId(userId);
		
		// check password expiry
		if (policy.getPasswordExpireWarnDays() > 0 &&
				policy.getPasswordExpireIntervalDays() > 0) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(userPassword.getCreated());
			
			cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireIntervalDays());
			Date expiry = cal.getTime();
			
			// The calendar already holds the expiry, so this steps back to the start of the
			// warning window. Example: a 90 day interval and 10 warn days start warning on day 80.
			cal.add(Calendar.DAY_OF_YEAR, policy.getPasswordExpireWarnDays() * -1);
			Date warn = cal.getTime();
			
			Date now = Calendar.getInstance().getTime();
			
			if (now.after(warn)) {
				// show warning
				long diff = expiry.getTime() - now.getTime();
				// Whole days, truncated toward zero: 36 hours left gives 1.
				int diffDays = (int)(diff / (1000*60*60*24));
						
				return diffDays;
			}
		}
		
		return -1;
	}

	/**
	 * 
	 * @param newPassword
	 * @param ctx
	 * @return whether the new password is valid or not
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public List<WebMessage> updateAllUserPasswords(String newPassword, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException {
		checkNotExternallyManagedIdentity();
		
		if (newPassword == null)
			throw new IllegalArgumentException("New password cannot be null");
		
		permissionService.assertPermission(ctx, SecuredOperation.CHANGE_ALL_USER_PASSWORDS);
		
		try {
			String passwordEncoded = encoder.encodeToString(newPassword);
			
			// The encoded length is checked before the policy, so an over-long password is
			// reported as an exception even if the policy would also reject it.
			if(passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED )
				throw new HubServiceException("Encoded password is too long");
			
			//check password against the GSE password policy
			PasswordPolicyChecker checker = new PasswordPolicyChecker(
					encoder, GSE_PASSWORD_POLICY, null);
			List<WebMessage> errors = checker.checkPassword(newPassword);
			// One encoded value is written for every user and every change-password flag is
			// cleared, but only when the fixed policy reports no errors.
			if(errors.size() < 1){
				passwordDAO.addPasswordAllUsers(passwordEncoded);
				userDAO.setChangePasswordAllUsers(AuthenticationEntity.NO_CHANGE_PASSWORD);
				
				//Passwords have changed so broadcast to clients about stored password changes
				broadcastRuntimeUserNotify();
			}
			return errors;
			
		} catch (HubEncodingException | HubRuntimeException e) {
			throw new HubServiceException("Error udpating all user passwords", e);
		}
	}
	
	public List<WebMessage> updateGSESystemUserPassword(String newPassword, PermissionContext ctx)
			throws HubPermissionException, HubRuntimeException {
		if (newPassword == null)
			throw new IllegalArgumentException("New password cannot be null");
		
		permissionService.assertPermission(ctx, SecuredOperation.CHANGE_GSE_USER_PASSWORD);
		
		// check password
		try {
			String passwordEncoded = encoder.encodeToString(newPassword);
			
			if (passwordEncoded.length() > MAX_CHARACTERS_PASSWORD_ENCRYPTED)
				throw new HubServiceException("Encoded password is too long");
			
			//check password against Password policy for the GSE user
			PasswordPolicyChecker checker = new PasswordPolicyChecker(
					encoder, GSE_SYSUSER_PASSWORD_POLICY, null);
			List<WebMessage> errors = checker.checkPassword(newPassword);
			if(errors.size() < 1){
				// The stored value is a fresh encoding of the plaintext, not passwordEncoded, so
				// the length check above applies to a separate encoding.
				configDAO.insertStringProperty(GSE_AUTH_NAME, 
						encoder.encodeToString(newPassword), true);
				
				log.warn("gse user password updated");
			}
			return errors;
		} catch (HubEncodingException | HubRuntimeException e) {
			throw new HubServiceException("Error udpating all user passwords", e);
		}
	}
	
	/**
	 * Clear invalid logins and update the last_login timestamp
	 * 
	 * @param auth
	 */
	private void recordSuccessfulLogin(AuthenticationEntity auth) {
		try {
			// The counter is only written when it is non-zero, to skip a needless update. Storage
			// errors here are logged and never fail the login.
			if (auth.getInvalidLogins() > 0)
				userDAO.setInvalidLogin(auth.getId(), 0);
			
			userDAO.updateLoginTimestamp(auth.getId());
		} catch (HubStorageException e) {
			log.error("Error updating successful user login. Continuing...", e);
		}
	}
	
	/**
	 * Increment the invalid logins count and if it reaches the invalidLogin threshold then lock the user
	 * 
	 * @param user
	 * @return true if the user was locked
	 * @throws HubRuntimeException 
	 */
	private boolean recordInvalidLogin(UserAuth user) throws HubRuntimeException {
		PasswordPolicy policy = configPropertyService._getPasswordPolicy();
		
		boolean locked = false;
		
		// Only real, enabled entities can become locked. The counter below is still incremented
		// for everyone else.
		if (user.isRealUser() && user.isEnabled()) {
			// Locking happens on the failure that reaches the threshold, counting this attempt.
			// With a policy of 3 and 2 earlier failures, 3 <= 2 + 1, so this third failure locks
			// the user. A policy value of 0 never locks.
			if (policy.getInvalidLogins() > 0 && 
					policy.getInvalidLogins() <= user.getInvalidLogins() +1) {
				// if invalid logins = to or over the no. then lock the user
				locked = true;
			}
		}
		userDAO.incrementInvalidLogin(user.getUserId(), locked, !user.isRealUser());
		
		if (locked) {
			log.warn("User {} locked due to exceeding max invalid logins {}", 
					user.getUserId(), policy.getInvalidLogins());
			broadcastRuntimeUserNotify();
		}
		
		return locked;
	}


	
	public String normaliseUserName(String userName) {
		return User.normaliseUserName(userName);
	}
	
	public void validateUserName(String username) throws InputValidationException{
		User.validateUserName(username);
	}
	

	public void validateEmail(String email) throws InputValidationException{
		User.validateEmail(email);
	}
	
	public void validateFullName(String fullname) throws InputValidationException{
		User.validateFullName(fullname);
	}

	/**
	 * Ensure that if the user is an API client then they do not have any roles outside of the allowed client roles, and
	 * that if the user is not an API client and identity is externally managed, the user does not have Determinations API permissions.
	 * @param existingUser true if the user already exists
	 * @param apiClient true if the user is an API client
	 * @param hubAdminPermission true if the user is a hub admin
	 * @param collNames map of Role Groups name to Role short_name
	 * @throws InputValidationException if any permissions are inconsistent with an api/external user
	 * @throws HubServiceException 
	 */
	public void validatePermissions(boolean existingUser, boolean apiClient, boolean hubAdminPermission, Map<String, List<String>> collNames) throws InputValidationException, HubServiceException {
		if(apiClient){
			//if API client enforce its only permissions are the fixed limited set of client roles
			for (String collectionName : collNames.keySet()) {								
				int roleBits = Role.bitsForRoleSet(collNames.get(collectionName));
				
				// A collection given no roles (bits 0) is always allowed for an API client, so it
				// is skipped before the mask test.
				if (roleBits == 0)
					continue;
				
				// The role bits must be a subset of this mask: OR-ing them in changes nothing only
				// when no bit outside the mask is set. For example, 0x0a | 0x2a = 0x2a is
				// accepted, but 0x01 | 0x2a = 0x2b is rejected.
				final int clientPermissionMask = 0x2a;
				
				if ((roleBits | clientPermissionMask) != clientPermissionMask)
					throw new InputValidationException(new LocalizableMessage("Integration user has permissions in the collection {0} which are not allowed", new Object[]{collectionName}));
			}
		}
		else if (isExternallyManagedIdentity()) {
			//ensure external users don't have Determinations API permissions
			for(String collectionName : collNames.keySet() ){
				int roleBits = Role.bitsForRoleSet(collNames.get(collectionName));
				// Role 8 is the one the messages call Determinations API permission. Under
				// external identity management it is refused for any entity that is not an API
				// client.
				if(Role.roleBitsContainsRole(roleBits, 8)) {
					if(existingUser)
						throw new InputValidationException(new LocalizableMessage("Only Integration users can have Determinations API Permissions"));
					else
						throw new InputValidationException(new LocalizableMessage("Only Integration users can have Determinations API Permissions. You should remove Determinations API Permissions to Update this user"));
				}
			}
		}
	}

	/** 
	 * Generate a list of suitable collection names for the provided Studio operation, based on the user's permissions.
	 * @param opType operation the user wishing to execute
	 * @param ctx context of user 
	 * @return list of collection names
	 * @throws HubPermissionException 
	 * @throws HubRuntimeException 
	 */
	public Set<String> getCollectionsForNewObject(SecuredOperation opType, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException {
		AuthenticationToken token = ctx.getUserRoles();
		List<String> candidateCollectionNames;
		// The internal system check comes first, so the token is not dereferenced for the internal
		// context.
		if (ctx.isInternalSystemPermissionContext() || token.isAdmin()) {
			// All collections
			List<HubCollection> candidateHubCollections = hubCollectionDAO.getAllCollections(true);
			candidateCollectionNames = new ArrayList<String>(candidateHubCollections.size());
			for (HubCollection g : candidateHubCollections)
				candidateCollectionNames.add(g.getName());
		} else {
			// All Collections this user is a member of 
			candidateCollectionNames = token.getHubCollections();
		}

		// filter this list for the operation
		Set<String> collectionNames = permissionService.filterHubCollectionsForUser(ctx, opType, candidateCollectionNames);
		
		return collectionNames;
	}
	
	public void authenticationGSESysUser(String gseUser, String password) 
			throws LoginFailedException, HubRuntimeException {
		// Only the fixed name is accepted; the password is not checked for any other name.
		if (!GSE_AUTH_NAME.equals(gseUser)) {
			throw new LoginFailedException("gse user did not match");
		}
		
		Property authProp = configDAO.getProperty(GSE_AUTH_NAME, false);
		// A missing, null or empty stored value refuses every login rather than matching an empty
		// password.
		if (authProp == null || authProp.isValueNull() || authProp.getStringValue().length() <= 0) {
			log.error(GSE_AUTH_NAME + " property was missing or empty");
			throw new LoginFailedException();
		}
		
		try {
			if (!encoder.compare(authProp.getStringValue(), password)) {
				throw new LoginFailedException(GSE_AUTH_NAME + " password did not match");
			}
		} catch (HubEncodingException | HubIncorrectKeyEncodingException e) {
			throw new HubRuntimeException("error encoding " + GSE_AUTH_NAME, e);
		}
	}
	
	private void checkNotExternallyManagedIdentity() throws HubRuntimeException {
		if (isExternallyManagedIdentity())
			throw new HubRuntimeException("User identity is being externally managed");
	}
	
	private boolean isExternallyManagedIdentity() throws HubServiceException {
		try{
			Property p = configDAO.getProperty("externally_managed_identity", false);
			// A missing property or a value of 0 or less means identity is managed locally.
			return p != null && p.getIntegerValue() > 0 ;
		} catch (HubStorageException ex){
			throw new HubServiceException("Error checking the externally managed status of the runtime", ex);
		}
	}

	/**
	 * Get an API client by their api client id
	 * 
	 * @param id
	 * @return
	 * @throws UserNotFoundException
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public ApiClient getApiClientById(int id) throws UserNotFoundException,
			HubPermissionException, HubRuntimeException {
		ApiClient client = userDAO.getClientById(id);
		populateUserRoles(client);
		return client;
	}

	/**
	 * Get an API client by their identifier (api client 'name')
	 * 
	 * @param identifier
	 * @return
	 * @throws UserNotFoundException
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public ApiClient getApiClientByIdentifier(String identifier) throws UserNotFoundException,
			HubPermissionException, HubRuntimeException {
		ApiClient client = userDAO.getClientByIdentifier(identifier);
		populateUserRoles(client);
		return client;
	}
	
	/**
	 * Returns all API clients without an associated data service. Disabled clients can be optionally included.
	 * 
	 * @param includeDisabled
	 * @param ctx
	 * @return
	 * @throws HubPermissionException
	 * @throws HubRuntimeException
	 */
	public List<ApiClient> getApiClientAll(boolean includeDisabled, PermissionContext ctx) 
			throws HubPermissionException, HubRuntimeException {
		permissionService.assertPermission(ctx, SecuredOperation.LIST_USERS);
		
		// Get a list of API clients only
		List<AuthenticationEntity> auths = userDAO.getAuthEntityAll(includeDisabled, false, true);
		
		// The list of roles in all collections
		WorkspaceUserRoles workspacePermissions = hubCollectionDAO.getWorkspaceUserRoles();
		
		List<ApiClient> clients = new ArrayList<>(auths.size());
		for (AuthenticationEntity c : auths) {

			// exclude API Clients with an active data service 
			if (((ApiClient)c).hasAssociatedDataService()) continue;
						
			populateUserRoles(c, workspacePermissions);
			// The cast relies on the DAO flags (false, true) returning API clients only.
			clients.add((ApiClient)c);
		}
		
		return permissionService.filterByPermission(ctx, SecuredOperation.LIST_USERS, clients);
	}
	
	/**
	 * No policy check is done on the result; callers that need a valid password use
	 * getNewValidPassword.
	 */
	private static String getNewPassword(PasswordPolicy policy) {
		PasswordGenerator pwg = new PasswordGenerator(policy);
		return pwg.generate();
	}
	
	private static String getNewLongPassword(PasswordPolicy policy) {
		PasswordGenerator pwg = new PasswordGenerator(policy);
		return pwg.generateLong();
	}
	
	/**
	 * This method tries 200 times to get a password valid according to the policy, if after these tries a 
	 * valid password was not generated the password that is returned may or may not be valid
	 * @param policy
	 * @return
	 */
	private static String getNewValidPassword(PasswordPolicy policy) {
		PasswordGenerator pwg = new PasswordGenerator(policy);
		PasswordPolicyChecker checker = new PasswordPolicyChecker(null, policy, null);
		String candidate = null;
		// Each attempt runs the policy checker with no encoder and no history, so only the policy
		// rules themselves are tested.
		for(int idx = 0; idx < 200; idx++) {
			candidate = pwg.generateValidPassword();
			if(checker.checkPassword(candidate).size() == 0)
				return candidate;
		}
		return candidate;
	}
	
	private static boolean validateGeneratedPassword(String passwordPlaintext, PasswordPolicy policy) {
		PasswordGenerator pwg = new PasswordGenerator(policy);
		return pwg.validate(passwordPlaintext);
	}
	
	/**
	 * Broadcast a notify the useropt message to the clients
	 */
	private void broadcastRuntimeUserNotify() {
		// The memcached notification is awaited so it completes before the caller continues. A
		// failure is only logged, and the runtime push below always runs, even when memcached is
		// disabled.
		if (memcachedDAO.isEnabled()) {
			Future<Boolean> b = memcachedDAO.sendRuntimeUserChangeMessageAsync();
			try{
				b.get();
			} catch (Exception e){
				log.error("Unable to notify clients of property updates using memcached",e);
			}				
		}
		runtimeConfigurationService.pushUpdatedUsers();
	}

	/**
	 * Populate the in memory user with the full set of roles for every collection the user is a member of.
	 * 
	 * @throws HubStorageException
	 */
	private void populateUserRoles(AuthenticationEntity user, WorkspaceUserRoles workspacePermissions) throws HubStorageException {
		if (user == null) {
			return;
		}
		
		for (Map.Entry<String, Integer> workspaceEntry : workspacePermissions.getWorkspaces().entrySet()) {
			// The workspace id for this workspace
			int workspaceId = workspaceEntry.getValue();

			// Use the bits function to convert to a single int, which is synchronised with the db serialised format
			int roleBits = Role.bitsForRoleSet(workspacePermissions.getRolesForWorkspaceUser(workspaceId, user.getIdentifier()));

			// Only record a collection for the user if they actually have roles in it
			if (roleBits != 0)
				user.getPermissions().setCollectionRoles(workspaceEntry.getKey(), roleBits);
		}
	}

	/**
	 * Populate the in memory user with the full set of roles for every collection the user is a member of.
	 * 
	 * @throws HubStorageException
	 */
	private void populateUserRoles(AuthenticationEntity user) throws HubStorageException {
		if (user == null) {
			return;
		}
		// Get a map of workspace, and a map of usernames and the roles they have in every workspace they are a member of
		WorkspaceUserRoles workspacePermissions = hubCollectionDAO.getWorkspaceUserRolesByUserId(user.getId());
		populateUserRoles(user, workspacePermissions);
	}
	
	/**
	 * Gets a User in order to log a session in. Updates last login timestamp if the user is enabled or throws an exception. 
	 * 
	 * @param identifier
	 * @return User the user corresponding to the supplied identifier
	 * @throws LoginFailedException
	 * @throws HubRuntimeException
	 */
	public User getUserAndRecordLogin(String identifier) throws LoginFailedException, HubRuntimeException {
		User user = userDAO.getUserByName(identifier);
		if (user != null) {
			// The disabled check uses only the enabled flag; locks and password expiry are not
			// checked on this path.
			if (user.isEnabled()) {
				populateUserRoles(user);
				recordSuccessfulLogin(user);
				return user;
			} else {
				throw new LoginFailedException("User is disabled");
			}
		} else {
			throw new LoginFailedException("user not found for identifier " + identifier);
		}
	}
	
	/**
	 * Gets an AuthenticationEntity in order to log a session in. Updates last login timestamp if the entity is enabled or throws an exception. 
	 * 
	 * @param identifier
	 * @return AuthenticationEntity the entity corresponding to the supplied identifier
	 * @throws LoginFailedException
	 * @throws HubRuntimeException
	 */
	public AuthenticationEntity getAuthEntityAndRecordLogin(String identifier) throws LoginFailedException, HubRuntimeException {
		AuthenticationEntity auth = userDAO.getAuthEntityByIdentifier(identifier);
		if (auth != null) {
			// Like getUserAndRecordLogin, this skips lock and password checks and refuses only
			// disabled or unknown entities.
			if (auth.isEnabled()) {
				populateUserRoles(auth);
				recordSuccessfulLogin(auth);
				return auth;
			} else {
				throw new LoginFailedException("User is disabled");
			}
		} else {
			throw new LoginFailedException("User not found for identifier: " + identifier);
		}
	}
	
	/**
	 * Disables users in the db, except for user with given id
	 * 
	 * @param exclude
	 * @param ctx
	 * @throws HubRuntimeException 
	 * @throws HubPermissionException 
	 */
	public void disableAllUsersExcept(int exclude, PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
		try {
			// The excluded id is kept out of the bulk status change so the caller is not disabled
			// along with everyone else.
			userDAO.changeAllUserStatus(AuthenticationEntity.STATUS_DISABLED, AuthenticationEntity.AUTH_TYPE_USER, new Integer(exclude));
		} catch (HubStorageException e) {
			throw new HubRuntimeException("Error disabling users", e);
		}
	}

	/**
	 * Disables all API client users in the db
	 * 
	 * @param ctx
	 * @throws HubRuntimeException 
	 */
	public void disableAllExternalAPIClients(PermissionContext ctx) throws HubRuntimeException, HubPermissionException {
		permissionService.assertPermission(ctx, SecuredOperation.EDIT_USER);
		try {
			userDAO.changeAllUserStatus(AuthenticationEntity.STATUS_DISABLED, AuthenticationEntity.AUTH_TYPE_CLIENT, null);
		} catch (HubStorageException e) {
			throw new HubRuntimeException("Error disabling API Clients", e);
		}
	}
}
