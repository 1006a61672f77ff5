/*
 * Mutable holder for one chat session's state: the goal state when the chat started, plus details
 * of the current question. For the question it keeps the id, the mandatory flag and what the
 * question targets (an attribute on an instance, a reference relationship, a relationship or an
 * upload group). Next to each target it keeps the value held before answering, so the answer can
 * be undone. Callers read and write the public fields directly. The constructor sets only
 * startGoalState.
 */
package com.oracle.determinations.web.platform.controller.local;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.UploadGroup;

import java.util.HashSet;
import java.util.List;

/**
 * Holds state objects for a chat session, including the undo values of the current question
 *
 */
public class JSONChatState {

    public String startGoalState;
    
    public String questionGoalState;

    public String questionId;

    public boolean questionMandatory;

    public EntityInstance questionInstance;

    public Attribute questionAttribute;

    public Object questionAttributeUndoValue;

    public Relationship questionReferenceRelationship;

    public List<EntityInstance> questionReferenceRelationshipUndoValue;

    public Relationship questionRelationship;

    public EntityInstance questionRelationshipUndoInstance;

    public UploadGroup questionUploadGroup;

    public boolean questionUploadUndoItem;

    /**
     * Starts as an empty set, so it is never null on a new object.
     */
    public HashSet<String> stateItems = new HashSet<>();

    /**
     * Package-private, so instances are created only from within this package.
     */
    JSONChatState(String startGoalState) {
        this.startGoalState = startGoalState;
    }

}
