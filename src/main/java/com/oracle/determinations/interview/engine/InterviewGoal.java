package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.GoalExhaustionException;
import com.oracle.determinations.interview.engine.exceptions.InvalidGoalStateException;
import com.oracle.determinations.interview.engine.exceptions.ScreenNotFoundException;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.model.ScreenOrder;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ScreenAction;
import com.oracle.determinations.interview.engine.screens.ShowScreenState;
import com.oracle.determinations.util.text.StringUtils;

/**
 * Represents a goal to obtain input from the user by traversing the screens
 * of a screen order. The goal will do the following
 * 1) If the current screen is a STOP screen the goal stays on that screen
 * 2) Otherwise it finds the next appropriate screen in the current screen order
 * 3) If the current screen is NULL then we return the first appropriate screen in the current screen order
 * @see InterviewSession
 * @see InterviewScreen
 */

public class InterviewGoal {

  /**
   * A goal state is TYPE, the screen order id and optionally the current screen id, joined by
   * SEPARATOR. For example, order "o1" on screen "s2" gives "ScreenOrder~o1~s2". Ids must not
   * contain "~" or the state will split wrongly when parsed.
   */
  public static final String TYPE = "ScreenOrder";
  public static final String SEPARATOR = "~";

  private final InterviewSession iSession;
  private final ScreenOrder screenOrder;
  private final InterviewScreen currentScreen;
  /**
   * Built lazily by getScreenOrderInstance(). Goals produced by getNextState and investigateFrom
   * receive this same instance.
   */
  private ScreenOrderInstance orderInstance = null;

  private InterviewGoal(InterviewSession iSession, ScreenOrder screenOrder, InterviewScreen screen){
    this.iSession = iSession;
    this.currentScreen = screen;
    this.screenOrder = screenOrder;
  }

  private InterviewGoal(InterviewSession session, ScreenOrderInstance orderInstace, InterviewScreen currentScreen){
    this.iSession = session;
    this.screenOrder = orderInstace.getScreenOrder();
    this.orderInstance = orderInstace;
    this.currentScreen = currentScreen;
  }

  public String getId(){
    return TYPE + SEPARATOR + this.screenOrder.getId();
  }

  public String getGoalState(){
    String goalState = this.getId();
    if (this.currentScreen != null){
      goalState += SEPARATOR + this.currentScreen.getId();
    }
    return goalState;
  }

  /**
   * A goal counts as known only while it sits on a STOP screen. With no current screen it is never
   * known.
   */
  public boolean isKnown(){
    return (this.currentScreen != null &&
        this.currentScreen.getScreenAction() == ScreenAction.STOP);
  }

  public String getText(){
    return this.screenOrder.getTitle();
  }

  public InterviewSession getSession() {
    return iSession;
  }

  public InterviewScreen getScreen(){
    return this.currentScreen;
  }

  public ScreenOrderInstance getScreenOrderInstance(){
    if (this.orderInstance == null){
      this.orderInstance = new ScreenOrderInstance(this.screenOrder,this.iSession);
    }
    return this.orderInstance;
  }

  /**
   * Returns a Interview global identifier
   * @return an interview global identifier
   */
  public InterviewInstanceIdentifier getEntityInstanceIdentifier() {
    return InterviewInstanceIdentifier.GLOBAL_IDENTIFIER;
  }

