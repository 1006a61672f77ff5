package com.oracle.determinations.server.services.server.v12_2;

import com.oracle.determinations.engine.Version;
import com.oracle.determinations.server.SOAPServiceRequest;
import com.oracle.determinations.server.exceptions.DeterminationsServerException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.ServiceAction;
import com.oracle.determinations.server.services.server.ServerServiceUtils;
import com.oracle.determinations.util.xml.XMLStringBufferWriter;
import com.oracle.determinations.util.xml.XMLWalker;

/**
 * Implementation of GetServerInfoAction for the ODS Server v12.2 release.
 */
public final class GetServerInfoAction122 extends AbstractServiceAction implements ServiceAction
{
  /**
   * NAME is both the action name passed to the base class and the suffix of the SOAP Action URI,
   * so renaming it changes the header clients must send.
   */
  public static final String NAME = "GetServerInfo";   //$NON-NLS-1$


  /**
   * Creates a new instance of this action associated with the
   * given {@link NativeService}
   *
   * @param parent The base composing service of this action
   */
  public GetServerInfoAction122(NativeService parent)
  {
    // getAction is static because arguments to super() cannot call instance methods.
    super(parent,NAME,getAction(parent),"get-server-info");//$NON-NLS-1$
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
    // Fails with a server exception rather than a NullPointerException at getPayload.
    if (request == null)
    {
      throw new DeterminationsServerException("There is no request to process");
    }

    XMLStringBufferWriter xw = new XMLStringBufferWriter();
    XMLWalker xr = request.getPayload();

    // The request carries no parameters; its element is entered and left without reading any
    // children.
    xr.enterRequiredElement("get-server-info-request"); //$NON-NLS-1$

    xr.leaveElement();

    // Set before openElement so every response element is written under the service's namespace
    // prefix.
    xw.setCurrentPrefix(service.getNamespacePrefix());

    xw.openElement("get-server-info-response"); //$NON-NLS-1$

    // The server version is a fixed literal, while both engine entries report the same
    // Version.VERSION_ID.
    xw.writeElement("determinations-server-version", "12.2.17.350");   //$NON-NLS-1$ //$NON-NLS-2$
    xw.writeElement("determinations-engine-version", Version.VERSION_ID); //$NON-NLS-1$
    xw.writeElement("interview-engine-version",      Version.VERSION_ID); //$NON-NLS-1$

    xw.closeElement("get-server-info-response"); //$NON-NLS-1$

    return xw;
  }
}
