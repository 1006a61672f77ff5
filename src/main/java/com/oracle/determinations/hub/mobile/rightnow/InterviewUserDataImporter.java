package com.oracle.determinations.hub.mobile.rightnow;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.exceptions.XDSException;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * A class used to read xml data for transfer entities in an Interview.
 *
 */
public class InterviewUserDataImporter {

    /**
     * The root element's namespace selects the version. Any namespace other than version12213,
     * including an unrecognised one, is treated as version121.
     */
    public static final String version12213 = "http://xmlns.oracle.com/policyautomation/mobile/12.2.13/sessiondata";
    public static final String version121 = "http://xmlns.oracle.com/policyautomation/mobile/12.1/sessiondata";

    private static final String UNRECOGNISED_ELEMENT_MESSAGE = "Unrecognised XML element {0}.";
    
    /**
     * Relationships are collected while parsing and applied only after the whole tree is read, so
     * every instance a target id names has already been created. The list is cleared when the
     * import ends.
     */
    private final List<RelationshipData> relationships = new ArrayList<>();
    private final InterviewUserData userData = new InterviewUserData();
    private String version;

    private final Rulebase rulebase;
    private String locale = null;
    private String goalState = null;
    private final List<InterviewAttachment> additionalSubmitFiles = new ArrayList<>();

    /**
     * Creates a new instance given the stream to read and the Rulebase 
     * associated with the data.
     * @param sessionData Session data to read.
     * @param rulebase The rulebase associated with the session data.
     */
    public InterviewUserDataImporter(InputStream sessionData, Rulebase rulebase) {
        this.rulebase = rulebase;
        // All parsing happens in the constructor. A malformed document makes the constructor throw
        // an XDSException, so no importer is returned for it.
        readSessionData(sessionData);
    }

    /**
     * Get the interview user data after importing the xml into the instance.
     *
     * @return interview user data
     */
    public InterviewUserData getUserData() {
        return userData;
    }
    
    /**
     * Returns the list of additional submit files. This is populated during the
     * import.
     * @return The list of additional submit files.
     */
    public List<InterviewAttachment> getAdditionalSubmitFiles() {
        return additionalSubmitFiles;
    }
    
    /**
     * Returns the importer version as string.
     * @return The importer version.
     */
    public String getVersion() {
        return version;
    }
    
    /**
     * Returns the roll-in session locale or null, if there was no information
     * about the locale present in the rolled-in session data.
     * @return The roll-in session data locale. 
     */
    public String getLocale() {
        return locale;
    }
    
    /**
     * Returns the roll-in session goal state or null, if there was no information
     * about the goal state present in the rolled-in session data.
     * @return The roll-in session data goal state. 
     */
    public String getGoalState() {
        return goalState;
    }

    /**
     * Reads the information about the transfer entities supplied in the provided
     * stream and populates the internal collection. The collection content is stored
     * in the <code>InterviewUserData</code> class, that can be obtained by invoking 
     * the <code>getUserData</code> method.
     * @param streamData The stream to read the information from.
     */
    private void readSessionData(InputStream streamData) {
        XMLWalker xr = null;
        try {
            xr = new XMLWalker(streamData);
            QName rootEl = xr.enterNamespaceElement();
            if (rootEl == null || !rootEl.getLocalPart().equals("session-data")) {
                throw new XDSException("Failed to import session: Missing expected root node session-data");
            }
            if (rootEl.getNamespaceURI().equals(version12213)) {
                version = version12213;
            } else {
                version = version121;
            }
            
            // These attributes are optional; when they are absent, the getters return null.
            locale = xr.getAttribute("locale", null);
            goalState = xr.getAttribute("goal-state", null);
            readRootEntity(xr);
            resolveRelationships();
        } finally {
            // The finally block clears the relationships and closes the walker whether or not
            // parsing succeeded. Exceptions from close are ignored so they cannot replace the
            // original failure.
            relationships.clear();
            if (xr != null) {
                try {
                    xr.close();
                } catch (Exception e) {
                }
            }
        }
    }
    
    /**
     * Runs through the relationships section of the supplied information and
     * links the source instance with the matching target instances.
     */
    private void resolveRelationships() {
        for (RelationshipData relData : relationships) {
            InterviewEntityInstance source = relData.getSource();
            String relationshipId = relData.getRelationshipId();
            List<String> targetIds = relData.getTargets();
            source.setRelationship(relationshipId, targetIds);
        }

    }

