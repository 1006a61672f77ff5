package com.oracle.determinations.web.data.mapping;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Provides a list of entity instances that are referenced within an input
 * post request.  This is required for used in synchronizing incoming
 * entity instances with existing instances.
 */
public final class EntityInstanceMapping implements Serializable {
    private static final long serialVersionUID = -5567087654384553789L;

    /**
     * aliases and instancesByAlias must be kept in step: identifier to alias, and "entId%alias"
     * key back to identifier. allKnownInstances is separate; addAlias does not add to it.
     */
    private final HashMap<InterviewInstanceIdentifier, String> aliases = new HashMap<>();
    private final HashMap<String, InterviewInstanceIdentifier> instancesByAlias = new HashMap<>();
    private final HashSet<InterviewInstanceIdentifier> allKnownInstances = new HashSet<>();


    /**
     * Provides a snapshot of existing instances.
     * @param session The session to grab the entity instances from.
     * @return The list of entity instances available within the current session.
     */
    public static EntityInstanceMapping createFrom(Session session) {
        // A fresh mapping has no aliases, so every session instance maps to its own instance name.
        EntityInstanceMapping instanceMapping = new EntityInstanceMapping();
        instanceMapping.syncInstances(session);
        return instanceMapping;

    }

    /**
     * De-serialises an instance mapping from a string.
     * @param serialisedData The XML representing the entity instance mappings.  Previously output
     *                       using {@link #serialise()}.
     * @return The loaded entity instance mappings.
     */
    public static EntityInstanceMapping createFrom(String serialisedData) {
        EntityInstanceMapping instMappings = new EntityInstanceMapping();

        XMLWalker xr = null;
        // Any failure while reading, including malformed XML, is logged and rethrown as
        // MappingException; the walker is closed in finally either way.
        try (ByteArrayInputStream bis = StreamUtils.fromUTF8String(serialisedData)) {
            xr = new XMLWalker(bis);
            xr.enterElement("entity-instance-mappings");
            while(xr.enterElement("inst")) {
                InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(xr.getAttribute("ent-id"), xr.getAttribute("inst-name"));
                instMappings.allKnownInstances.add(ident);
                // The aliases attribute is optional; when absent the instance is known but
                // unaliased.
                String alias = xr.getAttribute("aliases" , null);
                if (alias != null)
                    instMappings.addAlias(ident, alias);
                xr.leaveElement();
            }
            xr.leaveElement();
        } catch (Exception ex) {
            Logger.getLogger(EntityInstanceMapping.class).error("Can't load mapping", ex);
            throw new MappingException("Error reading entity instance mappings", ex);
        } finally {
            if (xr != null) xr.close();
        }

        return instMappings;
    }

    /**
     * Synchronizes the entity instance mapping with the instances within a session.
     * @param session The session to synchrinoze from.
     */
    public void syncInstances(Session session){
        // Rebuilds the known set from every entity in the rulebase; existing aliases survive only
        // if their instance is still present.
        allKnownInstances.clear();

        for (Object iObj : session.getRulebase().getEntities()) {
            Entity ent = (Entity) iObj;
            for (Object inst : ent.getEntityInstances(session))  {
                allKnownInstances.add(new InterviewInstanceIdentifier((EntityInstance) inst));
            }
        }

        // cleanup any aliased instance that do not exist
        HashSet<InterviewInstanceIdentifier> aliasKeys = new HashSet<>(aliases.keySet());
        // Iterates over a copy of the keys because the loop removes entries from aliases.
        for (InterviewInstanceIdentifier key : aliasKeys) {
            if (!allKnownInstances.contains(key)) {
                // The reverse entry is removed first because its key needs the alias still held in
                // aliases.
                instancesByAlias.remove(makeAliasKey(key.getEntityId(), aliases.get(key)));
                aliases.remove(key);
            }
        }
    }

