/*
 * Produces HTTP Basic credentials. asToken joins the user name and password with a colon (for
 * example, u and p give u:p) and base64-encodes the UTF-8 bytes of the result. asHttpHeader puts
 * Basic and a space in front of that token, and toString returns the same token. The token is
 * recomputed from the two stored strings on every call; MessageFormat renders a null one as the
 * text null.
 */
package com.oracle.determinations.web.restclient.authorization;

import com.oracle.determinations.util.Base64;
import com.oracle.determinations.web.restclient.RESTClientAuthorization;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

public class RESTBasicAuthorization implements RESTClientAuthorization {
    private static final String TOKEN_TEMPLATE = "{0}:{1}";
    private static final String HEADER_TEMPLATE = "Basic {0}";

    private final String userName;
    private final String password;

    public RESTBasicAuthorization(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    public String asToken() {
        String unencoded = MessageFormat.format(TOKEN_TEMPLATE, userName, password);
        return Base64.encodeToString(unencoded.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String asHttpHeader() {
        return MessageFormat.format(HEADER_TEMPLATE, asToken());
    }

    @Override
    public String toString() {
        return asToken();
    }
}
