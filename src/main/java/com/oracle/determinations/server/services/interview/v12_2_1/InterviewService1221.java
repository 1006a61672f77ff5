/*
 * Provides the 12.2.1 version of the interview SOAP service as a plugin. The public no-argument
 * constructor gives a template that acts as the factory, and getInstance builds a per-rulebase
 * service whose namespace, relative URI and service name each embed VERSION and the
 * endpoint-encoded rulebase name. The private constructor registers the actions this version
 * offers, mixing 12.1, 12.2 and 12.2.1 classes. isServiceForRulebase accepts a rulebase only when
 * every control state expression in its declared screens, including controls nested in containers,
 * passes is1221CtrlExpr.
 */
package com.oracle.determinations.server.services.interview.v12_2_1;

import com.oracle.determinations.engine.Uncertain;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.screens.template.ConditionalExpressionTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlStateTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplate;
import com.oracle.determinations.interview.engine.screens.template.ControlTemplateContainer;
import com.oracle.determinations.interview.engine.screens.template.ScreenTemplate;
import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.DSRulebaseServiceFactory;
import com.oracle.determinations.server.services.interview.v12_1.AbstractInterviewService;
import com.oracle.determinations.server.services.interview.v12_1.EndInterviewAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetFilesAction121;
import com.oracle.determinations.server.services.interview.v12_1.GetSessionDataAction121;
import com.oracle.determinations.server.services.interview.v12_1.SnapshotSessionAction121;
import com.oracle.determinations.server.services.interview.v12_2.GetSeedDataDefinitionAction122;
import com.oracle.determinations.util.EndpointNames;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;

/**
 * Interview SOAP service, version {@link #VERSION}.
 */
