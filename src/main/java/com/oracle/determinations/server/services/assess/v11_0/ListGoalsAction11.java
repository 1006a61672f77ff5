package com.oracle.determinations.server.services.assess.v11_0;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.engine.InferencingType;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.AssessActionUtils;
import com.oracle.determinations.server.services.assess.v11_0.xml.AssessXmlUtils11;
import com.oracle.determinations.server.soap.DSSoapRequest;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the ListGoals action. It lists the goal attributes of the service's latest rulebase,
 * grouped by entity.
 */
public class ListGoalsAction11 extends AbstractServiceAction {

	public static final String NAME = "ListGoals";

	/**
	 * Creates an instance of the list goals action.
	 * 
	 * @param parent
	 *            The {@code NativeService} that this action belongs to.
	 */
	public ListGoalsAction11(NativeService parent) {
		super(parent, NAME, getAction(parent), "list-goals");
	}

	/**
	 * Gets a string representing the SOAP action that this action represents,
	 * with the assumption that the specified {@code NativeService} is the
	 * parent.
	 * 
	 * @param parent
	 *            The {@code NativeService} that will be the parent of this
	 *            action.
	 * @return The action name.
	 */
	public static String getAction(NativeService parent) {
		return AssessActionUtils.getAction(parent, NAME);
	}

	@Override
	public XMLStringBufferWriter process(DSSoapRequest request) {
		// Pre: Request shouldn't be null
		if (request == null) {
			throw new DeterminationsServerException(
					"There is no request to process");
		}
		language = getLanguage(request);

		// Parse the request and ensure that it is 'valid'
		XMLWalker xr = request.getPayload();
		// The request element must be present but its content is not read. leaveElement skips
		// anything inside it.
		xr.enterRequiredElement("list-goals-request");
		xr.leaveElement();

		// Write the response
		XMLStringBufferWriter xw = new XMLStringBufferWriter();
		// The writer is created here, not by the service, so the namespace prefix must be set
		// before any element is opened.
		xw.setCurrentPrefix(this.service.getNamspacePrefix());
		xw.openElement("list-goals-response");
		// Unlike Assess, this fetches the latest rulebase on every request.
		for (Entity ent : this.service.getLatestRulebase().getRulebase()
				.getEntities()) {
			writeEntityGoals(xw, ent, language);
		}
		xw.closeElement("list-goals-response");
		return xw;
	}

	/**
	 * Writes the mapping information for the specified entity. The entity will
	 * only be written if it contains a goal attribute.
	 * 
	 * @param xw
	 *            The writer to use.
	 * @param entity
	 *            The entity whose goals are to be written.
	 * @param language
	 *            The language to use.
	 */
	public static void writeEntityGoals(XMLStringBufferWriter xw,
			Entity entity, String language) {
		// Goals are collected first so that entities with no goal attributes produce no element at
		// all.
		List<Attribute> attrs = new ArrayList<Attribute>();
		for (Attribute attr : entity.getAttributes()) {
			if (attr.getInferencingType().equals(InferencingType.GOAL_ATTR)) {
				attrs.add(attr);
			}
		}

		// Write entity information
		if (attrs.size() > 0) {
			xw.openElement("entity",
					new String[] { "entity-id" },
					new String[] { entity.getName() });
			writeAttributeGoals(xw, attrs, language);
			xw.closeElement("entity");
		}
	}

	/**
	 * Writes the mapping information for the specified list of attributes. Note
	 * that this method assumes that each attribute is actually a goal (no
	 * checks are performed here!).
	 * 
	 * @param xw
	 *            The writer to use.
	 * @param attributes
	 *            The list of attributes whose goals are to be written.
	 * @param language
	 *            The language to use.
	 */
	public static void writeAttributeGoals(XMLStringBufferWriter xw,
			List<Attribute> attributes, String language) {
		for (Attribute attr : attributes) {
			try {
				// Names and values are matched by position, so both arrays must keep the same
				// order.
				String[] xmlAttrs = { "id", "text", "type" };
				String[] vals = {
						attr.getName(),
						attr.getStaticText(language, SentenceForm.QUESTION),
						AssessXmlUtils11.getTypeString(attr.getValueType()) };
				xw.writeElement("attribute", xmlAttrs, vals, null);
			} catch (IllegalArgumentException ex) {
				// A failure on any attribute aborts the whole response. Attributes already written
				// are not returned.
				throw new DeterminationsServerSerializationException(
						ex.getMessage(), ex);
			}
		}
	}
}
