package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import javax.xml.stream.XMLEventReader;

import org.apache.log4j.Logger;

/**
 * This class implements the interview service ListCases action.
 */

public class ListCasesAction102 extends AbstractStatefulInterviewAction 
{
   // Logger object

   private static final Logger log = Logger.getLogger(ListCasesAction102.class);
   
   public static final String NAME = "ListCases";

   public ListCasesAction102(NativeService parent)
   {
      // The parent must be an AbstractInterviewService, or this cast throws ClassCastException.
      super(parent, NAME, ((AbstractInterviewService)parent).getSOAPAction(NAME));
   }

   /**
    * This method processes an action that requires interview
    * session state and returns a thoroughly encapsulatd response
    * string.
    * @param reader the XMLEventReader for reading the XML.
    * @return the XML string writer object containing the response
    */

   protected XmlStringWriter doProcess(XMLEventReader reader)
   {
      // Read past the REQUEST_TAG END_ELEMENT tag

      InterviewServiceUtils.readEndEvent(getRequestTag(), reader);

      // Get the available cases

      String[] cases = session.getAvailableCases(null);

      // Write the XML response

      XmlStringWriter xw = new XmlStringWriter();
      // Response elements use the parent service's namespace prefix.
      xw.setCurrentPrefix(parent.getNamspacePrefix());

      // <list-cases-response>

      xw.openElement(getResponseTag());

      // <interview-session-id>

      xw.writeElement("interview-session-id", sessionID);

      // A null result yields a response with only the session id. Cases are written in array
      // order.
      if(cases != null){
            for (int i = 0; i < cases.length; i++){

               String caseId = cases[i];
         
               // <case-id>
                xw.writeElement("case-id", caseId);
            }
      }


      // </list-cases-response>

      xw.closeElement(getResponseTag());
      
      return xw;
   }

   protected String getRequestTag(){

     return "list-cases-request";
   }

   protected String getResponseTag() {

     return "list-cases-response";
   }

}
