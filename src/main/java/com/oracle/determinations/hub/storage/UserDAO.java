/*
 * Persistence operations for login accounts: users, API clients and the more general
 * AuthenticationEntity. They cover creation, lookup by id, name or identifier, single and bulk
 * changes of status and type, and deletion. Login bookkeeping is also handled here: timestamps,
 * invalid-login tracking, forced password changes and clearing stored email.
 */
package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.ApiClient;
import com.oracle.determinations.hub.model.AuthenticationEntity;
import com.oracle.determinations.hub.model.User;
import com.oracle.determinations.hub.model.UserAuth;

import java.util.Date;
import java.util.List;

public interface UserDAO {

    int create(AuthenticationEntity authEntity) throws HubStorageException;

    User getUserById(int user_id) throws HubStorageException;

    ApiClient getClientById(int user_id) throws HubStorageException;

    AuthenticationEntity getAuthEntityById(int user_id) throws HubStorageException;

    void update(AuthenticationEntity authEntity) throws HubStorageException;

    User getUserByName(String username) throws HubStorageException;

    List<User> getAdminUsers() throws HubStorageException;

    void changeUserStatus(int user_id, int status) throws HubStorageException;

    /**
     * Bulk form of changeUserStatus, applying one status to every id in the array.
     */
    void changeUserStatus(Integer[] users, int status) throws HubStorageException;

    void changeUserType(Integer id, int type) throws HubStorageException;

    /**
     * Change the status of every login of the given user type, except the excluded one
     */
    int changeAllUserStatus(int status, int userType, Integer excludeUser) throws HubStorageException;

    /**
     * Deletes every account whose id is in the array.
     */
    void deleteUsers(Integer[] users) throws HubStorageException;

    void updateLoginTimestamp(int user_id) throws HubStorageException;

    /**
     * Returns a count of logins since the given date.
     */
    int getLoginsSince(Date date) throws HubStorageException;

    void setChangePassword(int user_id, int flag) throws HubStorageException;

    /**
     * The two flags choose whether this invalid login also changes the account status and sets the
     * change-password flag.
     */
    void incrementInvalidLogin(int user_id, boolean change_status, boolean change_password) throws HubStorageException;

    void setInvalidLogin(int user_id, int status) throws HubStorageException;

    void clearAllUserEmail() throws HubStorageException;

    /**
     * Login lookup by name; separate variants exist for users, for API clients and for
     * authentication entities in general.
     */
    UserAuth getUserForLogin(String username) throws HubStorageException;

    UserAuth getClientForLogin(String username) throws HubStorageException;

    UserAuth getAuthForLogin(String username) throws HubStorageException;

    /**
     * Sets the change-password flag on all users at once, whereas setChangePassword does it for
     * one.
     */
    void setChangePasswordAllUsers(int flag) throws HubStorageException;

    ApiClient getClientByIdentifier(String identifier) throws HubStorageException;

    AuthenticationEntity getAuthEntityByIdentifier(String identifier) throws HubStorageException;

    ApiClient getApiClientByIdentifier(String identifier) throws HubStorageException;

    /**
     * Lists authentication entities filtered by LDAP, API-user and X.509 flags.
     */
    List<AuthenticationEntity> getAuthEntityAll(boolean hasLdap, boolean isApiUser, boolean hasX509) throws HubStorageException;

}
