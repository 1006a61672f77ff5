package com.oracle.determinations.interview.engine.plugins.docgen;

import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.screens.template.DocumentTemplate;
import com.oracle.determinations.interview.util.TypedInputStream;

/**
 * Defines the interface to be implemented by a DocumentGeneratorPlugin.  This
 * plugin implements a service plug-in, and is used by the InterviewSession to
 * generate a document based on a document-template. An instance of a plugin
 * can contain information relevant to a particular session; such instances
 * are obtained by invoking the InterviewSessionPlugin.getInstance(...) method
 * on the prototype plugin object.
 *
 */
public interface DocumentGeneratorPlugin
    extends InterviewSessionPlugin
 {
   /**
    * Generates a TypedInputStream to be used by the interview engine. 
    *
    * @param iSession The InterviewSession.
    * @param template The DocumentTemplate to be generated.
    * @param generateXml whether to generate the xml data only.
    * @return the output stream.
    */
      TypedInputStream generateDocument(InterviewSession iSession,
                                        DocumentTemplate template,
                                        boolean generateXml);

 
 } // end -- interface DocumentGeneratorPlugin
