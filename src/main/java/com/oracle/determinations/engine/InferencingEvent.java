package com.oracle.determinations.engine;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

/**
 * Carries an event name, a raw parameter string and a context entity instance. The one-argument
 * constructor leaves all three null.
 */
public class InferencingEvent extends EventObject {

    protected final String m_Name;
    protected final String m_Parameters;
    protected final EntityInstance m_ContextEntityInstance;

    /** State name for parameter list scanning. */
    private static final int INITIAL_STATE = 0;
    /** State name for parameter list scanning. */
    private static final int TOKEN_STATE = 1;
    /** State name for parameter list scanning. */
    private static final int QUOTED_TOKEN_STATE = 2;

    /** Recycled singleton for situations where the parameter string is empty. */
    private static final String[] EMPTY_PARAMETER_LIST = new String[0];


    /** The event rule that fired, for named events; null otherwise. */
    private AbstractRule m_RuleInferred;

    public InferencingEvent( final Object source, final String name, final String parameters,
                             final AbstractRule rule, final EntityInstance contextEntityInstance ) {
        this( source, name, parameters, contextEntityInstance );
        m_RuleInferred = rule;
    }

    public AbstractRule getRule() {
        return m_RuleInferred;
    }

    public InferencingEvent( final Object source ) {
        super( source );
        m_Name = null;
        m_Parameters = null;
        m_ContextEntityInstance = null;
    }  //InferencingEvent

    protected InferencingEvent( final Object source,
                                final String name,
                                final String parameters,
                                final EntityInstance contextEntityInstance ) {
        super(source);
        m_Name = name;
        m_Parameters = parameters;
        m_ContextEntityInstance = contextEntityInstance;
    }  //InferencingEvent

    public final String getName() {
        return m_Name;
    }  //getName

    public final String getParameters() {
        return m_Parameters;
    }  //getParameters

    public EntityInstance getEntityInstance() {
        return m_ContextEntityInstance;
    }  //getEntityInstance

    /**
     * Splits on commas outside double quotes. Whitespace before a token is skipped, while quotes
     * and trailing whitespace stay in the token: x, "a,b" ,y gives x, then "a,b" with its trailing
     * space, then y. An unclosed quote keeps the rest of the string in the current token.
     */
    public String[] getParsedParameters() {

        // If the parameters are blank (null or zero length) then declare our
        // results to be an empty list.
        if( m_Parameters == null || m_Parameters.length() == 0 ) {
            return EMPTY_PARAMETER_LIST;
        }

        // Parse the parameters string into its individual component parameters.
        final List parameters = new ArrayList();
        final int count = m_Parameters.length();
        int state = INITIAL_STATE;
        int prevPos = 0;
        for( int i = 0; i < count; ++i ) {
            final char ch = m_Parameters.charAt( i );
            switch( state ) {
                case INITIAL_STATE:
                    prevPos = i;
                    if ( ch == '"' ) {
                        // token starts with a quote
                        state = QUOTED_TOKEN_STATE;
                    }
                    else if ( !Character.isWhitespace(ch) ) {
                        state = TOKEN_STATE;
                    }  //if
                    break;
                case TOKEN_STATE:
                    if( ch == ',' ) {
                        parameters.add(
                            m_Parameters.substring( prevPos, i ) );
                        prevPos = i + 1;
                        state = INITIAL_STATE;
                    } else if( ch == '"' ) {
                        state = QUOTED_TOKEN_STATE;
                    }  //if-else
                    break;
                case QUOTED_TOKEN_STATE:
                    if( ch == '"' ) {
                        state = TOKEN_STATE;
                    }  //if
                    break;
                default:
                    // This cannot be reached, since state only ever takes the three values above.
                    throw new IllegalStateException(
                        "Parsed parameter tokenizer reached an unexpected state" );
            }  //switch
        }  //for

        // The final token has no comma after it, so it runs from its start to the end of the
        // string.
        if( prevPos < count ) {
            parameters.add( m_Parameters.substring(prevPos) );
        }

        // Finally, build the desired array and return it.
        final String[] result = new String[parameters.size()];
        parameters.toArray( result );
        return result;
    }  //getParsedParameters

    /**
     * Subclasses supply the decision report behind this event, optionally narrowed by flags or
     * options.
     */
    public DecisionReportNode getDecisionReport() {
        return getDecisionReport( DecisionReportOptions.RELEVANT );
    }

    public DecisionReportNode getDecisionReport(
        final DecisionReportFlag includeFlags) {
        if (includeFlags == null) throw new IllegalArgumentException("decision report flags cannot be null");
        return getDecisionReport( DecisionReportOptions.relevant(includeFlags == DecisionReportFlag.RELEVANT) );
    }

    /**
     * The decision report of the event rule for the instance it fired on; null for events that
     * are not about an instance.
     */
    public DecisionReportNode getDecisionReport(
        final DecisionReportOptions options) {
        if ( m_ContextEntityInstance == null || m_RuleInferred == null ) {
            return null;
        }
        if (options == null) throw new IllegalArgumentException("decision report options cannot be null");
        options.validate();
        DecisionReporter reporter = new DecisionReporter( options, true );
        reporter.startBackwardChain( m_ContextEntityInstance );
        m_RuleInferred.backwardChain( m_ContextEntityInstance, reporter,
            new com.oracle.determinations.engine.eval.Relevance(options.getStartDate(), options.getEndDate()) );
        reporter.endBackwardChain();
        return reporter.getRootNode();
    }

    static final private long serialVersionUID = 4708846113249414496L;

}  //class InferencingEvent
