/*
 * Carries the attribute, the entity instance and the value inferred for it. The full message is
 * built once in the constructor and served by an overridden getMessage, because no message is
 * passed to the superclass.
 */
package com.oracle.determinations.engine.exceptions;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.SentenceForm;
import com.oracle.determinations.engine.xds.AttributeValueXmlUtils;

/**
 * Thrown when a variable with an enumerated value list attempts to be populated with an 
 * inferred value not associated with the value list at runtime.
 *
 */
public class InferredEnumValueException extends DeterminationsEngineException {

	private static final long serialVersionUID = -6518301823878915027L;
	private final Attribute attr;
	private final EntityInstance inst;
	private final Object inferredVal;
	private final String msg;
	
	public InferredEnumValueException(Attribute attr, EntityInstance inst, Object inferredVal) {
		this.attr = attr;
		this.inst = inst;
		this.inferredVal = inferredVal;
		
		
		// The inferred value is rendered in its XML string form for the attribute's value type,
		// using the rulebase's time zone, so date values print in that zone.
		String val = AttributeValueXmlUtils.toXmlString(inferredVal, attr.getValueType(), attr.getEntity().getRulebase().getTimeZone());
		// The message names the attribute with its basic-form static text, the entity and instance
		// names, the rendered value and the enumeration chosen for this instance.
		msg = new StringBuilder()
						.append("Error inferring attribute '")
						.append(attr.getName())
						.append(": ")
						.append(attr.getStaticText(inst.getSession(), SentenceForm.BASIC))
						.append("' in entity instance '")
						.append(inst.getEntity().getName())
						.append("[")
						.append(inst.getName())
						.append("]'.")
						.append(" Inferred value '")
						.append(val)
						.append("' does not exist in value list '")
						.append(attr.getEnumeration(inst).getName())
						.append("'.")
						.toString();
	}
	
	public Attribute getAttr() {
		return attr;
	}

	public EntityInstance getInst() {
		return inst;
	}
	
	public Object getInferredValue() {
		return inferredVal;
	}
	
	/**
	 * Throwable's getLocalizedMessage and toString call getMessage, so they also show this text.
	 */
	@Override
	public String getMessage() {
		return msg;
	}
	
	
}
