/*
 * Link control on a data review screen that leads to another screen. The constructor first checks
 * that ctrl is a DataReviewScreenInterviewControl, then resolves the target screen for the current
 * session. It builds a resource URI from that screen's id and sets its redirect to the data review
 * URI. getURL later turns that stored URI into the link text, rewritten for the session.
 */
package com.oracle.determinations.web.platform.datamodel.screen.controls;

import com.oracle.determinations.interview.engine.screens.DataReviewScreenInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.web.platform.controller.ScreenController;
import com.oracle.determinations.web.platform.controller.actions.ScreenAction;
import com.oracle.determinations.web.platform.datamodel.screen.NativeScreen;
import com.oracle.determinations.web.platform.datamodel.screen.Screen;
import com.oracle.determinations.web.platform.exceptions.ScreenModelException;
import com.oracle.determinations.web.platform.util.URI;

public class DataReviewScreenNode extends LocalAbstractControl implements LinkControl
{ 
    /**
     * The linked screen.
     */
    private Screen underlyingScreen;
    
    private URI linkURI;
    
    public DataReviewScreenNode(InterviewControl ctrl, ControlContainer parent, NativeScreen screen)
    {
        super(ctrl, parent, screen);
        // Both later steps cast ctrl to DataReviewScreenInterviewControl, so a wrong type is
        // rejected up front with a model error.
        if(!(ctrl instanceof DataReviewScreenInterviewControl))
        {
            throw new ScreenModelException("The control instance must be of type DataReviewScreenInterviewControl");
        }
        // Uses this.screen, which the superclass constructor must already have set from the screen
        // argument.
        this.underlyingScreen = ScreenController.getScreen(
                ((DataReviewScreenInterviewControl)ctrl).getUnderlyingScreen(),
                this.screen.getSessionContext());
        linkURI = ScreenAction.constructResourceURI(screen.getSessionContext(),
                ((DataReviewScreenInterviewControl)ctrl).getUnderlyingScreen().getId());
        // Return to the data review screen after the linked screen
        linkURI.setRedirect(ScreenAction.constructDataReviewURI(this.screen.getSessionContext()));
        
    }
    public Screen getUnderlyingScreen()
    {
        return underlyingScreen;
    }
    
    public String getURL()
    {
        // The encoded path is prefixed with the context path and then passed through the session's
        // URL rewriter, with the flag set to false.
        String screenURL = screen.getSessionContext().getURLRewriter().getURL(screen.getSessionContext().getContextPath() + linkURI.getEncodedURIPath(), false);
        return screenURL;
    }
    
    /**
     * A data review link reports itself as enabled in every case.
     */
    public boolean isEnabled()
    {
        return true;
    }
}
