package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.AttributeDecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.DecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityDecisionReportNodeInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.RelationshipDecisionReportNodeInterviewControl;
import com.oracle.determinations.web.platform.controller.actions.ScreenAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;
import com.oracle.determinations.web.platform.util.HTMLEncodingUtils;
import com.oracle.determinations.web.platform.util.URI;

import java.util.Map;

/**
 * A Decision Report Node is a specialised version of a GroupControl rendered
 * for use in the graphical Decision Report.  Specific properties of the
 * Decision Report Node determine icon, non-linked text format etc.
 */
public class DecisionReportNodeControl extends LocalAbstractGroupControl implements LinkControl
{
    /**
     * Set only from the interview control or the static constructor; nothing here changes it
     * afterwards.
     */
    private boolean isBaseLevel;
    /**
     * Leaf nodes are those nodes for which no inference is possible.
     */
    private boolean isLeaf;
    /**
     * When true, uri is expected to be set, except for entity nodes built by the live constructor,
     * which never get a link.
     */
    private boolean isUserSet;
    private boolean isAlreadyProven;
    /**
     * Id of the reference node; set for already proven nodes.
     */
    private String rawRefId;
    /**
     * Link to the screen holding the user set value; set for user set nodes.
     */
    private URI uri;
    
    /**
     * Constructor for live interview controls.
     */
    public DecisionReportNodeControl( InterviewControl ctrl, ControlContainer parent,
                                      NativeScreen screen )
    {
        super( ctrl, parent, screen );
        // Checked before the cast so that a wrong control type gives a ScreenModelException
        // instead of a ClassCastException.
        if ( !( ctrl instanceof DecisionReportNodeInterviewControl ) )
            throw new ScreenModelException( "Expected control of type DecisionReportNodeInterviewControl" );
        DecisionReportNodeInterviewControl nodeCtrl =
            ( DecisionReportNodeInterviewControl )ctrl;
        isBaseLevel = nodeCtrl.isBaseLevel();
        isLeaf = nodeCtrl.isLeaf();
        isUserSet = nodeCtrl.isUserSet();
        isAlreadyProven = nodeCtrl.isAlreadyProven();
        // The reference node is read only for already proven nodes; rawRefId stays null for all
        // others.
        if ( nodeCtrl.isAlreadyProven() )
            rawRefId = nodeCtrl.getReferenceNode().getId();
        // Entity nodes are excluded, so uri stays null for them and getURL returns null.
        if ( nodeCtrl.isUserSet() &&
                !( nodeCtrl instanceof EntityDecisionReportNodeInterviewControl ) )
        {
            // Any node type other than attribute or entity is cast to a relationship node here.
            InterviewScreen[] screens =
                nodeCtrl instanceof AttributeDecisionReportNodeInterviewControl ?
            this.screen.getInterviewSession().getScreenService().getAllScreens(
                    (( AttributeDecisionReportNodeInterviewControl )nodeCtrl).getAttribute(),
                    nodeCtrl.getContext() ) :
                    this.screen.getInterviewSession().getScreenService().getAllScreens(
                                (( RelationshipDecisionReportNodeInterviewControl )nodeCtrl).getRelationship(),
                                nodeCtrl.getContext() );
            // Only the first screen is used; a null first entry means no screen holds the
            // attribute or relationship.
            if ( screens[ 0 ] == null )
                throw new ScreenModelException( "Could not construct link for " +
                        "control because the attribute/relationship does " +
                        "not exist on any screen" );
            // The link leads to the first screen holding the value and redirects back to this
            // report screen, keyed by its raw id.
            uri = ScreenAction.constructResourceURI( this.screen.getSessionContext(), screens[ 0 ].getId() );
            uri.setRedirect( ScreenAction.constructResourceURI( this.screen.getSessionContext(),
                                                                this.screen.getRawId() ) );
        }
    }
    
    /**
     * Constructor for static screen controls.
     */
    public DecisionReportNodeControl( boolean visible, String rawId,
                                      String rawText, String textStyle,
                                      boolean isBaseLevel,
                                      boolean isUserSet, boolean isAlreadyProven, String refId,
                                      URI uri, Map properties,
                                      ControlContainer parent,
                                      NativeScreen screen )
    {
        super( visible, rawId, rawText, textStyle, properties, parent, screen );
        this.isAlreadyProven = isAlreadyProven;
        this.isBaseLevel = isBaseLevel;
        this.isUserSet = isUserSet;
        this.rawRefId = refId;
        this.uri = uri;
        // The fields are assigned before these checks, and the checks enforce the same rules the
        // live constructor derives.
        if ( isAlreadyProven && refId == null )
            throw new ScreenModelException( "Already proven nodes must have a " +
                    "reference node id" );
        if ( isUserSet && uri == null )
            throw new ScreenModelException( "User set nodes must have a URI" );
    }

    /* (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.screen.controls.LinkControl#getURL()
     */
    public String getURL()
    {
        // Nodes without a link give a null URL, while isEnabled still reports true.
        if ( uri == null )
            return null;
        // The context path is prepended to the encoded path before the URL is rewritten.
        return screen.getSessionContext().getURLRewriter().getURL(
            screen.getSessionContext().getContextPath() + uri.getEncodedURIPath(),
            false );
    }
    
    /* (non-Javadoc)
     * @see com.oracle.determinations.web.platform.datamodel.screen.controls.LinkControl#isEnabled()
     */
    public boolean isEnabled()
    {
        return true;
    }
    
    /**
     * Is the GroupControl the base level node of the Decision Report?
     */
    public boolean isBaseLevel()
    {
        return isBaseLevel;
    }

    /**
     * @return the isLeaf
     */
    public boolean isLeaf()
    {
        // The static constructor takes no leaf flag, so this is always false for static controls.
        return isLeaf;
    }

    /**
     * @return the isUserSet
     */
    public boolean isUserSet()
    {
        return isUserSet;
    }

    /**
     * @return the isAlreadyProven
     */
    public boolean isAlreadyProven()
    {
        return isAlreadyProven;
    }

    /**
     * @return the refId, encoded for use as an element id
     */
    public String getEncodedRefId()
    {
        return HTMLEncodingUtils.encodeForElementID( rawRefId );
    }

    /**
     * @return the refId
     */
    public String getRawRefId()
    {
        return rawRefId;
    }
}
