/*
 * Publishes the interview actions of one rulebase as a SOAP service, built in two steps. The
 * plugin system creates an empty instance with the no-argument constructor and calls getInstance,
 * which derives a per-rulebase types namespace and builds the working service. That constructor
 * registers each action class under the SOAP action string from getSOAPAction, then generates the
 * WSDL from two templates. GetUserSetDataAction104 calls getSOAPAction itself; the other
 * registered actions come from the v10_2 package.
 */
package com.oracle.determinations.server.services.interview.v10_4;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.TemplatedWsdl;
import com.oracle.determinations.server.services.interview.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v10_2.CloseSessionAction102;
import com.oracle.determinations.server.services.interview.v10_2.GetDecisionReportAction102;
import com.oracle.determinations.server.services.interview.v10_2.GetDocumentAction102;
import com.oracle.determinations.server.services.interview.v10_2.GetScreenAction102;
import com.oracle.determinations.server.services.interview.v10_2.InvestigateAction102;
import com.oracle.determinations.server.services.interview.v10_2.ListCasesAction102;
import com.oracle.determinations.server.services.interview.v10_2.ListGoalsAction102;
import com.oracle.determinations.server.services.interview.v10_2.ListScreensAction102;
import com.oracle.determinations.server.services.interview.v10_2.LoadCaseAction102;
import com.oracle.determinations.server.services.interview.v10_2.OpenSessionAction102;
import com.oracle.determinations.server.services.interview.v10_2.SaveCaseAction102;
import com.oracle.determinations.server.services.interview.v10_2.SetScreenAction102;
import com.oracle.determinations.server.util.xml.XmlUtils;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Interview Service.
 */
public class InterviewService10_4 extends AbstractInterviewService
{
  /** The log */
  private static final Logger log = Logger.getLogger(InterviewService10_4.class);
  /** The path to the WSDL template */
  private static final String WSDL_TEMPLATE = "10.4/interview.wsdl.vm";
  /** The path to the WSDL types template */
  private static final String WSDL_TYPES_TEMPLATE = "10.4/interview.xsd.vm";

  /** The name of this service */
  public static final String NAME    = "odsInterviewService104";
  /**
   * Fills the first placeholder of the namespace format, both in the types namespace and in every
   * SOAP action string.
   */
  private static final String VERSION_STRING   = "10.4";
  /** The endpoint */
  private final static String ENDPOINT_10_4 = "/interview/soap/10.4";

  /** The xml types namespace */
  private final static String NAMESPACE_FORMAT_10_4 = "http://oracle.com/determinations/server/interview/{0}/{1}/types";

  //**********************************************************************
  // INITIALIZATION
  //**********************************************************************

  /**
   * Empty (plugin) Constructor.
   */
  public InterviewService10_4()
  {
    // Do nothing
  }

  /**
   * Construct a new Interview Service for the specified rulebase.
   *
   * @param rulebase the rulebase.
   * @param servletContext the servlet context.
   * @param targetNamespace the namespace
   * @param baseEndpoint baseEndpoint
   */
  protected InterviewService10_4(InterviewRulebase rulebase, DSServletContext servletContext, String targetNamespace, String baseEndpoint)
  {
    super(NAME, rulebase, servletContext, targetNamespace, baseEndpoint);
    // Keys are full SOAP action strings rather than bare names, so a request is matched on version
    // and encoded rulebase id as well as on the action name.
    super.addAction(getSOAPAction("OpenSession"), OpenSessionAction102.class);
    super.addAction(getSOAPAction("CloseSession"), CloseSessionAction102.class);
    super.addAction(getSOAPAction("Investigate"), InvestigateAction102.class);
    super.addAction(getSOAPAction("GetScreen"), GetScreenAction102.class);
    super.addAction(getSOAPAction("ListScreens"), ListScreensAction102.class);
    super.addAction(getSOAPAction("ListGoals"), ListGoalsAction102.class);
    super.addAction(getSOAPAction("GetDecisionReport"), GetDecisionReportAction102.class);
    // Using the action's own NAME constant keeps this key equal to the string
    // GetUserSetDataAction104 passes to its superclass.
    super.addAction(getSOAPAction(GetUserSetDataAction104.NAME), GetUserSetDataAction104.class);
    super.addAction(getSOAPAction("SaveCase"), SaveCaseAction102.class);
    super.addAction(getSOAPAction("LoadCase"), LoadCaseAction102.class);
    super.addAction(getSOAPAction("SetScreen"), SetScreenAction102.class);
    super.addAction(getSOAPAction("ListCases"), ListCasesAction102.class);
    super.addAction(getSOAPAction("GetDocument"), GetDocumentAction102.class);
    try
    {
      // The WSDL is generated only after every action is registered, with this service handed to
      // the templates.
      wsdl = new TemplatedWsdl(this, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
    }
    catch (Exception ex)
    {
      log.error("WSDL Generation failed", ex);
      // The original exception is only logged; the IllegalStateException carries the message
      // alone, so construction, and with it getInstance, fails.
      throw new IllegalStateException("WSDL Generation failed");
    } // try/catch..
  }

  /**
   * Create a plugin instance.
   */
  @Override
  public DSServicePlugin getInstance(DSServicePluginInitArgs args)
  {
    // The rulebase name is first made a valid XML element name, then URL-encoded, and the result
    // fills the second placeholder. For a name that is already valid and has no characters to
    // encode, the namespace is the format with the version and that name in its two slots.
    String namespace = MessageFormat.format(NAMESPACE_FORMAT_10_4, VERSION_STRING, URLUTF8Encoder.encode(XmlUtils.makeValidXmlElementName(args.getRulebase().getName())));
    return new InterviewService10_4(args.getRulebase(), args.getServletContext(), namespace, ENDPOINT_10_4);
  }

  //**********************************************************************
  // PUBLIC METHODS
  //**********************************************************************

  /* (non-Javadoc)
   * @see com.oracle.determinations.server.services.interview.AbstractInterviewService#getSOAPAction(java.lang.String)
   */
  @Override
  public String getSOAPAction(String actionName)
  {
    // Unlike getInstance, this encodes the inherited rulebaseXmlId rather than the rulebase name,
    // so the second placeholder can differ from the namespace if those two values differ.
    String rb = URLUTF8Encoder.encode(rulebaseXmlId);
    // For example, actionName OpenSession and an encoded id of Demo give the namespace format with
    // 10.4 and Demo filled in, followed by /OpenSession.
    return MessageFormat.format(NAMESPACE_FORMAT_10_4, VERSION_STRING, rb)+ "/" +  actionName;
  }
}
