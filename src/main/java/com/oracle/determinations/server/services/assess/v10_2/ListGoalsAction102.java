/*
 * Answers a ListGoals SOAP request with a list-goals-response that names every goal attribute,
 * grouped by entity. process walks the rulebase entities, and writeEntityGoals picks out each
 * entity's goal attributes. writeAttributeGoals then writes one attribute element for each goal,
 * with its name, its question text in the request language and its type string. getAction builds
 * the SOAP action term from the service version and either the encoded rulebase id or the literal
 * rulebase.
 */
package com.oracle.determinations.server.services.assess.v10_2;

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
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class ListGoalsAction102 extends AbstractServiceAction {
	
	public static final String NAME = "ListGoals";
	public static final String ACTION_FORMAT = "http://oracle.com/determinations/server/{0}/{1}/types/ListGoals";
	
	public ListGoalsAction102(NativeService parent) {
		super(parent, NAME, getAction((AssessService)parent));
	}

	@Override
	public XmlStringWriter process(DSSoapRequest request) {
		if (request == null) 
			throw new DeterminationsServerException("There is no request to process");
		
		// Language and timezone are stored in inherited fields. The language is then passed
		// explicitly to the static writers.
		this.language = getLanguage(request);
		this.timezone = getTimeZone(request);
		XmlStringWriter xw = new XmlStringWriter();

		XmlUtils.findElement("list-goals-request", request.getPayload());

		xw.setCurrentPrefix(parent.getNamspacePrefix());
		xw.openElement ("list-goals-response");
				
		// Entities are written in the order getEntities returns them, with no sorting.
		for (Object obj : parent.getRulebase().getRulebase().getEntities()) {
			writeEntityGoals(xw, (Entity)obj, language);
		}
		
		xw.closeElement("list-goals-response");
		return xw;
	}
	
	/**
	 * Gets the ListGoals SOAP Action term
	 */
	public static String getAction(AssessService parent) {
		String rb = parent.isSpecific() ? URLUTF8Encoder.encode(parent.getRulebaseXmlId()) : "rulebase";
		return MessageFormat.format(ACTION_FORMAT, parent.getVersion(), rb);
	}

	public static void writeEntityGoals(XmlStringWriter xw, Entity entity, String language) {
		List attrs = new ArrayList();
		for (Object obj : entity.getAttributes()){
			Attribute attr = (Attribute)obj;
			// Only attributes whose inferencing type is GOAL_ATTR are listed.
			if ( attr.getInferencingType().equals(InferencingType.GOAL_ATTR))
				attrs.add(attr);
		}

		// An entity with no goals writes nothing at all. A rulebase with no goals therefore yields
		// an empty list-goals-response.
		if (attrs.size() > 0) { 
			xw.openElement ("entity", new String[]{"entity-id"}, new String[]{entity.getName()});
			writeAttributeGoals(xw, attrs, language);
			xw.closeElement("entity");
		}
	}
	
	public static void writeAttributeGoals(XmlStringWriter xw, List attributes, String language) {

		for (Object obj : attributes){
			try {
				Attribute attr = (Attribute)obj;
				String[] xmlAttrs = new String[] { "id", "text", "type" };
				// The text is the attribute's question-form static text in the requested language.
				String[] vals = new String[] {
						attr.getName(), 
						attr.getStaticText(language, SentenceForm.QUESTION),
						AssessXmlUtils10.getTypeString(attr.getValueType())
				};
				xw.writeElement("attribute", xmlAttrs, vals, null);
			}
			catch (IllegalArgumentException ex){
				throw (new DeterminationsServerSerializationException(ex.getMessage(), ex));
			}
		}
	}
}
