package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.TransactionResult;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;

import java.util.Map;

/**
 * Contract for a plugin that moves interview data in and out of a session. It covers seeding from
 * request parameters, submitting results, persisting and restoring serialized session state, and
 * optional checkpoint state. Checkpoint state is a string map kept by the caller and handed back
 * to restoreDataAdaptorState. Instance creation comes from InterviewSessionPlugin. Implementations
 * report problems through the returned TransactionResult instead of throwing.
 */
public interface DataAdaptorPlugin extends InterviewSessionPlugin {

    /**
     * Indicates whether the session data adaptor should persist checkpoint data.
     *
     * @return TRUE if the implementing data adaptor supports checkpoints, FALSE otherwise
     */
    boolean getSupportsCheckpoints();

    /**
     *
     * Evaluate if the provided transaction result and extra data is enough for the choose adaptor to know if it should
     * report a checkpoint.
     *
     * @param transResult the transaction result object that will be sent back to the client-side
     * @param extraData additional data that may be needed in this evaluation.
     *
     * @return TRUE if a check point should be made false otherwise
     */
    boolean hasCheckpointForContext(TransactionResult transResult, Map<String, String> extraData);

    /**
     * Get the Data Adaptor state that's to be persisted as a checkpoint. Will be passed back on request to restore
     * the data adaptor state.
     *
     * @param persistenceCtx the persistence context
     *
     * @return session checkpoint
     */
    Map<String, String> getDataAdaptorState(PersistenceContext persistenceCtx);

    /**
     * Restoring the DataAdaptor's state that has been persisted as a checkpoint.
     *
     * @param dataAdaptorState checkpoint state to restore into
     * @param persistenceCtx the persistence context
     */
    void restoreDataAdaptorState(Map<String, String> dataAdaptorState, PersistenceContext persistenceCtx);

    /**
     * Called by data access providers to provide runtime context that is needed to set up a new Interview Session for a
     * particular user. Implementing data adaptors should derive a session adaptor and set it on the session.
     *
     * @param dataAdaptorContext runtime context provided by data management code
     * @param session the InterviewSession (to set a session adaptor on)
     */
    @Deprecated
    void setSessionAdaptorContext(byte[] dataAdaptorContext, InterviewSession session);

    /**
     * Called by data access providers to persist the runtime state of an InterviewSession.
     *
     * @param persistedState the serialized session state
     * @return transaction result
     */
    TransactionResult persistSessionState(byte[] persistedState);

    /**
     * Called by data access providers when restarting an interview. Should return a serialized version of all runtime
     * data that is necessary to restore an InterviewSession.
     *
     * @param transResult transaction result to restore into
     * @param restoreParams parameters identifying the session to restore
     *
     * @return session state data
     */
    byte[] restoreSession(TransactionResult transResult, Map<String, String> restoreParams);

    /**
     * Gets the dynamic seed data.
     *
     * @param session the session
     *
     * @return transaction result
     */
    TransactionResult seedDynamicData(InterviewSession session);

    /**
     * Submit the data of the provided session using this data adaptor.
     *
     * @param session an Interview Session to report data for
     * @return transaction result
     */
    TransactionResult submitData(InterviewSession session);

    /**
     *
     * Submit the "seed" data into the interview so that we can populate fields automatically
     *
     * @param session an Interview Session to report data for
     * @param params the keys and values to seed into the session
     *
     * @return transaction result
     */
    TransactionResult seedData(InterviewSession session, Map<String, String> params);
    
    
    /**
     * Sets the Data Adaptor's impersonated user.
     *
     * @param ssoToken sso token used to identify the user
     */
    void setAuthorizedUser(String ssoToken);

}
