package com.oracle.determinations.web.siebel;

/**
 * Identifies a stored session. The full form is sessionID,userID,businessObjectID,configID; the
 * simple form is the session id alone.
 */
public final class SiebelCase
{

    // sessionID,userID,businessObjectID,configID
    private String sessionID = null;
    private String userID = null;
    private String businessObjectID = null;
    private String configID = null;

    public static final String DELIMITER = ","; //$NON-NLS-1$

    /**
     * Constructor takes the case string and sets the member variables
     * 
     * @param caseID
     *            The string format is sessionID,userID,businessObjectID,configID.
     */
    public SiebelCase(String caseID) {
        // A null or empty string leaves every field null.
        if (caseID == null || caseID.equals("")) { //$NON-NLS-1$
            // do nothing
        } else {
            // Exactly four fields are read as the full form. An empty field becomes null, matching
            // toCaseID, which writes null as empty: "S1,,B7,C2" gives a null userID. Any other
            // field count keeps the whole string as the session id.
            String[] tokens = caseID.split(DELIMITER, -1);
            if (tokens.length == 4) {
                for (int i = 0; i < 4; i++) {
                    String currToken = tokens[i].equals("") ? null : tokens[i]; //$NON-NLS-1$
                    switch (i) {
                    case 0:
                        this.sessionID = currToken;
                        break;
                    case 1:
                        this.userID = currToken;
                        break;
                    case 2:
                        this.businessObjectID = currToken;
                        break;
                    case 3:
                        this.configID = currToken;
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // simple case id, the session id just came without any
                // additional info
                this.sessionID = caseID;
            }
        }
    }

    public SiebelCase() {
    }

    /**
     * Return the formatted string of the object's properties.
     */
    public String toCaseID() {
        // The output always has three delimiters, even when every field is null: an empty case
        // gives ",,,".
        StringBuffer buffer = new StringBuffer();
        if (this.sessionID != null) {
            buffer.append(this.sessionID);
        }
        buffer.append(DELIMITER);
        if (this.userID != null) {
            buffer.append(this.userID);
        }
        buffer.append(DELIMITER);
        if (this.businessObjectID != null) {
            buffer.append(this.businessObjectID);
        }
        buffer.append(DELIMITER);
        if (this.configID != null) {
            buffer.append(this.configID);
        }

        return buffer.toString();
    }

    @Override
    public String toString() {
        return this.toCaseID();
    }

    /**
     * @return Returns the configID.
     */
    public String getConfigID() {
        return configID;
    }

    /**
     * @param configID
     *            The configID to set.
     */
    public void setConfigID(String configID) {
        this.configID = configID;
    }

    /**
     * @return Returns the sessionID.
     */
    public String getSessionID() {
        return sessionID;
    }

    /**
     * @param sessionID
     *            The sessionID to set.
     */
    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    /**
     * @return Returns the userID.
     */
    public String getUserID() {
        return userID;
    }

    /**
     * @param userID
     *            The userID to set.
     */
    public void setUserID(String userID) {
        this.userID = userID;
    }

    /**
     * @return Returns the businessObjectID.
     */
    public String getBusinessObjectID() {
        return businessObjectID;
    }

    /**
     * @param businessObjectID
     *            The businessObjectID to set.
     */
    public void setBusinessObjectID(String businessObjectID) {
        this.businessObjectID = businessObjectID;
    }

    /**
     * Drops the user, business object and config ids. Returns null when no session id is set.
     */
    public String toSimpleCaseID() {
        return this.sessionID;
    }

}
