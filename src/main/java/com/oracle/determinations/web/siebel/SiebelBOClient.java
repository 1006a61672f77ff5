/*
 * Moves interview user data between the interview engine and a remote session service. loadSession
 * sends a retrieve request and checks that the returned mapping's name equals the case's config
 * ID. It then keeps that mapping in m_Mapping and builds InterviewUserData in two passes: entity
 * instances with their attribute values first, then relationships. saveSession puts m_Mapping on a
 * save request along with the session or new ID, external ID, user, config and business object,
 * then sends it. It then writes the returned session ID into the case and replaces m_Mapping, so
 * each save carries the mapping from the last accepted load or save. createCaseList turns the
 * sessions of a session list request into case ID strings.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.PluginException;
import com.siebel.www.xml.OPAMapping.Mapping;

import java.security.SecureRandom;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Loads and saves interview user data through Siebel session requests. The mapping from the last
 * accepted load or save is held in m_Mapping and sent with the next save.
 */
final class SiebelBOClient implements SiebelClient
{
    private static final Logger log = Logger
            .getLogger(SiebelBOClient.class);

    /**
     * Instance name given to any relationship target whose entity is the global entity, whatever
     * name the request supplied.
     */
    private static final String GLOBAL_ENTITY_INSTANCE_NAME = "global"; //$NON-NLS-1$
    /**
     * Entity name compared against request entity names and relationship targets to route them to
     * the single global instance of the user data.
     */
    private static final String GLOBAL_ENTITY_NAME = "global"; //$NON-NLS-1$
    /**
     * Formats the start time of a newly created session as two-digit month, day, four-digit year
     * and 24-hour time, using US symbols so the output does not depend on the default locale.
     */
    private final SimpleDateFormat old_SiebelDateTimeFormat = new SimpleDateFormat(
            "MM/dd/yyyy HH:mm:ss", new DateFormatSymbols(Locale.US)); //$NON-NLS-1$

    /**
     * Sent as the external ID when the rulebase has no external ID attribute configured, or the
     * configured one is missing from the global entity.
     */
    private static final String ATTRIBUTE_NOT_DEFINED = "attr-not-def"; //$NON-NLS-1$
    /**
     * Sent as the external ID when the configured attribute exists but has no value on the global
     * instance.
     */
    private static final String ATTRIBUTE_NOT_FOUND = "attr-not-found"; //$NON-NLS-1$
    
    /**
     * Null until a load or save succeeds; when still null, createSaveSessionRequest leaves the
     * save request's mapping unset.
     */
    private Mapping m_Mapping;

    private final SiebelProperties m_Properties;
    /**
     * Source of the 64-bit random number that becomes the identifier of a session that has no
     * session ID yet.
     */
    private Random m_Random = new SecureRandom();

    /**
     * The properties supply connection settings to every request this client builds, and the
     * external ID attribute name per rulebase.
     */
    SiebelBOClient(SiebelProperties config) {
        this.m_Properties = config;
    }

    public InterviewUserData loadSession(InterviewRulebase rulebase,
            SiebelCase siebelCase) throws PluginException {
        // Create and send the RetrieveSession request to Siebel
        RetrieveSessionRequest request = createRetrieveSessionRequest(
                m_Properties, siebelCase);
        // The request is populated by sending it; the mapping, session count, entities, attributes
        // and relationships are read from it afterwards.
        request.sendRequest();
        Mapping mapping = request.getMapping();
        // A missing mapping aborts the load before m_Mapping is touched, so the previous mapping
        // stays in place for the next save.
        if (mapping == null) {
        	throw new PluginException("No mapping returned");
        }
        // The case's config ID must be non-null here because equals is called on it; a session
        // whose mapping name differs was stored for another configuration and is rejected.
        if (!siebelCase.getConfigID().equals(mapping.getMappingName())) {
            throw new PluginException(MessageFormat.format(
                    "the session {0} was not created for rulebase {1}", //$NON-NLS-1$
                    siebelCase.getSessionID(), rulebase.getName()));
        }
        // Stored only after both checks pass, so a rejected load never replaces the mapping that a
        // later save will send.
        m_Mapping = mapping;
        return createInterviewUserDataFromRequest(request, rulebase);
    }

