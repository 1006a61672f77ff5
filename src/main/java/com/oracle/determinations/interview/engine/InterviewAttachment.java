package com.oracle.determinations.interview.engine;

import com.oracle.determinations.interview.engine.data.model.InterviewInstanceIdentifier;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * A wrapper object for an attachment associated with an interview instance.
 * Since attachments can exist independent of a rule engine session, we want to
 * allow handling them before we know what session they should be bound to
 */
public final class InterviewAttachment implements Serializable {
  /**
   * Changing this value makes attachments serialized earlier fail to deserialize.
   */
  private static final long serialVersionUID = -7101354068152559377L;
  
  private String name = null;
  private byte[] content = null;
  /**
   * Stays 0 until setSessionIdentifier is called.
   */
  private int sessionIdentifier;
  private String fileName = null;
  private String description = null;
  private InterviewInstanceIdentifier ownerInstanceIdentifier;
  private InterviewInstanceIdentifier documentInstanceIdentifier;
  private boolean isSignature = false;
  /**
   * Attachments default to being added to an entity until setAttach(false) is called.
   */
  private boolean attach = true;
  
  /**
   * This field is serialized with the attachment, so any object set here must be Serializable or
   * writing fails with NotSerializableException.
   */
  private Object template = null;
  

  /**
    * Creates an InterviewAttachment.
    * @param fileName The name of the file the content originated from
    * @param content The content of the document.
    * @param ownerInstanceIdentifier The identifier of the instance which will own the content
    * @param isSignature True for a signature and false for all other attachment types.
    */
  public InterviewAttachment(String fileName, byte[] content, InterviewInstanceIdentifier ownerInstanceIdentifier, boolean isSignature) {
    super();
    this.fileName = fileName;
    // The array is stored as given, not copied, so later changes made by the caller show up here.
    this.content = content;
    this.ownerInstanceIdentifier = ownerInstanceIdentifier;
    this.isSignature = isSignature;    
  }
  
  /**
   * Creates an InterviewAttachment.
   *  
   * @param fileName The name of the file the content originated from
   * @param content The content of the document
   * @param ownerInstanceIdentifier The identifier of the instance which will own the content
   */
  public InterviewAttachment(String fileName, byte[] content, InterviewInstanceIdentifier ownerInstanceIdentifier) {
    this(fileName, content, ownerInstanceIdentifier, false);
  }
  
  /**
    * Creates an InterviewAttachment without an owner instance, so that it can be
    * stored before a session is used or created.
    * @param fileName The name of the file the content originated from
    * @param content The content of the document.
   */
  public InterviewAttachment(String fileName, byte[] content) {
    // The owner stays null, and this class offers no setter to assign it later.
    this(fileName, content, null, false);
  }

  /**
   * The name used to identified to the attachment after importing into a IE session and into an attach group.  
   * By default the name will be null.
   * @return The name or a null value
   */
  public String getName() {
    return this.name;
  }
  
  /**
   * Set the name after importing into a IE session and into an attach group.
   * @param name The new name
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Get the content of the document
   * @return The content as byte array
   */
  public byte[] getContent() {
    // Returns the stored array itself, so changes to it alter this attachment.
    return this.content;
  }
  
  /**
	 * Get the length of the contents of the document
	 * @return Content length
	 */
  public int getContentLength() {
		// Null content counts as length 0.
		return (this.content == null) ? 0 : this.content.length;
	}

  /**
   * Get the content of the document in buffer format
   * @return The content as Buffer
   */
  public ByteBuffer getContentAsBuffer() {
    // The buffer shares the stored array. With null content, ByteBuffer.wrap throws
    // NullPointerException, unlike getContentLength, which returns 0.
    return ByteBuffer.wrap(this.content);
  }

  /**
   * The identifier of the interview session used when importing the content
   * @return Session identifier
   */
  public int getSessionIdentifier() {
    return this.sessionIdentifier;
  }

  /**
   * Set the session identifier
   * @param identifier New identifier
   */
  public void setSessionIdentifier(int identifier) {
    this.sessionIdentifier = identifier;
  }

  /**
   * Get the name of the file the content was originally from
   * @return The file name as specified
   */
  public String getFileName() {
    return this.fileName;
  }

  /**
   * Description added when attached to interview content
   * @return Description as described or null
   */
  public String getDescription() {
    return this.description;
  }

  /**
   * Set the description when attaching content
   * @param description New description
   */
  public void setDescription(String description) {
    this.description = description;
  }
  

  
  /**
   * Identifies the instance to add the document to.
   * @return InterviewInstanceIdentifier or null if not an instance of the document
   */
  public InterviewInstanceIdentifier getOwnerInstanceIdentifier() {
    return this.ownerInstanceIdentifier;
  }

  /**
   * Boolean flag for marking this interview document as a signature.
   * @return boolean true value indicates document is a signature.
   */
  public boolean isSignature() {
    return this.isSignature;
  }
  
  /**
   * Boolean flag for defining if attachment should be added to an entity.
   * @return boolean true value indicates the attachment should be added to an entity.
   */
  public boolean attach() {
    return this.attach;
  }

   /**
   * Boolean to indicate if the attachment should be added to an entity.
   * @param attach - indicates if  if the attachment should be added to an entity. Defaults to true.
   */
  public void setAttach(boolean attach) {
    this.attach = attach;
  }

  /**
   * Allow tracking the source of this content through a persistent item (such as a ScreenTemplate)
   * @param template The source object
   */
  public void setTemplate(Object template) {
    this.template = template;
  }

  /**
   * Gets the template associated with the attachment
   * @return The template object associated with the attachment
   */
  public Object getTemplate() {
    return this.template;
  }
  
  /**
   * Set the interview instance identifier that this attachment is associated to.
   * @param documentInstanceIdentifier  is  InterviewInstanceIdentifier for attachment
   */
  public void setDocumentInstanceIdentifer(InterviewInstanceIdentifier documentInstanceIdentifier) { 
    this.documentInstanceIdentifier= documentInstanceIdentifier;
  }

  /**
   * Get the interview instance identifier that this attachment is associated to.  By
   * default the InstanceIdentifier will be null.
   * @return The InterviewInstanceIdentifier or null
   */
  public InterviewInstanceIdentifier getDocumentInstanceIdentifier() {
    return this.documentInstanceIdentifier;
  }
}
