/*
 * Answers the list-rulebases SOAP request with one rulebase element for each deployment in the
 * request's deployment namespace. process validates the empty request, opens the response and
 * calls writeRulebase once per deployment. writeRulebase writes the rulebase name, its time zone,
 * its languages (through writeLanguages), its services (through writeServiceList) and its version
 * information, in that order. Service WSDL locations are the request's server URL with each
 * service's WSDL URI appended.
 */
package com.oracle.determinations.server.services.server.v12_2;

import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.server.DeploymentInfo;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.ServiceDescription;
import com.oracle.determinations.server.ServiceRegistry;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.exceptions.DeterminationsServerSerializationException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.RulebaseXmlUtils;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of ListRulebasesAction for the ODS Server v12.2 release.
 */
public final class ListRulebasesAction122 extends AbstractServiceAction implements ServiceAction
{
  public static final String NAME = "ListRulebases";   //$NON-NLS-1$
  public static final String ACTION = "http://oracle.com/determinations/server/12.2/server/types/ListRulebases";     //$NON-NLS-1$

  /**
   * Fixes the order of service groups in available-services; a service the deployment offers under
   * any other key is never listed.
   */
  public static final String[] ServiceListOrder =
  {
    "assess",      //$NON-NLS-1$
    "interview",   //$NON-NLS-1$
    "answer"       //$NON-NLS-1$
  };


  /**
   * Creates a new instance of this action associated with the
   * given {@link NativeService}
   *
   * @param parent The base composing service of this action
   */
  public ListRulebasesAction122(NativeService parent)
  {
    super(parent,NAME,getAction(parent),"list-rulebases");//$NON-NLS-1$
  }


  /**
   * Returns the SOAP action for the specified parent service version
   */
  public static String getAction(NativeService parent)
  {
    return ServerServiceUtils.makeSOAPActionName(parent,NAME);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public XMLStringBufferWriter process(SOAPServiceRequest request)
  {
    if (request == null)
    {
      throw new DeterminationsServerException("There is no request to process");
    }

    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    XMLWalker             xr = request.getPayload();

    // The request element carries no content, so it is entered and left at once, which only checks
    // that the payload opens with it.
    xr.enterRequiredElement("list-rulebases-request");//$NON-NLS-1$

    xr.leaveElement();

    // Set before the response is opened so that every response element carries the service's
    // namespace prefix.
    xw.setCurrentPrefix(service.getNamespacePrefix());

    xw.openElement("list-rulebases-response"); //$NON-NLS-1$

    String url            = request.getServerURL();
    String deployNamespace = request.getDeploymentNamespace();

    ServiceRegistry reg         = ctx.getServiceRegistry();
    List<String>    deployments = new ArrayList<String>( reg.getDeployments(deployNamespace));

    for (String deploy : deployments)
    {
      // Each deployment's details are looked up by the request's virtual context path and
      // deployment namespace, and each one becomes one rulebase element.
      writeRulebase(reg.getServicesForDeployment(request.getVirtualContextPath(),deploy,deployNamespace),xw,url);
    }

    xw.closeElement("list-rulebases-response"); //$NON-NLS-1$

    return xw;
  }


  private static void writeLanguages(DeploymentInfo info,XMLStringBufferWriter xw)
  {
    xw.openElement("available-languages"); //$NON-NLS-1$

    // Locales such as "en-US" are written as "en_US".
    for (String locale : info.getRulebase().getLocales())
    {
      // Replace '-' style with '_' style for locale names
      xw.writeElement("language",locale.replace('-','_')); //$NON-NLS-1$ //$NON-NLS-2$
    }

    xw.closeElement("available-languages"); //$NON-NLS-1$
  }


  private static void writeServiceList(DeploymentInfo info,XMLStringBufferWriter xw,String url)
  {
    xw.openElement("available-services"); //$NON-NLS-1$

    for (String service : ServiceListOrder)
    {
      // A null list means the deployment does not offer that service, so nothing is written for
      // it; each version in a non-null list becomes its own service element.
      List<ServiceDescription> versions = info.getServices().get(service);

      if (versions != null)
      {
        for (ServiceDescription desc : versions)
        {
          xw.writeElement("service",new String[]{"name"},new String[]{desc.getServiceName()},url + desc.getWsdlUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
      }
    }

    xw.closeElement("available-services"); //$NON-NLS-1$
  }


  private void writeRulebase(DeploymentInfo info,XMLStringBufferWriter xw,String url)
  {
    // Any failure while writing this rulebase is rethrown as a serialization exception that keeps
    // the original message and cause.
    try
    {
      InterviewRulebase rb = info.getRulebase();

      xw.openElement("rulebase",new String[]{"name"},new String[]{rb.getName()}); //$NON-NLS-1$ //$NON-NLS-2$

      xw.writeElement("tz",rb.getRulebase().getTimeZoneID()); //$NON-NLS-1$

      writeLanguages(info,xw);

      writeServiceList(info,xw,url);

      RulebaseXmlUtils.writeRulebaseVersionInfo(rb,xw);

      xw.closeElement("rulebase"); //$NON-NLS-1$
    }
    catch (Exception ex)
    {
      throw new DeterminationsServerSerializationException(ex.getMessage(),ex);
    }
  }
}
