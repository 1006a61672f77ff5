/*
 * Records which interview entity instances a data source already knows, and the alias each has
 * there, so this can carry across sessions. The shared state is three collections: the known set,
 * a map from identifier to alias, and a reverse map keyed by "entityId%alias" that addAlias,
 * removeInstance and the sync methods keep matched. Instances enter from a Session through
 * syncInstances, from saved rows through addAliases, or from the XML that serialise writes and
 * createFrom(String) reads back. syncInstances and cleanInvalidData drop aliases of instances no
 * longer known, and cleanInvalidData also removes descendants of lost instances.
 */
package com.oracle.determinations.connector.core.webservice.mapping;

import com.oracle.determinations.connector.core.data.InputData;
import com.oracle.determinations.connector.core.data.Row;
import com.oracle.determinations.connector.core.data.Table;
import com.oracle.determinations.connector.core.mapping.AdapterMapping;
import com.oracle.determinations.connector.core.mapping.EntityMapping;
import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;

/**
 * Represents a mapping between session entity instances and instance aliases.
 * Used where this information needs to be preserved across multiple sessions.
 */
public final class EntityInstanceMapping implements Serializable
{
  private static final long serialVersionUID = -5567087654384553789L;
  // Map of instance to instance alias
  private final HashMap<InterviewInstanceIdentifier, String> aliases = new HashMap<InterviewInstanceIdentifier, String>();
  // Reverse map of instance alias to instance
  private final HashMap<String, InterviewInstanceIdentifier> instancesByAlias = new HashMap<String, InterviewInstanceIdentifier>();
  // Set of all instances known to this mapping
  private final HashSet<InterviewInstanceIdentifier> allKnownInstances = new HashSet<InterviewInstanceIdentifier>();

  /**
   * Syncs with updateGlobal true, so the global instance is taken from the session like any other.
   */
  public static EntityInstanceMapping createFrom(Session session)
  {
    EntityInstanceMapping instanceMapping = new EntityInstanceMapping();
    instanceMapping.syncInstances(session);
    return instanceMapping;
  }

  /**
   * Reads the format that serialise writes: one inst element per known instance, with an optional
   * aliases attribute. Any failure is logged and rethrown as MappingException, and the walker is
   * closed in finally whether or not reading succeeded.
   */
  public static EntityInstanceMapping createFrom(String serialisedData)
  {
    EntityInstanceMapping instMappings = new EntityInstanceMapping();
    XMLWalker xr = null;
    try {
      try (ByteArrayInputStream bis = StreamUtils.fromUTF8String(serialisedData)) {
        xr = new XMLWalker(bis);

        xr.enterElement("entity-instance-mappings");
        while(xr.enterElement("inst"))
        {
          InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(xr.getAttribute("ent-id"), xr.getAttribute("inst-name"));
          instMappings.allKnownInstances.add(ident);
          String alias = xr.getAttribute("aliases", (String)null);
          if (alias != null) {
            instMappings.addAlias(ident, alias);
          }
          xr.leaveElement();
        }
        xr.leaveElement();
      }
    }
    catch (Exception ex) {
      LogManager.getLogger(EntityInstanceMapping.class).error("Can't load mapping", ex);
      throw new MappingException("Error reading entity instance mappings", ex);
    } finally {
      if (xr != null)
        xr.close();
    }

    return instMappings;
  }

  public void syncInstances(Session session)
  {
    syncInstances(session, true);
  }

  /**
   * Rebuilds the known set from every instance of every entity in the session's rulebase,
   * discarding earlier entries. With updateGlobal false, global stays unknown if it was unknown
   * before; for example, a previous set of {A} leaves global out even when the session has it.
   */
  public void syncInstances(Session session, boolean updateGlobal)
  {
    // Computed before clear(), because clearing erases whether global was known.
    boolean removeGlobal = (!updateGlobal && !allKnownInstances.contains(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER));

    allKnownInstances.clear();
    for (Object iObj : session.getRulebase().getEntities())
    {
      Entity ent = (Entity)iObj;
      for (Object inst : ent.getEntityInstances(session))
      {
        allKnownInstances.add(new InterviewInstanceIdentifier((EntityInstance)inst));
      }
    }

    if (removeGlobal)
      markGlobalAsUnknown();

    // Remove dead aliases
    HashSet<InterviewInstanceIdentifier> aliasKeys = new HashSet<InterviewInstanceIdentifier>(aliases.keySet());
    for (InterviewInstanceIdentifier key : aliasKeys)
    {
      if (!allKnownInstances.contains(key))
      {
        // The reverse entry is removed first, since building its key needs the alias still held in
        // aliases.
        instancesByAlias.remove(makeAliasKey(key.getEntityId(), aliases.get(key)));
        aliases.remove(key);
      }
    }
  }

