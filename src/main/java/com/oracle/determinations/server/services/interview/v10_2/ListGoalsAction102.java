/*
 * Lists a session's top-level goals grouped by entity and then by entity instance. doProcess first
 * consumes the end of the request element, so the request carries no parameters. It then buckets
 * the goals into two maps: entity id to its distinct instance identifiers, and instance identifier
 * to its goals in the order the goal service returned them. Finally it walks those maps to write
 * goal elements nested inside instance elements, nested inside entity elements.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.GoalService;
import com.oracle.determinations.interview.engine.InterviewGoal;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.local.AttributeGoal;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * The ListGoals action for the version 10.2 interview service.
 */

public class ListGoalsAction102 extends AbstractStatefulInterviewAction 
{
   /**
    * The logger.
    */
   
   private static final Logger log = Logger.getLogger(ListGoalsAction102.class);

   public static final String NAME = "ListGoals";

   /**
    * Constructor.
    */
   
   public ListGoalsAction102(NativeService parent)
   {
      super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
   }

   /**
    * This method processes an action that requires interview session
    * state and returns a thoroughly encapsulatd response string.
    *
    * @param     reader   the event reader for reading the XML
    *
    * @return    the XML string writer object containing the response
    */

   protected XmlStringWriter doProcess(XMLEventReader reader) {

      // Read past the REQUEST_TAG END_ELEMENT tag

      InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

      GoalService goalSvc = session.getGoalService();

      // Get the top-level goals

      InterviewGoal[] goals = goalSvc.listTopLevelGoals();

      // Maps each entity id to a list of its distinct instance identifiers, kept in order of first
      // appearance.
      Map instancesMap = new HashMap();
      // Keyed by instance identifier, so grouping depends on that class's equals and hashCode; the
      // contains check below depends on equals as well.
      Map goalsMap = new HashMap();
      List instancesList;

      // Example: goals A (person, p1), B (person, p2) and C (person, p1) give person -> [p1, p2]
      // in instancesMap, and p1 -> [A, C] and p2 -> [B] in goalsMap.
      for(int i = 0;i < goals.length;i++){
         InterviewGoal goal = goals[i];

         InterviewEntityInstanceIdentifier instanceId = goal.getEntityInstanceIdentifier();
         // The entity id is the outer grouping key, so each goal must return a non-null instance
         // identifier.
         String entityId = instanceId.getEntityId();

         if(instancesMap.containsKey(entityId)){
            instancesList = (List)instancesMap.get(entityId);
         }else{
            instancesList = new ArrayList();
            instancesMap.put(entityId, instancesList);
         }

         // A linear search keeps an instance listed only once, even when it owns several goals.
         if(!instancesList.contains(instanceId))
            instancesList.add(instanceId);

         // Appends to the existing goal list for this instance, or starts one, so goal order
         // within an instance matches the service's order.
         if(goalsMap.containsKey(instanceId)){
            List goalsList = (List)goalsMap.get(instanceId);
            goalsList.add(goal);
         }else{
            List goalsList = new ArrayList();
            goalsList.add(goal);
            goalsMap.put(instanceId, goalsList);
         }
      }

      // Write the XML response

      XmlStringWriter xw = new XmlStringWriter();
      xw.setCurrentPrefix(parent.getNamspacePrefix());

      // <list-goals-response>

      xw.openElement(getResponseTag());

      // <interview-session-id>

      xw.writeElement("interview-session-id", sessionID);

      // Iterating HashMap keys means entity elements come out in no fixed order, while instances
      // and goals keep their insertion order.
      for(Iterator entityIter = instancesMap.keySet().iterator();entityIter.hasNext();){
            String entityId = (String)entityIter.next();

            // <entity>

            xw.openElement("entity", new String[] {"id"}, new String[]{entityId});

            List entityInstancesList = (List)instancesMap.get(entityId);

            for(int i = 0;i < entityInstancesList.size();i++){
               InterviewEntityInstanceIdentifier instanceId = (InterviewEntityInstanceIdentifier)entityInstancesList.get(i);

               // <instance>

               xw.openElement("instance", new String[]{"id"}, new String[]{instanceId.getInstanceName()});

               // This is never null, because the same loop pass that added an instance to
               // instancesMap also added it to goalsMap.
               List goalsList = (List)goalsMap.get(instanceId);

               for(int j = 0;j < goalsList.size();j++){
                  InterviewGoal goal = (InterviewGoal)goalsList.get(j);
                  
                  String goalId = goal.getId();

                  String goalText = goal.getText();

                  boolean hasDecisionReport = false;

                  String attributeId = null;

                  // Only attribute goals are reported as having a decision report; other goals get
                  // false and no attribute-id element.
                  if(goal instanceof AttributeGoal) {
                     hasDecisionReport = true;
                     attributeId = ((AttributeGoal)goal).getAttribute().getName();
                  }

                  // <goal>

                  xw.openElement("goal");

                  // <goal-id>
                  xw.writeElement("goal-id", goalId);

                  // <goal-text>
                  xw.writeElement("goal-text", goalText);

                  // <has-decision-report>
                  xw.writeElement("has-decision-report",
                                                        Boolean.toString(hasDecisionReport));

                  // <attribute-id>
                  if(attributeId != null) {
                     xw.writeElement("attribute-id", attributeId);
                  }

                  // </goal>

                  xw.closeElement("goal");
               }

               // </instance>

               xw.closeElement("instance");
            }

            // </entity>

            xw.closeElement("entity");
      }

      // </list-goals-response>

      xw.closeElement(getResponseTag());
      
      return xw;
   }

   /**
    * This must name the element whose end readEndEvent expects at the start of doProcess.
    */
   protected String getRequestTag(){

      return "list-goals-request";
   }

   /**
    * This is the wrapper element that doProcess opens and closes around the whole response body.
    */
   protected String getResponseTag() {

      return "list-goals-response";
   }
}
