package com.oracle.determinations.hub.model;

import com.oracle.determinations.util.json.JSONObject;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

/** Token and expiry pair exposed to the context as the oauth_token property **/
public class OAuthTokenSessionWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The token value */
    public final String token;
    /** Expiry  - may be null */
    public final Date expiry;

    /**
     * Constructs the object from a json representation
     * @param json the object json
     */
    public OAuthTokenSessionWrapper(JSONObject json) {
        token = json.getString("token");
        // The expiry is stored in JSON as epoch milliseconds, matching toJson. When the key is
        // absent, the token never expires.
        expiry = json.has("expiry") ? new Date(json.getLong("expiry")) : null;
    }

    /**
     *
     * @param token the token value, not null
     * @param expiry possibly null
     */
    public OAuthTokenSessionWrapper(String token, Date expiry) {
        // This check runs only with assertions enabled. Otherwise a null token is accepted.
        assert token != null;
        this.token = token;
        this.expiry = expiry;
    }

    /**
     * @return true if expiry is specified and passed
     */
    public boolean isExpired() {
        if (expiry != null) {
            // Strictly after, so at the exact expiry instant the token still counts as valid.
            return Calendar.getInstance().getTime().after(expiry);
        }
        return false;
    }

    /**
     * @return json representation for storing into a context
     */
    public JSONObject toJson() {
        // Round-trips with the JSON constructor. For example, an expiry of 1000 ms produces
        // {"token": ..., "expiry": 1000}, and a null expiry omits the key.
        JSONObject json = new JSONObject().put("token", token);
        if (expiry != null) {
            json.put("expiry", expiry.getTime());
        }
        return json;
    }
}
