/*
 * Restores checkpoint data from streams: string maps from JSON or Java serialization, and
 * interview user data from XML. readUserData walks the user-data document and fills the global
 * instance through readEntityInstData, which recurses into contained instances. It then reads
 * reference relationships with readRefRels, after every instance exists. The metadata model turns
 * IDs in the XML into attribute, upload group and relationship models, and the FilesContainer
 * supplies each stored file by its location.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.util.xml.XMLWalkerException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * Holds only static helpers and keeps no state between calls.
 */
public final class CheckpointLoader {
    
    /**
     * Copies every key of the JSON object into the map, taking each value through getString. The
     * map is sized up front to the key count.
     */
    public static HashMap<String, String> readJsonStringMap(InputStream fileStream) {
        final JSONObject obj = new JSONObject(fileStream);
        final HashMap<String, String> map = new HashMap<>(obj.length());
        for(String key : obj.keySet())
            map.put(key, obj.getString(key));

        return map;
    }
    
    @Deprecated
    public static HashMap<String, String> readStringMap(InputStream fileStream)
        throws IOException, ClassNotFoundException {
        // The overridden resolveClass lets only HashMap, LinkedHashMap and String through, so any
        // other class named in the stream raises InvalidClassException before it is loaded.
        final ObjectInputStream ois = new ObjectInputStream(fileStream) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc)
                throws IOException, ClassNotFoundException {
                final String className = desc.getName();
                if(!HashMap.class.getName().equals(className) &&
                    !java.util.LinkedHashMap.class.getName().equals(className) &&
                    !String.class.getName().equals(className))
                    throw new InvalidClassException(className, "Unexpected class in string map");
                return super.resolveClass(desc);
            }
        };
        final Object obj = ois.readObject();
        // The cast also succeeds when the stream holds a LinkedHashMap, since that is a HashMap
        // subclass.
        @SuppressWarnings("unchecked") final HashMap<String, String> map = (HashMap<String, String>) obj;
        return map;
    }

    public static InterviewUserData readUserData(InputStream xmlData, CheckpointDataModel metadata,
                                                 FilesContainer container)
        throws XMLWalkerException, SessionRestoreException {

        // The walker is closed on both a normal return and an exception.
        try (XMLWalker xr = new XMLWalker(xmlData)) {
            InterviewUserData userData = new InterviewUserData();
            xr.enterElement("user-data");
            xr.enterElement("global-inst");
            // The whole instance tree is built here first, because readRefRels then looks up
            // source instances with findInstance.
            readEntityInstData(xr, userData, userData.getGlobalInstance(), metadata, container);
            xr.leaveElement();

            // reference relationships
            readRefRels(xr, userData, metadata);
                
            xr.leaveElement();
            
            return userData;
        }
    }

    private static void readEntityInstData(XMLWalker xr, InterviewUserData data, InterviewEntityInstance inst,
                                              CheckpointDataModel metadata, FilesContainer container)
        throws XMLWalkerException, SessionRestoreException {

        // enterElement() gives the next child element's name, or null when none remain. Each case
        // must leave the walker inside that element, because the leaveElement call after the
        // switch closes it.
        for(String el; (el = xr.enterElement()) != null;) {
            switch(el) {
            case "attr":
                String id = xr.getAttribute("id");
                Object val = AttributeValueXmlUtils.parseAttributeValue(xr,
                    TimeZone.getTimeZone("GMT"));
                AttributeModel attr = metadata.getAttrById(id);
                inst.setAttribute(attr.getName(), val);
                break;

            case "ent":
                String entId = xr.getAttribute("id");
                // Only the exact string "true" marks the containment as complete; "TRUE" or "1"
                // give false.
                final boolean complete = xr.getAttribute("complete").equals("true");
                data.setContainmentComplete(inst.getIdentifier(), entId, complete);
                for(; xr.enterElement("inst");) {
                    String instName = xr.getAttribute("name");
                    // Each child is keyed by entity ID plus instance name, linked to this parent,
                    // given the containment's complete flag and created with STATUS_CREATE. The
                    // recursive call then reads its own attributes and nested entities.
                    final InterviewEntityInstance childInst = data
                        .createInstance(new InterviewInstanceIdentifier(entId, instName),
                            inst.getIdentifier(), Boolean.valueOf(complete), InterviewEntityInstance.STATUS_CREATE);
                    readEntityInstData(xr, data, childInst, metadata, container);
                    xr.leaveElement();
                }

                break;

            case "upload":
                String name = xr.getAttribute("group-name");
                UploadGroupModel group = metadata.getUploadGroupById(name);

                List<UploadFile> files = new ArrayList<>();
                for(; xr.enterElement("file");) {
                    UploadFile f = loadUpload(xr, container);
                    // The first rejected file aborts the whole restore.
                    if(!group.whiteListAllows(f))
                        throw new SessionRestoreException("Can not set data for upload \"" + name +
                            "\" in entity instance \"" + inst.getIdentifier() +
                            "\": file \"" + f.getFileName() + "\" has a banned extension.");
                    files.add(f);
                    xr.leaveElement();
                }

                // A maximum of 0 or less means no limit. For example, a maximum of 3 with 4 files
                // throws, while a maximum of 0 never does.
                if(group.getMaximumFiles() > 0 &&
                    files.size() > group.getMaximumFiles())
                    throw new SessionRestoreException("Can not set data for upload \"" + name +
                        "\" in entity instance \"" + inst.getIdentifier() + "\": attachments exceed limit.");

                inst.setUploads(name, files);
                break;

            case "signature":
                // The signature element carries its own file-name and location attributes, unlike
                // an upload, whose files are child elements.
                UploadFile f = loadUpload(xr, container);
                inst.setNewSignature(f);
                break;

            // Unknown elements fail the restore instead of being skipped.
            default:
                throw new SessionRestoreException("Unexpected entity instance element: " + el);
            }

            xr.leaveElement();
        }
    }

    /**
     * The display name comes from file-name, which is kept separate from the storage location used
     * to fetch the file from the container.
     */
    private static UploadFile loadUpload(XMLWalker xr, FilesContainer container) {
        final String fileName = xr.getAttribute("file-name");
        final String location = xr.getAttribute("location");
        return new UploadFile(container.getFile(location, false), fileName);
    }
    
    private static void readRefRels(XMLWalker xr, InterviewUserData userData,
                                    CheckpointDataModel metadata) throws XMLWalkerException {
        xr.enterElement("ref-rels");
        for(; xr.enterElement("rel");) {
            final String id = xr.getAttribute("id");
            final String srcInstName = xr.getAttribute("src-inst-name");
            final RelationshipModel rel = metadata.getRelById(id);
            // The relationship's metadata supplies the source entity name, so the XML gives only
            // the instance name.
            final InterviewEntityInstance srcInst = userData.findInstance(rel.getSourceEntityName(),
                srcInstName);
            final List<String> targets = new ArrayList<>();
            // Targets are kept as instance names and are not resolved to instances here.
            for(;xr.enterElement("target");) {
                String targetInstName = xr.getAttribute("inst-name");
                targets.add(targetInstName);
                xr.leaveElement();
            }
            // The rel element is closed before the relationship is set, because setRelationship
            // needs only the values already collected.
            xr.leaveElement();
            srcInst.setRelationship(id, targets);
        }
        xr.leaveElement();
    }
}
