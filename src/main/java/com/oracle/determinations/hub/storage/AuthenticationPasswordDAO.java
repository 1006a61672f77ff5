package com.oracle.determinations.hub.storage;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.AuthenticationPassword;

import java.util.List;

/**
 * The passwords users hold and have held (AUTHENTICATION_PWD); status 1 marks the current one.
 */
public interface AuthenticationPasswordDAO {

    /** Makes the encoded password the user's current password; the old one is kept as history. */
    void addUserPassword(int userId, String passwordEncoded) throws HubStorageException;

    /** Gives every user of the hub the same new current password. */
    void addPasswordAllUsers(String passwordEncoded) throws HubStorageException;

    /** The user's current password, or null. */
    AuthenticationPassword getPasswordByUserId(int userId) throws HubStorageException;

    /** The user's latest passwords, newest first, at most count of them. */
    List<AuthenticationPassword> getAllPasswordsByUserId(int userId, int count) throws HubStorageException;
}
