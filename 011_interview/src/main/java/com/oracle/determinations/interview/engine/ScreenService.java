package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;

/**
 * Screen lookups for a session. The context argument selects the entity instance a screen is built
 * for.
 */
public interface ScreenService {

	/**
	 * Lookup by screen identifier, with no entity-instance context.
	 */
	public abstract InterviewScreen getScreen(String screenID);

	/**
	 * Retrieve a <code>InterviewScreen</code> containing questions defined for any attribute
	 * 
	 * @param attr Question stored in the interview rulebase.
	 */
	public abstract InterviewScreen[] getAllScreens( Attribute attr,
			InterviewInstanceIdentifier context);

	/**
	 * Retrieve a <code>InterviewScreen</code> containing a list of questions defining all attributes
	 * related to a specified relationship.
	 * 
	 * @param relationship
	 * @return A <code>InterviewScreen<code> that contains defined for this relationship
	 */
	public abstract InterviewScreen[] getAllScreens( Relationship relationship,
			InterviewInstanceIdentifier context);

	/**
	 * Given an attribute obtain the decision report screen associated with that attribute.  If an attribute
	 * doesn't exist this method will return <code>null</code>.
	 * 
	 * The attribute must be associated to either an entity or a relationship within the model.
	 * 
	 * @param attr
	 * @param context - context where attribute resides 
	 * @param drf - decision report option, null defaults to any available flag
	 * @return A <code>InterviewScreen</code> lazily constructed given an attribute
	 * 
	 */
	public abstract InterviewScreen getDecisionReportScreen( Attribute attr,
			InterviewInstanceIdentifier context, DecisionReportFlag drf);
	
	/**
	 * Same as the three-argument form, but includeHidden and includeReadonly are given explicitly
	 * instead of being left to the implementation.
	 */
	public abstract InterviewScreen getDecisionReportScreen( Attribute attr,
			InterviewInstanceIdentifier context, DecisionReportFlag drf,boolean includeHidden, boolean includeReadonly);
	
	/**
	 * Given a relationship obtain the decision report screen associated with that relationship.
	 * 
	 * @param relationship
	 * @param context - context where relationship resides 
	 * @param drf - decision report option, null defaults to any available flag
	 * @return A <code>InterviewScreen</code> lazily constructed given a relationship
	 * 
	 */
	public abstract InterviewScreen getDecisionReportScreen( Relationship relationship,
			InterviewInstanceIdentifier context, DecisionReportFlag drf);
	
	/**
	 * Relationship version of the overload above, with the same two switches.
	 */
	public abstract InterviewScreen getDecisionReportScreen( Relationship relationship,
			InterviewInstanceIdentifier context, DecisionReportFlag drf,boolean includeHidden, boolean includeReadonly);
	

	
	/**
	 * Decision report for a goal rather than for a single attribute or relationship.
	 */
	public abstract InterviewScreen getDecisionReportScreen(InterviewGoal goal, DecisionReportFlag drf);
	
	/**
	 * Declared separately from getDecisionReportScreen with the same parameters, so every
	 * implementation must supply both.
	 */
	public abstract InterviewScreen getDecisonReportScreen(InterviewGoal goal, DecisionReportFlag drf);
	
	/**
	 * Goal-based form with explicit hidden and read-only switches.
	 */
	public abstract InterviewScreen getDecisionReportScreen(InterviewGoal goal, DecisionReportFlag drf,boolean includeHidden,boolean includeReadonly);

	
	/**
	 * If an interview screen exists that is marked as a default summary screen this method will
	 * return that screen.
	 * 
	 * @return A default summary screen, or <code>null</code> if one does not exist.
	 */
	public abstract InterviewScreen getDefaultSummaryScreen();
	
	
	/**
	 * If an interview screen exists that is marked as a default data review screen this method will
	 * return that screen.
	 * 
	 * @return A default data review screen, or <code>null</code> if one does not exist.
	 */
	public abstract InterviewScreen getDefaultDataReviewScreen();
	
	/**
	 * Provides a list of all interview screens defined within the rw. This would include
	 * all screens designed by developer, 
	 * all screens containing decision reports (these generated automatically) so this may be a long list.
	 * 
	 * Note that if the resulting rulebase has frozen screens, those screens will be removed from
	 * the list returned by this method.
	 * 
	 */
	public abstract InterviewScreen[] listScreens();

	
	/**
	 * Provides a list of all relevant interview screens defined for this rulesession. This would include
	 * all screens designed by developer and any defaults generated based on screen context,
	 * all screens containing decision reports (these generated automatically) so this may be a long list.
	 * 
	 */
	public abstract InterviewScreen[] listScreens(InterviewInstanceIdentifier context);

	
}
