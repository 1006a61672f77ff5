/*
 * Serialises the current interview session, positioned at a goal taken from the request, and
 * returns it base64-encoded. The goal state string is read first; any failure there is a client
 * fault. Building the snapshot and writing it share one error path that reports a
 * snapshot-creation fault.
 */
package com.oracle.determinations.server.services.interview.v12_1;

import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.server.exceptions.SnapshotCreationException;
import com.oracle.determinations.server.exceptions.SoapClientException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceActionUtils;
import com.oracle.determinations.server.services.interview.AbstractInterviewAction;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.nio.ByteBuffer;

public class SnapshotSessionAction121 extends AbstractInterviewAction {
    public static final String NAME = "SnapshotSession";

    public SnapshotSessionAction121(NativeService parent) {
        super(parent, NAME, getAction(parent), "snapshot-session");
    }

    public static String getAction(NativeService parent) {
        return ServiceActionUtils.makeSOAPActionName(parent, NAME);
    }

    @Override
    protected XMLStringBufferWriter doProcessRequest(DSSoapRequest request) {
        XMLWalker xr = request.getPayload();

        InterviewGoal goal;
        ByteBuffer snapshot;

        try {
            xr.enterRequiredElement(getRequestElement());

            xr.enterRequiredElement("goal-state");

            // The goal is rebuilt from the goal-state element's text against the current session.
            goal = InterviewGoal.getGoalFromState(context.getInterviewSession(), xr.getString());

            xr.leaveElement();

            xr.leaveElement();
        } catch (Exception ex) {
            // Client exceptions pass through unchanged; anything else from reading the request is
            // wrapped as a client exception.
            if (ex instanceof SoapClientException) {
                throw (SoapClientException) ex;
            }

            throw new SoapClientException(ex.getMessage(), ex);
        }

        try {
            // The context produces the snapshot bytes for this goal, and they are wrapped for
            // base64 output.
            snapshot = ByteBuffer.wrap(context.snapshotSession(goal));

            XMLStringBufferWriter xw = service.createResponseWriter();

            xw.openElement(getResponseElement());

            xw.openElement("snapshot");
            xw.writeBase64Buffer(snapshot);
            xw.closeElement("snapshot");

            xw.closeElement(getResponseElement());

            return xw;
        } catch (Exception ex) {
            // Any exception from building or writing the snapshot becomes a snapshot-creation
            // fault.
            throw new SnapshotCreationException(ex.getMessage(), ex);
        }
    }

    @Override
    protected boolean requiresContext() {
        return true;
    }

    /**
     * Taking a snapshot only reads the session, so it answers false.
     */
    @Override
    protected boolean updatesSession() {
        return false;
    }

}
