/*
 * Turns a rules engine interview session into a save-session request for a remote SOAP service and
 * sends it. buildSessionToSave fetches the attribute mapping if none is set, then converts the
 * global instance and every other entity instance into session entities, adds their relationships,
 * and collects decision reports into the request input. The session setters only take effect once
 * buildSessionToSave has created the session, so they belong between that call and sendRequest.
 * sendRequest sends the one built session, keeps the response for getSessionID, and rethrows
 * remote failures as InterviewEngineException.
 */
package com.oracle.determinations.web.siebel;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportAttr;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportContainer;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportData;
import com.oracle.determinations.siebel.io.data.decision.DecisionReportProvider;
import com.oracle.determinations.siebelinbound.PolicyAutomationSaveSessionStub;
import com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession_Input;
import com.oracle.determinations.siebelinbound.PolicyAutomationSaveSession_Output;
import com.siebel.www.xml.OPAMapping.Mapping;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSession;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionAttribute;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionEntity;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSessionRelationship;
import com.siebel.www.xml.PolicyAutomationDecisionReportIO.DecisionReportXML;

import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.axis.AxisFault;
import org.apache.log4j.Logger;

/**
 * Holds the state for one request; the mapping and the flags derived from it survive across
 * builds, while the session and decision report attributes are rebuilt each time.
 */
final class SaveSessionRequest extends SiebelRequest
{
  private static final Logger log = Logger.getLogger(SaveSessionRequest.class);
  
  private final PolicyAutomationSaveSessionStub stub;
  private final PolicyAutomationSaveSession_Input input;
  /**
   * Stays null until sendRequest succeeds, which is how getSessionID tells a sent request from an
   * unsent one.
   */
  private PolicyAutomationSaveSession_Output output = null;
  private Mapping mapping = null;
  /**
   * Built from the mapping in setMapping; decides which attributes and relationships are written
   * and which attributes get a decision report style.
   */
  private SiebelOutcomeMapping outcomeMapping = null;
  private PolicyAutomationSession opaSession = null;
  /**
   * Filled by processEntities and read by processDecisionReports in the same build, then cleared
   * at the start of the next build.
   */
  private List decisionReportAttrs = new ArrayList();
  /**
   * Set only by setMapping, so it is false until a mapping exists.
   */
  private boolean saveDecisionReports;

  public SaveSessionRequest(SiebelProperties config, SiebelCase siebelCase)
  {
    super(config, siebelCase);
    try
    {
      // The endpoint and service come from the superclass; a stub creation failure surfaces as
      // InterviewEngineException, so a caller never gets a half-built request.
      this.stub = new PolicyAutomationSaveSessionStub(this.endpoint, this.service);
      setCredentials(this.stub);
    }
    catch (AxisFault e)
    {
      throw new InterviewEngineException(e);
    }
    this.input = new PolicyAutomationSaveSession_Input();
  }

  @Override
  public void sendRequest()
  {
    // buildSessionToSave must run first so the array carries the built session.
    this.input.setListOfOpasessiondata(new PolicyAutomationSession[]{ this.opaSession });
    try
    {
      this.output = this.stub.policyAutomationSaveSession(this.input);
    }
    catch (RemoteException e)
    {
      throw new InterviewEngineException(e);
    }
  }

  public String getSessionID()
  {
    // Before sending, the id comes from the built session (null if none was built); after sending,
    // it is the object id the service returned.
    if (this.output == null)
    {
      if (this.opaSession == null)
        return null;
      return this.opaSession.getId();
    }
    return this.output.getSiebel_spcOperation_spcObject_spcId();
  }

  /**
   * Writes the same value to both the session ID and the id fields; does nothing before a session
   * is built.
   */
  public void setSessionID(String sessionID)
  {
    if (this.opaSession != null)
    {
      this.opaSession.setSessionID(sessionID);
      this.opaSession.setId(sessionID);
    }
  }

  /**
   * Unlike the other setters this does not check for a built session, so it requires
   * buildSessionToSave to have run first.
   */
  public void setID(String id)
  {
    this.opaSession.setId(id);
  }