    /**
     * Save the current session to the Siebel session data
     * 
     * @throws PluginException
     */
    public String saveSession(InterviewSession session, SiebelCase siebelCase,
            boolean simpleCaseID) throws PluginException {
        // Everything sits in one try block, so any failure is rewrapped at the catch below,
        // including the PluginException thrown when no session ID comes back.
        try {
            // Create the SaveSessionRequest from the data and send the request
            // to Siebel
            SaveSessionRequest request = createSaveSessionRequest(siebelCase, m_Mapping);
            // Build session attributes to save
            request.buildSessionToSave(session);
            // Set the session ID
            if (siebelCase.getSessionID() != null) {
                // An existing session is overwritten in place; otherwise the request gets a fresh
                // identifier and a start time instead of a session ID.
                request.setSessionID(siebelCase.getSessionID());
            } else {
                long value = m_Random.nextLong();
                // Long.toHexString treats the value as unsigned, so 255 gives "0xff" and -1 gives
                // "0xffffffffffffffff"; the identifier therefore has up to 16 hex digits.
                String identifier = "0x" + Long.toHexString(value); //$NON-NLS-1$
                request.setID(identifier);
                // Uses the current time in the default time zone.
                request.setSessionStartTime(this.old_SiebelDateTimeFormat
                        .format(Calendar.getInstance().getTime()));
            }
            // Get the external id value
            // Resolve the external id attribute in the global entity
            InterviewRulebase rulebase = session.getRulebase();
            // The external ID attribute is looked up by rulebase name, so each rulebase can name a
            // different attribute or none at all.
            String externalIDAttribute = m_Properties.getExternalIDAttribute(rulebase.getName());
            if (externalIDAttribute == null) {
                request.setExternalIdValue(ATTRIBUTE_NOT_DEFINED);
            } else {
                EntityInstance global = session.getRuleSession()
                        .getGlobalEntityInstance();
                Attribute externalAttr = global.getEntity().getAttribute(
                        externalIDAttribute);
                if (externalAttr == null) {
                    log.warn("External Id Attribute " + externalIDAttribute //$NON-NLS-1$
                            + " does not exist on the global entity in this rulebase."); //$NON-NLS-1$
                    request.setExternalIdValue(ATTRIBUTE_NOT_DEFINED);
                } else {
                    // The value is read from the session's current global instance, and its
                    // toString form is what gets sent.
                    Object value = externalAttr.getValue(global);
                    if (value == null) {
                        request.setExternalIdValue(ATTRIBUTE_NOT_FOUND);
                    } else {
                        request.setExternalIdValue(value.toString());
                    }
                }
            }
            // set the user id
            request.setUserID(siebelCase.getUserID());
            // set the config
            request.setConfigID(siebelCase.getConfigID());
            // set the Business Object ID only when one is given
            if (siebelCase.getBusinessObjectID() != null) {
                // A null business object ID is simply not set, so the request keeps its own
                // default rather than receiving null.
                request.setBusinessObjectID(siebelCase.getBusinessObjectID());
            }
            request.sendRequest();
            // set the output of the request to the session data
            if (request.getSessionID() == null) {
                // A save counts as failed when the reply carries no session ID; the case and
                // m_Mapping are then left unchanged.
                throw new PluginException(
                        "Could not save session data to siebel"); //$NON-NLS-1$
            }
            // The caller's case object is updated in place, so a newly created session's ID shows
            // up in any case ID built from it afterwards.
            siebelCase.setSessionID(request.getSessionID());
            // Replaced even if the reply carries no mapping; a null here means the next save sends
            // none.
            m_Mapping = request.getMapping();
            // A simple case ID is just the session ID; the full form has four comma-separated
            // fields: session, user, business object and config.
            if (simpleCaseID) {
                return siebelCase.toSimpleCaseID();
            } else {
                return siebelCase.toCaseID();
            }

        }

        catch (Exception e) {
            // The original exception is kept as the cause; the message is the same as for a
            // missing session ID.
            throw new PluginException(
                    "Could not save session data to siebel", e); //$NON-NLS-1$
        }
    }

