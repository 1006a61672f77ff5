package com.oracle.determinations.web.platform.debugging;

import com.oracle.determinations.connector.core.CheckpointUtils;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.RestoredSession;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderItemInstance;
import com.oracle.determinations.interview.engine.screenflow.screenorder.local.ScreenOrderScreenInstance;
import com.oracle.determinations.interview.web.v2_0.controller.SessionContext;
import com.oracle.determinations.interview.web.v2_0.util.URIUtils;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.web.platform.controller.local.LocalSessionContext;
import com.oracle.determinations.web.platform.servlet.WebDeterminationsServletContext;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Utility class to provide functions relating to changing the current session to a new session.
 */
public final class DebugSessionChangeUtils
{
  // ===============================================================================================
  // PUBLIC METHODS
  // ===============================================================================================

  /**
   * Attempts to create a new interview session based on an old one.
   * <ul>
   *   <li>If an old session exists, we will checkpoint it, terminate it, and then restore the checkpoint into a new session.</li>
   *   <li>If we're going back to the old session, we'll simply go to the same place as we left from (assuming it's still valid).</li>
   *   <li>If there is no old session, the current session is destroyed and the start session URL is returned.</li>
   *   <li>If restoring the old session failed, a new interview is started and the URL of its default goal's screen is returned.</li>
   * </ul>
   *
   * @param ctx the new session context.
   * @param contextPath the web application context path.
   * @param rb the rulebase to use.
   * @param sessionLocale the session locale.
   * @param oldContext the old session context.
   * @param currentGoal a reference to the interview goal.
   * @return a URL suitable for redirection following the change to a new interview session.
   * @throws Exception if an error occurred.
   */
  public static String createNewSession(SessionContext ctx, String contextPath, InterviewRulebase rb, String sessionLocale, SessionContext oldContext, InterviewGoal currentGoal)
    throws Exception
  {
    LocalSessionContext localCtx = (LocalSessionContext)ctx;
    WebDeterminationsServletContext servletCtx = (WebDeterminationsServletContext)localCtx.getApplicationContext();
    // An old context without an active session is treated the same as no old context, which leads
    // to a fresh start.
    InterviewSession oldSession = (oldContext != null && oldContext.hasActiveSession() ? oldContext.getInterviewSession() : null);
    String resumeUri;
    
    if (oldSession == null)
    {
      // We do not have an old session.
      // Therefore, we will terminate the current one, and restart.
      // We need not retain any history information.
      // Destroy the session context:
      
      if (localCtx != null)
        localCtx.destroySession();
      
      // Use the start point:
      resumeUri = URIUtils.generateStartSessionUri(contextPath, rb.getName(), sessionLocale);
    }
    else
    {
      // We had an old session.
      // We will create an application data JSON structure that identifies the
      // currently displayed screen, and the visited screens list.
      
      JSONObject appParams = new JSONObject();
      
      // The checkpoint carries this value, and it is read back from appParams after a successful
      // restore to relocate the user.
      appParams.put("currentScreenId", currentGoal.getScreen().getId());
      CheckpointUtils.writeCoreAppData(appParams, oldContext.getVisitedScreens(), null);
      
      // The old screen order instance is captured before the checkpoint is created.
      // This is required later for comparisons of old vs new screens:      
      ScreenOrderInstance oldScreenOrder = currentGoal.getScreenOrderInstance();
      
      // Create the checkpoint now:
      byte[] snapshot = oldContext.getInterviewSession().createCheckpoint(currentGoal, appParams);
      
      // Start a new session, by restoring the old one from the checkpoint:            
      localCtx.destroySession();
      // The restore goes into the same context whose session was just destroyed, using the
      // in-memory checkpoint bytes.
      RestoredSession restoredSession = localCtx.restoreFromCheckpoint(rb, sessionLocale, new ByteArrayInputStream(snapshot), null);
      
      // Any restore error discards the restored state and starts a fresh interview with no
      // parameters, so the user's position and visited screens are lost.
      if (restoredSession.getErrors().size() > 0)
      {
        // We did not have a successful restore of the session.
        // In that case we will start a new interview and go to its default goal's screen.
        
        localCtx.startNewInterview(rb.getName(), sessionLocale, new HashMap<String, String>(0));
        InterviewGoal defaultGoal = localCtx.getInterviewSession().getDefaultGoal();
        resumeUri = URIUtils.generateInvestigateURI(contextPath, rb.getName(), sessionLocale, defaultGoal.getGoalState(), defaultGoal.getScreen().getId());
      }
      else
      {
        // We have a successful restore.  Get the old last visited screens:
        
        HashSet<String> oldLastVisited = oldContext.getVisitedScreens();
        
        // Get the old current screen:
        
        String oldCurrentScreen = appParams.getString("currentScreenId");
        
        // Walk the new screen order instance sequence, looking for the old current screen and
        // collecting all screen IDs that exist in the new sequence:
        
        InterviewGoal newGoal = localCtx.getInterviewSession().getDefaultGoal();        
        // Every screen ID in the new sequence is kept so that the fallback below can tell which
        // old screens still exist.
        HashSet<String> allNewScreenIds = new HashSet<String>();
        String newCurrentScreen = null;
        
        // A visited screen carries over only if it still appears in the new sequence; visited
        // screens that were removed are dropped.
        for (ScreenOrderItemInstance item : newGoal.getScreenOrderInstance().getAllItems())
        {
          if (item instanceof ScreenOrderScreenInstance)
          {
            String screenId = ((ScreenOrderScreenInstance)item).getScreen().getId();
            
            if (screenId.equals(oldCurrentScreen))
              newCurrentScreen = screenId;
            
            // Check the old list of screens; if there is a match, mark it as visited:
            
            if (oldLastVisited.contains(screenId))
              localCtx.getVisitedScreens().add(screenId);
            
            allNewScreenIds.add(screenId);
          }
        }
        
        // If the new current screen is still null, it implies that the screen does not exist any more.
        // In that case, we walk the old screen order instance sequence up to the old current screen, and
        // take the last screen before it that still exists in the new sequence:
        
        if (newCurrentScreen == null)
        {
          String closest = null;
          
          // Suppose the old order is A, B, C, D with current screen C, and the new order keeps
          // only A and D. The walk stops at C with closest set to A. Screens after the old current
          // one are never chosen. If no earlier screen survives, the result stays null.
          for (ScreenOrderItemInstance item : oldScreenOrder.getAllItems())
          {
            if (item instanceof ScreenOrderScreenInstance)
            {
              String screenId = ((ScreenOrderScreenInstance)item).getScreen().getId();
              
              if (screenId.equals(oldCurrentScreen))
              {
                if (closest != null)
                  newCurrentScreen = closest;
                else
                  newCurrentScreen = null;
                
                break;
              }              
              else if (allNewScreenIds.contains(screenId))
                closest = screenId;
            }
          }
        }
        
        // If the current screen ID is still not null, we will update the default goal to go to this screen:
        
        if (newCurrentScreen != null)
          newGoal = newGoal.investigateFrom(newCurrentScreen);
        
        // Generate the redirection:
        
        String goalState = newGoal.getGoalState();
        // The goal state comes from the default goal, or from the goal moved by investigateFrom.
        // The screen ID is null when neither the old screen nor any earlier surviving screen was
        // found.
        resumeUri = URIUtils.generateInvestigateURI(contextPath, rb.getName(), sessionLocale, goalState, newCurrentScreen);
      }
    }
    
    return resumeUri;
  }
}
