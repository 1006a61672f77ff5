/*
 * Answers a list-goals request with every goal attribute of the service's rulebase, grouped by
 * entity. process writes a list-goals-response element and walks the rulebase entities.
 * writeEntityGoals narrows an entity's attributes down to goals, and writeAttributeGoals writes
 * one attribute element per goal. Both helpers are static and write into the writer passed to
 * them, so their output lands inside whatever element is open at the time of the call.
 */
package com.oracle.determinations.server.services.assess.v10_0;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.services.assess.v10_0.xml.AssessXmlUtils10;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;
import com.oracle.determinations.server.util.xml.XmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Assess Service list-goals action.
 * 
 * @see AbstractServiceAction
 * @see NativeService
 * 
 */
public class ListGoalsAction10 extends AbstractServiceAction {

    public static final String NAME = "ListGoals";
    public static final String ACTION_FORMAT =
            "http://oracle.com/determinations/server/{0}/{1}/types/" + NAME;

    public ListGoalsAction10(NativeService parent) {
        super(parent, NAME, getAction((AssessService) parent));
    }

    @Override
    public XmlStringWriter process(DSSoapRequest request) {
        if (request==null)throw new DeterminationsServerException("There is no request to process");
        language = getLanguage(request);
        timezone = getTimeZone(request);
        XmlStringWriter xw = new XmlStringWriter();
        // Only positions the reader at list-goals-request. Nothing else in the request body is
        // read, so the response depends only on the rulebase and the language.
        XmlUtils.findElement("list-goals-request", request.getPayload());
        
        // Set before the first element is opened, so that the response elements carry the
        // service's namespace prefix.
        xw.setCurrentPrefix(parent.getNamspacePrefix());
        xw.openElement("list-goals-response");
        for (Object obj : parent.getRulebase().getRulebase().getEntities()) {
            writeEntityGoals(xw, (Entity) obj, language);
        }
        xw.closeElement("list-goals-response");

        return xw;
    }

    public static String getAction(AssessService service) {
        return MessageFormat.format(ACTION_FORMAT,
                service.getVersion(),
                service.isSpecific() ? service.getRulebaseXmlId() : "rulebase");
    }

    public static void writeEntityGoals(XmlStringWriter xw, Entity entity, String language) {
        List attrs = new ArrayList();
        for (Object obj : entity.getAttributes()) {
            Attribute attr = (Attribute)obj;
            if(attr.getInferencingType().equals(InferencingType.GOAL_ATTR)) {
                attrs.add(attr);
            }
        }
        // Entities with no goal attributes are left out rather than written as empty entity
        // elements. For example, an entity person with two goals gives one entity element with
        // entity-type person holding two attribute elements.
        if( attrs.size() > 0 ) {
            xw.openElement("entity", new String[]{"entity-type"}, new String[]{entity.getName()});
            writeAttributeGoals(xw, attrs, language);
            xw.closeElement("entity");
        }
    }

    public static void writeAttributeGoals(XmlStringWriter xw, List attributes, String language) {
        for (Object obj : attributes) {
            try {
                Attribute attr = (Attribute) obj;
                String[] xmlAttrs = {"id", "text", "type"};
                // id is the attribute name, text is its static question-form text in the given
                // language, and type is the XML type name AssessXmlUtils10 gives for its value
                // type.
                String[] vals = {attr.getName(), attr.getStaticText(language, SentenceForm.QUESTION), AssessXmlUtils10.getTypeXmlElement(attr.getValueType())};
                xw.writeElement("attribute", xmlAttrs, vals, null);
            } catch (IllegalArgumentException ex) {
                throw new DeterminationsServerSerializationException(ex.getMessage(), ex);
            }
        }
    }

}
