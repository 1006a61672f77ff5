/*
 * Turns saved chat states back into JSONChatState objects bound to a live rule Session, swapping
 * stored names for the session's entity instances, attributes, relationships and upload groups.
 * Instance names resolve through instanceLookup, which starts empty and is filled only by
 * relationship undo instances met in earlier states, so one object must be reused for a whole
 * stack and the states applied in saved order. A null instance name stands for the global
 * instance.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Deserializes SerialChatState objects to JSONChatState objects.  SerialChatState uses strings
 * to identify a particular entity instance; this class resolves them against the session and keeps
 * a lookup of instances already resolved, so that several chat states deserialize consistently.
 */
public class SerialChatSession {
    Session session;
    /**
     * Name-to-instance map shared by every state applied through this object.
     */
    Map<String,EntityInstance> instanceLookup = new HashMap<String,EntityInstance>();

    public SerialChatSession(Session session){
        this.session = session;
    }
    
    private EntityInstance findEntityInstance(String serialName){
        // A null name matches SerialChatState, which stores no name for a global instance.
        if(serialName == null){
            return session.getGlobalEntityInstance();
        }else{
            EntityInstance instance = instanceLookup.get(serialName);
            if(instance == null){
                // A non-global name is known only if an earlier state recorded it, so a state
                // applied out of order fails here.
                throw new IllegalArgumentException("Unable to deserialise chat session due to missing instance");
            }
            return instance;
        }
        
    }
    
    public JSONChatState applySerialChatState(SerialChatState state, boolean lastState){
        JSONChatState result = new JSONChatState(state.startGoalState);
        
        result.questionGoalState = state.questionGoalState;
        result.questionId = state.questionId;
        
        result.questionInstance = findEntityInstance(state.questionInstance);
        result.questionMandatory = state.questionMandatory;
        result.questionUploadUndoItem = state.questionUploadUndoItem;
        // The saved set object itself is reused here rather than a new set.
        result.stateItems = state.stateItems;
        // Only the first non-null of the attribute, reference relationship, relationship and
        // upload group names is restored, each looked up on the question instance's entity.
        if(state.questionAttributeName != null){
            result.questionAttribute = result.questionInstance.getEntity().getAttribute(state.questionAttributeName);
            result.questionAttributeUndoValue = state.questionAttributeUndoValue;
        }else if(state.questionReferenceRelationshipName!=null){
            result.questionReferenceRelationship = result.questionInstance.getEntity().getRelationship(state.questionReferenceRelationshipName);
            if(state.questionReferenceRelationshipNameUndoValue!=null){
                result.questionReferenceRelationshipUndoValue = new ArrayList<>();
                for(String instId:state.questionReferenceRelationshipNameUndoValue){
                    EntityInstance inst = result.questionReferenceRelationship.getTargetEntity().getEntityInstance(session, instId);
                    // Undo ids that no longer resolve are dropped, so the restored list can be
                    // shorter than the saved one.
                    if(inst!=null)
                        result.questionReferenceRelationshipUndoValue.add(inst);
                }
            }
        }else if(state.questionRelationshipName!=null){
            result.questionRelationship = result.questionInstance.getEntity().getRelationship(state.questionRelationshipName);
            if(state.questionRelationshipUndoInstance!=null){
                EntityInstance instance = result.questionRelationship.getTargetEntity().getEntityInstance(session, state.questionRelationshipUndoInstance);
                // Recording the undo instance lets later states in the stack name it as their
                // question instance.
                instanceLookup.put(state.questionRelationshipUndoInstance, instance);
                result.questionRelationshipUndoInstance = instance;
            }
        }else if(state.questionUploadGroupName!=null){
            result.questionUploadGroup = result.questionInstance.getEntity().getUploadGroup(state.questionUploadGroupName);
        }
        
        return result;
    }
}
