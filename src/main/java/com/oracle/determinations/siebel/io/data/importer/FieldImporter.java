package com.oracle.determinations.siebel.io.data.importer;

import com.oracle.determinations.siebel.io.data.conversion.ToOPA;

/**
 * Instructs the implementor how to convert field contents serialized in an IO XML Data Document to a datatype applicable to OPA.
 *
 */
public interface FieldImporter extends Importer
{

    public abstract void setAttributeName(String attributeName);

    public abstract void setPrimaryKey(boolean primaryKey);

    /**
     * Used unconverted in place of the parsed value when the source is absent or empty.
     */
    public abstract void setDefaultValue(Object defaultValue);

    /**
     * Supplies the field's value type and must be set before parsing.
     */
    public abstract void setConverter(ToOPA converter);

    
    /** 
     * This is a declarative setter meant to inform the instantiating author if the field in question is going to be migrated to any other instance except
     * itself.
     * @param parentEntityName
     */
    void setMergeToOPAParentEntityName(String parentEntityName);
}
