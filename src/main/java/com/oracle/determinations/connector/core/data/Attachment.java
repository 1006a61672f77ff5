/*
 * Holds one file to be sent to a data source with the submitted data (name, file name, description
 * and content bytes), built either from the four values directly or by reading them from an
 * InterviewAttachment.
 */
package com.oracle.determinations.connector.core.data;

import com.oracle.determinations.interview.engine.InterviewAttachment;

/**
 * A file that is sent to a data source with the submitted data.
 */
public class Attachment {

   private final String name;
   private final String fileName;
   private final String description;
   private final byte[] content;

   public Attachment(String name, String fileName, String description, byte[] content) {
      this.name = name;
      this.fileName = fileName;
      this.description = description;
      this.content = content;
   }

   /**
    * Reads the four values from the interview attachment once, so later changes to that
    * attachment's own fields are not seen here.
    */
   public Attachment(InterviewAttachment attachment) {
      this(attachment.getName(), attachment.getFileName(), attachment.getDescription(), attachment.getContent());
   }

   public String getName() {
      return this.name;
   }

   public String getFileName() {
      return this.fileName;
   }

   public String getDescription() {
      return this.description;
   }

   /**
    * Returns the stored array itself, so a caller that changes it changes this attachment's
    * content.
    */
   public byte[] getContent() {
      return this.content;
   }
}
