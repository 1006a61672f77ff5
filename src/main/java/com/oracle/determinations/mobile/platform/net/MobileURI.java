/*
 * Builds an interview URI for the "investigate" action from a session's rulebase name and locale,
 * with the goal and an optional screen as path parts, or parses an existing path.
 */
package com.oracle.determinations.mobile.platform.net;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.web.v2_0.util.URI;

public class MobileURI extends URI {
    private static final String ACTION_INVESTIGATE = "investigate";

    public MobileURI (InterviewSession is, String goal, String screen) {
        // A null screen leaves the goal as the only path part.
        super(ACTION_INVESTIGATE, is.getRulebase().getName(), is.getLocale(), screen != null?
                new String [] {goal, screen} : new String [] {goal});
    }

    public MobileURI (String uriPath) {
        super(uriPath);
    }
}
