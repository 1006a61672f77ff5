/*
 * Holds the form data submitted for one screen, as InstanceData grouped by entity id and then
 * instance id, and applies it onto the engine's InterviewScreen. mapData checks the screen id,
 * then walks the control containers recursively, finding the InstanceData for each container's
 * context. It then pushes attribute values, containment lists, reference targets, attachments and
 * signatures onto the controls. The ignoreMissingData flag decides whether absent data raises
 * InvalidScreenDataException or is skipped. The constructor registers the screen's own instance in
 * the same map, so it can be found like any other.
 */
package com.oracle.determinations.server.interview;

import com.oracle.determinations.engine.AttributeType;
import com.oracle.determinations.engine.Relationship;
import com.oracle.determinations.engine.TemporalValue;
import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.exceptions.InvalidValueException;
import com.oracle.determinations.interview.engine.screens.AttachmentInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityCollectInterviewControl;
import com.oracle.determinations.interview.engine.screens.EntityInstanceInterviewControl;
import com.oracle.determinations.interview.engine.screens.ExplanationInterviewControl;
import com.oracle.determinations.interview.engine.screens.InputInterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControl;
import com.oracle.determinations.interview.engine.screens.InterviewControlContainer;
import com.oracle.determinations.interview.engine.screens.InterviewScreen;
import com.oracle.determinations.interview.engine.screens.ReferenceRelationshipInterviewControl;
import com.oracle.determinations.interview.engine.screens.SignatureInterviewControl;
import com.oracle.determinations.server.exceptions.InvalidScreenDataException;
import com.oracle.determinations.util.datetime.TimeOfDay;
import com.oracle.determinations.util.datetime.YearMonthDay;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public final class ScreenData {
	private String screenId;
	
	/**
	 * Entity id to instance id to data; holds at most one InstanceData per pair.
	 */
	HashMap<String, HashMap<String, InstanceData>> instsByEnt = new HashMap<String, HashMap<String, InstanceData>>();
	private final InstanceData screenInst;
	
	public ScreenData(String screenId, String entityId, String instanceId) {
		this.screenId = screenId;
		screenInst = getOrCreateInstance(entityId, instanceId);
	}
	
	public InstanceData getScreenInst() {
		return screenInst;
	}
	
	/**
	 * Creates missing levels as needed, so repeated calls with the same ids return the same
	 * object.
	 */
	public InstanceData getOrCreateInstance(String entityId, String instanceId) {
		HashMap<String, InstanceData> insts = instsByEnt.get(entityId);
		if (insts == null) {
			insts = new HashMap<String, InstanceData>();
			instsByEnt.put(entityId, insts);
		}
		
		InstanceData data = insts.get(instanceId);
		if (data == null) {
			data = new InstanceData(this, entityId, instanceId);
			insts.put(instanceId, data);
		}
		
		return data;
	}
	
	/**
	 * Returns null when either level is absent and never creates anything.
	 */
	public InstanceData findInstance(String entityId, String instanceId) {
		HashMap<String, InstanceData> insts = instsByEnt.get(entityId);
		if (insts == null) {
			return null;
		}
		return insts.get(instanceId);
	}
	
	public InstanceData findInstance(InterviewInstanceIdentifier instId) {
		return findInstance(instId.getEntityId(), instId.getInstanceName());
	}
	
	public String getScreenId() {
		return screenId;
	}

	@Override
	public String toString() {
		return "Screen [id=" + screenId + "]";
	}
	
	/**
	 * A screen id mismatch throws IllegalArgumentException before any control is changed.
	 */
	public void mapData(InterviewScreen screen, boolean ignoreMissingData) { 
		if (!this.screenId.equals(screen.getId())) {
			throw new IllegalArgumentException("Can't map data for screen '" + screenId + "' onto screen '" + screen.getId() + "'.");
		}
		mapData(this, screen, ignoreMissingData);
	}
	
	/**
	 * When no data exists for the container's context and missing data is ignored, the method
	 * returns early, so none of its controls or nested containers are touched.
	 */
	private void mapData(ScreenData data, InterviewControlContainer container, boolean ignoreMissing) { 
		InstanceData instData = data.findInstance(container.getContext());
		if (instData == null) {
			if (ignoreMissing) return;
			throw new InvalidScreenDataException("No data provided for entity instance " + container.getContext().toString());
		}
		
		for (InterviewControl controlObj : container.getControls()) {
			if (controlObj instanceof InputInterviewControl) {
				InputInterviewControl ctrl = (InputInterviewControl) controlObj;
				
				// Both a never-set attribute (IllegalArgumentException from getAttributeValue) and
				// a value of the wrong type land in one catch, as does any
				// IllegalArgumentException raised inside the block. With ignoreMissing set, the
				// control keeps its old value.
				try {
					Object val = instData.getAttributeValue(ctrl.getAttribute().getName());
					if (!isValidValue(val, ctrl.getValueType())) {
						throw new InvalidValueException(val);
					}
					ctrl.setValue(val);
				}
				catch (IllegalArgumentException | InvalidValueException ex) {
					if (!ignoreMissing) {
						// The same "No value specified" message is used for a wrong-typed value,
						// and the original exception is attached as the cause.
						throw new InvalidScreenDataException("No value specified for attribute '" + ctrl.getAttribute().getName() + "' in '" + container.getContext().toString() + "'", ex);
					}
				}
				
			}
			else if (controlObj instanceof EntityCollectInterviewControl) {
				EntityCollectInterviewControl ctrl = (EntityCollectInterviewControl) controlObj;
				Relationship rel = ctrl.getRelationship();
				
				List<String> targetInstIds = instData.getRelTargets(rel.getName());
				if (targetInstIds == null && !ignoreMissing) {
					throw new InvalidScreenDataException("No data provided for containment relationship '" + rel.getName() + "' in '" + ctrl.getContext().toString() + "'");
				}
				
				if (targetInstIds != null) {
					// Every submitted id goes into the set, including the template marker. Ids not
					// yet on the control are added, and control instances whose names are not in
					// the set are then deleted. For example, with x and y on the control and [y,
					// z] submitted, z is added and x is deleted.
					HashSet<String> instIdHash = new HashSet<String>(targetInstIds.size());
					for (Object instId : targetInstIds) {
						String id = instId.toString();
						instIdHash.add(id);
						if (id.equals(InstanceData.TEMPLATE_ENTITY_INSTANCE_ID)) continue; // do not resolve Template EntityInstanceControl
						EntityInstanceInterviewControl instCtrl = ctrl.findInstance(id);
						if (instCtrl == null) ctrl.addNewInstance(id);
					}

					for (EntityInstanceInterviewControl instCtrl : ctrl.getInstances()) {
						String instanceId = instCtrl.getContext().getInstanceName();
						if (!instIdHash.contains(instanceId)) ctrl.deleteInstance(instanceId);
					}
				}
				
			}
			else if (controlObj instanceof ReferenceRelationshipInterviewControl) {
				ReferenceRelationshipInterviewControl ctrl = (ReferenceRelationshipInterviewControl) controlObj;
				
				List<String> targetInstIds = instData.getRelTargets(ctrl.getRelationship().getName());
				if (targetInstIds == null && !ignoreMissing) {
					throw new InvalidScreenDataException("No value specified for reference relationship '" + ctrl.getRelationship().getName() + "' in '" + container.getContext().toString() + "'");
				}
				
				if (targetInstIds != null) {
					try {
						// Unlike a missing value, a target list the control rejects always throws,
						// whatever ignoreMissing says.
						ctrl.setTargets(targetInstIds);
					}
					catch (IllegalArgumentException ex) {
						throw new InvalidScreenDataException("Error setting targets for '" + ctrl.getRelationship().getName() + "' in '" + container.getContext().toString() + "': " + ex.getMessage(), ex);
					}
				}
			}
			else if (controlObj instanceof AttachmentInterviewControl) {
				mapAttachmentControl((AttachmentInterviewControl) controlObj, instData);
			}
			else if (controlObj instanceof SignatureInterviewControl) {
				mapSignatureControl((SignatureInterviewControl) controlObj, instData);
			}
			
			// Nested containers are mapped after the control itself. This means an entity collect
			// control's instances are added or deleted before the recursion maps data into them.
			// Explanation controls are never descended into.
			if ((controlObj instanceof InterviewControlContainer)
					&& !(controlObj instanceof ExplanationInterviewControl)) {
				mapData(data, (InterviewControlContainer) controlObj, ignoreMissing);
			}
		}
	}

	/**
	 * An existing upload is kept only if its id appears in the submitted existing list; an empty
	 * list removes them all. New files are added after the removals. For example, with uploads 1,
	 * 2 and 3 and submitted existing [2], uploads 1 and 3 are removed and 2 stays.
	 */
	private void mapAttachmentControl(AttachmentInterviewControl attachCtrl, InstanceData instData) {
		List<UploadFile> existingAttachments = attachCtrl.getExistingAttachments();
		List<FileData> unmappedNewAttachments = instData.getNewAttachmentFiles();
		List<ExistingAttachment> unmappedExistingAttachments = instData.getExistingAttachmentFiles();
		
		if (unmappedExistingAttachments.isEmpty()) {
			for (UploadFile existingAttachment : existingAttachments) {			
				attachCtrl.removeAttachment(existingAttachment.getId());
			}
		}
		else {
			for (UploadFile existingAttachment : existingAttachments) {
				boolean found = false;
				
				for (ExistingAttachment unmappedExistingAttachment : unmappedExistingAttachments) {
					if (existingAttachment.getId().equals(unmappedExistingAttachment.getAttachmentId())) {
						found = true;
						break;
					}
				}
				if (!found) {
					attachCtrl.removeAttachment(existingAttachment.getId());
				}
			}
		}
		for (FileData newAttachment : unmappedNewAttachments) {
			attachCtrl.addAttachment(newAttachment.getFileName(), newAttachment.getContent());
		}
	}

	/**
	 * The current signature survives only when a kept signature was submitted and its id matches
	 * the control's signature id. In every other case removeSignature is called, even when the
	 * control has no signature. A submitted new signature is then set.
	 */
	private void mapSignatureControl(SignatureInterviewControl sigCtrl, InstanceData instData) {
		ExistingAttachment unmappedExistingAttachment = instData.getExistingSignatureFile();
		
		if (unmappedExistingAttachment == null || sigCtrl.getSignature() == null || !sigCtrl.getSignature().getId().equals(unmappedExistingAttachment.getAttachmentId())) {
			sigCtrl.removeSignature();
		}
		
		FileData unmappedNewSignature = instData.getNewSignatureFile();
		if (unmappedNewSignature != null) {
			sigCtrl.setSignature(unmappedNewSignature.getFileName(), unmappedNewSignature.getContent());
		}
	}

	private boolean isValidValue(Object val, byte attrType) {
		// A temporal value is valid only when each of its values is valid for the type, so an
		// empty one passes.
		if (val instanceof TemporalValue) {
			TemporalValue tv = (TemporalValue) val;
			for (int i = 0; i < tv.size(); i++) {
				if (!isValidValue(tv.getValue(i), attrType)) return false;
			}
			return true;
		}
		// null and Uncertain pass for every type. The mask 0xc accepts Double for codes with bit 4
		// or 8 set, e.g. 4, 8 or 12.
		return
			val == null
			|| val == Uncertain.INSTANCE
			|| attrType == AttributeType.TEXT && val instanceof String
			|| ((attrType & AttributeType.NUMBER_OR_CURRENCY) > 0) && val instanceof Double
			|| attrType == AttributeType.DATE && val instanceof YearMonthDay
			|| attrType == AttributeType.DATETIME && val instanceof Date
			|| attrType == AttributeType.TIME_OF_DAY && val instanceof TimeOfDay
			|| attrType == AttributeType.BOOLEAN && val instanceof Boolean;
	}
}