  /**
   * Syncs with the session, then records the aliases of the rows that the mapper bound to each
   * entity (the rows of an accepted transaction).
   */
  public void syncInstances(Session session, boolean updateGlobal, Map<Entity, List<Row>> rowsByEntity)
  {
    syncInstances(session, updateGlobal);
    for (Map.Entry<Entity, List<Row>> entry : rowsByEntity.entrySet())
    {
      // The entity's name is passed as the entity id here.
      addRowAliases(entry.getKey().getName(), entry.getValue());
    }
  }

  /**
   * Records an instance as known to the data source, with the alias it has there (none when
   * null).
   */
  public void markInstanceKnown(InterviewInstanceIdentifier ident, String alias)
  {
    allKnownInstances.add(ident);
    if (alias != null)
      addAlias(ident, alias);
  }

  /**
   * Forgets an instance and its alias.
   */
  public void removeInstance(InterviewInstanceIdentifier ident)
  {
    allKnownInstances.remove(ident);
    // remove() returns the old alias, which is needed to build the reverse-map key.
    String alias = aliases.remove(ident);
    if (alias != null)
      instancesByAlias.remove(makeAliasKey(ident.getEntityId(), alias));
  }

  public void markGlobalAsUnknown()
  {
    allKnownInstances.remove(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER);
  }

  private String makeAliasKey(String entId, String instanceAlias)
  {
    // For example, entity "person" with alias "P1" gives "person%P1".
    return entId + '%' + instanceAlias;
  }

  /**
   * Returns the live set, so changes made by a caller change this mapping.
   */
  public HashSet<InterviewInstanceIdentifier> getAllKnownInstances()
  {
    return allKnownInstances;
  }

  public boolean isKnownInstance(EntityInstance inst)
  {
    return isKnownInstance(new InterviewInstanceIdentifier(inst));
  }

  public boolean isKnownInstance(InterviewInstanceIdentifier ident)
  {
    return allKnownInstances.contains(ident);
  }

  /**
   * Get the session instance identifier from the *mapping* instance alias
   */
  public InterviewInstanceIdentifier getSessionIdentFromAlias(String entId, String instanceAlias)
  {
    // An unmapped alias falls back to an identifier whose instance name is the alias itself:
    // ("person", "P1") with no entry gives (person, P1).
    InterviewInstanceIdentifier ident = instancesByAlias.get(makeAliasKey(entId, instanceAlias));
    return (ident != null) ? ident : new InterviewInstanceIdentifier(entId, instanceAlias);
  }

  public String getMappingInstanceName(EntityInstance inst)
  {
    InterviewInstanceIdentifier ident = new InterviewInstanceIdentifier(inst);
    return getMappingInstanceName(ident);
  }

  public String getMappingInstanceName(InterviewInstanceIdentifier ident)
  {
    String alias = aliases.get(ident);
    // Without an alias, the session's own instance name is used.
    return (alias != null) ? alias : ident.getInstanceName();
  }

  public void addAlias(InterviewInstanceIdentifier ident, String alias)
  {
    // Keeps one alias per instance by dropping the old alias and its reverse entry before the new
    // pair is stored.
    if (aliases.containsKey(ident))
    {
      String currentAlias = aliases.get(ident);
      aliases.remove(ident);
      instancesByAlias.remove(makeAliasKey(ident.getEntityId(), currentAlias));
    }

    aliases.put(ident, alias);
    instancesByAlias.put(makeAliasKey(ident.getEntityId(), alias), ident);
  }

