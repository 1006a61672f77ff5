package com.oracle.determinations.connector.core.webservice.model;

import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of mapping table data to an interview: the transaction to submit, the rows that
 * were bound to each entity (to record their aliases once the transaction is accepted) and the
 * warnings raised on the way. Made by {@link InputDataMapper#getMapper}.
 */
public final class DataMapper
{
    private final InterviewUserData transaction;
    private final Map<Entity, List<Row>> rowsByEntity;
    private final Map<Integer, String> warnings;

    DataMapper(InterviewUserData transaction, HashMap<Entity, HashMap<String, Row>> rowsById, Map<Integer, String> warnings)
    {
        this.transaction = transaction;
        this.rowsByEntity = new LinkedHashMap<Entity, List<Row>>();
        for (Map.Entry<Entity, HashMap<String, Row>> entry : rowsById.entrySet())
        {
            this.rowsByEntity.put(entry.getKey(), new ArrayList<Row>(entry.getValue().values()));
        }
        this.warnings = warnings;
    }

    public InterviewUserData getTransaction()
    {
        return transaction;
    }

    public Map<Entity, List<Row>> getRowsByEntity()
    {
        return rowsByEntity;
    }

    /** Warning messages keyed by the InputDataMapper.WARN_* codes. */
    public Map<Integer, String> getWarnings()
    {
        return warnings;
    }
}
