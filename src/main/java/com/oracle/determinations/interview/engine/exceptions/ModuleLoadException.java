package com.oracle.determinations.interview.engine.exceptions;

/**
 * Thrown when a module can not be loaded in the Interview Engine.
 *
 */
public final class ModuleLoadException extends InterviewEngineException {

    /**
     * Creates a new instance with for the given name and reason.
     *
     * @param moduleId The unique identifier of the failed module.
     * @param reason Why loading the module has failed.
     *
     */
    public ModuleLoadException(final String moduleId, final String reason, final Throwable cause) {
        // For example: "The module 'm' can not be loaded: bad jar", with the cause kept.
        super("The module '" + moduleId + "' can not be loaded: " + reason, cause);
    }

    /**
     * Creates a new instance with for the given name and causing exception.
     *
     * @param moduleId The unique identifier of the failed module.
     *
     */
    public ModuleLoadException(final String moduleId, final Throwable cause) {
        // Without a reason the text ends at "loaded." and the detail lives only in the cause.
        super("The module '" + moduleId + "' can not be loaded.", cause);
    }
}