    /**
     * Allows the global instance to be treated as a new instance if no global instance exists
     */
    public void markGlobalAsUnknown() {
        // Once removed, isKnownInstance returns false for the global instance and serialise no
        // longer writes it.
        allKnownInstances.remove(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
    }

    /**
     * Creates a key for mapping an alias to an entity instance.
     * @param entId The enitty id.
     * @param instanceAlias The instance alias.
     * @return The expanded key
     */
    private String makeAliasKey(String entId, String instanceAlias) {
        // Key form is entity id, '%', alias; e.g. "person" and "p1" give "person%p1".
        return entId + '%' + instanceAlias;
    }

    /**
     * Gets all known entity instances.  This includes any instances in session and aliased to another name.  e.g. uuid formats.
     * @return The collection of known entity instances.
     */
    public HashSet<InterviewInstanceIdentifier> getAllKnownInstances() {
        // Returns the live set; changes made by the caller alter this mapping and what serialise
        // writes.
        return allKnownInstances;
    }

    /**
     * Indicates whether or not the instance is known within this mapping service.
     * @param inst The instance to query.
     * @return {@code true} when in the collection; otherwise {@code false}.
     */
    public boolean isKnownInstance(EntityInstance inst) {
        return isKnownInstance(new InterviewInstanceIdentifier(inst));
    }

    /**
     * Indicates whether or not the instance is known within this mapping service.
     * @param ident The identifier of the instance to query.
     * @return {@code true} when in the collection; otherwise {@code false}.
     */
    public boolean isKnownInstance(InterviewInstanceIdentifier ident) {
        return allKnownInstances.contains(ident);
    }

    /**
     * Gets the original session identifier that the alias maps to.
     * @param entId The entity id.
     * @param instanceAlias The instance alias.
     * @return The session identifier; otherwise a new identifier built from the entity id and alias when not in
     *         the set of instance aliases.
     */
    public InterviewInstanceIdentifier getSessionIdentFromAlias(String entId, String instanceAlias) {
        // Never returns null: an unknown alias is taken as the instance name itself.
        InterviewInstanceIdentifier ident = instancesByAlias.get(makeAliasKey(entId, instanceAlias));
        return ident != null ? ident : new InterviewInstanceIdentifier(entId, instanceAlias);
    }

    /**
     * Gets the mapping instance name for the specified instance.
     * @param inst The entity instance use in session
     * @return The name of the instance to utilise for the recipients of the entity instance.
     */
    public String getMappingInstanceName(EntityInstance inst) {
        InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
        return getMappingInstanceName(ident);
    }

    /**
     * Gets the mapping instance name for the specified instance.
     * @param ident The identifier to query for.
     * @return Either the instance name or the alias for external use.
     */
    public String getMappingInstanceName(InterviewInstanceIdentifier ident){
        String alias = aliases.get(ident);
        // Falls back to the session instance name when the instance has no alias.
        return alias != null ? alias : ident.getInstanceName();
    }

    /**
     * Adds an entity instance alias to a session entity instance.
     * @param ident The actual session instance that will be referenced by an instance alias.
     * @param alias The alias name to use to reference the entity instance.
     */
    public void addAlias(InterviewInstanceIdentifier ident, String alias) {
        // Replacing an alias drops the old reverse key, so the previous alias no longer resolves
        // to this instance.
        if (aliases.containsKey(ident)) {
            String currentAlias = aliases.get(ident);
            // this removes the entity instance alias, keeping the same identifier in the graph if reading the
            // original identifier
            aliases.remove(ident);
            // remove the alias key since we've changed the alias
            instancesByAlias.remove(makeAliasKey(ident.getEntityId(), currentAlias));
        }

        aliases.put(ident, alias);
        instancesByAlias.put(makeAliasKey(ident.getEntityId(), alias), ident);
    }

    /**
     * Adds aliases based on the provided input.
     * @param mapping The mapping that aliases are to be discovered for.
     * @param rowsByEntity The mapping of rows by entity to obtain aliases from.
     */
    public void addAliases(AdapterMapping mapping, HashMap<Entity, HashMap<String,Row>> rowsByEntity) {
        // Each rulebase entity name is looked up as an OPA id in the mapping.
        for (Map.Entry<Entity, HashMap<String,Row>> entry : rowsByEntity.entrySet()) {
            Entity ent = entry.getKey();
            EntityMapping entMap = mapping.getEntityByOpaId(ent.getName());
            String entId = entMap.getOPAId();

            for (Row r : entry.getValue().values()) {
                // The global instance is always aliased to the row id; other rows get an alias
                // only when their id differs from the original id.
                if (entId.equals("global")) {
                    addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
                } else {
                    if (!r.getId().equals(r.getOriginalId())) {
                        // The original id may itself be an earlier alias, so it is resolved back
                        // to the session identifier before re-aliasing.
                        InterviewInstanceIdentifier ident = getSessionIdentFromAlias(entId, r.getOriginalId());
                        addAlias(ident, r.getId());
                    }
                }
            }
        }
    }

    /**
     * Adds aliased entity instances to the instance mapping.
     * @param data The input that adds aliases.
     * @param mapping The mapping object that is utilised for aliasing.
     */
    @Deprecated
    public void addAliases(InputData data, AdapterMapping mapping) {
        for (Table t : data.getTables()) {
            // Uses the deprecated hub-id lookup, which picks the last entity mapping added for
            // that table name.
            String entId = mapping.getEntityByHubId(t.getName()).getOPAId();
            for (Row r : t.getRows()) {
                if (entId.equals("global")) {
                    addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
                } else {
                    if (!r.getId().equals(r.getOriginalId())) {
                        InterviewInstanceIdentifier ident = getSessionIdentFromAlias(entId, r.getOriginalId());
                        addAlias(ident, r.getId());
                    }
                }
            }
        }
    }


    /**
     * Serialises the entity instance mapping information to an XML string format.
     * @return the entity instance mapping as an XML string.
     */
    public String serialise() {
        // Writes only known instances, so an alias on an identifier outside allKnownInstances is
        // not saved. HashSet order makes element order vary between calls. Output is read back by
        // createFrom(String).
        StringBuffer buff = new StringBuffer();
        XMLStringBufferWriter xw = new XMLStringBufferWriter(buff, false);
        xw.openElement("entity-instance-mappings");
        for (InterviewInstanceIdentifier ident : allKnownInstances) {
            String alias = aliases.get(ident);
            if (alias != null) {
                xw.writeElement("inst", new String[]{"ent-id", "inst-name", "aliases"}, new String[]{ident.getEntityId(), ident.getInstanceName(), alias}, null);
            } else {
                xw.writeElement("inst", new String[]{"ent-id", "inst-name"}, new String[]{ident.getEntityId(), ident.getInstanceName()}, null);
            }
        }
        xw.closeElement("entity-instance-mappings");

        return buff.toString();
    }
}