  /**
   * Determine the next interview goal state
   *
   * @param forwardOnly only check screens that occur later in the screen order
   * @return a new goal state
   * @throws GoalExhaustionException if the goal is exhausted
   */
  public InterviewGoal getNextState(boolean forwardOnly){
    // True while scanning items that come before the current screen. With no current screen it
    // starts false, so the first screen that shouldShow() is picked.
    boolean isPrevious = this.currentScreen != null;
    InterviewScreen nextScreen = null;
    if (this.currentScreen != null && this.currentScreen.getScreenAction() == ScreenAction.STOP){
      //if the current screen is a STOP screen we simply return that screen
      nextScreen = this.currentScreen;
    } else {
      for (ScreenOrderItemInstance itemInstance : this.getScreenOrderInstance().getAllItems()) {
        if (itemInstance instanceof ScreenOrderScreenInstance) {
          ScreenOrderScreenInstance orderScreen = (ScreenOrderScreenInstance) itemInstance;
          InterviewScreen screen = orderScreen.getScreen();
          // The current screen is still tested under the "previous" rule, because the flag flips
          // only after this check. It can therefore be chosen again only as a revisit, never
          // through shouldShow().
          if (isPrevious) {
            //before the current screen, revisit relevant screens that still have editable unknown relevant inputs
            if (!forwardOnly &&
                (screen.getShowScreenState() == ShowScreenState.RELEVANT) && orderScreen.hasEditableUnknownRelevant()){
              nextScreen = screen;
              break;
            }
          } else {
            if (orderScreen.shouldShow()) {
              nextScreen = screen;
              break;
            }
          }
          //once we roll past the current screen we start caring about screens that should be shown
          if (this.currentScreen!=null && screen!=null && screen.getId().equals(this.currentScreen.getId())){
            isPrevious = false;
          }
        }
      }
    }

    // This covers both an order with no screen to show and a scan that finds nothing after the
    // current screen.
    if (nextScreen == null){
      throw new GoalExhaustionException("There are no more screens for goal state: " + this.getGoalState());
    }

    return new InterviewGoal(this.iSession,this.getScreenOrderInstance(),nextScreen);
  }

  /**
   * Achieve the goal starting from a specific screen id.
   * @param screenId the screen id to investigate from
   * @return the goal state at the given screen
   */
  public InterviewGoal investigateFrom(String screenId){
    ScreenService screenService = iSession.getScreenService();
    // A screen that exists in the service but is not in this order still ends in
    // ScreenNotFoundException below.
    if (!screenService.screenExists(screenId)){
      throw new ScreenNotFoundException("The screen does not exist: " + screenId);
    }
    ScreenOrderInstance soi = this.getScreenOrderInstance();
    InterviewScreen screen = null;
    for (ScreenOrderItemInstance soii : soi.getAllItems()){
      if(soii instanceof ScreenOrderScreenInstance && ((ScreenOrderScreenInstance)soii).getScreen().getId().equals(screenId)){
        screen = ((ScreenOrderScreenInstance)soii).getScreen();
        break;
      }
    }
    if (screen != null){
      // Not null here, because getScreenOrderInstance() above has created it.
      return new InterviewGoal(this.iSession, this.orderInstance, screen);
    } else {
      throw new ScreenNotFoundException(screenId);
    }
  }

  public static InterviewGoal getGoalFromState(InterviewSession iSession,String goalState){
    InterviewRulebase iRulebase = iSession.getRulebase();
    String[] params = StringUtils.split(goalState,InterviewGoal.SEPARATOR);
    // Accepts two to four parts. Only the order id and the screen id are read, and any fourth part
    // is ignored.
    if (params.length >= 2 && params.length <= 4 && params[0].equals(TYPE)){
      //this is a screen order goal.
      ScreenOrder screenOrder = iRulebase.getScreenOrderById(iSession.getLocale(),params[1]);
      if (screenOrder == null){
        throw new InvalidGoalStateException("Screen order does not exist: " + params[1]);
      }
      InterviewScreen screen = null;
      if (params.length >= 3){
        if (!iSession.getScreenService().screenExists(params[2])){
          throw new ScreenNotFoundException("The screen does not exist: " + params[2]);
        }
        screen = iSession.getScreenService().getScreen(params[2]);
      }
      InterviewGoal goal = new InterviewGoal(iSession,screenOrder,screen);
      // A state without a screen is moved to the first screen to show. This throws
      // GoalExhaustionException if there is none.
      if (screen == null){
        goal = goal.getNextState(false);
      }
      return goal;
    } else {
      throw new InvalidGoalStateException("Invalid goal state for Screen Order goal: " + goalState);
    }
  }

  public static InterviewGoal getGoal(InterviewSession iSession, ScreenOrder screenOrder){
    InterviewGoal g = new InterviewGoal(iSession,screenOrder,null);
    return g.getNextState(false);
  }

}
