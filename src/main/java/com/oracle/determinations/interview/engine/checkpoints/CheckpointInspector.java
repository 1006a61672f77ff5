/*
 * Turns a checkpoint stream into an in-memory snapshot that callers can query without a rulebase.
 * load opens the zip, requires the two XML entries, and reads the metadata first, because the
 * user-data reader resolves the stored ids against it. It then reads the optional JSON entries.
 * The four results are kept in final fields and are only read after construction, except that
 * getAttachments builds a fresh list from the session data on each call.
 */
package com.oracle.determinations.interview.engine.checkpoints;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.RelationshipType;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.InterviewAttachment;
import com.oracle.determinations.interview.engine.data.model.InterviewEntityInstance;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.SessionRestoreException;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a checkpoint (the zip a session snapshot makes: SessionMetadata.xml, UserData.xml,
 * GoalInfo.json, AppData.json and the attachment files) without a rulebase: the metadata
 * describes the entities, attributes, relationships and upload groups the data uses.
 */
public final class CheckpointInspector
{
    private final CheckpointMetadata metadata;
    private final InterviewUserData sessionData;
    private final JSONObject goalInfo;
    private final JSONObject appData;

    /**
     * Only load creates instances, so the user data held here was always parsed against this
     * metadata.
     */
    private CheckpointInspector(CheckpointMetadata metadata, InterviewUserData sessionData, JSONObject goalInfo, JSONObject appData)
    {
        this.metadata = metadata;
        this.sessionData = sessionData;
        this.goalInfo = goalInfo;
        this.appData = appData;
    }

    /**
     * Reads a checkpoint; throws SessionRestoreException if it is not a valid checkpoint.
     */
    public static CheckpointInspector load(InputStream checkpoint)
    {
        try
        {
            FilesContainer container = new FilesContainerWithZip(checkpoint);
            // Both required entries are checked before any parsing, so a zip that lacks them fails
            // with this message rather than a parser error.
            if (!container.hasFile("SessionMetadata.xml") || !container.hasFile("UserData.xml"))
                throw new SessionRestoreException("Not a checkpoint: SessionMetadata.xml or UserData.xml is missing");
            // Metadata must be read before user data, since readUserData takes it (and the
            // container, for attachment files) to look up what each stored id names.
            CheckpointMetadata metadata = readMetadata(new ByteArrayInputStream(container.getFile("SessionMetadata.xml", false)));
            InterviewUserData data = CheckpointLoader.readUserData(
                    new ByteArrayInputStream(container.getFile("UserData.xml", false)), metadata, container);
            // A missing optional entry becomes null, which getGoalState and getAppData then report
            // as null.
            JSONObject goalInfo = container.hasFile("GoalInfo.json") ? readJson(container, "GoalInfo.json") : null;
            JSONObject appData = container.hasFile("AppData.json") ? readJson(container, "AppData.json") : null;
            return new CheckpointInspector(metadata, data, goalInfo, appData);
        }
        catch (SessionRestoreException ex)
        {
            // A SessionRestoreException, including those thrown above, passes through as it is.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other exception from reading or parsing is wrapped, keeping its message and the
            // exception as cause.
            throw new SessionRestoreException("Can not read checkpoint: " + ex.getMessage(), ex);
        }
    }

    private static JSONObject readJson(FilesContainer container, String name)
    {
        // Entry bytes are decoded as UTF-8, whatever the platform default charset is.
        return new JSONObject(new String(container.getFile(name, false), StandardCharsets.UTF_8));
    }

