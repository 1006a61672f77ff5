package com.oracle.determinations.hub.model;

import com.oracle.determinations.hub.exception.InputValidationException;
import com.oracle.determinations.hub.web.action.validation.ValidationUtils;
import com.oracle.determinations.util.localization.LocalizableMessage;
import com.oracle.determinations.util.text.StringUtils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * User is a JavaBean style class for representing a hub user, with some
 * convenience methods for validation.
 */
public final class User implements AuthenticationEntity
{
    /**
     * Limits are inclusive: user names may be 2 to 256 characters; full names and emails up to
     * 255.
     */
    static final int MAX_CHARACTERS_USERNAME = 256;
    static final int MIN_CHARACTERS_USERNAME = 2;
    static final int MAX_CHARACTERS_FULLNAME = 255;
    static final int MAX_CHARACTERS_EMAIL = 255;

    private int id;
    private String userName;
    private String fullName;
    private String email;
    private int status;
    private int invalidLogins;
    private java.util.Date lastLogin;
    private int userType;
    private java.util.Date lockTimestamp;

    /**
     * Never null. The hub-admin flag is stored in this object, not on User.
     */
    private HubPermissions permissions = new HubPermissions();

    /**
     * this flag indicates whether the current password used by the user is to
     * be expired (i.e. reset)
     */
    private boolean resetPassword;

    /**
     * this flag indicates whether the user is to be forced to change their
     * current password after logging in.
     */
    private boolean forceChangePassword;

    /*
     * getter and setter methods for class properties
     */

    @Override
    public int getInvalidLogins()
    {
        return invalidLogins;
    }

    @Override
    public void setInvalidLogins(int invalidLogins)
    {
        this.invalidLogins = invalidLogins;
    }

    /**
     * Status codes: 0 is enabled, 1 is disabled, 3 is locked. Any other value makes all three
     * checks false.
     */
    @Override
    public boolean isEnabled()
    {
        return status == STATUS_ENABLED;
    }

    public boolean isDisabled()
    {
        return status == STATUS_DISABLED;
    }

