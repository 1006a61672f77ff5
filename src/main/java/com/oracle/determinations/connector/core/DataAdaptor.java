package com.oracle.determinations.connector.core;

import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.data.PersistenceContext;

import java.util.List;
import java.util.Map;

/**
 * The connection of one interview to its data source: it seeds the session, submits its data,
 * keeps its checkpoints and loads the entity instances that the data source holds.
 */
public interface DataAdaptor extends ExternalEntityHandler
{
    /** Loads the data source's data into a new session. */
    TransactionResult seedData(InterviewSession session);

    /** Loads the data that is read again each time a session resumes. */
    TransactionResult seedDynamicData(InterviewSession session);

    /** Writes the session's data (and the given files) to the data source. */
    TransactionResult submitData(InterviewSession session, List<InterviewAttachment> additionalSubmitFiles);

    /** Whether the data source keeps checkpoints for this interview's user. */
    boolean hasCheckpoints();

    /** Saves a checkpoint of the interview. */
    TransactionResult saveCheckpoint(byte[] checkpointData);

    /** The adaptor's own state, to be restored with the checkpoint or session it is saved with. */
    Map<String, String> getDataAdaptorState(PersistenceContext persistType);
}
