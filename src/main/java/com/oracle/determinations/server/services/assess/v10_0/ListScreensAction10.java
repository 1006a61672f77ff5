/*
 * ListScreens action of the 10.0 Assess services. It is registered under its own action URI, but
 * every request to it ends in OperationNotSupportedException.
 */
package com.oracle.determinations.server.services.assess.v10_0;

import com.oracle.determinations.server.exceptions.OperationNotSupportedException;
import com.oracle.determinations.server.services.AbstractServiceAction;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.assess.AssessService;
import com.oracle.determinations.server.util.soap.DSSoapRequest;
import com.oracle.determinations.server.util.xml.XmlStringWriter;

import java.text.MessageFormat;

public class ListScreensAction10 extends AbstractServiceAction {

    public static final String NAME = "ListScreens";

    public static final String ACTION_FORMAT =
            "http://oracle.com/determinations/server/{0}/{1}/types/" + NAME;

    public ListScreensAction10(NativeService parent) {
        super(parent, NAME, getAction((AssessService) parent));
    }

    @Override
    public XmlStringWriter process(DSSoapRequest request) {
        // Passes the Interview Service as a second argument alongside the action name.
        throw new OperationNotSupportedException(NAME, "the Interview Service");
    }

    public static String getAction(AssessService service) {
        return MessageFormat.format(ACTION_FORMAT,
                service.getVersion(),
                service.isSpecific() ? service.getRulebaseXmlId() : "rulebase");
    }

}