    /**
     * This method reads the data for the global entity instance, from the supplied XML.
     *
     * @param xr Parser to use to read the information.
     */
    private void readRootEntity(XMLWalker xr) {
        String el;
        while ((el = xr.enterElement()) != null) {
            if (el.equals("entity")) {
                String rootEntity = xr.getAttribute("id");

                // find the global instance from the interview user data
                InterviewEntityInstance globalEI = userData.getGlobalInstance();
                // Only the global entity may appear at the root; any other entity id aborts the
                // import.
                if (globalEI.getEntityId().equals(rootEntity)) {
                    readGlobalEntityInstance(xr, globalEI);
                } else {
                    throw new XDSException("The root entity should be the global entity");
                }
            } else {
                if (el.equals("attachments")) {
                    // The attachment layout depends on the namespace version detected from the
                    // root element.
                    if (version.equals(version121)) {
                        readAttachments121(xr);
                    } else {
                        readAttachments12213(xr);
                    }
                } else {
                    throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, el));
                }
            }
            // Every branch that returns normally ends by leaving the current element, so the loop
            // continues with the next sibling.
            xr.leaveElement();
        }
    }

    /**
     * Reads the data for the global entity instance, from the supplied XML. There
     * can only ever be one instance, so this is considerably easier.
     *
     * @param xr Parser to use to read the information.
     * @param globalEI instance representing the global entity in the interview
     */
    private void readGlobalEntityInstance(XMLWalker xr, InterviewEntityInstance globalEI) {
        xr.enterElement("instance");
        readInstanceData(xr, globalEI, rulebase.getGlobalEntity());
        xr.leaveElement();
    }

    /**
     * This method reads the data for child entity instance, from the supplied XML.
     *
     * @param xr Parser to use to read the information.
     * @param parentEI Parent entity instance.
     * @param childEntityId child entity instance id
     */
    private void readChildEntityInstances(XMLWalker xr, InterviewEntityInstance parentEI, String childEntityId) {
        String el;
        // Work through the list of entity instances.
        while ((el = xr.enterElement()) != null) {
            if (el.equals("instance")) {
                String instanceId = xr.getAttribute("id");

                // Add the new instance to the user data model.
                InterviewEntityInstance childEI = userData.createInstance(new InterviewInstanceIdentifier(childEntityId, instanceId), parentEI.getIdentifier(), InterviewEntityInstance.STATUS_CREATE); 
                readInstanceData(xr, childEI, rulebase.getEntity(childEntityId));
            } else {
                throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, el));
            }
            xr.leaveElement();
        }
    }
    
    /**
     * This method reads the data for entity instance, from the supplied XML.
     *
     * @param xr Parser to use to read the information.
     * @param entityInstance Instance whose data will be read.
     * @param rulebaseEntity Entity from the rulebase associated with the supplied
     * entity instance.
     */
    private void readInstanceData(XMLWalker xr, InterviewEntityInstance entityInstance, Entity rulebaseEntity) {
        String el;
        while ((el = xr.enterElement()) != null) {
            if (el.equals("attribute")) {
                String attrId = xr.getAttribute("id");

                // An inferred attribute is kept only when the entity is inferred, the attribute is
                // the identifying attribute, and the entity has no identifying relationship.
                // Otherwise its value is skipped. Values the exporter writes are never marked
                // inferred.
                boolean inferred = Boolean.parseBoolean(xr.getAttribute("inferred"));
                boolean isIdentifyingAttribute = rulebaseEntity.getIdentifyingAttribute() != null && rulebaseEntity.getIdentifyingAttribute().getName().equals(attrId);
                if (inferred
                        && (!rulebaseEntity.isInferred()
                        || !isIdentifyingAttribute
                        || rulebaseEntity.getIdentifyingRelationship() != null)) {
                    xr.skip();
                } else {
                    Object v = AttributeValueXmlUtils.parseAttributeValue(xr, null);
                    entityInstance.setAttribute(attrId, v);
                }
            } else if (el.equals("relationship")) {
                String relId = xr.getAttribute("id");

                // Does the relationship have known targets. 
                String known = xr.getAttribute("known");
                String userSet = xr.getAttribute("user-set");
                boolean isIdentifyingRelationship = rulebaseEntity.getIdentifyingRelationship() != null && rulebaseEntity.getIdentifyingRelationship().getName().equals(relId);
                // The identifying relationship is always read. Other relationships are read unless
                // user-set or known is the literal "false".
                if (isIdentifyingRelationship || (!"false".equals(userSet) && !"false".equals(known))) {
                    String relChildEl;
                    while ((relChildEl = xr.enterElement()) != null) {
                        if (relChildEl.equals("known-targets")) {
                            List<String> targets = new ArrayList<>(3);
                            while (xr.enterElement("target")) {
                                String instanceId = xr.getAttribute("instance-id");
                                targets.add(instanceId);
                                xr.leaveElement();
                            }
                            // Targets are stored as instance ids only; they are linked to the
                            // source in resolveRelationships.
                            relationships.add(new RelationshipData(relId, entityInstance, targets));
                        } else if (relChildEl.equals("known-not-targets")) {
                            // Known non-targets are not kept in the imported data.
                            xr.skip();
                        } else {
                            throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, relChildEl));
                        }
                        xr.leaveElement();
                    }
                } else {
                    xr.skip();
                }
            } else if (el.equals("entity")) {
                String childId = xr.getAttribute("id");
                
                String complete = xr.getAttribute("complete");
                // Only the literal "false" means incomplete; a missing or any other value counts
                // as complete.
                boolean completeFlag = !"false".equals(complete);                
                
                readChildEntityInstances(xr, entityInstance, childId);
                
                // Containment completeness is recorded after the child instances have been
                // created.
                userData.setContainmentComplete(entityInstance.getIdentifier(), childId, completeFlag);
                
            } else {
                throw new XDSException(MessageFormat.format(UNRECOGNISED_ELEMENT_MESSAGE, el));
            }
            xr.leaveElement();
        }
    }

    /**
     * Reads submit file attachments for a session that is compatible with PA 12.1.
     * Sessions from 12.2.13 and later store attachment nodes in a different format.
     *
     * @param xr Parser to use to read the information.
     */
    private void readAttachments121(XMLWalker xr) {
        while (xr.enterElement("attachment")) {
            additionalSubmitFiles.add(readSubmitAttachment(xr));
            xr.leaveElement();
        }
    }

    /**
     * Reads the supplied XML to return the information associated with a submit 
     * attachment.
     *
     * @param xr    Parser to use to read the information.
     * @return  An instance of the InterviewAttachment class that contains the
     *          information that was read.
     */
    private static InterviewAttachment readSubmitAttachment(XMLWalker xr) {
        String fileName = xr.getAttribute("filename");
        String ownerEntity = xr.getAttribute("owner-entity");
        String ownerEntityInstance = xr.getAttribute("owner-entity-instance");
        
        String base64AttachmentContent = xr.getString();
        try {
            // A decoding failure is rethrown as an XDSException that names the file.
            byte[] attachmentContent = com.oracle.determinations.util.Base64.decode(base64AttachmentContent);
            InterviewInstanceIdentifier identifier = new InterviewInstanceIdentifier(ownerEntity, ownerEntityInstance);
            return new InterviewAttachment(fileName, attachmentContent, identifier);
        } catch (InvalidBase64DataException ex) {
            throw new XDSException(MessageFormat.format("Invalid base64 encoded data for attachment ''{0}''", fileName), ex);
        }
    }

    /**
     * This method reads the file attachments, from the supplied XML.
     *
     * @param xr Parser to use to read the information.
     */
    private void readAttachments12213(XMLWalker xr) {
        String el;
        while ((el = xr.enterElement()) != null) {
            if (el.equals("upload-group")) {
                String ent = xr.getAttribute("entity");
                String groupName = xr.getAttribute("name");
                while (xr.enterElement("instance")) {
                    // The owning instance is looked up, not created, so the entity section must
                    // come before attachments in the document.
                    InterviewEntityInstance inst = userData.getInstance(new InterviewInstanceIdentifier(ent,xr.getAttribute("instance-name")));
                    ArrayList<UploadFile> files = new ArrayList<>();
                    while (xr.enterElement("file")) {
                        String fileName = xr.getAttribute("filename");

                        try {
                            byte[] attachmentContent = com.oracle.determinations.util.Base64.decode(xr.getString());
                            files.add(new UploadFile(attachmentContent, fileName));
                            
                        } catch (InvalidBase64DataException ex) {
                            throw new XDSException(MessageFormat.format("Invalid base64 encoded data for attachment ''{0}''", fileName), ex);
                        }
                        xr.leaveElement();
                    }
                    // Each upload group is set from the full list of files read for that instance.
                    inst.setUploads(groupName, files);
                    xr.leaveElement();
                }
            } else if (el.equals("signature")) {
                String fileName = xr.getAttribute("filename");
                // The signature's owner instance must already exist, as with upload groups.
                InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(xr.getAttribute("entity"), xr.getAttribute("instance"));
                InterviewEntityInstance inst = userData.getInstance(ident);
                
                try {
                    byte[] attachmentContent = com.oracle.determinations.util.Base64.decode(xr.getString());
                    inst.setNewSignature(new UploadFile(attachmentContent, fileName));                
                } catch (InvalidBase64DataException ex) {
                    throw new XDSException(MessageFormat.format("Invalid base64 encoded data for attachment ''{0}''", fileName), ex);
                }
            } else {
                throw new XDSException("Unexpected element: " + el);
            }
            xr.leaveElement();
        }
    }

    /**
     * Holds one known-targets list until resolveRelationships applies it to its source instance.
     */
    private static final class RelationshipData {

        private final String relId;
        private final InterviewEntityInstance source;
        private final List<String> targets;

        private RelationshipData(String relId, InterviewEntityInstance source, List<String> targets) {
            this.relId = relId;
            this.source = source;
            this.targets = targets;
        }

        private String getRelationshipId() {
            return relId;
        }

        public InterviewEntityInstance getSource() {
            return source;
        }

        public List<String> getTargets() {
            return targets;
        }

    }

}
