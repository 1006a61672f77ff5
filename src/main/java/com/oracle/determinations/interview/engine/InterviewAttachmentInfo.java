package com.oracle.determinations.interview.engine;

import com.oracle.determinations.engine.Attribute;
import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;
import com.oracle.determinations.interview.engine.screens.template.FormAttachmentTemplate;
import com.oracle.determinations.interview.engine.screens.template.SignatureAttachmentTemplate;

/**
 * Tracks one form or signature attachment: its template, whether to attach it, and the generated
 * result. The type is fixed by whichever constructor is used and has no setter.
 */
public final class InterviewAttachmentInfo
{
  /**
   * The types of interview attachments.
   */
  private enum InterviewAttachmentType
  {
    /**
     * Neither constructor assigns this value.
     */
    Unknown,
    Form,
    Signature
  }

  /** The template this attachment is based on. */
	private Object template;
	
	/** Do we attach this file? */
	private boolean shouldAttach;
	
	/** The associated entity instance id. */
	private InterviewInstanceIdentifier entityInstanceId;
	
	/** The condition that is used to know whether this will be attached. */
	private Attribute condition; 
	
	/** The type of this attachment. */
	private InterviewAttachmentType type;
	
	/** The final file name under which this is attached. */
	private String fileName;
	
	/** The attachment after generation. */
	private InterviewAttachment attachment;
	
	/** 
	 * Creates a new InterviewAttachmentInfo for a form type.
	 * @param template The template associated with this form.
	 */
	public InterviewAttachmentInfo(FormAttachmentTemplate template) 
	{
		// The template is held as Object. Use isForm or isSignature to tell which template class
		// it is.
		this.template = template;
		this.type = InterviewAttachmentType.Form;
	}
	
	/** 
	 * Creates a new InterviewAttachmentInfo for a signature type.
	 * @param template The template associated with this signature.
	 */
	public InterviewAttachmentInfo(SignatureAttachmentTemplate template) 
	{
		this.template = template;
		this.type = InterviewAttachmentType.Signature;
	}
	
	/**
	 * Whether this attachment should be attached.
	 */
	public boolean shouldAttach()
	{
		// False until setShouldAttach is called.
		return this.shouldAttach;
	}
	
	/**
	 * Sets the decision.
	 */
	public void setShouldAttach(boolean shouldAttach)
	{
		this.shouldAttach = shouldAttach;
	}
	
	public InterviewInstanceIdentifier getEntityInstanceId()
  {
		return this.entityInstanceId;
  }
	
	public void setEntityInstanceId(InterviewInstanceIdentifier entityInstanceId)
	{
		this.entityInstanceId = entityInstanceId;
	}

	public Attribute getCondition()
	{
		return this.condition;
	}
	
	public void setCondition(Attribute condition)
	{
		this.condition = condition;
	}

	public InterviewAttachmentType getType()
  {
		return this.type;
  }
	
	public String getFileName()
	{
		return this.fileName;
	}
	
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}
	
	public InterviewAttachment getInterviewAttachment()
	{
		return this.attachment;
	}
	
	public void setInterviewAttachment(InterviewAttachment attachment)
	{
		this.attachment = attachment;
	}
	
	/**
	 * @return true If this attachment is a form.
	 */
	public boolean isForm()
	{
	  return type == InterviewAttachmentType.Form;
	}

  /**
   * @return true If this attachment is a signature.
   */
  public boolean isSignature()
  {
    return type == InterviewAttachmentType.Signature;
  }
  /**
   * The runtime type is FormAttachmentTemplate when isForm() is true, and
   * SignatureAttachmentTemplate when isSignature() is true.
   */
  public Object getTemplate()
  {
    return this.template;
  }
}
