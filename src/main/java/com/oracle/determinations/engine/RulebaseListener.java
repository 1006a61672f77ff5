package com.oracle.determinations.engine;

import java.util.Map;

/**
* Interface for classes that register to receive callbacks on certain
* important events in Determinations Engine.
* 
*/
public interface RulebaseListener
{
    /**
     * Called when the <code>Rulebase</code> object is created to
     * allow initialization.
     * 
     * @param rulebase The rulebase being initialized. 
     * @param config   Initialization parameters specified by the client that
     *                 is creating it.
     * @param files    files defined in the self-contained rulebase
     */
    public void initialize (Rulebase rulebase, Map config, FilesContainer files);
    
    /**
     * Called when a session using the specified rulebase is first created.
     * 
     * @param newSession The session being created. 
     */
    public void sessionCreated (Session newSession);

}
