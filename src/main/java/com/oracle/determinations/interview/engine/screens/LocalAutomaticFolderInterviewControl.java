/*
 * Builds folder controls for a screen straight from the rulebase, in one of two modes fixed by the
 * constructor used. In entity mode, populateChildControls makes one instance-mode folder per
 * entity instance in the rule session, fills it at once, and keeps it only if it has displayable
 * input controls. In instance mode, it walks the instance's entity attributes and, for each
 * user-set attribute, takes the first screen that collects it. It adds one data review control per
 * distinct screen id.
 */
package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.AttributeControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Folder control built automatically from the rulebase. A folder for an entity holds one
 * folder per entity instance; a folder for an entity instance holds a review of each screen
 * that collects one of the instance's user-set attributes.
 */
public final class LocalAutomaticFolderInterviewControl extends FolderInterviewControl
{
    /**
     * Exactly one of ent and inst is non-null, depending on the constructor used.
     * populateChildControls picks its branch from ent == null.
     */
    private final Entity ent;
    private final InterviewEntityInstanceIdentifier inst;


	LocalAutomaticFolderInterviewControl(Entity ent,
            InterviewControlContainer parent,
            InterviewScreen iScreen, InterviewEntityInstanceIdentifier context, String id)
    {
        super(ent.getText(), ent.getText(), context, parent, iScreen, id);
        this.ent = ent;
        this.inst = null;
    }


    LocalAutomaticFolderInterviewControl(InterviewEntityInstanceIdentifier inst, InterviewControlContainer parent,
            InterviewScreen iScreen, InterviewEntityInstanceIdentifier context, String id)
    {
        super(null, null, context, parent, iScreen, id);
        this.ent = null;
        this.inst = inst;
        // Labelled with the identifying attribute's formatted value for this instance, or the
        // instance name if the entity has none. The superclass got null text, so both fields are
        // set here.
        EntityInstance ei = inst.findEntityInstance(this.iScreen.getInteractiveSession());
        Attribute idAttr = ei.getEntity().getIdentifyingAttribute();
        String text = idAttr != null ? idAttr.getFormattedValue(ei) : inst.getInstanceName();
        super.setStaticText(text);
        super.setText(text);
    }



	@Override
	void populateChildControls()
	{
        InterviewSession iSession = iScreen.getInterviewSession();
        if ( ent == null )
        {
            EntityInstance entInst = RuleSessionUtils.getEntityInstance(iSession, inst);

            HashMap screens = new HashMap();
            Iterator objIter = entInst.getEntity().getAttributes().iterator();
            while ( objIter.hasNext() )
            {
                Object obj =  objIter.next();
                Attribute attr = (Attribute)obj;
                if ( attr.isUserSet(entInst) )
                {
                    // Only the first screen registered for the attribute is used, so the list must
                    // have at least one entry.
                    ScreenTemplate s = (ScreenTemplate)iSession.getRulebase().getScreenRegistry(iSession.getLocale()).getScreensForAttribute(attr).get(0);
                    // The map keyed by screen id removes duplicates. If attributes a and b are
                    // both collected on screen S, only one review control is added for S.
                    if ( !screens.containsKey(s.getId()) )
                    {
                        AttributeControlTemplate attrCtrl = LocalSessionScreenService.findControlForAttribute(s, attr);
                        // Without a matching control the screen is not recorded, so a later
                        // attribute on the same screen can still add it.
                        if (attrCtrl != null)
                        {
                            InterviewEntityInstanceIdentifier context = LocalSessionScreenService.determineScreenContext(iSession, attrCtrl, inst);
                            InterviewScreen scrInst = ((LocalSessionScreenService)iSession.getScreenService()).createScreenInstance(s, context);
                            controls.add(new DataReviewScreenInterviewControl(scrInst, this, iScreen, iScreen.generateUniqueID()));
                            screens.put(s.getId(), s);
                        }
                    }
                }
            }
        }
        else
        {
            Iterator objIter = ent.getEntityInstances(iSession.getRuleSession()).iterator();
            while ( objIter.hasNext() )
            {
                Object obj =  objIter.next();
                InterviewEntityInstanceIdentifier ctx = new InterviewEntityInstanceIdentifier((EntityInstance)obj);
                FolderInterviewControl f = new LocalAutomaticFolderInterviewControl(ctx, this, iScreen, ctx, iScreen.generateUniqueID());
                // Filled right away so hasDisplayableInputControls can inspect the folder's
                // children. Instances with nothing to show are left out.
                f.populateChildControls();
                if (ScreenUtils.hasDisplayableInputControls(f))
                {
                    controls.add(f);
                }
            }
        }
	}

}
