package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.InterviewSerialisationException;
import com.oracle.determinations.util.configuration.RuntimeConfigurationProperties;
import com.oracle.determinations.util.plugins.PluginRegistry;

import java.io.Serializable;

/**
 * This class holds all the information to load up any {@link InterviewSession} as is stored in the session using serialisation.
 * Class can be used for serialising or de-serialising interview sessions.
 */
public final class SerialInterviewSession implements Serializable {

	/**
	 * UID for serialisation
	 */
	private static final long serialVersionUID = 6965095548952966639L;

    /**
     * @serial the locale of the session
     */
    private String locale;
    
    /**
     * @serial the user data of the session.
     */
    private InterviewUserData userData;
	
	/**
	 * Constructs a new serializable instance of the given interview session.
	 * @param session The session to serialize.
	 * @throws InterviewSerialisationException - If the session could not be serialized due to an active transaction.
	 */
	public SerialInterviewSession(InterviewSession session) {
        // Only sessions with no transaction in progress can be captured, because uncommitted data
        // would be lost or half-applied on restore.
        if(session.hasActiveTransaction()) {
        	throw new InterviewSerialisationException("Can not serialise Interview Session with currently active transaction.");
        }
        this.locale = session.getLocale();
        // Only the locale and a cloned copy of the user data are stored. The rulebase, plugins,
        // properties and query handler are not serialized and must be supplied again to create().
        this.userData = InterviewUserData.cloneData(session);
    }
	
	public InterviewSession create(PluginRegistry plugins, RuntimeConfigurationProperties props, InterviewRulebase iRulebase, ExternalEntityHandler queryHandler) {
    	// The given rulebase must be compatible with the stored user data. Nothing here checks
    	// that.
    	return new InterviewSession(iRulebase, this.locale, plugins, props, this.userData, queryHandler);
    }
}
