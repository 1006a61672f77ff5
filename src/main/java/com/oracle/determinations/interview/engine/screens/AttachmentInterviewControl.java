package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;
import com.oracle.determinations.engine.UploadGroup;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.util.RuleSessionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Uploads files into an upload group (control property "upload-id") of an entity instance. The
 * host adds and removes files on the control; submitting the screen writes the resulting list
 * into the instance.
 */
public class AttachmentInterviewControl extends LocalAbstractInterviewControl
{
	/** The control property that names the upload group. */
	public static final String UPLOAD_ID_PROP = "upload-id";

	private static final String ID_SEPARATOR = "$";

	private String uploadGroupName;
	private List<UploadFile> existing = new ArrayList<UploadFile>();
	private final List<UploadFile> added = new ArrayList<UploadFile>();
	private final List<String> removed = new ArrayList<String>();

	/**
	 * The context is the instance of the upload group's entity that contains the screen's
	 * instance; its current files are the existing attachments.
	 */
	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		this.uploadGroupName = (String) controlTemplate.getControlProperty(UPLOAD_ID_PROP, null);
		EntityInstance containerInst = parent.getContext().findEntityInstance(getInterviewSession());
		UploadGroup group = (uploadGroupName == null) ? null
				: getInterviewSession().getRulebase().getRulebase().getUploadGroup(uploadGroupName);
		EntityInstance inst = containerInst;
		if (group != null && containerInst != null)
		{
			inst = RuleSessionUtils.getEvaluationContext(containerInst, group.getEntity());
		}
		if (inst != null)
		{
			setContext(new InterviewInstanceIdentifier(inst));
			setId(generateId(getContext(), controlTemplate));
			if (group != null)
			{
				List<UploadFile> files = inst.getUploads(group);
				if (files != null)
					this.existing = new ArrayList<UploadFile>(files);
			}
		}
	}

	/**
	 * The id of the attachment control made from a template for an entity instance: the same for
	 * every screen instance, so errors about the control's files can name it.
	 */
	public static String generateId(InterviewInstanceIdentifier context, ControlTemplate template)
	{
		return "attach" + ID_SEPARATOR + template.getScreen().getId() + ID_SEPARATOR + template.getIndex()
				+ ID_SEPARATOR + context.getEntityId() + ID_SEPARATOR + context.getInstanceName();
	}

	public String getUploadGroupName()
	{
		return uploadGroupName;
	}

	/** The files the instance holds now. */
	public List<UploadFile> getExistingAttachments()
	{
		return Collections.unmodifiableList(existing);
	}

	/** The files added on this screen. */
	public List<UploadFile> getNewAttachments()
	{
		return Collections.unmodifiableList(added);
	}

	/** The ids of existing files removed on this screen. */
	public List<String> getRemovedAttachments()
	{
		return Collections.unmodifiableList(removed);
	}

	public void addAttachment(String fileName, byte[] content)
	{
		added.add(new UploadFile(content, fileName));
	}

	/**
	 * Removes an existing file (by id) or a file added on this screen.
	 */
	public void removeAttachment(String id)
	{
		for (UploadFile f : added)
		{
			if (f.getId().equals(id))
			{
				added.remove(f);
				return;
			}
		}
		for (UploadFile f : existing)
		{
			if (f.getId().equals(id) && !removed.contains(id))
			{
				removed.add(id);
				return;
			}
		}
	}

	/** The number of files the instance will hold after submit. */
	public int totalAttachments()
	{
		return existing.size() - removed.size() + added.size();
	}

	/** The upload group the files go to, or null if the entity has none of that name. */
	public UploadGroup getUploadGroup()
	{
		return (uploadGroupName == null) ? null : getInterviewSession().getRulebase().getRulebase().getUploadGroup(uploadGroupName);
	}

	/** The file extensions allowed (null allows any). */
	public Collection<String> getExtWhitelist()
	{
		UploadGroup group = getUploadGroup();
		return (group == null) ? null : group.getExtWhiteList();
	}

	/** The most files the group takes (0 or less: no limit). */
	public int getMaxFiles()
	{
		UploadGroup group = getUploadGroup();
		return (group == null) ? 0 : group.getMaximumFiles();
	}
}