    /**
     * Reads SessionMetadata.xml: a session-metadata element (product-version, rulebase-id) with
     * one ent element per entity (id, and for a contained entity parent, containing-rel-id,
     * rel-type, is-inferred) holding attr (id, type, text), rel (id, type, target-ent,
     * is-inferred) and upload (name) elements.
     */
    static CheckpointMetadata readMetadata(InputStream xml) throws Exception
    {
        CheckpointMetadata metadata = new CheckpointMetadata();
        // containment relationships are created once all entities are known
        Map<String, String[]> containment = new HashMap<String, String[]>();
        // Reference relationships are held back as well, as arrays of id, type, source entity,
        // target entity and the is-inferred text, so every entity exists before they are created.
        List<String[]> refRels = new ArrayList<String[]>();
        try (XMLWalker xr = new XMLWalker(xml))
        {
            xr.enterRequiredElement("session-metadata");
            // Both values are optional and become null when absent; LoadedCheckpoint counts a null
            // rulebase id as a changed rulebase.
            metadata.setProductVersion(xr.getAttribute("product-version", null));
            metadata.setRulebaseId(xr.getAttribute("rulebase-id", null));
            for (; xr.enterElement("ent");)
            {
                String entId = xr.getAttribute("id");
                String parent = xr.getAttribute("parent", null);
                // Only the exact text "true" marks an entity inferred; a missing attribute
                // defaults to "false".
                boolean inferred = "true".equals(xr.getAttribute("is-inferred", "false"));
                EntityMetadata ent = metadata.createEntity(entId, parent, inferred);
                // The array holds containing-rel-id, rel-type and parent id, read back below as
                // c[0], c[1] and c[2].
                if (parent != null)
                    containment.put(entId, new String[] { xr.getAttribute("containing-rel-id"), xr.getAttribute("rel-type"), parent });
                // The children of an ent may come in any order; an element other than attr, rel or
                // upload is entered and left without being used.
                for (String el; (el = xr.enterElement()) != null;)
                {
                    if (el.equals("attr"))
                        ent.createAttribute(xr.getAttribute("id"), AttributeType.fromString(xr.getAttribute("type")), xr.getAttribute("text", null));
                    else if (el.equals("rel"))
                        refRels.add(new String[] { xr.getAttribute("id"), xr.getAttribute("type"), entId,
                                xr.getAttribute("target-ent"), xr.getAttribute("is-inferred", "false") });
                    else if (el.equals("upload"))
                        ent.createUploadGroup(xr.getAttribute("name"));
                    xr.leaveElement();
                }
                xr.leaveElement();
            }
            xr.leaveElement();
        }
        // The map is a HashMap, so containment relationships are not created in file order. Each
        // child gets its containing relationship even when the parent id matches no ent, but only
        // a parent that exists records the child.
        for (Map.Entry<String, String[]> e : containment.entrySet())
        {
            String[] c = e.getValue();
            RelationshipMetadata rel = metadata.createContainmentRelationship(c[0], RelationshipType.fromText(c[1]), c[2], e.getKey());
            EntityMetadata child = metadata.getEntById(e.getKey());
            child.setContainingRelationship(rel);
            EntityMetadata parent = metadata.getEntById(c[2]);
            if (parent != null)
                parent.addChildEntity(e.getKey());
        }
        // Runs after all entities and containments exist; the fifth entry uses the same exact
        // "true" test as the entity flag.
        for (String[] r : refRels)
            metadata.createReferenceRelationship(r[0], RelationshipType.fromText(r[1]), r[2], r[3], "true".equals(r[4]));
        return metadata;
    }

    public CheckpointMetadata getMetadata()
    {
        return metadata;
    }

    public String getRulebaseId()
    {
        return metadata.getRulebaseId();
    }

    public String getProductVersion()
    {
        return metadata.getProductVersion();
    }

    public InterviewUserData getSessionData()
    {
        return sessionData;
    }

    /** The state of the goal when the checkpoint was made, or null. */
    public String getGoalState()
    {
        // For example, GoalInfo.json {"state":"x"} gives x, while no file or no state key gives
        // null.
        return (goalInfo == null || !goalInfo.has("state")) ? null : goalInfo.getString("state");
    }

    /** The application data stored with the checkpoint, or null. */
    public JSONObject getAppData()
    {
        return appData;
    }

    /**
     * The files of the checkpoint: every uploaded file and every signature, owned by its entity
     * instance.
     */
    public List<InterviewAttachment> getAttachments()
    {
        // For each instance in getAllInstances order, the files of every upload group come first,
        // then the new signature if there is one, flagged by the trailing true.
        List<InterviewAttachment> attachments = new ArrayList<InterviewAttachment>();
        for (InterviewEntityInstance inst : sessionData.getAllInstances())
        {
            for (List<UploadFile> files : inst.getAllUploads().values())
                for (UploadFile f : files)
                    attachments.add(new InterviewAttachment(f.getFileName(), f.getData(), inst.getIdentifier()));
            if (inst.getNewSignature() != null)
                attachments.add(new InterviewAttachment(inst.getNewSignature().getFileName(), inst.getNewSignature().getData(), inst.getIdentifier(), true));
        }
        return attachments;
    }
}
