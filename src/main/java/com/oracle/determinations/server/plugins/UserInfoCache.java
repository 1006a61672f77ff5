package com.oracle.determinations.server.plugins;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logins HubDSSecurityProvider has checked with the hub, found by access token or by
 * identifier; emptied whenever the hub's users or the web service API setting change.
 */
public class UserInfoCache {

    private final Map<String, UserInfo> byToken = new ConcurrentHashMap<>();
    private final Map<String, UserInfo> byIdentifier = new ConcurrentHashMap<>();

    public UserInfo getByToken(String token) {
        return byToken.get(token);
    }

    public UserInfo getByIdentifier(String identifier) {
        return byIdentifier.get(identifier);
    }

    public void addInfo(UserInfo info) {
        if (info.getToken() != null) {
            byToken.put(info.getToken(), info);
        } else {
            byIdentifier.put(info.getIdentifier(), info);
        }
    }

    public void clear() {
        byToken.clear();
        byIdentifier.clear();
    }
}
