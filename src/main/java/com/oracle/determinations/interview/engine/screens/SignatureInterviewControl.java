package com.oracle.determinations.interview.engine.screens;

import com.oracle.determinations.engine.EntityInstance;
import com.oracle.determinations.engine.UploadFile;

/**
 * Collects a signature image for the control's entity instance. The host sets or removes the
 * signature; submitting the screen writes it into the instance when it changed.
 */
public class SignatureInterviewControl extends LocalAbstractInterviewControl
{
	private UploadFile signature;
	private boolean changed = false;

	void doAdditionalInitialisation()
	{
		super.doAdditionalInitialisation();
		EntityInstance inst = getContext() == null ? null : getContext().findEntityInstance(getInterviewSession());
		if (inst != null)
			this.signature = inst.getSignature();
	}

	/** The signature the instance will hold after submit, or null. */
	public UploadFile getSignature()
	{
		return signature;
	}

	public void setSignature(String fileName, byte[] content)
	{
		this.signature = new UploadFile(content, fileName);
		this.changed = true;
	}

	public void removeSignature()
	{
		if (this.signature != null)
			this.changed = true;
		this.signature = null;
	}

	/** True once the signature was set or removed on this screen. */
	public boolean signatureChanged()
	{
		return changed;
	}
}
