package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a module is not known to the Interview Engine
 *
 */
public final class ModuleNotFoundException extends InterviewEngineException {

    /**
     * Creates a new instance with for the given name.
     *
     * @param moduleIdentifier The unique identifier of the non-existent module.
     *
     */
    public ModuleNotFoundException(final String moduleIdentifier) {
        // Means the identifier matched no known module, as opposed to a known module that failed
        // to load.
        super("Module '" + moduleIdentifier + "' does not exist.");
    }
}
