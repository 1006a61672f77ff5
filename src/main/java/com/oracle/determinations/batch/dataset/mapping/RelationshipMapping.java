package com.oracle.determinations.batch.dataset.mapping;

/**
 * Maps a rulebase relationship, held by the source entity, to the data that links the two tables:
 * a foreign key column on the target table, or for many-to-many relationships a join table
 * (rel-source) with its source and target key columns.
 */
public class RelationshipMapping implements RulebaseDataMapping {

    private final String relationshipName;
    private final String sourceEntityName;
    private final String foreignKey;
    private final String manyToManySource;
    private final String sourceKey;
    private final String targetKey;

    public RelationshipMapping(String relationshipName, String sourceEntityName, String foreignKey,
                               String manyToManySource, String sourceKey, String targetKey) {
        this.relationshipName = relationshipName;
        this.sourceEntityName = sourceEntityName;
        this.foreignKey = foreignKey;
        this.manyToManySource = manyToManySource;
        this.sourceKey = sourceKey;
        this.targetKey = targetKey;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public String getSourceEntityName() {
        return sourceEntityName;
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public String getManyToManySource() {
        return manyToManySource;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    /**
     * A relationship mapped through a join table is many-to-many.
     */
    public boolean isManyToMany() {
        return manyToManySource != null;
    }
}
