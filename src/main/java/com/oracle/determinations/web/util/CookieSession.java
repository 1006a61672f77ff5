/*
 * Marks a session whose attributes are stored in cookies and flushed on demand.
 */
package com.oracle.determinations.web.util;

public interface CookieSession {

    void writeAttributesToCookie();

}
