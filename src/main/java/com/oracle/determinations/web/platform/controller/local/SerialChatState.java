/*
 * Serializable snapshot of one JSONChatState in which live engine objects are replaced by their
 * names, so it can be stored with a session and resolved again by SerialChatSession. Only one of
 * the attribute, reference relationship and relationship names is set, checked in that order,
 * while the upload group name is set independently of them.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.engine.EntityInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class SerialChatState implements Serializable {
    
    
    /**
     * Fixed stream version id; changing it makes stored chat states unreadable.
     */
    private static final long serialVersionUID = 3049352896443262940L;

    public String startGoalState;
    
    public String questionGoalState;
    public String questionId;
    
    /**
     * Null for a global or absent instance, otherwise the instance name.
     */
    public String questionInstance;
    public boolean questionMandatory;
    public String questionAttributeName;
    /**
     * Stored as is, so it must itself be serialisable for the snapshot to be written.
     */
    public Object questionAttributeUndoValue;
    public String questionReferenceRelationshipName;
    /**
     * Names of the instances in the reference relationship's undo value, in list order.
     */
    public ArrayList<String> questionReferenceRelationshipNameUndoValue;
    public String questionRelationshipName;
    public String questionRelationshipUndoInstance;

    public String questionUploadGroupName;
    public boolean questionUploadUndoItem;
    
    public HashSet<String> stateItems;

    public SerialChatState(JSONChatState state){
        this.startGoalState = state.startGoalState;
        this.questionGoalState = state.questionGoalState;
        this.questionId = state.questionId;
        
        this.questionMandatory = state.questionMandatory;
        // A global instance is left null and restored as the session's global instance, so its
        // name is not needed.
        if(state.questionInstance != null && !state.questionInstance.getEntity().isGlobal())
            this.questionInstance = state.questionInstance.getName();
        if(state.questionRelationshipUndoInstance!=null){
            this.questionRelationshipUndoInstance = state.questionRelationshipUndoInstance.getName();
        }
        if(state.questionUploadGroup!=null){
            this.questionUploadGroupName = state.questionUploadGroup.getName();
        }
        this.questionUploadUndoItem = state.questionUploadUndoItem;
        
        this.questionAttributeUndoValue = state.questionAttributeUndoValue;
        if(state.questionAttribute != null){
            this.questionAttributeName = state.questionAttribute.getName();
        }else if(state.questionReferenceRelationship != null){
            this.questionReferenceRelationshipName = state.questionReferenceRelationship.getName();
            if(state.questionReferenceRelationshipUndoValue!=null){
                this.questionReferenceRelationshipNameUndoValue = new ArrayList<>();
                for(EntityInstance inst:state.questionReferenceRelationshipUndoValue){
                    this.questionReferenceRelationshipNameUndoValue.add(inst.getName());
                }
            }
        }else if(state.questionRelationship != null){
            this.questionRelationshipName = state.questionRelationship.getName();
        }

        // A new HashSet keeps later changes to the live state's set out of the snapshot;
        // state.stateItems must not be null.
        this.stateItems = new HashSet<>(state.stateItems);        
    }

}
