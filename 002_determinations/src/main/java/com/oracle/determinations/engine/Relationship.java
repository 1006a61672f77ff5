package com.oracle.determinations.engine;

import java.util.List;
import java.util.Map;

/**
 * Links instances of a source entity to a target entity. getSymmetricRelationship gives the
 * reverse direction, and InconsistentRelationshipException reports when the two disagree.
 */
public interface Relationship {

    String getName();
    Entity getSourceEntity();
    Entity getTargetEntity();
    Relationship getSymmetricRelationship();
    RelationshipType getRelationshipType();
    String getText();
    String getSubstitutedText( final EntityInstance instance );
    boolean isImplicit();
    boolean isInferred();
    boolean isPrimaryDirection();
    boolean isContainmentRelationship();

    InferencingType getInferencingType();

    boolean hasInfluencedRules();

    boolean hasInfluencingRule();

    /**
     * Sets the targets of one source, either as a list or as a single instance. Both overloads may
     * throw IllegalArgumentException.
     */
    void setInstance( final EntityInstance source, final List targets )
        throws IllegalArgumentException;

    void setInstance( final EntityInstance source, final EntityInstance target )
        throws IllegalArgumentException;

    /**
     * Single-valued lookups in each direction, both of which may throw IllegalArgumentException.
     * The getAll methods return lists instead.
     */
    EntityInstance getSource( final EntityInstance target )
        throws IllegalArgumentException;

    /**
     * Find the target on the corresponding relationship from
     * <CODE>source</CODE>.
     *
     * @param source The source entity instance.
     */
    EntityInstance getTarget( final EntityInstance source )
        throws IllegalArgumentException;


    /**
     *
     * @param target The target instance for which all possible sources
     * are required.
     */
    List getAllSources( final EntityInstance target );


    /**
     *
     * @param source The source instance for which all possible targets
     * are required.
     *
     * @return A list containing all possible targets for the given
     * source.
     */
    List getAllTargets( final EntityInstance source );

    List getKnownTargets( final EntityInstance entityInstance );

    List getKnownNotTargets( final EntityInstance entityInstance );

    boolean isKnown( final EntityInstance source );

    void setUnknown( final EntityInstance source );

    boolean isUserSet( final EntityInstance source );

    boolean isInferred( final EntityInstance source );

    boolean isEmpty( final EntityInstance source );

    List getAllQuestions( final EntityInstance source );

    Question getNextQuestion( final EntityInstance source );

    /** Return the top-level decision node representing the logic which produced
     * the target of this relationship. */
    DecisionReportNode getDecisionReport( final EntityInstance source );

    /** Return the top-level decision node representing the specified logic
     * direction which produced the target of this relationship. */
    DecisionReportNode getDecisionReport( final EntityInstance source,
            final DecisionReportFlag options);

    /**
     * Overloads that narrow the report by direction and the onlyInterview and includeImplicit
     * flags, or by an options object.
     */
    DecisionReportNode getDecisionReport( EntityInstance source,
                                          DecisionReportFlag direction,
                                          boolean onlyInterview,
                                          boolean includeImplicit);

    DecisionReportNode getDecisionReport(final EntityInstance source,
                                         DecisionReportOptions options);

    String getPropertyValue( final String propertyName,
                             final String defaultValue );

    String getPropertyValue( final String propertyName );

    Map getProperties();

    boolean isUncertain( final EntityInstance source );

}  //class Relationship