    /**
     * Creates a request object to retrieve the session data.
     * 
     * @param profile
     * @return A request object for session data.
     */
    public static RetrieveSessionRequest createRetrieveSessionRequest(
            SiebelProperties profile, SiebelCase siebelCase) {
        // Static, so it needs no client instance. Null session, business object and user IDs are
        // sent as empty strings, while the config ID is passed through unchanged.
        RetrieveSessionRequest request = new RetrieveSessionRequest(profile,
                siebelCase);
        // set the config
        request.setConfigID(siebelCase.getConfigID());
        // set the session ID
        request
                .setSessionID(siebelCase.getSessionID() != null ? siebelCase
                        .getSessionID()
                        : ""); //$NON-NLS-1$
        // set the business object id.
        request
                .setObjectContextID(siebelCase.getBusinessObjectID() != null ? siebelCase
                        .getBusinessObjectID()
                        : ""); //$NON-NLS-1$
        // set the user id
        request
                .setUserID(siebelCase.getUserID() != null ? siebelCase
                        .getUserID()
                        : ""); //$NON-NLS-1$
        return request;
    }

    /**
     * Creates a request object to create the session data.
     * 
     * @return A request object for session data.
     */
    private SaveSessionRequest createSaveSessionRequest(
            SiebelCase siebelCase, Mapping mapping) {
        // The mapping is set only when non-null, so the first save of a new client leaves the
        // request's own default mapping.
        SaveSessionRequest request = new SaveSessionRequest(this.m_Properties, siebelCase);
        if (mapping != null) {
            request.setMapping(mapping);
        }
        return request;
    }

    /**
     * Creates a request object to retrieve the mapping
     * 
     * @return A request object for mapping data.
     */
    RetrieveMappingRequest createRetrieveMappingRequest(SiebelCase siebelCase) {
        // Nothing is copied from the case here beyond what the constructor takes.
        RetrieveMappingRequest request = new RetrieveMappingRequest(this.m_Properties, siebelCase);
        return request;
    }

    /**
     * Creates a request object to retrieve the session list
     * 
     * @return A request object for session list data.
     */
    RetrieveSessionListRequest createRetrieveSessionListRequest(
            SiebelCase siebelCase) {
        // Only config and user are set, so the list is not narrowed by session or business object.
        RetrieveSessionListRequest request = new RetrieveSessionListRequest(
                this.m_Properties, siebelCase);
        // set the config
        request.setConfigID(siebelCase.getConfigID());
        // set the user id
        request.setUserID(siebelCase.getUserID());
        return request;
    }

    /**
     * Build the interview user data from the retrieved session data
     */
    public static InterviewUserData createInterviewUserDataFromRequest(
            RetrieveSessionRequest request, InterviewRulebase rulebase) {
        // Returned empty unless the request reports exactly one session; zero sessions or several
        // both give blank user data.
        InterviewUserData userData = new InterviewUserData();

        // If there are no sessions then a new blank Data Object will be used
        // If there are multiple sessions selected then do not load any data
        if (request.getSessionCount() == 1) {

            // convert attributes from request to data objects
            Map entityInstances = request.getEntityIds();

            // build all the entities
            Iterator entitiesIt = entityInstances.keySet().iterator();
            while (entitiesIt.hasNext()) {
                String entityName = (String) entitiesIt.next();
                List instances = (List) entityInstances.get(entityName);
                Entity entity = rulebase.getRulebase().getEntity(entityName);
                // An entity name unknown to the rulebase fails the whole load instead of being
                // skipped the way unknown attributes and relationships are.
                if (entity == null) {
                    throw new PluginException("No entity with name '" //$NON-NLS-1$
                            + entityName + "' exists in rulebase " //$NON-NLS-1$
                            + rulebase.getName());
                }
                // Instances of inferred entities are not created, yet the relationship pass below
                // still visits their names.
                if (!entity.isInferred()) {
                    // Build the entity instances
                    Iterator instIt = instances.iterator();
                    while (instIt.hasNext()) {
                        String entityInstanceName = (String) instIt.next();

                        // Instantiate the data object
                        InterviewEntityInstance entityInstance;
                        // Every instance listed under the global entity loads into the one global
                        // instance, marked as an update; other instances are new objects marked
                        // for creation.
                        if (entityName.equals(GLOBAL_ENTITY_NAME)) {
                            entityInstance = userData.getGlobalInstance();
                            entityInstance.setStatus(InterviewEntityInstance.STATUS_UPDATE);
                        } else {
                            entityInstance = new InterviewEntityInstance(
                                    entityName, entityInstanceName);
                            entityInstance.setStatus(InterviewEntityInstance.STATUS_CREATE);
                            userData.addInstance(entityInstance);
                        }

                        // The request's own instance name is passed on, because for the global
                        // entity it may differ from the global instance's name.
                        loadEntity(entityInstance, entityInstanceName, request,
                                rulebase);
                    }
                }
            }

            // Resolve relationships
            Iterator entitiesIt2 = entityInstances.keySet().iterator();
            // Relationships are resolved only after every instance exists, so a link to an
            // instance of an entity iterated later can still be found.
            while (entitiesIt2.hasNext()) {
                String entityName = (String) entitiesIt2.next();
                List instances = (List) entityInstances.get(entityName);
                Iterator instIt = instances.iterator();
                while (instIt.hasNext()) {
                    String entityInstanceName = (String) instIt.next();
                    loadRelationships(entityInstanceName, entityName, userData,
                            rulebase.getRulebase(), request);
                }
            }
        }
        return userData;
    }