  public void buildSessionToSave(InterviewSession session)
  {
    // The mapping is fetched once and reused by later builds; calling setMapping beforehand avoids
    // the remote lookup.
    if (this.mapping == null)
      retrieveMapping(session);

    this.opaSession = new PolicyAutomationSession();
    this.decisionReportAttrs.clear();

    // Order matters: processRelationships walks the entity list that processEntities just set, and
    // processDecisionReports uses the attributes processEntities collected.
    processEntities(this.opaSession, session.getRuleSession());
    processRelationships(this.opaSession, session.getRuleSession());
    processDecisionReports(session.getRuleSession());
  }

  private void retrieveMapping(InterviewSession session)
  {
    RetrieveMappingRequest mappingRequest = new RetrieveMappingRequest(this.config, this.siebelCase);
    // When the case has no config ID, the mapping ID is looked up in the configuration by rulebase
    // name.
    if (this.siebelCase.getConfigID() == null)
      mappingRequest.setMappingID(this.config.getConfiguration(session.getRulebase().getName()));
    mappingRequest.sendRequest();
    if (mappingRequest.getRetrievedMapping() == null)
    {
      throw new InterviewEngineException(MessageFormat.format("Cannot retrieve attribute mapping for config ID {0}.", new Object[]{ this.siebelCase.getConfigID() }));
    }

    // A response for a different mapping than the one requested is rejected instead of being used.
    if (!mappingRequest.getMappingID().equals(mappingRequest.getRetrievedMapping().getMappingName()))
    {
      throw new InterviewEngineException("Mapping in response did not match mapping request");
    }
    setMapping(mappingRequest.getRetrievedMapping());
  }

  public void setMapping(Mapping mapping)
  {
    this.mapping = mapping;
    this.outcomeMapping = new SiebelOutcomeMapping(mapping);
    // Any value other than "Y" in any case, including null, turns decision report saving off.
    saveDecisionReports = "Y".equalsIgnoreCase(mapping.getDecisionSaveType());
  }

  public Mapping getMapping()
  {
    return this.mapping;
  }

  public void setSessionStartTime(String sessionStartTime)
  {
    // This setter and the ones below do nothing until buildSessionToSave has created the session.
    if (this.opaSession != null)
      this.opaSession.setSessionStartTime(sessionStartTime);
  }

  public void setExternalIdValue(String externalIDValue)
  {
    if (this.opaSession != null)
      this.opaSession.setExternalIdValue(externalIDValue);
  }

  public void setUserID(String userID)
  {
    if (this.opaSession != null)
      this.opaSession.setUserID(userID);
  }

  public void setConfigID(String configID)
  {
    if (this.opaSession != null)
      this.opaSession.setAssociatedConfiguration(configID);
  }

  public void setBusinessObjectID(String businessObjectID)
  {
    if (this.opaSession != null)
      this.opaSession.setSourceObjectIDValue(businessObjectID);
  }