  public void addAliases(AdapterMapping mapping, HashMap<Entity, HashMap<String, Row>> rowsByEntity)
  {
    for (Map.Entry<Entity, HashMap<String, Row>> entry : rowsByEntity.entrySet())
    {
      Entity ent = entry.getKey();
      EntityMapping entMap = mapping.getEntity(ent.getName());
      // The entity id comes from the adapter mapping, looked up by entity name, and the rows are
      // the values of that entity's row map.
      addRowAliases(entMap.getEntityId(), entry.getValue().values());
    }
  }

  /**
   * Every global row sets the global instance's alias, so when there are several rows the last one
   * wins. Other rows change an alias only when the row id differs from its original id: original
   * "temp1" with id "123" finds the instance through "temp1" and gives it alias "123".
   */
  private void addRowAliases(String entId, Collection<Row> rows)
  {
      for (Row r : rows)
      {
        if (entId.equals("global"))
        {
          addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
        }
        else if (!r.getId().equals(r.getOriginalId()))
        {
          InterviewInstanceIdentifier ident = getSessionIdentFromAlias(entId, r.getOriginalId());
          addAlias(ident, r.getId());
        }
      }
  }

  @Deprecated
  public void addAliases(InputData data, AdapterMapping mapping)
  {
    for(Table t : data.getTables())
    {
      // Same rules as addRowAliases, with the entity id found from each table's name.
      String entId = mapping.getMappingByTableName(t.getName()).getEntityId();
      for(Row r : t.getRows())
      {
        if (entId.equals("global"))
        {
          addAlias(InterviewInstanceIdentifier.GLOBAL_IDENTIFIER, r.getId());
        }
        else if (!r.getId().equals(r.getOriginalId()))
        {
          InterviewInstanceIdentifier ident = getSessionIdentFromAlias(entId, r.getOriginalId());
          addAlias(ident, r.getId());
        }
      }
    }
  }

  public String serialise()
  {
    StringBuffer buff = new StringBuffer();
    XMLStringBufferWriter xw = new XMLStringBufferWriter(buff, false);
    xw.openElement("entity-instance-mappings");

    // Only known instances are written, so an alias whose instance is not in the known set is not
    // kept. Element order follows HashSet iteration.
    for (InterviewInstanceIdentifier ident : allKnownInstances)
    {
      String alias = aliases.get(ident);
      if (alias != null)
        xw.writeElement("inst", new String[] { "ent-id", "inst-name", "aliases" }, new String[] { ident.getEntityId(), ident.getInstanceName(), alias }, null);
      else
        xw.writeElement("inst", new String[] { "ent-id", "inst-name" }, new String[] { ident.getEntityId(), ident.getInstanceName() }, null);
    }

    xw.closeElement("entity-instance-mappings");

    return buff.toString();
  }

  /**
   * lostDataEntities may be null, in which case only instances whose entity is missing from the
   * rulebase are treated as lost.
   */
  public void cleanInvalidData(InterviewRulebase rulebase, Set<Entity> lostDataEntities)
  {
    Rulebase rb = rulebase.getRulebase();

    List<InterviewInstanceIdentifier> lostInstances = new ArrayList<InterviewInstanceIdentifier>();

    // Find instances for entities no longer known to rulebase or whose data was lost
    for(InterviewInstanceIdentifier inst : allKnownInstances)
    {
      Entity ent = rb.getEntity(inst.getEntityId());
      if (ent == null || (lostDataEntities != null && lostDataEntities.contains(ent)))
      {
        lostInstances.add(inst);
      }
    }

    // Find children of those instances recursively
    while(lostInstances.size() > 0)
    {
      allKnownInstances.removeAll(lostInstances);
      aliases.keySet().removeAll(lostInstances);
      // Removing through values() deletes every reverse entry that points to a lost instance.
      instancesByAlias.values().removeAll(lostInstances);

      List<InterviewInstanceIdentifier> affectedChildren = new ArrayList<InterviewInstanceIdentifier>();
      for(InterviewInstanceIdentifier lostInst : lostInstances)
      {
        for(Object instObj : allKnownInstances)
        {
          InterviewInstanceIdentifier inst = (InterviewInstanceIdentifier)instObj;
          if (lostInst.equals(inst.getParent()))
            affectedChildren.add(inst);
        }
      }

      lostInstances = affectedChildren;
    }
  }
}