    /**
     * Links one source instance to its targets for each relationship the request lists for it;
     * relationships unknown to the rulebase or inferred are skipped.
     */
    private static void loadRelationships(String sourceEntityInstanceName,
            String sourceEntityName, InterviewUserData userData,
            Rulebase rulebase, RetrieveSessionRequest request) {

        Map relationships = request.getRelationships(sourceEntityName,
                sourceEntityInstanceName);

        // build the relationships one at a time
        for (Object relKey : relationships.keySet()) {
            String relationshipName = (String) relKey;
            Relationship rel = rulebase
                    .getRelationship(relationshipName, sourceEntityName);
            if (rel == null) {
                log.warn("Relationship '" + relationshipName + "' could not be found in the rulebase."); //$NON-NLS-1$
                continue;
            }

            // Do not set inferred relationships
            if (rel.isInferred()) {
                continue;
            }

            String entityTargetName = rel.getTargetEntity().getName();

            // The global source always maps to the single global instance; other sources are
            // looked up by entity and instance name.
            InterviewEntityInstance entitySource = GLOBAL_ENTITY_NAME
                    .equals(sourceEntityName) ? userData.getGlobalInstance()
                    : userData.getEntityInstance(sourceEntityName,
                            sourceEntityInstanceName);

            // relationships can have multiple target entity instances
            List targetEntityInstances = (List) relationships
                    .get(relationshipName);
            
            // Check for the no target entity
            if (targetEntityInstances.size() == 1) {
	            // A target list of exactly one null or empty name marks a relationship known to be
	            // empty. Containment marks the target entity as complete, others are recorded as
	            // empty. A list of two or more names gets no such check.
	            String targetEntityInstanceName = (String) targetEntityInstances
	                    .get(0);
	            if (targetEntityInstanceName == null || targetEntityInstanceName.length() == 0) {
	            	if (rel.isContainmentRelationship()) {
	            		entitySource.setContainmentComplete(rel.getTargetEntity().getName(), true);
	            	} else {
	            		entitySource.setEmptyRelationship(rel);
	            	}
	            	continue;
	            }
            }
            for (Object targetEntityObj : targetEntityInstances) {
                String targetEntityInstanceName = (String) targetEntityObj;

                // If the target is the global entity, then use the global name
                if (GLOBAL_ENTITY_NAME.equals(entityTargetName)) {
                    // The request's name for a global target is replaced, since only one global
                    // instance exists.
                    targetEntityInstanceName = GLOBAL_ENTITY_INSTANCE_NAME;
                }
                
                InterviewEntityInstance entityTarget = GLOBAL_ENTITY_NAME
                        .equals(entityTargetName) ? userData.getGlobalInstance()
                        : userData.getEntityInstance(entityTargetName,
                                targetEntityInstanceName);

                if (rel.isContainmentRelationship()) {
                    // structured data means we have containment relationships
                    if (rel.isPrimaryDirection()) {
                        // In the primary direction the source is the parent: the target gets its
                        // parent unconditionally, and the source's containment of that entity is
                        // marked complete.
                        entityTarget.setContainmentParent(entitySource);
                        entitySource.setContainmentComplete(entityTarget
                                .getEntityId(), true);
                    } else {
                        // In the reverse direction a parent is set only if none exists yet, so the
                        // first reverse link wins. A later primary-direction link can still
                        // overwrite it.
                        if (entitySource.getContainmentParent() == null) {
                            entitySource.setContainmentParent(entityTarget);
                            entityTarget.setContainmentComplete(entitySource.getEntityId(), true);
                        }
                    }
                } else {
                    // primary relationship is stored in the source
                    entitySource.addRelationship(rel, entityTarget);
                }
            }
        }
    }