  /**
   * The global instance is added first and skipped inside the loop so it appears exactly once;
   * decision report attributes are still collected for the global entity.
   */
  private void processEntities(PolicyAutomationSession oSession, Session session)
  {
    ArrayList<PolicyAutomationSessionEntity> entities = new ArrayList<PolicyAutomationSessionEntity>();

    PolicyAutomationSessionEntity globalEntity = processEntityInstance(session.getGlobalEntityInstance());
    entities.add(globalEntity);
    for (Object entObj : session.getRulebase().getEntities())
    {
      Entity ent = (Entity)entObj;

      if (!ent.getName().equals("global"))
      {
        for (Object instObj : ent.getEntityInstances(session))
        {
          EntityInstance entInst = (EntityInstance)instObj;

          PolicyAutomationSessionEntity oInst = processEntityInstance(entInst);
          entities.add(oInst);
        }
      }
      // Only attributes that the outcome mapping gives a decision report style become report
      // attributes.
      if (saveDecisionReports)
      {
        for (Object attrObj : ent.getAttributes())
        {
          Attribute attr = (Attribute)attrObj;
          String outcomeStyle = this.outcomeMapping.getDecisionReportStyle(attr);
          if (outcomeStyle != null)
          {
            // Both names fall back to the engine's entity and attribute names when the mapping has
            // no matching entry.
            String componentName = getBusinessComponentName(ent.getName());
            String fieldName = getFieldComponentName(attr.getName(), ent.getName());

            String entName = ent.getName();
            String attrName = attr.getName();
            Attribute identAttr = ent.getIdentifyingAttribute();
            String identAttrName = identAttr != null ? identAttr.getName() : null;

            DecisionReportAttr dr = new DecisionReportAttr(this.mapping.getMappingName(), componentName, fieldName, entName, attrName, identAttrName, outcomeStyle);

            // Only global entities get the case's business object ID; the session is already set
            // here because buildSessionToSave creates it before this method runs.
            if (ent.isGlobal() && this.opaSession != null)
            {
              dr.setObjectID(this.siebelCase.getBusinessObjectID());
            }
            this.decisionReportAttrs.add(dr);
          }
        }
      }

    }

    PolicyAutomationSessionEntity[] aEntities = new PolicyAutomationSessionEntity[entities.size()];
    oSession.setListOfPolicyAutomationSessionEntity(entities.toArray(aEntities));
  }

  /**
   * Attributes the outcome mapping rejects for this instance are left out, so an instance may
   * carry an empty attribute list.
   */
  private PolicyAutomationSessionEntity processEntityInstance(EntityInstance entInst)
  {
    PolicyAutomationSessionEntity oInst = new PolicyAutomationSessionEntity();
    oInst.setEntityInstanceName(entInst.getName());
    oInst.setEntityName(entInst.getEntity().getName());
    ArrayList<PolicyAutomationSessionAttribute> attributes = new ArrayList<PolicyAutomationSessionAttribute>();

    for (Object obj : entInst.getEntity().getAttributes())
    {
      Attribute attr = (Attribute)obj;

      if (this.outcomeMapping.shouldOutputAttribute(attr, entInst))
      {
        PolicyAutomationSessionAttribute oAttr = new PolicyAutomationSessionAttribute();
        oAttr.setAttributeName(attr.getName());
        // The inferred flag is set to "Y" only for values the user did not set; user-set values
        // leave it unset.
        if (!attr.isUserSet(entInst))
          oAttr.setIsInferred("Y");
        setAttTypeAndValue(attr.getValueType(), attr.getValue(entInst), oAttr);
        attributes.add(oAttr);
      }
    }
    PolicyAutomationSessionAttribute[] aAttributes = new PolicyAutomationSessionAttribute[attributes.size()];
    oInst.setListOfPolicyAutomationSessionAttribute(attributes.toArray(aAttributes));
    return oInst;
  }

  /**
   * Type and value are both formatted from the engine's value type byte by helpers in the
   * superclass.
   */
  private void setAttTypeAndValue(byte attributeType, Object value, PolicyAutomationSessionAttribute opaAttribute)
  {
    opaAttribute.setAttributeDataType(getFormattedAttributeType(attributeType));
    opaAttribute.setAttributeValue(getAttributeFormattedValue(attributeType, value));
  }

