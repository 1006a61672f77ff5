/*
 * Holds the values submitted for one entity instance on a screen: attribute values, relationship
 * target ids, new and kept attachments, and a new or kept signature. Instances are built only in
 * this package, through ScreenData.getOrCreateInstance, and keep a reference back to that
 * ScreenData. ScreenData.mapData later reads them to set the screen's controls.
 */
package com.oracle.determinations.server.interview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class InstanceData {
	/**
	 * Marker id that can appear in a containment target list; ScreenData skips it when adding
	 * instances but still counts it as kept, so its control is not deleted.
	 */
	public static final String TEMPLATE_ENTITY_INSTANCE_ID = "--BLANK--";
	
	private final String entityId;
	private final String instanceId;

	private final ScreenData data;
	
	/**
	 * Keyed by relationship name; the list passed to setRelTargets is stored as given.
	 */
	private HashMap<String, List<String>> relTargets = new HashMap<String, List<String>>();
	private ArrayList<FileData> newAttachmentFiles = new ArrayList<FileData>();
	private ArrayList<ExistingAttachment> existingAttachmentFiles = new ArrayList<ExistingAttachment>();
	private FileData newSignatureFile;
	private ExistingAttachment existingSignatureFile;
	private HashMap<String, Object> attributeValues = new HashMap<String, Object>();
	
	InstanceData(ScreenData data, String entityId, String instanceId) {
		this.entityId = entityId;
		this.instanceId = instanceId;
		this.data = data;
	}
	
	public void setAttributeValue(String attributeId, Object value) {
		attributeValues.put(attributeId, value);
	}
	
	/**
	 * Throws instead of returning null when the attribute was never set, so an unset attribute is
	 * distinct from one explicitly set to null; ScreenData catches this to report the value as
	 * missing or to skip it.
	 */
	public Object getAttributeValue(String attributeId) {
		if (!attributeValues.containsKey(attributeId)) {
			throw new IllegalArgumentException("no value defined for attribute");
		}
		return attributeValues.get(attributeId);
	}
	
	public void setRelTargets(String relId, List<String> instanceIds) {
		relTargets.put(relId, instanceIds);
	}
	
	/**
	 * Null means no targets were supplied for relId, which ScreenData treats as missing data; an
	 * empty list means "no targets".
	 */
	public List<String> getRelTargets(String relId) {
		return relTargets.get(relId);
	}
	
	public String getEntityId() {
		return entityId;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void addNewAttachmentFile(FileData f) {
		newAttachmentFiles.add(f);
	}
	
	public void addExistingAttachmentFile(ExistingAttachment existingAttachment) {
		existingAttachmentFiles.add(existingAttachment);
	}

	/**
	 * Returns the live list, which ScreenData reads directly when mapping attachments.
	 */
	public List<FileData> getNewAttachmentFiles() {
		return newAttachmentFiles;
	}
	
	public ArrayList<ExistingAttachment> getExistingAttachmentFiles() {
		return existingAttachmentFiles;
	}

	public ExistingAttachment getExistingSignatureFile() {
		return existingSignatureFile;
	}

	public void setExistingSignatureFile(ExistingAttachment existingSignatureFile) {
		this.existingSignatureFile = existingSignatureFile;
	}

	public FileData getNewSignatureFile() {
		return newSignatureFile;
	}

	public void setNewSignatureFile(FileData newSignatureFile) {
		this.newSignatureFile = newSignatureFile;
	}

	public ScreenData getData() {
		return data;
	}
}
