package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.MappingType;
import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains information required to transform data from the hub format (input) to the determinations format and the reverse
 * (determinations engine format to hub output).
 *
 *
 */
public class Mapping {
    private final OutputScenario outputScenario;
    private final String dataSourceName;

    /**
     * Each context stays null until addMappingContext is called for its direction.
     */
    private AdapterMapping inputContext = null;
    private AdapterMapping outputContext = null;
    private AdapterMapping queryContext = null;
    private List<Attribute> auditAttrs = new ArrayList<>();
    private final boolean supportsCheckpoints;

    /**
     * Constructs the mapping.
     * @param dataSourceName The name of the data source.
     * @param outputScenario Indicates whether or not the output is to create new collections products, or update existing ones or do nothing.
     * @param supportsCheckpoints Indicates whether or not the mapping supports checkpoints.
     */
    public Mapping(String dataSourceName, OutputScenario outputScenario, boolean supportsCheckpoints) {
        this.outputScenario = outputScenario;
        this.dataSourceName = dataSourceName;
        this.supportsCheckpoints = supportsCheckpoints;
    }

    /**
     * Package-private, so audit attributes can only be added from code in this package.
     */
    void addAuditAttr(Attribute attr) {
        auditAttrs.add(attr);
    }

    /**
     * At most one context per direction; a second request for the same direction throws
     * MappingException.
     */
    public AdapterMapping addMappingContext(MappingType direction) {
        AdapterMapping mapping = new AdapterMapping(direction);
        if (direction.equals(MappingType.INPUT)) {
            if (inputContext != null)
                throw new MappingException("Multiple input mappings specified");
            inputContext = mapping;
        } else if (direction.equals(MappingType.OUTPUT)) {
            if (outputContext != null)
                throw new MappingException("Multiple output mappings specified");
            outputContext = mapping;
        } else if (direction.equals(MappingType.QUERY)) {
            if (queryContext != null)
                throw new MappingException("Multiple query mappings specified");
            queryContext = mapping;
        } else
            throw new MappingException("I can't use that");

        return mapping;
    }

    public AdapterMapping getInputMapping() {
        return inputContext;
    }

    public AdapterMapping getOutputMapping() {
        return outputContext;
    }

    /** The entities loaded on demand by queries, or null when the mapping has none. */
    public AdapterMapping getQueryMapping() {
        return queryContext;
    }

    /**
     * Returns the live list; callers' changes affect this mapping.
     */
    public List<Attribute> getAuditAttrs() { return auditAttrs; }

    public OutputScenario getOutputScenario() {return outputScenario;}

    public boolean getSupportsCheckpoints() { return supportsCheckpoints;}

    public String getDataSourceName() { return dataSourceName;}


    /**
     * Defines the type of transformation to enact on the output.
     */
    public enum OutputScenario { CREATE, UPDATE, NOTHING}
}
