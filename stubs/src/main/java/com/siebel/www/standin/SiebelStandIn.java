/*
 * Stand-in for the Siebel CRM host (not rebuilt): the Policy Automation inbound services the Siebel
 * data adaptor calls. Sessions, mappings, decision reports and integration object (IO) data are kept
 * in memory. The business object ports (com.oracle.determinations.siebelinbound.*Stub) call this class
 * directly; the IO services (GetIO, GetIOMetadata, SaveIO) are SOAP over HTTP, served by
 * startIOService on this machine.
 */
package com.siebel.www.standin;

import com.siebel.www.xml.OPAMapping.ListOfPolicyAutomation;
import com.siebel.www.xml.OPAMapping.Mapping;
import com.siebel.www.xml.OPASessionData.PolicyAutomationSession;
import com.siebel.www.xml.OPASessionList.ListOfOpasessionlist;
import com.siebel.www.xml.OPASessionList.PolicyAutomationMapping;
import com.siebel.www.xml.PolicyAutomationDecisionReportIO.DecisionReportXML;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class SiebelStandIn
{
    private static final Map<String, Mapping> mappings = new LinkedHashMap<String, Mapping>();
    private static final Map<String, PolicyAutomationSession> sessions = new LinkedHashMap<String, PolicyAutomationSession>();
    private static final List<DecisionReportXML> decisionReports = new ArrayList<DecisionReportXML>();
    private static final Map<String, String> ioMetadata = new LinkedHashMap<String, String>();
    private static final Map<String, Boolean> ioSaveSession = new LinkedHashMap<String, Boolean>();
    private static final Map<String, String> ioDocuments = new LinkedHashMap<String, String>();
    private static final Map<String, String> ioSessionData = new LinkedHashMap<String, String>();
    private static int nextId = 1;

    private SiebelStandIn()
    {
    }

    /** Forgets everything held. */
    public static synchronized void reset()
    {
        mappings.clear();
        sessions.clear();
        decisionReports.clear();
        ioMetadata.clear();
        ioSaveSession.clear();
        ioDocuments.clear();
        ioSessionData.clear();
        nextId = 1;
    }

    private static String newId()
    {
        return "1-STANDIN" + (nextId++);
    }

    // ---- business object services (the Axis ports) ----

    public static synchronized void putMapping(Mapping mapping)
    {
        mappings.put(mapping.getMappingName(), mapping);
    }

    public static synchronized Mapping getMapping(String mappingName)
    {
        return mappings.get(mappingName);
    }

    /**
     * Stores each session under its id (a new id when it has none) and the decision reports;
     * returns the id of the last session stored.
     */
    public static synchronized String saveSessions(PolicyAutomationSession[] toSave, DecisionReportXML[] reports)
    {
        String id = null;
        if (toSave != null)
            for (PolicyAutomationSession s : toSave)
            {
                id = blank(s.getSessionID()) ? s.getId() : s.getSessionID();
                if (blank(id))
                    id = newId();
                s.setId(id);
                s.setSessionID(id);
                sessions.put(id, s);
            }
        if (reports != null)
            decisionReports.addAll(Arrays.asList(reports));
        return id;
    }

    public static synchronized PolicyAutomationSession getSession(String sessionId)
    {
        return sessions.get(sessionId);
    }

    public static synchronized List<DecisionReportXML> getDecisionReports()
    {
        return new ArrayList<DecisionReportXML>(decisionReports);
    }

    /**
     * The session with the given id, or else the last one saved for the object, configuration and
     * user; with the mapping of its configuration.
     */
    public static synchronized PolicyAutomationSession findSession(String sessionId, String config, String objectId, String user)
    {
        if (!blank(sessionId))
            return sessions.get(sessionId);
        PolicyAutomationSession found = null;
        for (PolicyAutomationSession s : sessions.values())
            if (eq(config, s.getAssociatedConfiguration()) && eq(objectId, s.getSourceObjectIDValue()) && eq(user, s.getUserID()))
                found = s;
        return found;
    }

    private static boolean eq(String wanted, String value)
    {
        return blank(wanted) || wanted.equals(value);
    }

    /** An empty id is no id. */
    private static boolean blank(String id)
    {
        return id == null || id.length() == 0;
    }

    public static synchronized ListOfPolicyAutomation mappingList(String mappingName)
    {
        ListOfPolicyAutomation list = new ListOfPolicyAutomation();
        list.setMapping(mappingName == null ? null : mappings.get(mappingName));
        return list;
    }

    /** The user's sessions grouped by configuration (all configurations when config is null). */
    public static synchronized ListOfOpasessionlist sessionList(String config, String user)
    {
        Map<String, List<com.siebel.www.xml.OPASessionList.PolicyAutomationSession>> byConfig =
            new LinkedHashMap<String, List<com.siebel.www.xml.OPASessionList.PolicyAutomationSession>>();
        for (PolicyAutomationSession s : sessions.values())
        {
            if (!eq(config, s.getAssociatedConfiguration()) || !eq(user, s.getUserID()))
                continue;
            com.siebel.www.xml.OPASessionList.PolicyAutomationSession item = new com.siebel.www.xml.OPASessionList.PolicyAutomationSession();
            item.setSessionID(s.getSessionID());
            item.setSourceObjectIDValue(s.getSourceObjectIDValue());
            String key = s.getAssociatedConfiguration();
            if (!byConfig.containsKey(key))
                byConfig.put(key, new ArrayList<com.siebel.www.xml.OPASessionList.PolicyAutomationSession>());
            byConfig.get(key).add(item);
        }
        List<PolicyAutomationMapping> result = new ArrayList<PolicyAutomationMapping>();
        for (Map.Entry<String, List<com.siebel.www.xml.OPASessionList.PolicyAutomationSession>> e : byConfig.entrySet())
        {
            PolicyAutomationMapping m = new PolicyAutomationMapping();
            m.setMappingName2(e.getKey());
            m.setListOfPolicyAutomationSession(e.getValue().toArray(new com.siebel.www.xml.OPASessionList.PolicyAutomationSession[0]));
            result.add(m);
        }
        ListOfOpasessionlist list = new ListOfOpasessionlist();
        list.setListOfPolicyAutomationMapping(result.toArray(new PolicyAutomationMapping[0]));
        return list;
    }

    // ---- integration object services (SOAP over HTTP) ----

    /**
     * @param metadataXml the ListOfPolicyAutomationRepositoryIntegrationObjectIo element of the mapping
     * @param saveSession the SaveSession flag answered with the metadata
     */
    public static synchronized void putIOMetadata(String mappingName, String metadataXml, boolean saveSession)
    {
        ioMetadata.put(mappingName, metadataXml);
        ioSaveSession.put(mappingName, Boolean.valueOf(saveSession));
    }

    public static synchronized void putIODocument(String objectId, String ioXml)
    {
        ioDocuments.put(objectId, ioXml);
    }

    public static synchronized String getIODocument(String objectId)
    {
        return ioDocuments.get(objectId);
    }

    /** The OPASessionData content saved with the object, "" when the session was not saved. */
    public static synchronized String getIOSessionData(String objectId)
    {
        return ioSessionData.get(objectId);
    }

    /**
     * Serves GetIO, GetIOMetadata and SaveIO on 127.0.0.1 (port 0 picks a free one).
     *
     * @return the server; its address is the service URL
     */
    public static HttpServer startIOService(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SiebelStandIn::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException
    {
        byte[] reply;
        int status = 200;
        try
        {
            String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction"));
            Document request = parse(exchange.getRequestBody().readAllBytes());
            if (action.endsWith(":PolicyAutomationGetIOMetadata\""))
                reply = getIOMetadata(request);
            else if (action.endsWith(":PolicyAutomationGetIO\""))
                reply = getIO(request);
            else if (action.endsWith(":PolicyAutomationSaveIO\""))
                reply = saveIO(request);
            else
                throw new IllegalArgumentException("Unknown SOAPAction " + action);
        }
        catch (Exception ex)
        {
            status = 500;
            reply = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body><soapenv:Fault>"
                + "<faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(ex.getMessage()))
                + "</faultstring></soapenv:Fault></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        OutputStream out = exchange.getResponseBody();
        out.write(reply);
        out.close();
    }

    private static synchronized byte[] getIOMetadata(Document request)
    {
        String mapping = text(request, "MappingName");
        String metadata = ioMetadata.get(mapping);
        if (metadata == null)
            return output("PolicyAutomationGetIOMetadata_Output", "SBL-OPA-00001", "No mapping named " + mapping, "");
        return output("PolicyAutomationGetIOMetadata_Output", "", "", metadata + saveSession(mapping));
    }

    private static synchronized byte[] getIO(Document request)
    {
        String mapping = text(request, "MappingName");
        String objectId = text(request, "ObjectContextId");
        boolean withMetadata = "Y".equals(text(request, "GetIOMetaData"));
        String metadata = ioMetadata.get(mapping);
        String document = ioDocuments.get(objectId);
        if (metadata == null)
            return output("PolicyAutomationGetIO_Output", "SBL-OPA-00001", "No mapping named " + mapping, "");
        if (document == null)
            return output("PolicyAutomationGetIO_Output", "SBL-OPA-00002", "No object with id " + objectId, "");
        return output("PolicyAutomationGetIO_Output", "", "", (withMetadata ? metadata : "")
            + "<IntegrationObjectXMLDoc>" + escape(document) + "</IntegrationObjectXMLDoc>" + saveSession(mapping));
    }

    /** Stores the IO document (under a new object id), the session data and the decision reports. */
    private static synchronized byte[] saveIO(Document request) throws Exception
    {
        String mapping = text(request, "MappingName");
        if (!ioMetadata.containsKey(mapping))
            return output("PolicyAutomationSaveIO_Output", "SBL-OPA-00001", "No mapping named " + mapping, "");
        String id = newId();
        ioDocuments.put(id, text(request, "IntegrationObjectXMLDoc"));
        Element sessionData = first(request, "OPASessionData");
        ioSessionData.put(id, sessionData == null ? "" : inner(sessionData));
        NodeList reports = request.getElementsByTagNameNS("*", "DecisionReportXML");
        for (int i = 0; i < reports.getLength(); i++)
        {
            Element r = (Element) reports.item(i);
            decisionReports.add(new DecisionReportXML(child(r, "Id"), child(r, "ConfigurationName"), child(r, "FieldName"),
                child(r, "ObjectID"), child(r, "ObjectName"), child(r, "xml")));
        }
        return output("PolicyAutomationSaveIO_Output", "", "",
            "<Siebel_spcOperation_spcObject_spcId>" + id + "</Siebel_spcOperation_spcObject_spcId>");
    }

    private static String saveSession(String mapping)
    {
        return "<SaveSession>" + (Boolean.TRUE.equals(ioSaveSession.get(mapping)) ? "Y" : "N") + "</SaveSession>";
    }

    private static byte[] output(String element, String errorCode, String errorMessage, String content)
    {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body><" + element + "><Error_spcCode>" + escape(errorCode) + "</Error_spcCode><Error_spcMessage>"
            + escape(errorMessage) + "</Error_spcMessage>" + content + "</" + element + "></SOAP-ENV:Body></SOAP-ENV:Envelope>")
            .getBytes(StandardCharsets.UTF_8);
    }

    private static Document parse(byte[] xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element first(Document doc, String localName)
    {
        NodeList list = doc.getElementsByTagNameNS("*", localName);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    private static String text(Document doc, String localName)
    {
        Element e = first(doc, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String child(Element parent, String localName)
    {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && localName.equals(n.getLocalName()))
                return n.getTextContent();
        return null;
    }

    private static String inner(Element e) throws Exception
    {
        StringWriter out = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            t.transform(new DOMSource(n), new StreamResult(out));
        return out.toString();
    }

    private static String escape(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
