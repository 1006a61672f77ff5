package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.engine.DecisionReportFlag;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.interview.engine.screens.GoalInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.web.platform.controller.actions.InvestigateAction;
import com.oracle.determinations.web.platform.controller.actions.ScreenAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.util.HaleyExtendedProperties;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * A GoalControl is a specialized version of a LinkControl. This control
 * represents the interview goal in the interview navigation.
 * <p>
 * @see com.oracle.determinations.web.platform.controller.actions.InvestigateAction
 */
public class GoalControl extends BaseLinkControl implements LinkControl
{

    /**
     * Goal considered known.
     */
    private final boolean known;
    
    /**
     * True if caption text is user-provided, meaning text may be
     * rendered as HTML.
     */
    private final boolean isUserProvidedCaptionText;

    /**
     * Decision Report link.
     */
    private LinkControl decisionReportLink;

    /**
     * Constructor for live interview controls.
     */
    public GoalControl( InterviewControl ctrl, ControlContainer parent,
                        NativeScreen screen )
    {
        // The main link targets InvestigateAction for the goal id, and it is enabled as the
        // interview control says.
        super( ctrl, InvestigateAction.constructResourceURI(screen.getSessionContext(),
               ( (GoalInterviewControl)ctrl ).getGoal().getId(), null ),
               ( (GoalInterviewControl)ctrl ).isEnabled(), parent, screen );
        this.known = ((GoalInterviewControl)ctrl).getGoal().isKnown();
        this.isUserProvidedCaptionText = ( (GoalInterviewControl)ctrl ).isUserProvidedCaptionText();
        // A decision report link is built only for known attribute goals; for all other goals it
        // stays null.
        if ( ((GoalInterviewControl)ctrl).getGoal() instanceof AttributeGoal )
        {
            AttributeGoal g = (AttributeGoal)( (GoalInterviewControl)ctrl )
                .getGoal();
            if ( g.isKnown()) // That is, true | false
            {
                // The report screen is looked up with DecisionReportFlag.RELEVANT for the goal's
                // attribute and context.
                InterviewScreen s =
                    screen.getInterviewSession().getScreenService().getDecisionReportScreen(
                        g.getAttribute(), g.getContext(), DecisionReportFlag.RELEVANT );
                URI decisionReportLinkURI =
                    ScreenAction.constructResourceURI( screen.getSessionContext(), s.getId() );
                HaleyExtendedProperties properties =
                    screen.getServletContext().getMessageService().getMessageBundleOrDefault( screen.getLocale() );
                // The text falls back to "[Why?]" when the message bundle has no entry for it.
                String whyText = properties.getString( "decision-report-why-text", "[Why?]" );
                // Within this branch known is true, so the link is visible and enabled. It reuses
                // the goal control's properties and parent, and its id is the report screen's id.
                this.decisionReportLink =
                    new BaseLinkControl( known, s.getId(), whyText, "", decisionReportLinkURI,
                        known, ctrl.getProperties(), parent, screen );
            }
        }
    }

    /**
     * Constructor for static screen controls.
     */
    public GoalControl( boolean visible, String rawId, String rawText, String textStyle, URI url,
        boolean enabled, boolean known, boolean isUserProvidedCaptionText, Map properties,
        ControlContainer parent, NativeScreen screen,
        LinkControl decisionReportLink )
    {
        super( visible, rawId, rawText, textStyle, url, enabled, properties, parent,
               screen );
        this.known = known;
        // This may be null, and getDecisionReportLink then returns null.
        this.decisionReportLink = decisionReportLink;
        this.isUserProvidedCaptionText = isUserProvidedCaptionText;
    }

    /**
     * Is the GoalControl known?
     */
    public boolean isKnown()
    {
        return known;
    }

    /**
     * Determines if the text should be treated as HTML.
     *
     * @return true if this text is HTML markup;
     *         false otherwise.
     */
    @Override
    public boolean isTextHTML()
    {
        // Only user-provided caption text is treated as HTML.
        return super.isTextHTML() && isUserProvidedCaptionText;
    }

    /**
     * Get decision report button for known goals.
     */
    public LinkControl getDecisionReportLink()
    {
        return decisionReportLink;
    }

}