    /**
     * Load the entity into the interview data object
     * 
     * @param entity
     */
    public static void loadEntity(InterviewEntityInstance entity,
            String entityInstanceName, RetrieveSessionRequest request, InterviewRulebase rulebase) {
        // Reads each attribute the request holds for this instance. It converts the value text by
        // the rulebase's value type and sets it on the data object, skipping unknown attributes
        // and those of goal or intermediate type.
        log.debug("loading entity " + entity.getEntityId() //$NON-NLS-1$
                + " instance name " + entity.getInstanceName()); //$NON-NLS-1$

        // Five formatters are built per call; every date and datetime value tries the newer
        // year-first patterns before these older month-first ones.
        SimpleDateFormat old_SiebelDateFormat = new SimpleDateFormat(
                "MM/dd/yyyy", new DateFormatSymbols(Locale.US)); //$NON-NLS-1$
        SimpleDateFormat old_SiebelDateTimeFormat = new SimpleDateFormat(
                "MM/dd/yyyy HH:mm:ss", new DateFormatSymbols(Locale.US)); //$NON-NLS-1$

        SimpleDateFormat siebelDateFormat = new SimpleDateFormat("yyyy-MM-dd", //$NON-NLS-1$
                new DateFormatSymbols(Locale.US));
        SimpleDateFormat siebelDateTimeFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss", new DateFormatSymbols(Locale.US)); //$NON-NLS-1$
        // US symbols fix '.' as the decimal point, so "1234.5" parses to 1234.5 in any default
        // locale. parse(String) stops at the first unparseable character, so "12abc" gives 12.
        DecimalFormat siebelDoubleFormatter = new DecimalFormat("#0.#", //$NON-NLS-1$
                new DecimalFormatSymbols(Locale.US));


        // Attributes are fetched by entity ID and the request's instance name, which for the
        // global entity need not be the global instance's name.
        List attributes = request.getAttributes(entity.getEntityId(),
                entityInstanceName);

        // build the attributes one at a time
        for (int i = 0; i < attributes.size(); i++) {

            SiebelSessionAttribute attribute = (SiebelSessionAttribute) attributes
                    .get(i);
            String name = attribute.getName();
            String value = attribute.getValue();
            String type = attribute.getDataType();

            log.debug("getting attribute entity " + name + " type: " + type //$NON-NLS-1$ //$NON-NLS-2$
                            + " value " + value); //$NON-NLS-1$

            // The rulebase is looked up by attribute name and entity; a name it does not know is
            // logged and skipped, not treated as an error.
            Attribute currAttribute = rulebase.getRulebase().getAttribute(name, entity.getEntityId());
            if (currAttribute == null) {
                log.warn("Attribute '" + name + "' of entity " //$NON-NLS-1$
                        + entity.getEntityId()
                        + " does not exist in the rulebase."); //$NON-NLS-1$
                continue;
            }
            // goal and intermediate attributes are not set
            if (!(currAttribute.getInferencingType() == InferencingType.GOAL_ATTR || currAttribute
                    .getInferencingType() == InferencingType.INTERMEDIATE_ATTR)) {
                try {
                    // load attribute data
                    byte htype = currAttribute.getValueType();
                    Object parsedValue = null;
                    // Empty or missing text stays an empty string; any other type becomes
                    // uncertain, not unknown.
                    if (value == null || value.length() == 0) {
                        // type 2 is text
                        if (htype == AttributeType.TEXT) {
                            parsedValue = "";
                        } else {
                            parsedValue = Uncertain.INSTANCE;
                        }
                    } else {
                        switch (htype) {
                        case AttributeType.BOOLEAN:
                            // Only "true" in any letter case gives true; any other text, such as
                            // "Y" or "1", gives false rather than an error.
                            parsedValue = Boolean.parseBoolean(value);
                            break;
                        case AttributeType.NUMBER:
                        case AttributeType.CURRENCY:
                            // The number is stored as a Double whether the type is number or
                            // currency.
                            parsedValue = new Double(siebelDoubleFormatter
                                    .parse(value).doubleValue());
                            break;
                        case AttributeType.TEXT:
                            parsedValue = value;
                            break;
                        case AttributeType.DATE:
                            try {
                                // If the year-first pattern fails, the month-first one is tried; a
                                // failure there propagates to the catch below.
                                parsedValue = siebelDateFormat.parse(value);
                            } catch (ParseException pe) {
                                parsedValue = old_SiebelDateFormat.parse(value);
                            }
                            break;
                        case AttributeType.DATETIME:
                            // Four patterns are tried in turn: year-first datetime, month-first
                            // datetime, year-first date, month-first date. A value holding only a
                            // year-first date fails the first two and parses as midnight of that
                            // day.
                            try {
                                // see if the new format works first
                                parsedValue = siebelDateTimeFormat.parse(value);
                            } catch (ParseException pe) {
                                try {
                                    // try the old one
                                    parsedValue = old_SiebelDateTimeFormat
                                            .parse(value);
                                } catch (ParseException pe2) {
                                    try {
                                        // try the date only format
                                        parsedValue = siebelDateFormat
                                                .parse(value);
                                    } catch (ParseException pe1) {
                                        // finally try the old date only format
                                        parsedValue = old_SiebelDateFormat
                                                .parse(value);
                                    }
                                }
                            }
                            break;
                        case AttributeType.TIME_OF_DAY:
                        	// Time-of-day text is parsed by TimeOfDay itself; its failures reach
                        	// the catch below like the others.
                        	parsedValue = TimeOfDay.parse(value);
                        	break;
                        default:
                            // A value type not handled above aborts the load through the catch
                            // below.
                            throw new PluginException(MessageFormat.format(
                                    "Unexpected type: ''{0}''", AttributeType //$NON-NLS-1$
                                            .toString(htype)));
                        }
                    }
                    // Set by attribute name on this instance; an empty non-text value sets the
                    // uncertain marker.
                    entity.setValue(name, parsedValue);
                } catch (Exception e) {
                    // The message reports the request's data type string, while parsing used the
                    // rulebase's value type; the two may differ.
                    String failMessage = MessageFormat
                            .format(
                                    "Could not load attribute ''{0}'' with data type ''{1}'' and value ''{2}''.", //$NON-NLS-1$
                                    name, type, value);
                    log.error(failMessage, e);
                    // One bad value aborts the whole load rather than skipping the attribute.
                    throw new PluginException(failMessage, e);
                }
            } else {

                // Checked first so the message string is built only when debug logging is on.
                if (log.isDebugEnabled()) {
                    log
                            .debug("Attribute '" + name + "' of entity " //$NON-NLS-1$//$NON-NLS-2$
                                    + entity.getEntityId() + "is not written because its type is " //$NON-NLS-1$
                                    + currAttribute.getInferencingType());
                }
            }
        }
    }

