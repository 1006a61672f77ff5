package com.oracle.determinations.engine;

/**
 * Single shared engine object that hands out session ids.
 */
final class Engine {
    
    static final       Engine      INSTANCE = new Engine();
    
    /**
     * Starts at 1 and is only advanced inside nextSessionId.
     */
    protected long                 m_SessionId;
    
    private Engine() {
        m_SessionId = 1;
    }
    
    /**
     * This method returns the next sessionId using a synchronized counter.
     * 
     * @return String representation of the session id
     */
    String nextSessionId() {
        // The lock gives concurrent callers distinct ids. The current value is returned and then
        // incremented.
        synchronized (this) {
            return Long.toString(m_SessionId++);
        }
    }
}
