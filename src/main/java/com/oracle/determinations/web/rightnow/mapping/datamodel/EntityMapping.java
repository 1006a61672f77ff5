package com.oracle.determinations.web.rightnow.mapping.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 *
 * Mapping between find(OPA entities) and select(data sources).
 */
public class EntityMapping extends MappingInfo {

	/**
	 * LinkedHashMap keeps first-insertion order, so the list getters return mappings in the order
	 * they were added. Re-adding an OPA id replaces the value but keeps its original position.
	 */
	private LinkedHashMap<String, RelationshipMapping> relMapByOpaName = new LinkedHashMap<String, RelationshipMapping>();
	private LinkedHashMap<String, AttributeMapping> attrMapByOpaName = new LinkedHashMap<String, AttributeMapping>();
	/**
	 * Load-after-submit attributes are held apart from attrMapByOpaName. getAttrList and
	 * getAttrByOpaName never see them, and the reverse also holds.
	 */
	private LinkedHashMap<String, AttributeMapping> attrLoadAfterSubmitMapByOpaName = new LinkedHashMap<String, AttributeMapping>();
	private FileAttachmentsConfig fileAttachmentsConfig = null;

	public EntityMapping(String hubId, String opaId) {
		super(hubId, opaId);
	}

	public FileAttachmentsConfig getFileAttachmentsConfig() {
		return fileAttachmentsConfig;
	}

	public void setFileAttachmentsConfig(FileAttachmentsConfig fileAttachmentsConfig) {
		this.fileAttachmentsConfig = fileAttachmentsConfig;
	}


	/**
	 * Add attr mapping to this entity instance
	 * @param attr	AttributeMapping
	 */
	public void addAttr(AttributeMapping attr) {
		attrMapByOpaName.put(attr.getOPAId(), attr);
	}

	/**
	 * Return list of attributes for this entity
	 * @return List<AttributeMapping>
	 */
	public List<AttributeMapping> getAttrList() {
		// Returns a new list each call, so changing it does not affect this mapping.
		return new ArrayList<AttributeMapping>(attrMapByOpaName.values());
	}

	/**
	 * Get attribute mapping with ID
	 * @param attrName	String
	 * @return			AttributeMapping
	 */
	public AttributeMapping getAttrByOpaName(String attrName) {
		return attrMapByOpaName.get(attrName);
	}

	/**
	 * Add relationship mapping to this entity instance
	 * @param rel	RelationshipMapping
	 */
	public void addRel(RelationshipMapping rel) {
		relMapByOpaName.put(rel.getOPAId(), rel);
	}

	/**
	 * Get relationship mapping with relation name
	 * @param relName	String
	 * @return			RelationshipMapping
	 */
	public RelationshipMapping getRelByOpaName(String relName) {
		return relMapByOpaName.get(relName);
	}

	/**
	 * Return list of relationships for this entity
	 * @return  List<RelationshipMapping>
	 */
	public List<RelationshipMapping> getRelnList() {

		// Returns a snapshot in insertion order; later additions do not appear in it.
		return new ArrayList<RelationshipMapping>(relMapByOpaName.values());
	}

	/**
	 * Add load after submit attr mapping to this entity instance
	 * @param attr	AttributeMapping
	 */
	public void addLoadAfterSubmitAttr(AttributeMapping attr) {
		attrLoadAfterSubmitMapByOpaName.put(attr.getOPAId(), attr);
	}

	/**
	 * Get load after submit attribute mapping with ID
	 * @param attrName	String
	 * @return			AttributeMapping
	 */
	public AttributeMapping getLoadAfterSubmitAttrByOpaName(String attrName) {
		return attrLoadAfterSubmitMapByOpaName.get(attrName);
	}

	/**
	 * Return list of load after submit attributes for this entity
	 * @return List<AttributeMapping>
	 */
	public List<AttributeMapping> getLoadAfterSubmitAttributes() {
		return new ArrayList<AttributeMapping>(attrLoadAfterSubmitMapByOpaName.values());
	}

	/**
	 * Returns whether or not there are any load after submit attributes
	 * @return boolean
	 */
	public boolean hasLoadAfterSubmitAttributes() {
		return attrLoadAfterSubmitMapByOpaName.size() > 0;
	}

}
