package com.oracle.determinations.interview.engine.plugins;

import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.util.plugins.RegisterArgs;

/**
 * Simple wrapper class for just the InterviewEngine
 */

public final class InterviewEngineRegisterArgs implements RegisterArgs {

    /**
     * Set only by the constructor. No null check is made, so getEngine returns whatever engine was
     * passed in, including null.
     */
    private InterviewEngine engine = null;

    /**
     * Creates an new RegisterArgs class with just the engine in it for use
     * with the InterviewEngine.
     *
     * @param engine the InterviewEngine associated with this Interview session
     */
    public InterviewEngineRegisterArgs(final InterviewEngine engine) {
        // The reference is stored as given. The register args and the caller share the same engine
        // instance.
        this.engine = engine;
    }

    /**
     * Returns the InterviewEngine in case a plugin resides on the engine level
     *
     * @return The InterviewEngine associated with this class
     */
    public InterviewEngine getEngine() {
        return engine;
    }

}
