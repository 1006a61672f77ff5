package com.oracle.determinations.web.data.mapping;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.web.data.exceptions.MappingException;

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
    private MappableContext inputContext = null;
    private MappableContext outputContext = null;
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
    public MappableContext addMappingContext(MappingDirection direction) {
        MappableContext mapping = new MappableContext(direction, this);
        if (direction.equals(MappingDirection.INPUT)) {
            if (inputContext != null)
                throw new MappingException("Multiple input mappings specified");
            inputContext = mapping;
        } else if (direction.equals(MappingDirection.OUTPUT)) {
            if (outputContext != null)
                throw new MappingException("Multiple output mappings specified");
            outputContext = mapping;
        } else
            throw new MappingException("I can't use that");

        return mapping;
    }

    public MappableContext getInputMapping() {
        return inputContext;
    }

    public MappableContext getOutputMapping() {
        return outputContext;
    }

    /**
     * Returns the live list; callers' changes affect this mapping.
     */
    public List<Attribute> getAuditAttrs() { return auditAttrs; }

    public OutputScenario getOutputScenario() {return outputScenario;}

    public boolean getSupportsCheckpoints() { return supportsCheckpoints;}

    public String getDataSourceName() { return dataSourceName;}

    public enum MappingDirection { INPUT, OUTPUT }

    /**
     * Defines the type of transformation to enact on the output.
     */
    public enum OutputScenario { CREATE, UPDATE, NOTHING}
}
