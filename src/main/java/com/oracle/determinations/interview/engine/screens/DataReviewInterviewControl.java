package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderFolder;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderForEach;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderItemContainer;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrderScreen;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;
import com.oracle.determinations.interview.util.ScreenUtils;

import java.util.Iterator;
import java.util.List;

/**  
 * DataReviewInterviewControl represents the container object used for review 
 * screens that render output from a templated screen order definition.
 */
public class DataReviewInterviewControl
  extends LocalAbstractDataReviewContainer
  implements GroupInterviewControl
{
  /**
   * Null when the control is built from a bare name; populateChildControls then adds nothing.
   */
  private final ScreenOrder screenOrder;
  private final String name;
  
  /**
   * @param screenOrder
   * @param context
   * @param parent
   * @param screen
   * @param id
   */
  DataReviewInterviewControl(ScreenOrder screenOrder, InterviewInstanceIdentifier context, InterviewControlContainer parent, InterviewScreen screen, String id)
  {
    super(parent, screen, context, id);    
    this.screenOrder = screenOrder;
    this.name = screenOrder.getId();                        
  }
  
  /**
   * Additional constructor.
   * 
   * @param name
   * @param context
   * @param parent
   * @param screen
   * @param id
   */
  DataReviewInterviewControl(String name, InterviewInstanceIdentifier context, InterviewControlContainer parent, InterviewScreen screen, String id)
  {
    super(parent, screen, context, id);    
    this.screenOrder = null;
    this.name = name;                        
  }

  /**
   * populateControls generates the child controls for a given parent, based on 
   * the parents screen order context.
   * 
   * @param ctrlContainer the control acting as parent of the generated child controls.
   * @param intContainer the screen order item container used as the root for the evaluation.
   * @param currentContext the entity instance used as the evaluation context.
   * @param controlCollection the list into which the child controls are added.
   */
  static void populateControls(GroupInterviewControl ctrlContainer, ScreenOrderItemContainer intContainer, InterviewInstanceIdentifier currentContext, List controlCollection)
  {
    InterviewSession iSession = ctrlContainer.getScreen().getInterviewSession();
    InterviewScreen screen = ctrlContainer.getScreen();
    
    // Items are handled in order, and their controls are appended in that order. Any item that is
    // not a screen, folder or for-each is an error.
    for(Iterator objIter = intContainer.getItems().iterator(); objIter.hasNext();)
    {        
      Object obj = objIter.next();
      if(obj instanceof ScreenOrderScreen)
      {
        ScreenTemplate abstractScreen = ((ScreenOrderScreen)obj).getScreen();
        
        // The cast requires the session's screen service to be a LocalSessionScreenService.
        LocalScreen s = ((LocalSessionScreenService)iSession.getScreenService()).createScreenInstance(abstractScreen, currentContext);
        DataReviewScreenInterviewControl ctrl = new DataReviewScreenInterviewControl(s, ctrlContainer, screen, screen.generateUniqueID());
        // The control is built first so its screen can be checked. Screens without displayable
        // input controls are left out.
        if(ScreenUtils.hasDisplayableInputControls(ctrl.getUnderlyingScreen()))
          controlCollection.add(ctrl);         
      }
      else if(obj instanceof ScreenOrderFolder)
      {
        FolderInterviewControl folder = new FolderInterviewControl((ScreenOrderFolder)obj, currentContext, ctrlContainer, screen, screen.generateUniqueID());         
        // The folder is populated before the check so the check sees its children. Empty folders
        // are dropped.
        folder.populateChildControls();
        if(ScreenUtils.hasDisplayableInputControls(folder))
          controlCollection.add(folder);        
      }
      else if(obj instanceof ScreenOrderForEach)
      {
        // if relationship is not known for this instance, don't raise an error 
        // but don't create a control.  
        EntityInstance inst = RuleSessionUtils.getEntityInstance(iSession, currentContext);
        
        // An unknown relationship adds nothing. Otherwise the for-each items are evaluated once
        // per target, with that target as the context. All results go into the same flat
        // collection under ctrlContainer.
        if(((ScreenOrderForEach)obj).getRelationship().isKnown(inst))
        {
          List targets = ((ScreenOrderForEach)obj).getRelationship().getAllTargets(inst);
          for(Iterator oEntInstIter = targets.iterator(); oEntInstIter.hasNext();)            
          {        
            Object oEntInst = oEntInstIter.next();
            populateControls(ctrlContainer, (ScreenOrderForEach)obj, new InterviewInstanceIdentifier((EntityInstance)oEntInst), controlCollection);
          }           
        }
      }
      else
      {
        throw new InterviewEngineException("Unrecognised screenOrder element: " + obj.toString());
      }
    } 
  }
  
  /**
   * populateChildControls represents the entry point for populating the child 
   * controls of a DataReviewInterviewControl.
   */
  void populateChildControls()
  {
    // A name-only control has no screen order and stays empty.
    if(this.screenOrder != null)
      populateControls(this, screenOrder, this.context, this.controls);    
  }
  
  /**
   * @see com.oracle.determinations.interview.engine.screens.LocalInterviewControl#getRawText()
   */
  public String getRawText()
  {
    return name;
  }

  /**
   * @see com.oracle.determinations.interview.engine.screens.LocalInterviewControl#getText()
   * @see com.oracle.determinations.interview.engine.screens.LocalInterviewControl#getRawText()
   */
  public String getText()
  {
    return name;
  }
}
