/*
 * Serves a list-screens request inside an existing interview session. doProcess reads up to four
 * optional identifiers (entity, instance, attribute, relationship) from the request body.
 * validateInputValues checks that they form an allowed combination. doProcess then asks the
 * session's screen service for the matching screens, and writeResponse groups them by entity and
 * then by instance into the response XML. The session and sessionID it uses are inherited from the
 * stateful action base class, not declared here.
 */
package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.interview.engine.ScreenService;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.server.exceptions.DeterminationsServerParseException;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.screens.ScreenUtils;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.util.xml.XMLUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import org.apache.log4j.Logger;

/**
 * Interview service action for listing screens
 */
public class ListScreensAction102 extends AbstractStatefulInterviewAction
{
    // Constants
    /** The action name */
    public static final String NAME = "ListScreens";
    
    private static final Logger log = Logger.getLogger(ListScreensAction102.class);

    // Constructor
    /**
     * Constructor.
     * @param parent The parent service
     */
    public ListScreensAction102(NativeService parent)
    {
        // The parent must be an AbstractInterviewService, because the cast is needed to look up
        // the SOAP action for this action name; any other NativeService fails here with a
        // ClassCastException.
        super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME)); 
    }

    // Methods
    @Override
    @SuppressWarnings("unchecked")
    protected XmlStringWriter doProcess(XMLEventReader reader)
    {
        // Local data
        XMLEvent evt;
        // Each identifier stays null when its tag is absent, so validateInputValues can tell "not
        // supplied" (null) apart from "supplied but empty" (a zero-length string).
        String entityId = null;
        String instanceId = null;
        String attributeId = null;
        String relationshipId = null;
        
        // Parse input
        try
        {
            // evt keeps the last event read, so the check after the loop can tell whether the loop
            // stopped on the closing request tag or ran out of input first.
            evt = null;
            
            // The four identifier tags may come in any order, and a repeated tag overwrites the
            // earlier value, so the last one wins.
            while (reader.hasNext())
            {                
                evt = XMLUtilities.getNextSignificantEvent(reader);
                
                if (XMLUtilities.isStartEventForTag(
                                                evt, 
                                                "entity-id"
                                                   )
                   )
                {
                    // After reading the element text, the matching end tag is consumed so that the
                    // next loop pass starts at the following sibling element.
                    entityId = XMLUtilities.getAllCharacters(reader);
                    InterviewServiceUtils.readEndEvent(
                                             "entity-id", 
                                             reader
                                                      );                                   
                }
                else if (XMLUtilities.isStartEventForTag(
                                                evt, 
                                                "instance-id"
                                                   )
                   )
                {
                    instanceId = XMLUtilities.getAllCharacters(reader);
                    InterviewServiceUtils.readEndEvent(
                                             "instance-id", 
                                             reader
                                                      );
                }
                else if (XMLUtilities.isStartEventForTag(
                                                evt, 
                                                "attribute-id"
                                                   )
                   )
                {
                    attributeId = XMLUtilities.getAllCharacters(reader);
                    InterviewServiceUtils.readEndEvent(
                                             "attribute-id", 
                                             reader
                                                      );
                }
                else if (XMLUtilities.isStartEventForTag(
                                                evt, 
                                                "relationship-id"
                                                   )
                   )
                {
                    relationshipId = XMLUtilities.getAllCharacters(reader);
                    InterviewServiceUtils.readEndEvent(
                                          "relationship-id", 
                                          reader
                                                      );                    
                }
                else if (XMLUtilities.isEndEventForTag(evt, getRequestTag()))
                {
                    // Leaving the loop here keeps evt on the request end tag, which is what the
                    // check after the loop expects.
                    break;
                }
                else
                {
                    // Any other element or event, such as an unknown tag, rejects the whole
                    // request instead of being skipped.
                    throw new DeterminationsServerParseException("Invalid parse state");
                }
            }
            
            // Reached when the reader runs out of events before the request element is closed.
            if (!XMLUtilities.isEndEventForTag(evt, getRequestTag()))
            {
                throw new DeterminationsServerParseException(
                                   "Expecting end event for list screens request"
                                                            );
            }
        }
        catch (XMLStreamException ex)
        {
            // Stream errors are wrapped so that callers only ever see
            // DeterminationsServerParseException from this parsing step.
            throw new DeterminationsServerParseException(
                                   "Parse error",
                                   ex
                                                        );
        }
        
        // Validate input values
        validateInputValues(entityId, instanceId, attributeId, relationshipId);

        // Retrieve screens based on input
        ScreenService screenService = session.getScreenService();
        InterviewScreen [] screens;
        
        // Validation has already thrown if any identifier was given without both entity and
        // instance, so both being null here means no identifiers were sent and every screen is
        // listed.
        if (entityId == null && instanceId == null)
        {
            screens = screenService.listScreens();
        }
        else
        {
            // The instance identifier is built up front because all three narrowed lookups below
            // share it.
            InterviewEntityInstanceIdentifier instanceIdent = new InterviewEntityInstanceIdentifier(entityId, instanceId);
            
            Entity rulebaseEntity = session.getRuleSession().getRulebase().getEntity(entityId);
            // An entity name that the session's rulebase does not know is reported as a parse
            // error before the screen service is called.
            if (rulebaseEntity == null)
            {
                throw new DeterminationsServerParseException(
                                       "Unknown entity " +
                                       entityId
                                                            );
            }
            
            // Validation forbids sending both attribute and relationship, so at most one of these
            // two branches applies; with neither, all screens for the instance are listed.
            if (attributeId != null)
            {
                // The attribute name is resolved against this entity only, so an attribute that
                // belongs to another entity is rejected as unknown.
                Attribute attr = rulebaseEntity.getAttribute(attributeId);
                if (attr == null)
                {
                    throw new DeterminationsServerParseException(
                                           "Unknown attribute " +
                                           attributeId +
                                           " for entity " +
                                           entityId
                                                                );
                }
                
                // Asks for the screens tied to this attribute for the given entity instance.
                screens = screenService.getAllScreens(attr, instanceIdent);
            }
            else if (relationshipId != null)
            {
                Relationship rel = rulebaseEntity.getRelationship(relationshipId);
                if (rel == null)
                {
                    throw new DeterminationsServerParseException(
                            "Unknown relationship " +
                            relationshipId +
                            " for entity " +
                            entityId
                                                                 );
                }
                
                // The relationship is resolved and then used the same way as the attribute branch
                // above.
                screens = screenService.getAllScreens(rel, instanceIdent);
            }
            else
            {
                // Entity and instance were given with no attribute or relationship, so all screens
                // for that instance are returned.
                screens = screenService.listScreens(instanceIdent);
            }
        }
        
        // Write response
        XmlStringWriter xw = new XmlStringWriter();
        // The writer is built here and filled by writeResponse before being returned to the
        // caller.
        writeResponse(xw, screens);
    
        // Done
        return xw;
    }
    
    /**
     * Validate the input for the list screens request
     * @param entityId The entity ID
     * @param instanceId The instance ID
     * @param attributeId The attribute ID
     * @param relationshipId The relationship ID
     */
    private void validateInputValues(String entityId, String instanceId, String attributeId, String relationshipId)
    {
        // The all-absent case is the "list everything" request, so it needs no further checks.
        if (entityId == null && instanceId == null && attributeId == null && relationshipId == null)
        {
            // No values input, skip validation
            return;
        }
        
        // Once any identifier is given, the entity id is required; for example, a request carrying
        // only attribute-id fails here.
        if (entityId == null)
        {
            throw new DeterminationsServerParseException(
                                   "Expecting entity id for list screens request"
                                                        );            
        }
        
        // The instance id is required for the same reason, because every narrowed lookup needs a
        // full entity instance identifier.
        if (instanceId == null)
        {
            throw new DeterminationsServerParseException(
                                   "Expecting instance id for list screens request"
                                                        );            
        }
        
        // Attribute and relationship are alternative filters, so supplying both is rejected rather
        // than one being chosen silently.
        if (attributeId != null && relationshipId != null)
        {
            throw new DeterminationsServerParseException(
                                   "Only one of attribute id or relationship id may be supplied to list screens request"
                                                        );
        }

        // Check values look reasonable
        if (entityId.length() == 0)
        {
            // The checks above only test for null, so an identifier supplied as an empty string is
            // caught here.
            throw new DeterminationsServerParseException(
                                   "Invalid entity id"
                                                        );
        }

        if (instanceId.length() == 0)
        {
            throw new DeterminationsServerParseException(
                                   "Invalid instance id"
                                                        );
        }

        if (attributeId != null && attributeId.length() == 0)
        {
            // The optional identifiers get the empty-string check only when present, so leaving
            // them out stays valid.
            throw new DeterminationsServerParseException(
                                   "Invalid attribute id"
                                                        );
        }

        if (relationshipId != null && relationshipId.length() == 0)
        {
            throw new DeterminationsServerParseException(
                                   "Invalid relationship id"
                                                        );
        }
        
    }
    
    /**
     * Create response, format is:
     * {@code
     * <ds:list-screens-response>
     *      <interview-session-id/>
     *      <entity id="">
     *          <instance id="">
     *              <screen id="" name="" title="" context-entity-id="" context-instance-id="" type="" is-automatic=""/>
     *          </instance>
     *      </entity>
     *  </ds:list-screens-response>
     * }
     * @param xw The writer to write the response to
     * @param screens The screens list
     */
    @SuppressWarnings("unchecked")
    private void writeResponse(XmlStringWriter xw, InterviewScreen [] screens)
    {
        // Get data 
        Map instancesMap = new HashMap();
        // instancesMap maps an entity id to its distinct instance identifiers in first-seen order;
        // screensMap maps each instance identifier to its screens in input order.
        Map screensMap = new HashMap();
        
        // A single pass fills both maps. For example, screens A(person,p1), B(person,p2),
        // C(person,p1) give instancesMap {person:[p1,p2]} and screensMap {p1:[A,C], p2:[B]}.
        for (int i = 0; i < screens.length; i++)
        {
            InterviewScreen screen = screens[i];
            
            InterviewEntityInstanceIdentifier instanceId = screen.getContext();
            String entityId = instanceId.getEntityId();
            
            List instancesList;            
            if (instancesMap.containsKey(entityId))
            {
                instancesList = (List)instancesMap.get(entityId);
            }
            else
            {
                instancesList = new ArrayList();
                instancesMap.put(entityId, instancesList);
            }
            
            // contains is a linear scan that relies on the identifier's equality, and it keeps
            // each instance listed once per entity however many screens share it.
            if (!instancesList.contains(instanceId))
            {
                instancesList.add(instanceId);
            }
            
            // Screens are grouped under the same identifier value that was used as the instance
            // key above, so the two maps always agree.
            if (screensMap.containsKey(instanceId))
            {
                List goalsList = (List)screensMap.get(instanceId);
                goalsList.add(screen);
            }
            else
            {
                List goalsList = new ArrayList();
                goalsList.add(screen);

                screensMap.put(instanceId, goalsList);                
            }            
        }
        
        // Write
        // NB. Map.keySet() order is not deterministic
        xw.setCurrentPrefix(parent.getNamspacePrefix());
        // The response root and the session id are written first; an empty screens array yields a
        // response holding only the session id.
        xw.openElement(getResponseTag());
        xw.writeElement("interview-session-id", sessionID);
        
        // Entity order follows HashMap iteration, but within an entity the instance and screen
        // order still follows the input array.
        Iterator entityIter = instancesMap.keySet().iterator();
        while (entityIter.hasNext())
        {
            String entityId = (String)entityIter.next();
            xw.openElement("entity", 
                           new String[] {"id"}, 
                           new String[] {entityId}
                          );
            
            List entityInstancesList = (List)instancesMap.get(entityId); 
            for (int i = 0; i < entityInstancesList.size(); i++)
            {
                InterviewEntityInstanceIdentifier instanceId = (InterviewEntityInstanceIdentifier)entityInstancesList.get(i);
                xw.openElement("instance", 
                               new String[] {"id"}, 
                               new String[] {instanceId.getInstanceName()}
                            );

                // This lookup always finds a list, because each instance added to instancesMap got
                // its screensMap entry in the same loop pass.
                List screensList = (List)screensMap.get(instanceId);
                for (int j = 0; j < screensList.size(); j++)
                {
                    InterviewScreen screen = (InterviewScreen)screensList.get(j);
                    // The context entity and instance are repeated on each screen element even
                    // though they match the enclosing entity and instance elements.
                    xw.writeElement("screen", 
                                    new String[] {
                                                     "id",
                                                     "name",
                                                     "title",
                                                     "context-entity-id",
                                                     "context-instance-id",
                                                     "type",
                                                     "is-automatic"
                                                 }, 
                                    new String[] {
                                                     screen.getId(),
                                                     screen.getName(),
                                                     screen.getTitle(),
                                                     screen.getContext().getEntityId(),
                                                     screen.getContext().getInstanceName(),
                                                     ScreenUtils.getSerializedScreenType(screen.getScreenType()),
                                                     Boolean.toString(screen.isAutomatic())
                                                 },
                                    null
                                   );
                }

                // Each instance and entity element is closed inside its own loop so that the
                // nesting matches the documented response format.
                xw.closeElement("instance");
            }
            
            xw.closeElement("entity");
        }
        
        xw.closeElement(getResponseTag());
    }
    
    /**
     * The request tag is used by the parse loop to recognise the end of the request.
     */
    @Override
    protected String getRequestTag()
    {
        return "list-screens-request";
    }

    /**
     * The response tag both opens and closes the root element of the response.
     */
    @Override
    protected String getResponseTag()
    {
        return "list-screens-response";
    }
}
