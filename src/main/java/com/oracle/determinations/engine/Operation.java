package com.oracle.determinations.engine;

/**
 * One undoable change recorded by a session transaction (Session.beginTransaction). Rolling back
 * undoes it; committing makes it final.
 */
interface Operation
{
    /** The name of the entity whose instance the change was made on. */
    String getSourceEntityName();

    /** The identifier of the instance the change was made on. */
    int getSourceEntityInstanceId();

    void rollback(Session session);

    void commit(Session session);
}
