/*
 * Serializable callback interface that receives InferencingEvent notifications when inferencing
 * begins, for each rule inferenced, and when inferencing ends.
 */
package com.oracle.determinations.engine;

import java.io.Serializable;
import java.util.EventListener;

public interface InferencingListener extends EventListener, Serializable {

    void beginInferencing( InferencingEvent e );

    void ruleInferenced( InferencingEvent e );

    void endInferencing( InferencingEvent e );

}  //InferencingListener
