/*
 * Holds operations in the order they were recorded. Rollback runs them newest first and commit
 * runs them oldest first, and both then empty the list.
 */
package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * The operations recorded since Session.beginTransaction. Rollback undoes them latest first.
 */
final class DataTransaction
{
    private final List<Operation> m_Operations = new ArrayList<Operation>();

    void recordOperation(Operation op)
    {
        m_Operations.add(op);
    }

    int getOperationCount()
    {
        return m_Operations.size();
    }

    void rollback(Session session)
    {
        // Going in reverse lets each undo run on the state left after the later operations were
        // undone. If one throws, clear is not reached.
        for (int idx = m_Operations.size() - 1; idx >= 0; idx--)
        {
            m_Operations.get(idx).rollback(session);
        }
        m_Operations.clear();
    }

    void commit(Session session)
    {
        for (Operation op : m_Operations)
        {
            op.commit(session);
        }
        m_Operations.clear();
    }
}
