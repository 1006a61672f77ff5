package com.oracle.determinations.server.services;

import com.oracle.determinations.server.util.templating.TemplateContext;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;
import com.oracle.determinations.util.xml.dom.XmlNamespaceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides all the available parameters that can possibly be used within any
 * service WSDL template. Each service WSDL shall always use ${service} to provide access
 * to its "self" (i.e. the NativeService object).
 *
 */
public final class TemplatedWsdl {

    public static final String WSDL_FOLDER = "wsdl/";
    public static final String SERVICE_PARAM = "service";
    public static final String REQUEST_PARAM = "request";
    public static final String XSD_PARAM = "wsdl-types";
    public static final String SOAP_PREFIX_PARAM = "soap-prefix";
    public static final String SOAP_NS_PARAM = "soap-namespace";
    public static final String I18N_PREFIX_PARAM = "i18n-prefix";
    public static final String I18N_NS_PARAM = "i18n-namespace";

    private final NativeService service;
    private final String wsdlTemplate;
    private final String[] xsdTemplates;
    private final TemplateContext ctx;

    /**
     * The service goes into the context before the XSDs are merged, so XSD templates can use
     * ${service}. The merged XSDs are stored under wsdl-types for the WSDL template.
     */
    public TemplatedWsdl(NativeService service, String wsdlTemplate, String... xsdTemplates) {
        this.service = service;
        this.wsdlTemplate = wsdlTemplate;
        this.xsdTemplates = xsdTemplates;
        this.ctx = new TemplateContext();

        this.ctx.put(TemplatedWsdl.SERVICE_PARAM, service);

        List<InputStream> schemaStreams = new ArrayList<InputStream>(xsdTemplates.length + 1);
        List<String> xsds = new ArrayList<String>(xsdTemplates.length);
        // Each template is merged from wsdl/ plus its name, in the order given.
        for (Object tmpl : xsdTemplates) {
            String xsd = service.getContext().getTemplateEngine().mergeTemplate(TemplatedWsdl.WSDL_FOLDER + tmpl, this.ctx);
            xsds.add(xsd);
            schemaStreams.add(StreamUtils.fromUTF8String(xsd));
        }
        this.ctx.put(TemplatedWsdl.XSD_PARAM, xsds);

        // set up SOAP schema parameters too
        ctx.put(TemplatedWsdl.SOAP_NS_PARAM, "http://schemas.xmlsoap.org/soap/envelope/");
        // The SOAP and i18n entries are added after the XSDs are merged, so only the WSDL template
        // can use them.
        ctx.put(TemplatedWsdl.SOAP_PREFIX_PARAM, "SOAP-ENV");
        ctx.put(TemplatedWsdl.I18N_NS_PARAM, "http://www.w3.org/2005/09/ws-i18n");
        ctx.put(TemplatedWsdl.I18N_PREFIX_PARAM, "i18n");
    }

    public DSRequestResponseValidator getValidator() {
        List<InputStream> schemaStreams = new ArrayList<InputStream>(this.xsdTemplates.length + 1);
        // The XSDs are merged again from the same context. The generated envelope schema is
        // appended last, after the service schemas.
        for (Object tmpl : this.xsdTemplates) {
            String xsd = this.service.getContext().getTemplateEngine().mergeTemplate(WSDL_FOLDER + tmpl, this.ctx);
            schemaStreams.add(StreamUtils.fromUTF8String(xsd));
        }

        schemaStreams.add(this.generateSoapSchema());

        return new DSRequestResponseValidator(schemaStreams);
    }

    private InputStream generateSoapSchema() {
        /*
         * this action needs to take the SOAP envelope xsd and tweak it to allow our additional action
         * elements to be included
         */

        XmlDocument xd = new XmlDocument();
        // Loads the stock envelope schema; the edits below change only this in-memory copy.
        xd.load(this.service.getContext().loadFile("ods/templates/wsdl/external/envelope.xsd"));

        XmlNamespaceManager nsMgr = new XmlNamespaceManager(xd);
        nsMgr.addNamespace("xs", "http://www.w3.org/2001/XMLSchema");

        // add our namespace
        xd.getDocumentElement().setAttribute("xmlns:" + this.service.getNamespacePrefix(), this.service.getTargetNamespace());

        // add the xs:import statement
        XmlElement importEl = xd.getDocumentElement().insertBefore(xd.createElement("xs:import", nsMgr), xd.getDocumentElement().getChildElements().get(0));
        // The import is inserted as the first child of the root, which must already have at least
        // one child element.
        importEl.setAttribute("namespace", this.service.getTargetNamespace());

        // find xs:sequence in body which we need to replace
        XmlElement bodyEl = xd.selectSingleElement("/xs:schema/xs:complexType[@name=\"Body\"]/xs:sequence", nsMgr);
        // Body's existing content model is cleared, so only this service's elements and the fault
        // are allowed.
        bodyEl.removeAllChildren();

        // add our choice structure
        XmlElement choiceEl = bodyEl.createChildElement("xs:choice", nsMgr);
        // Body must hold exactly one child: a request, a response or the fault.
        choiceEl.setAttribute("minOccurs", "1");
        choiceEl.setAttribute("maxOccurs", "1");
        // add our request and response elements
        for (ServiceAction act : this.service.getAllActions()) {
            // Every action must extend AbstractServiceAction, or this cast fails.
            AbstractServiceAction action = (AbstractServiceAction)act;
            XmlElement el = choiceEl.createChildElement("xs:element", nsMgr);
            el.setAttribute("ref", this.service.getNamespacePrefix() + ":" + action.getRequestElement());
            el = choiceEl.createChildElement("xs:element", nsMgr);
            el.setAttribute("ref", this.service.getNamespacePrefix() + ":" + action.getResponseElement());
        }

        // add in the standard Determinations fault element
        XmlElement el = choiceEl.createChildElement("xs:element", nsMgr);
        // The fault reference uses the tns prefix, not the service prefix.
        el.setAttribute("ref", "tns:Fault");

        // use this as schema
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        xd.save(os);

        // Serialized to bytes so the validator receives it as a stream, like the XSDs.
        return new ByteArrayInputStream(os.toByteArray());
    }

    /**
     * Retrieve the generated WSDL based on current context
     * @return String
     */
    public String getWsdl() {
        // Merged fresh on every call from the shared context.
        String wsdl = this.service.getContext().getTemplateEngine().mergeTemplate(TemplatedWsdl.WSDL_FOLDER + this.wsdlTemplate, this.ctx);
        return wsdl;
    }

}