    /**
     * Convert Session List into the Siebel Case List
     * 
     * @param request
     *            The session list request.
     * @param simpleCaseID
     *            Whether to return simple case ids.
     * @return The array of Siebel case ids.
     */
    String[] createCaseList(RetrieveSessionListRequest request,
            boolean simpleCaseID) {
        // Mapping names only group the sessions; every case takes its config and user from the
        // request's case and its business object from the session.
        List cases = new ArrayList();
        List mappings = request.getMappings();
        for (Object currMapping : mappings) {
            String mappingName = (String) currMapping;
            List sessions = request.getSessions(mappingName);
            for (Object currSession : sessions) {
                String sessionID = (String) currSession;
                SiebelCase currCase = new SiebelCase();
                currCase.setConfigID(request.getSiebelCase().getConfigID());
                currCase.setUserID(request.getSiebelCase().getUserID());
                currCase.setSessionID(sessionID);
                currCase.setBusinessObjectID(request
                        .getBusinessObjectID(sessionID));
                // For example, session "S1" with user "U", object "B" and config "C" gives
                // "S1,U,B,C", or just "S1" when simple IDs are asked for.
                String caseID = simpleCaseID ? currCase.toSimpleCaseID()
                        : currCase.toCaseID();
                cases.add(caseID);
            }
        }
        // Case IDs keep the order of mappings and of sessions within each mapping; with no
        // sessions the array is empty.
        return (String[]) cases.toArray(new String[cases.size()]);
    }

}
