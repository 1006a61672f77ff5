package com.oracle.determinations.server.services.interview.v10_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.TemplatedWsdl;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 *          An implementation of the interview SOAP service, version 10.2.
 */
    
public class InterviewService10_2 extends AbstractInterviewService
{
    /**
     * The logger.
     */
    private static Logger log = Logger.getLogger(InterviewService10_2.class);

    private static final String WSDL_TEMPLATE     = "10.2/interview.wsdl.vm";
    private static final String WSDL_TYPES_TEMPLATE = "10.2/interview.xsd.vm";

    // The name of the SOAP service
    public static final String NAME = "odsInterviewService102";

    private static final String VERSION_STRING = "10.2";
    
    // The endpoint path of the service, relative to the context
    private static final String ENDPOINT_10_2 = "/interview/soap/10.2";
    
    private static final String NAMESPACE_FORMAT_10_2 = "http://oracle.com/determinations/server/interview/{0}/{1}/types";
    
    /**
     * Construct an interview service object.  Used when obtaining a factory.
     */
    
    public InterviewService10_2() {
        // This instance is only a factory for getInstance. It registers no actions and builds no
        // WSDL.
        super();
    }
    
    /**
     * Protected constructor.
     *
     * @param archRulebase the rulebase that is to be accessed by this service
     * @param context the servlet container context
     * @param namespace the namespace identifier for the service
     * @param endpoint the endpoint address for the service
     */
    
    protected InterviewService10_2(InterviewRulebase archRulebase, DSServletContext context, String namespace,
                                 String endpoint)
    {
       // Call the super constructor
        super(NAME, archRulebase, context, namespace, endpoint);
       
       // Add the actions associated with this service.
        
        super.addAction(getSOAPAction("OpenSession"), OpenSessionAction102.class);
        super.addAction(getSOAPAction("CloseSession"), CloseSessionAction102.class);
        super.addAction(getSOAPAction("Investigate"), InvestigateAction102.class);
        super.addAction(getSOAPAction("GetScreen"), GetScreenAction102.class);
        super.addAction(getSOAPAction("ListScreens"), ListScreensAction102.class);
        super.addAction(getSOAPAction("ListGoals"), ListGoalsAction102.class);
        super.addAction(getSOAPAction("GetDecisionReport"), GetDecisionReportAction102.class);
        super.addAction(getSOAPAction("GetUserSetData"), GetUserSetDataAction102.class);
        super.addAction(getSOAPAction("SaveCase"), SaveCaseAction102.class);
        super.addAction(getSOAPAction("LoadCase"), LoadCaseAction102.class);
        super.addAction(getSOAPAction("SetScreen"), SetScreenAction102.class);
        super.addAction(getSOAPAction("ListCases"), ListCasesAction102.class);
        super.addAction(getSOAPAction("GetDocument"), GetDocumentAction102.class);

        // All actions are registered before the WSDL is built. If building fails, the cause is
        // logged and an unchecked exception is thrown without it, so a service with no WSDL is
        // never returned.
        try {
            wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
        }
        catch (Exception ex) {
            log.error("WSDL Generation failed", ex);
            throw new IllegalStateException("WSDL Generation failed");
        }
    }

    /**
     * This method creates an instance of the interview service, with context-specific data,
     * to expose a web service of this type.
     *
     * @param args	the arguments object
     */

    public DSServicePlugin getInstance(DSServicePluginInitArgs args) {

       // Create the namespace for the service
        
        String namespace = MessageFormat.format(NAMESPACE_FORMAT_10_2, new Object[]{VERSION_STRING,
                                                           URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(
                                                                 args.getRulebase().getName()))});
        
        // Each call builds a new service bound to the given rulebase, with its own namespace and
        // the shared endpoint.
        return new InterviewService10_2(args.getRulebase(), args.getServletContext(), namespace, ENDPOINT_10_2);
    }

    /**
     * The action URI is the namespace plus "/" and the action name, for example
     * .../10.2/Benefits/types/Investigate. It uses rulebaseXmlId, so actions sit under the service
     * namespace only if that id encodes to the same segment as the name used in getInstance.
     */
    public String getSOAPAction(String actionName) {

        String rb = URLUTF8Encoder.encode(rulebaseXmlId);

        return MessageFormat.format(NAMESPACE_FORMAT_10_2, new Object[]{VERSION_STRING, rb}) + "/" + actionName;
   }
}
