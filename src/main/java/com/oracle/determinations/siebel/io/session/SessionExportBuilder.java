/*
 * Builds the SessionInfo filter that SessionExporter consults for attributes that are not user
 * set. It combines a repository integration object with a rulebase in two passes. First, each
 * repository component whose mapped entity exists in the rulebase contributes the attributes
 * mapped from its fields. Then every rulebase entity contributes attributes chosen by inferencing
 * type and the DSAutoAdd property. Both passes call createEntity for an entity name, so one entity
 * can be visited twice; how that is resolved is up to SessionInfo. The filled SessionInfo is
 * wrapped in a new SessionExporter.
 */
package com.oracle.determinations.siebel.io.session;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.siebel.io.data.DataModelUtils;
import com.oracle.determinations.siebel.io.data.decision.SiebelOutcomeStyle;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIC;
import com.oracle.determinations.siebel.io.metamodel.RepositoryICField;
import com.oracle.determinations.siebel.io.metamodel.RepositoryIO;
import com.oracle.determinations.siebel.io.metamodel.RepositoryOutcomeStyle;
import com.oracle.determinations.siebel.io.session.exporter.SessionEntity;
import com.oracle.determinations.siebel.io.session.exporter.SessionExporter;
import com.oracle.determinations.siebel.io.session.exporter.SessionInfo;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Encapsulates the rules for exporting session information.
 */
public final class SessionExportBuilder {

    private static final Logger log =
            Logger.getLogger(SessionExportBuilder.class);

    private SessionExportBuilder() {
    }

    public static SessionExporter build(RepositoryIO reposIO, Rulebase rulebase) {
        SessionInfo info = new SessionInfo();
        for (Iterator it = reposIO.getRepositoryComponents().iterator(); it.hasNext(); ) {
            RepositoryIC reposIC = (RepositoryIC) it.next();
            String entityName = DataModelUtils.getEntityName(reposIC);
            // A component whose derived entity name is not in the rulebase is skipped entirely,
            // and no SessionEntity is created for it.
            Entity e = rulebase.getEntity(entityName);
            if (e != null) {
                SessionEntity entityInfo = info.createEntity(entityName);
                buildAttributes(reposIC, e, entityInfo);
            }
        }
        // add the entities and attributes of the rulebase itself
        for (Iterator it = rulebase.getEntities().iterator(); it.hasNext(); ) {
            Entity e = (Entity) it.next();
            // Every rulebase entity gets a SessionEntity, even when none of its attributes
            // qualifies.
            SessionEntity entityInfo = info.createEntity(e.getName());
            buildAttributes(e, entityInfo);
        }
        return new SessionExporter(info);
    }

    private static void buildAttributes(Entity e, SessionEntity info) {
        for (Iterator it = e.getAttributes().iterator(); it.hasNext(); ) {
            boolean addAttr = false;
            Attribute attr = (Attribute) it.next();
            // Goal attributes are always exported, whatever their DSAutoAdd property holds.
            if (attr.getInferencingType() == InferencingType.GOAL_ATTR) {
                addAttr = true;
            } else if (attr.getEntity().isInferred()) {
                String autoAdd = attr.getPropertyValue("DSAutoAdd");
                addAttr = !SiebelOutcomeStyle.isExplictNone(autoAdd);
            } else {
                String autoAdd = attr.getPropertyValue("DSAutoAdd");
                // On non-inferred entities, DSAutoAdd must be non-blank and parse with fromString.
                // For example, "  " is skipped silently, while an unparsable value is logged and
                // skipped. The parsed style itself is discarded; only whether it parses matters.
                if ((autoAdd != null) && (autoAdd.trim().length() > 0)) {
                    try {
                        SiebelOutcomeStyle.fromString(autoAdd);
                        addAttr = true;
                    } catch (IllegalArgumentException ex) {
                        log.error("error getting outcome style from DSAutoAdd property", ex);
                    }
                }
            }
            if (addAttr) {
                info.addAttribute(attr.getName());
            }
        }
    }

    private static void buildAttributes(RepositoryIC ic,
                                        Entity e,
                                        SessionEntity info) {
        // Each field is mapped to an attribute name through DataModelUtils; names the entity does
        // not define are ignored.
        for (Iterator it = ic.getFields().iterator(); it.hasNext(); ) {
            RepositoryICField field = (RepositoryICField) it.next();
            String attrName = DataModelUtils.getOutputAttributeName(ic, field);
            Attribute attr = e.getAttribute(attrName);
            if (attr != null) {
                // Any inferencing type other than base-level or standalone counts as inferred
                // here, so such attributes are exported whatever the field's outcome style.
                boolean inferred =
                    ((attr.getInferencingType() != InferencingType.BASE_LEVEL_ATTR) &&
                     (attr.getInferencingType() != InferencingType.STANDALONE_ATTR));
                RepositoryOutcomeStyle outcome = field.getOPAOutcome();
                // non-inferred attributes are only added for value-only or decision-report outcomes
                if (inferred ||
                    (RepositoryOutcomeStyle.VALUE_ONLY.equals(outcome)) ||
                    (RepositoryOutcomeStyle.DECISION_REPORT.equals(outcome))) {
                    info.addAttribute(attrName);
                }
            }
        }
    }
}
