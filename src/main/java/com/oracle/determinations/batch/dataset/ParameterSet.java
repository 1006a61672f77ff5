package com.oracle.determinations.batch.dataset;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A container for parameters, keyed by entity and attribute name.
 * 
 */
public class ParameterSet {

	/**
	 * A two-level map: entity name to attribute name to parameter. An inner map exists only once a
	 * parameter has been added for that entity.
	 */
	private final Map<String, Map<String, Parameter>> parameterMap = new HashMap<String, Map<String, Parameter>>();

	/**
	 * Get the Parameter associated with the entity-attribute pair.
	 * 
	 * @param entityName the name of the entity
	 * @param attributeName the name of the attribute
	 * @return the Parameter
	 */
	public Parameter getParameter(String entityName, String attributeName) {
		// Null when either the entity or the attribute is unknown.
		Parameter result = null;
		if (parameterMap.containsKey(entityName)) {
			Map<String, Parameter> entityParameterMap = parameterMap.get(entityName);
			result = entityParameterMap.get(attributeName);
		}

		return result;
	}

	/**
	 * Get a collection of Parameters associated with an entity.
	 * 
	 * The collection is unmodifiable.
	 * 
	 * @param entityName the name of the entity
	 * @return a collection of Parameters
	 */
	public Collection<Parameter> getParameters(String entityName) {
		// Null rather than empty for an unknown entity. The view is live, so later adds for this
		// entity show up in it.
		Collection<Parameter> result = null;
		if (this.parameterMap.containsKey(entityName)) {
			Map<String, Parameter> entityParameterMap = parameterMap.get(entityName);
			result = Collections.unmodifiableCollection(entityParameterMap.values());
		}

		return result;
	}

	/**
	 * Add a parameter to the parameter set.
	 * 
	 * @param parameter to add
	 */
	public void add(Parameter parameter) {
		Map<String, Parameter> entityParameterMap = this.parameterMap.get(parameter.getEntity());
		if (entityParameterMap == null) {
			entityParameterMap = new HashMap<String, Parameter>();
			this.parameterMap.put(parameter.getEntity(), entityParameterMap);
		}
		// A second parameter for the same entity and attribute replaces the first.
		entityParameterMap.put(parameter.getAttribute(), parameter);
	}

}
