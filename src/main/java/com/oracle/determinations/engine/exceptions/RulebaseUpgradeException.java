/*
 * Signals a failed rulebase upgrade, forwarding a message, a message with a cause, or a cause
 * alone to the base engine exception.
 */
package com.oracle.determinations.engine.exceptions;

/**
 * Thrown when a rulebase can not be successfully upgraded.
 */
public class RulebaseUpgradeException extends DeterminationsEngineException {

    private static final long serialVersionUID = 4454620715514048741L;

    public RulebaseUpgradeException(String message) {
        super(message);
    }

    public RulebaseUpgradeException(String message, Throwable cause) {
        super( message, cause);
    }
    /**
     * With a cause alone, the message becomes the cause's toString.
     */
    public RulebaseUpgradeException(Throwable cause) {
        super(cause);
    }

}