  /**
   * Each entity already built is matched back to its engine entity by name and to its instance,
   * global by direct lookup and others by instance name.
   */
  private void processRelationships(PolicyAutomationSession oSession, Session session)
  {
    for (PolicyAutomationSessionEntity oInst : oSession.getListOfPolicyAutomationSessionEntity())
    {
      Entity ent = session.getRulebase().getEntity(oInst.getEntityName());
      EntityInstance entInst = oInst.getEntityName().equals("global") ? session.getGlobalEntityInstance() : ent.getEntityInstance(session, oInst.getEntityInstanceName());

      ArrayList<PolicyAutomationSessionRelationship> opaRelationships = new ArrayList<PolicyAutomationSessionRelationship>();
      List relationships = ent.getRelationships();
      // When the engine entity reports no relationship list, the built entity gets no relationship
      // array at all rather than an empty one.
      if (relationships != null)
      {
        for (Object relObj : relationships)
        {
          Relationship rel = (Relationship)relObj;

          String relName = rel.getName();
          if (this.outcomeMapping.shouldOutputRelationship(rel, entInst))
          {
            List targets = rel.getKnownTargets(entInst);
            if (targets.size() == 0)
            {
              // A known relationship without targets is sent with an empty target name
              log.debug("empty known relationship " + rel.getName());
              PolicyAutomationSessionRelationship opaRelationship = new PolicyAutomationSessionRelationship();
              opaRelationship.setRelationshipName(relName);
              opaRelationship.setRelationshipTargetInstanceName("");
              opaRelationships.add(opaRelationship);
            }
            else {
              // Each known target gives its own record under the same name; for example, two
              // targets a and b give two records that both carry the relationship name.
              for (Object oTarget : targets)
              {
                EntityInstance eTarget = (EntityInstance)oTarget;
                PolicyAutomationSessionRelationship opaRelationship = new PolicyAutomationSessionRelationship();

                opaRelationship.setRelationshipName(relName);

                opaRelationship.setRelationshipTargetInstanceName(eTarget.getName());
                opaRelationships.add(opaRelationship);
              }
            }
          }
        }
        PolicyAutomationSessionRelationship[] aRelationship = new PolicyAutomationSessionRelationship[opaRelationships.size()];

        oInst.setListOfPolicyAutomationSessionRelationship(opaRelationships.toArray(aRelationship));
      }
    }
  }
  /**
   * The input always receives a decision report array, which is empty unless the mapping's
   * decision save type is "Y".
   */
  private void processDecisionReports(Session session) {
    DecisionReportProvider provider = new EngineDecisionReportProvider(session);

    DecisionReportContainer drContainer = provider.populate(this.decisionReportAttrs);

    DecisionReportXML[] decisionReports = new DecisionReportXML[0];
    if ("Y".equalsIgnoreCase(this.mapping.getDecisionSaveType()))
    {
      // Reports are copied into the array in the container's iteration order, one
      // DecisionReportXML per report.
      decisionReports = new DecisionReportXML[drContainer.getDecisionReports().size()];
      int i = 0;
      for (Object obj : drContainer.getDecisionReports())
      {
        DecisionReportData dr = (DecisionReportData)obj;
        DecisionReportXML drXML = new DecisionReportXML(dr.getIdentifier(), dr.getConfigurationName(), dr.getFieldName(), dr.getObjectID(), dr.getObjectName(), dr.getXml());

        decisionReports[(i++)] = drXML;
      }
    }
    this.input.setListOfDecisionReportXML(decisionReports);
  }

  /**
   * The first attribute match inside any mapping entity with this entity name wins; matching
   * entities without the attribute are passed over, and the attribute name is returned when
   * nothing matches.
   */
  private String getFieldComponentName(String attributeName, String entityName)
  {
    String fieldName = attributeName;

    for (com.siebel.www.xml.OPAMapping.Entity mappingEntity : this.mapping.getListOfEntity())
    {
      if (entityName.equals(mappingEntity.getEntity2()))
      {
        for (com.siebel.www.xml.OPAMapping.Attribute mappingAttr : mappingEntity.getListOfAttribute())
        {
          if (attributeName.equals(mappingAttr.getAttributeName()))
          {
            return mappingAttr.getFieldName();
          }
        }
      }
    }
    return fieldName;
  }

  /**
   * The first mapping entity with this name supplies the business component; with no match, for
   * example an entity "person" missing from the mapping, "person" itself is returned.
   */
  private String getBusinessComponentName(String entityName)
  {
    String bcName = entityName;

    for (com.siebel.www.xml.OPAMapping.Entity mappingEntity : this.mapping.getListOfEntity())
    {
      if (entityName.equals(mappingEntity.getEntity2()))
      {
        return mappingEntity.getBusinessComponent();
      }
    }
    return bcName;
  }
}