    @Override
    public boolean isLocked()
    {
        return status == STATUS_LOCKED; // status 3 means locked
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public void setStatus(int status)
    {
        this.status = status;
    }

    public String getFullName()
    {
        return fullName;
    }

    /**
     * True for an empty string too; only null counts as absent.
     */
    public boolean hasFullName()
    {
        return fullName != null;
    }

    public void setFullName(String fullName)
    {
        this.fullName = fullName;
    }

    public String getEmail()
    {
        return email;
    }

    public boolean hasEmail()
    {
        return email != null;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public void setId(int id)
    {
        this.id = id;
    }

    /**
     * The identifier is just the user name under another name, so setting one sets the other.
     */
    @Override
    public String getIdentifier()
    {
        return getUserName();
    }

    @Override
    public void setIdentifier(String identifier)
    {
        setUserName(identifier);
    }

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * @return Whether this user is an API client. If the userType is anything
     *         other than interactive user (0), then the user is an API client.
     */
    public boolean isApiClient()
    {
        // Any non-zero user type counts as an API client, not only specific values.
        return userType != AUTH_TYPE_USER;
    }

    @Override
    public int getType()
    {
        return userType;
    }

    @Override
    public void setType(int userType)
    {
        this.userType = userType;
    }

    @Override
    public boolean isHubAdmin()
    {
        return permissions.isHubAdmin();
    }

    @Override
    public void setHubAdmin(boolean hubAdmin)
    {
        this.permissions.setHubAdmin(hubAdmin);
    }

    @Override
    public HubPermissions getPermissions()
    {
        return permissions;
    }
    
    public boolean isResetPassword()
    {
        return resetPassword;
    }

    /**
     * Setting true also sets forceChangePassword. Setting false leaves it unchanged, and a later
     * setForceChangePassword(false) can clear it while resetPassword stays true.
     */
    public void setResetPassword(boolean resetPassword)
    {
        this.resetPassword = resetPassword;

        // Resetting the password also forces a password change
        if (resetPassword)
        {
            this.forceChangePassword = true;
        }
    }

    public boolean isForceChangePassword()
    {
        return forceChangePassword;
    }

    public void setForceChangePassword(boolean forceChangePassword)
    {
        this.forceChangePassword = forceChangePassword;
    }

    @Override
    public void setLastLogin(java.util.Date lastLogin)
    {
        this.lastLogin = lastLogin;
    }

    @Override
    public java.util.Date getLastLogin()
    {
        return lastLogin;
    }

    @Override
    public void setLastLocked(java.util.Date lockTimestamp)
    {
        this.lockTimestamp = lockTimestamp;
    }

    @Override
    public java.util.Date getLastLocked()
    {
        return lockTimestamp;
    }

    /**
     * Returns the user's properties as text.
     */
    @Override
    public String toString()
    {
        // userType and lockTimestamp are not included in this text.
        StringBuilder sb = new StringBuilder("User { ");
        sb.append("id = ").append(id)
        .append(", userName = '").append(userName)
        .append("', fullName = '").append(fullName)
        .append("', email = '").append(email)
        .append("', status = ").append(status)
        .append(", invalidLogins = ").append(invalidLogins)
        .append(", lastLogin = ").append(lastLogin)
        .append(", permissions = ").append(permissions)
        .append(", resetPassword = ").append(resetPassword)
        .append(", forceChangePassword = ").append(forceChangePassword)
        .append(" }");
        return sb.toString();
    }

    @Override
    public boolean isUser()
    {
        return true;
    }

    @Override
    public Set<String> getCollectionNames()
    {
        return permissions.getCollectionsSet();
    }
    
    /**
     * Checks whether the username is valid - i.e. within length limits and composed of valid chars.
     * 
     * @param username - The username to be validated.
     * 
     * @throws InputValidationException - if the user name is invalid
     */
    public static void validateUserName(final String username) throws InputValidationException
    {

        if (username == null)
        {
            throw new InputValidationException(new LocalizableMessage("User name cannot be null", "username", username),
                    "parameter", "value");
        }

        // Whitespace is rejected before the length checks, so a short name containing a space
        // reports the whitespace message. By default, \s matches only ASCII whitespace.
        boolean containsWhiteSpace = Pattern.compile("\\s").matcher(username).find();

        if (containsWhiteSpace)
        {
            throw new InputValidationException(new LocalizableMessage("User name must not contain any whitespace characters"));
        }

        // String.length() counts UTF-16 units, so a character outside the Basic Multilingual Plane
        // counts as 2 toward the limits.
        final int len = username.length();

        if (len > MAX_CHARACTERS_USERNAME)
        {
            throw new InputValidationException(new LocalizableMessage("User name cannot be longer than {2} characters", "username", username,
                    Integer.valueOf(MAX_CHARACTERS_USERNAME)), "parameter", "value", "length");
        }
        else if (len < MIN_CHARACTERS_USERNAME)
        {
            throw new InputValidationException(new LocalizableMessage("User name must be greater than {2} characters", "username", username,
                    Integer.valueOf(MIN_CHARACTERS_USERNAME)), "parameter", "value", "length");
        }

        if (ValidationUtils.identifierContainsNonPrintableChars(username))
        {
            throw new InputValidationException(new LocalizableMessage("User name must not contain any non-printable characters"));
        }

        if (ValidationUtils.identifierContainsForbiddenChars(username))
        {
            throw new InputValidationException(new LocalizableMessage("Username ''{0}'' contains one or more of the following forbidden characters: {1}",
                    username, StringUtils.join(ValidationUtils.IDENTIFIER_FORBIDDEN_CHARS, " ")));
        }
    }

    /**
     * Validates that a provided email is valid. A null email is accepted.
     * 
     * @param email - The email to be validated
     * 
     * @throws InputValidationException - If the email length is beyond limit
     */
    public static void validateEmail(final String email) throws InputValidationException
    {

        if (email == null)
        {
            return;
        }

        if (email.length() > MAX_CHARACTERS_EMAIL)
        {
            // The limit appears in the message as the literal "255" and has to be kept equal to
            // MAX_CHARACTERS_EMAIL by hand.
            throw new InputValidationException(new LocalizableMessage("Cannot be longer than {0} characters", "255"),
                    "email");
        }
    }

    /**
     * Validates that the provided full name is valid. A null full name is accepted.
     * 
     * @param fullname - The full name to be validated
     * 
     * @throws InputValidationException - If the full name length is beyond limit
     */
    public static void validateFullName(final String fullname) throws InputValidationException
    {

        if (fullname == null)
        {
            return;
        }

        if (fullname.length() > MAX_CHARACTERS_FULLNAME)
        {
            // The literal "255" must match MAX_CHARACTERS_FULLNAME.
            throw new InputValidationException(new LocalizableMessage("Cannot be longer than {0} characters",
                    "255"), "fullname");
        }
    }
    
    /**
     * Convert a provided username to its normalised format. (i.e. lowercase)
     * 
     * @param userName - The username to be normalised
     * 
     * @return Normalised username
     */
    public static String normaliseUserName(final String userName) {
        
        // toLowerCase() uses the JVM default locale, so the same name can normalise differently
        // under different locales. A null name throws NullPointerException.
        return userName.toLowerCase();
    }
        
}
