/*
 * Describes one table of the mapping and indexes its fields, list fields and relationships by
 * name, each in its own map, where a later entry with the same name replaces the earlier one.
 * addPrimaryKey records the single primary key and also adds it to the ordinary fields. The
 * getters for list fields and relationships hand out the live maps, while getFields builds a new
 * array.
 */
package com.oracle.determinations.connector.core.servicecloud.mapping.datamodel;

import com.oracle.determinations.connector.core.webservice.exceptions.MappingException;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a RN table.
 */
public class HubTable extends HubObject {

	private final ConnectorMapping mapping;
	private boolean isVirtual;
	private boolean isCustom;
	private boolean canBeInput;
	private boolean canBeOutput;
	private String typeName;
	private String namespace;
	private HashMap<String, HubField> listFieldsMap = new HashMap<String, HubField>();
	private HashMap<String, HubField> fieldsMap = new HashMap<String, HubField>();
	private HashMap<String, HubRelationship> relationshipsMapByName = new HashMap<String, HubRelationship>();
	private HubField primaryKey;

	public HubTable(ConnectorMapping mapping) {
		super();
		this.mapping = mapping;
	}

	public ConnectorMapping getMapping()
	{
		return this.mapping;
	}

	public boolean isVirtual() {
		return isVirtual;
	}

	public void setVirtual(boolean virtual) {
		isVirtual = virtual;
	}

	public boolean isCustom() {
		return isCustom;
	}

	public void setCustom(boolean custom) {
		isCustom = custom;
	}

	public boolean isCanBeInput() {
		return canBeInput;
	}

	public void setCanBeInput(boolean canBeInput) {
		this.canBeInput = canBeInput;
	}

	public boolean isCanBeOutput() {
		return canBeOutput;
	}

	public void setCanBeOutput(boolean canBeOutput) {
		this.canBeOutput = canBeOutput;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/** Sets the primaryKey for this table ensuring that the table does not have more than one.
	 * @param field HubField
	 * @throws MappingException
	 */
	public void addPrimaryKey(HubField field) throws MappingException {
		// A second primary key throws before anything changes, so the first key stays and the new
		// field is not added.
		if (this.primaryKey != null) {
			throw new MappingException("HubTable " + this.typeName + " has more than one primary key");
		}
		this.primaryKey = field;
		// Adding the key to fieldsMap lets getField and getFields find it like any other field.
		this.addField(field);
	}

	public HubField getPrimaryKey() {
		return primaryKey;
	}

	public void addListField(HubField field) {
		// List fields are kept apart from fieldsMap, so getField and getFields do not see them.
		listFieldsMap.put(field.getName(), field);
	}

	public Map<String, HubField> getListFields() {
		return listFieldsMap;
	}

	public void addField(HubField field) {
		fieldsMap.put(field.getName(), field);
	}

	public HubField getField(String name) {
		return fieldsMap.get(name);
	}

	public HubField[] getFields() {
		// The array follows HashMap iteration, so its order is not fixed.
		return fieldsMap.values().toArray(new HubField[0]);
	}

	public void addRel(HubRelationship relationship) {
		relationshipsMapByName.put(relationship.getName(), relationship);
	}

	public HubRelationship getRelByName(String relName) {
		return relationshipsMapByName.get(relName);
	}

	public Map<String, HubRelationship> getRelationships() {
		return relationshipsMapByName;
	}
}