public final class InterviewService1221 extends AbstractInterviewService implements
    DSRulebaseServiceFactory {

    /** Service Version */
    public static final String VERSION = "12.2.1";

    /**
     * Template paths are prefixed with the version, giving for example 12.2.1/wsdl.vm, and are
     * passed to the superclass constructor together with VERSION.
     */
    private static final String WSDL_TEMPLATE = VERSION + "/wsdl.vm";

    private static final String INTERVIEW_XSD_TEMPLATE = VERSION + "/interview.xsd.vm";

    private static final String WSC_XSD_TEMPLATE = VERSION + "/wsc-runtime-types.xsd.vm";

    /** Initializes a service template, not suitable for invocation */
    public InterviewService1221() {

    }

    /**
     * Create a server instance
     *
     * @param serviceName name of service
     * @param rulebase rulebase
     * @param servletContext servlet container
     * @param namespace enclosing namespace for service
     * @param relativeURI relative URI for service
     */
    private InterviewService1221(String serviceName, InterviewRulebase rulebase, DSServletContext servletContext,
        String namespace, String relativeURI) {
        // The superclass takes the WSC schema template before the interview schema template, which
        // is the reverse of the field order above.
        super(serviceName, rulebase, servletContext, namespace, relativeURI,
            VERSION, WSDL_TEMPLATE, WSC_XSD_TEMPLATE, INTERVIEW_XSD_TEMPLATE);

        // Registers the action classes by type, reusing 12.1 and 12.2 classes alongside the 12.2.1
        // ones.
        this.addAction(StartInterviewAction1221.class);
        this.addAction(EndInterviewAction121.class);
        this.addAction(InvestigateAction1221.class);
        this.addAction(GetSeedDataDefinitionAction122.class);
        this.addAction(SnapshotSessionAction121.class);
        this.addAction(RestoreSessionAction1221.class);
        this.addAction(GetFilesAction121.class);
        this.addAction(GetSessionDataAction121.class);
        this.addAction(SetSessionDataAction1221.class);
    }

    @Override
    public boolean isServiceForRulebase(InterviewRulebase rulebase) {
        // An incompatible rulebase is not treated as an error: the reason is logged at info level
        // and false is returned, so no service of this version is created for it.
        if (!isPre1222Compatible(rulebase)) {
            LogManager.getLogger(InterviewService1221.class).info(
                "Skipping service creation - the rulebase contains control state expression that are "
                    + "not supported by this version of the service");
            return false;
        }

        return true;
    }

    @Override
    public String getBaseEndpoint() {
        return "/interview/soap/" + VERSION;
    }

    @Override
    public String getEndpointForRulebase(String rulebase) {
        // With an encoded name E this gives /interview/soap/12.2.1/E, the same format getInstance
        // uses for relativeURI.
        final String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebase);
        return MessageFormat.format("/interview/soap/{0}/{1}", VERSION, encodedRulebaseName);
    }

    @Override
    public String getServiceNameForRulebase(String rulebaseName) {
        final String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(rulebaseName);
        // With an encoded name E this gives odsInterviewService12.2.1_E, the same format
        // getInstance uses for serviceName.
        return MessageFormat.format("odsInterviewService{0}_{1}", VERSION, encodedRulebaseName);
    }

    @Override
    public DSServicePlugin getInstance(DSServicePluginInitArgs initArgs) {

        // The name is encoded once and reused for the URI and the service name, which repeat the
        // formats of the two methods above.
        final String encodedRulebaseName = EndpointNames.getRulebaseEndpointNameForDS(initArgs.getRulebase().getName());
        final String namespace = MessageFormat.format(
            "http://oracle.com/determinations/server/interview/{0}/rulebase/types", VERSION);
        final String relativeURI = MessageFormat.format("/interview/soap/{0}/{1}", VERSION, encodedRulebaseName);
        final String serviceName = MessageFormat.format("odsInterviewService{0}_{1}", VERSION, encodedRulebaseName);

        return new InterviewService1221(serviceName, initArgs.getRulebase(), initArgs.getServletContext(), namespace,
            relativeURI);
    }

    @Override
    public String getWSCNamespace() {
        return "http://xmlns.oracle.com/connector/webservice/12.2.1/data/types";
    }

    /**
     * Checks whether a rulebase can be exposed under the service version {@link #VERSION}.
     * <p>
     * The method checks all control state expressions, both in top level screens and container controls, checking
     * whether they are compatible with the V12.2.1 version of the service.
     */
    public static boolean isPre1222Compatible(InterviewRulebase rb) {
        // A single incompatible screen rejects the whole rulebase, and the loop returns at the
        // first failure.
        for (final ScreenTemplate screen : rb.getScreenRegistry(null).getDeclaredScreens()) {
            if (!checkPre1221Compat(screen)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks the control tree depth first, checking a control's own state expressions before its
     * nested controls. The first failing control ends the search with false. A control with no
     * state template skips the expression check and is only examined for nested controls.
     */
    private static boolean checkPre1221Compat(ControlTemplateContainer container) {
        for (final ControlTemplate ctrl : container.getControls()) {
            final ControlStateTemplate ctrlState = ctrl.getControlState();
            if (ctrlState != null) {
                // The hide-if, optional-if and read-only-if expressions must all pass, and a null
                // expression counts as passing.
                if (!(is1221CtrlExpr(ctrlState.getHideIfExpression())
                    && is1221CtrlExpr(ctrlState.getOptionalIfExpression()) && is1221CtrlExpr(ctrlState
                    .getReadOnlyIfExpression()))) {
                    return false;
                }
            }

            // check nested controls
            if (ctrl instanceof ControlTemplateContainer) {
                if (!checkPre1221Compat((ControlTemplateContainer) ctrl)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * An absent expression passes. Otherwise the expression needs an attribute and right-hand
     * values that contain neither null nor Uncertain.INSTANCE.
     */
    private static boolean is1221CtrlExpr(ConditionalExpressionTemplate expr) {
        if (expr == null) {
            return true;
        }

        if (expr.getAttribute() == null) {
            return false;
        }

        // For example, a single set value passes, while two values fail even if both are set.
        if (expr.getAttribute().getValueType() == 1) {
            // value type 1 only supports a single RHS value
            return expr.getValues().size() == 1
                && expr.getValues().get(0) != null
                && expr.getValues().get(0) != Uncertain.INSTANCE;
        }

        // no null or uncertain values in the RHS
        for (final Object val : expr.getValues()) {
            // Values are compared with Uncertain.INSTANCE by identity, and an empty value list
            // passes for value types other than 1.
            if (val == null || val == Uncertain.INSTANCE) {
                return false;
            }
        }

        return true;
    }
}
