package com.oracle.determinations.batch.dataset;

/**
 * A value given for one attribute of an entity in the configuration's parameters. Read from the
 * file the value is the raw text; once checked against the rulebase it is the parsed value.
 */
public class Parameter {

    private final String entity;
    private final String attribute;
    private final Object value;

    public Parameter(String entity, String attribute, Object value) {
        this.entity = entity;
        this.attribute = attribute;
        this.value = value;
    }

    public String getEntity() {
        return entity;
    }

    public String getAttribute() {
        return attribute;
    }

    public Object getValue() {
        return value;
    }
}
