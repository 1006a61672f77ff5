/*
 * Builds the folder tree of an automatically built data review screen. A folder made from an
 * entity gets one child folder per instance of that entity in the rule session. A folder made from
 * an instance gets one data review screen control per screen that covers an attribute the user set
 * on that instance. Exactly one of ent and inst is non-null, fixed by the constructor used, and
 * populateChildControls branches on which one it is. Child folders are populated before they are
 * checked, and only those with displayable input controls are kept, so instances with nothing set
 * leave no empty folder.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Concrete implementation of {@link InterviewControl},
 * for folder controls on data review screens constructed
 * by default.
 *
 */
public final class LocalAutomaticFolderInterviewControl extends FolderInterviewControl {
    /**
     * Set only by the entity constructor; null marks a folder that stands for one instance.
     */
    private final Entity ent;
    /**
     * Set only by the instance constructor; null marks an entity-level folder.
     */
    private final InterviewInstanceIdentifier inst;

    LocalAutomaticFolderInterviewControl(Entity ent, InterviewControlContainer parent, InterviewScreen iScreen,
                                         InterviewInstanceIdentifier context, String id) {
        // Both the text and the static text are the entity's own text.
        super(ent.getText(), ent.getText(), context,
                    parent,  iScreen, id);
        this.ent = ent;
        this.inst = null;
    }

    LocalAutomaticFolderInterviewControl(InterviewInstanceIdentifier inst,
                                         InterviewControlContainer parent, InterviewScreen iScreen,
                                         InterviewInstanceIdentifier context, String id) {
        // Text is passed as null because it can only be worked out from the instance, and no
        // statement may run before super().
        super(null, null, context, 
                    parent,  iScreen, id);
        
        this.ent = null;
        this.inst = inst;
        
        EntityInstance ei = inst.findEntityInstance(this.iScreen.getInteractiveSession());
        Attribute idAttr = ei.getEntity().getIdentifyingAttribute();
        // The label is the formatted value of the entity's identifying attribute on this instance;
        // if the entity has no identifying attribute, the instance name is used instead.
        String text = (idAttr != null) ? idAttr.getFormattedValue(ei) : inst.getInstanceName();
        super.setStaticText(text);
        super.setText(text);
    }

    /**
     * If the control represents an entity, populates any sub-folders representing
     * the list of instances; if the control represents an entity instance, 
     * adds an appropriate data review screen for the folder's entity instance, 
     * for any attribute that has been set.
     */
    void populateChildControls() {
        InterviewSession iSession = iScreen.getInterviewSession();
        
        // Add data review screens if we are processing an entity instance
        if (ent == null) {
            // Instance branch: the folder's identifier is resolved to the live entity instance in
            // the interview session.
            EntityInstance entInst = RuleSessionUtils.getEntityInstance(iSession, inst);
            // Keyed by screen id so that a screen covering several set attributes is added once;
            // e.g. if set attributes a and b both map first to screen S, only a's pass adds S.
            HashMap screens = new HashMap();
            for (Iterator objIter = entInst.getEntity().getAttributes().iterator(); objIter.hasNext();) {
                Object obj = objIter.next();
                Attribute attr = (Attribute) obj;

                // If the attribute has been set, add a control for its data review screen
                if(attr.isUserSet(entInst)) {
                    // Only the first screen registered for the attribute in the session's locale
                    // is used.
                    ScreenTemplate s = (ScreenTemplate) iSession.getRulebase()
                                        .getScreenRegistry(iSession.getLocale())
                                        .getScreensForAttribute(attr).get(0);
                    if (!screens.containsKey(s.getId())) {
                        AttributeControlTemplate attrCtrl = LocalSessionScreenService.findControlForAttribute(s, attr);
                        // The new screen instance is bound to the context derived from the
                        // attribute's control on that screen and this folder's instance.
                        InterviewInstanceIdentifier context = LocalSessionScreenService.determineScreenContext(iSession, attrCtrl, inst);
                        InterviewScreen scrInst = ((LocalSessionScreenService) iSession.getScreenService()).createScreenInstance(s, context);
                        controls.add(new DataReviewScreenInterviewControl(scrInst, this, iScreen, iScreen.generateUniqueID()));
                        screens.put(s.getId(), s);
                    }
                }
            }
        }
        else {
            // Create children for each entity instance
            for (Iterator objIter = ent.getEntityInstances(iSession.getRuleSession()).iterator(); objIter.hasNext();) {
                Object obj = objIter.next();
                // Each instance becomes its own identifier, used both as the child folder's
                // instance and as its context.
                InterviewInstanceIdentifier ctx = new InterviewInstanceIdentifier((EntityInstance) obj);
                FolderInterviewControl f = 
                    new LocalAutomaticFolderInterviewControl(ctx, this, iScreen, 
                                                      ctx, iScreen.generateUniqueID()); 
                // Must run before the check below, which inspects the child's populated controls.
                f.populateChildControls();
                
                if (ScreenUtils.hasDisplayableInputControls(f))
                    controls.add(f);
            }
        }
    }
}
