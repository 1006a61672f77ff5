/*
 * Stand-in for a customer's web service that the web service connector (endpoint type
 * WebService) calls: a small SOAP server that keeps tables of rows in memory and answers the
 * connector's load, save, execute-query, set-checkpoint and get-checkpoint requests on them, and
 * the hub's check-alive and get-metadata requests, for the request versions the connector writes
 * (12.0 to 12.2.18).
 * It is not the customer's system; it does the work of those calls on the data it keeps.
 *
 * Start: java -cp <classpath> standin.webservice.CustomerDataService <port> [data.xml]
 * The data file has the form of a load response's tables:
 *   <tables><table name="Customer"><row id="c1"><field name="name"><text-val>Ann</text-val></field>
 *   <link name="orders" target="Order"><ref id="o1"/></link></row></table></tables>
 */
package standin.webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CustomerDataService
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    /** The metadata field type of each typed value element a row can hold. */
    private static final Map<String, String> FIELD_TYPES = Map.of("text-val", "STRING", "number-val", "DECIMAL", "currency-val", "DECIMAL",
        "boolean-val", "BOOLEAN", "date-val", "DATE", "datetime-val", "DATETIME", "time-val", "TIMEOFDAY");

    /** A stored row: its field values (typed value elements) and its links. */
    static final class StoredRow
    {
        final LinkedHashMap<String, Element> fields = new LinkedHashMap<String, Element>();
        final LinkedHashMap<String, String> linkTargets = new LinkedHashMap<String, String>();
        final LinkedHashMap<String, List<String>> links = new LinkedHashMap<String, List<String>>();
    }

    private final Document store;
    private final LinkedHashMap<String, LinkedHashMap<String, StoredRow>> tables = new LinkedHashMap<String, LinkedHashMap<String, StoredRow>>();
    private final Map<String, byte[]> checkpoints = new HashMap<String, byte[]>();
    private final List<String> requests = new ArrayList<String>();
    private int nextId = 1;
    private final HttpServer server;

    public CustomerDataService(int port) throws IOException
    {
        try
        {
            store = newBuilder().newDocument();
        }
        catch (Exception ex)
        {
            throw new IOException(ex);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The endpoint URL for the connector's data service setting. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/customer";
    }

    /** The bodies of the requests received, in order. */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(requests);
    }

    /** Adds the tables of the given XML (the form of a load response's tables element). */
    public synchronized void loadData(InputStream xml) throws Exception
    {
        Element root = newBuilder().parse(xml).getDocumentElement();
        for (Element table : children(root, "table"))
        {
            for (Element row : children(table, "row"))
            {
                StoredRow stored = new StoredRow();
                readRow(row, stored, null);
                table(table.getAttribute("name")).put(row.getAttribute("id"), stored);
            }
        }
    }

    /** The stored value element of a field, or null. */
    public synchronized Element getField(String table, String rowId, String field)
    {
        StoredRow row = table(table).get(rowId);
        return row != null ? row.fields.get(field) : null;
    }

    /** The ids of the rows of a table. */
    public synchronized Set<String> getRowIds(String table)
    {
        return new LinkedHashSet<String>(table(table).keySet());
    }

    private LinkedHashMap<String, StoredRow> table(String name)
    {
        LinkedHashMap<String, StoredRow> rows = tables.get(name);
        if (rows == null)
        {
            rows = new LinkedHashMap<String, StoredRow>();
            tables.put(name, rows);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String response;
        int status = 200;
        try
        {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            synchronized (this)
            {
                requests.add(body);
                response = answer(body);
            }
        }
        catch (Exception ex)
        {
            status = 500;
            response = fault(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
        byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private String answer(String body) throws Exception
    {
        Document request = newBuilder().parse(new java.io.ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        Element soapBody = first(request.getDocumentElement(), "Body");
        Element action = soapBody != null ? firstElement(soapBody) : null;
        if (action == null)
            throw new IllegalArgumentException("No request in the SOAP body");

        Map<String, String> params = new LinkedHashMap<String, String>();
        Element context = first(action, "request-context");
        if (context != null)
        {
            for (Element p : children(context, "parameter"))
                params.put(p.getAttribute("name"), p.getAttribute("value"));
        }

        Document out = newBuilder().newDocument();
        String ns = action.getNamespaceURI();
        Element envelope = out.createElementNS(SOAP_NS, "SOAP-ENV:Envelope");
        out.appendChild(envelope);
        Element outBody = out.createElementNS(SOAP_NS, "SOAP-ENV:Body");
        envelope.appendChild(outBody);

        switch (action.getLocalName())
        {
            case "load-request":
                outBody.appendChild(load(out, ns, action, params));
                break;
            case "save-request":
                outBody.appendChild(save(out, ns, action));
                break;
            case "check-alive-request":
                outBody.appendChild(out.createElementNS(ns, "check-alive-response"));
                break;
            case "get-metadata-request":
                outBody.appendChild(metadata(out, ns));
                break;
            case "execute-query-request":
                outBody.appendChild(query(out, ns, action));
                break;
            case "set-checkpoint-request":
            {
                Element data = first(action, "checkpoint-data");
                String id = checkpointKey(params);
                checkpoints.put(id, Base64.getMimeDecoder().decode(data.getTextContent().trim()));
                Element r = out.createElementNS(ns, "set-checkpoint-response");
                r.setAttribute("checkpoint-id", id);
                outBody.appendChild(r);
                break;
            }
            case "get-checkpoint-request":
            {
                String id = checkpointKey(params);
                byte[] data = checkpoints.get(id);
                if (data == null)
                    throw new IllegalArgumentException("No checkpoint for " + id);
                Element r = out.createElementNS(ns, "get-checkpoint-response");
                Element d = out.createElementNS(ns, "checkpoint-data");
                d.setAttribute("checkpoint-id", id);
                d.setTextContent(Base64.getEncoder().encodeToString(data));
                r.appendChild(d);
                outBody.appendChild(r);
                break;
            }
            default:
                throw new IllegalArgumentException("Unsupported request: " + action.getLocalName());
        }
        return toXml(out);
    }

    private static String checkpointKey(Map<String, String> params)
    {
        return params.isEmpty() ? "default" : params.toString();
    }

    /**
     * The root row (the one the "id" parameter names, else the first of the root table) and the
     * rows its requested links reach, each with the fields and links that the request's tables
     * name (all of them for a table the request does not name).
     */
    private Element load(Document out, String ns, Element request, Map<String, String> params)
    {
        String root = request.getAttribute("root");
        LinkedHashMap<String, StoredRow> rootRows = table(root);
        String rootId = params.containsKey("id") ? params.get("id") : (rootRows.isEmpty() ? null : rootRows.keySet().iterator().next());
        if (rootId == null || !rootRows.containsKey(rootId))
            throw new IllegalArgumentException("No row '" + rootId + "' in table '" + root + "'");

        Map<String, List<String>> requested = new HashMap<String, List<String>>();
        for (Element table : children(first(request, "tables"), "table"))
        {
            List<String> names = new ArrayList<String>();
            for (Element f : children(table, null))
                names.add(f.getAttribute("name"));
            requested.put(table.getAttribute("name"), names);
        }
        LinkedHashMap<String, LinkedHashSet<String>> reached = new LinkedHashMap<String, LinkedHashSet<String>>();
        reach(root, rootId, reached, requested);

        Element response = out.createElementNS(ns, "load-response");
        Element tablesEl = out.createElementNS(ns, "tables");
        response.appendChild(tablesEl);
        for (Map.Entry<String, LinkedHashSet<String>> entry : reached.entrySet())
        {
            Element tableEl = out.createElementNS(ns, "table");
            tableEl.setAttribute("name", entry.getKey());
            for (String id : entry.getValue())
                tableEl.appendChild(writeRow(out, ns, entry.getKey(), id, table(entry.getKey()).get(id), null, requested.get(entry.getKey()), true));
            tablesEl.appendChild(tableEl);
        }
        return response;
    }

    /**
     * The rows of the query's root table, each with all its stored fields and links. The query
     * must select every row (all-expr), the only query the connector sends without a table query.
     */
    private Element query(Document out, String ns, Element request)
    {
        if (first(request, "all-expr") == null)
            throw new IllegalArgumentException("Only queries that select every row are answered");
        String root = request.getAttribute("root");
        Element response = out.createElementNS(ns, "execute-query-response");
        Element tablesEl = out.createElementNS(ns, "tables");
        response.appendChild(tablesEl);
        Element tableEl = out.createElementNS(ns, "table");
        tableEl.setAttribute("name", root);
        for (Map.Entry<String, StoredRow> row : table(root).entrySet())
            tableEl.appendChild(writeRow(out, ns, root, row.getKey(), row.getValue(), null, null, true));
        tablesEl.appendChild(tableEl);
        return response;
    }

    /**
     * The tables that hold rows, each with its fields, typed by the first stored value that is
     * neither unknown nor uncertain (a field without one is left out), and its links, one or many
     * on each side as the stored refs are. Every table and field is loaded and saved; a query
     * selects every row, so no field can be queried on.
     */
    private Element metadata(Document out, String ns)
    {
        Element response = out.createElementNS(ns, "get-metadata-response");
        response.setAttribute("supports-checkpoints", "true");
        for (Map.Entry<String, LinkedHashMap<String, StoredRow>> table : tables.entrySet())
        {
            if (table.getValue().isEmpty())
                continue;
            Map<String, String> types = new LinkedHashMap<String, String>();
            Map<String, String> targets = new LinkedHashMap<String, String>();
            Set<String> manyTargets = new HashSet<String>();
            Set<String> manySources = new HashSet<String>();
            Set<String> refs = new HashSet<String>();
            for (StoredRow row : table.getValue().values())
            {
                for (Map.Entry<String, Element> field : row.fields.entrySet())
                {
                    String type = FIELD_TYPES.get(field.getValue().getLocalName());
                    if (type != null)
                        types.putIfAbsent(field.getKey(), type);
                }
                for (Map.Entry<String, List<String>> link : row.links.entrySet())
                {
                    targets.put(link.getKey(), row.linkTargets.get(link.getKey()));
                    if (link.getValue().size() > 1)
                        manyTargets.add(link.getKey());
                    for (String ref : link.getValue())
                    {
                        if (!refs.add(link.getKey() + "/" + ref))
                            manySources.add(link.getKey());
                    }
                }
            }
            Element tableEl = out.createElementNS(ns, "Table");
            tableEl.setAttribute("name", table.getKey());
            tableEl.setAttribute("can-be-input", "true");
            tableEl.setAttribute("can-be-output", "true");
            tableEl.setAttribute("accepts-attachments", "false");
            for (Map.Entry<String, String> type : types.entrySet())
            {
                Element f = out.createElementNS(ns, "Field");
                f.setAttribute("name", type.getKey());
                f.setAttribute("type", type.getValue());
                f.setAttribute("can-be-input", "true");
                f.setAttribute("can-be-output", "true");
                f.setAttribute("not-queryable", "true");
                tableEl.appendChild(f);
            }
            for (Map.Entry<String, String> target : targets.entrySet())
            {
                Element l = out.createElementNS(ns, "Link");
                l.setAttribute("name", target.getKey());
                l.setAttribute("target", target.getValue());
                l.setAttribute("cardinality", "C_" + (manySources.contains(target.getKey()) ? "M" : "1")
                                              + (manyTargets.contains(target.getKey()) ? manySources.contains(target.getKey()) ? "N" : "M" : "1"));
                tableEl.appendChild(l);
            }
            response.appendChild(tableEl);
        }
        return response;
    }

    private void reach(String table, String id, LinkedHashMap<String, LinkedHashSet<String>> reached, Map<String, List<String>> requested)
    {
        LinkedHashSet<String> ids = reached.get(table);
        if (ids == null)
        {
            ids = new LinkedHashSet<String>();
            reached.put(table, ids);
        }
        StoredRow row = table(table).get(id);
        if (row == null || !ids.add(id))
            return;
        for (Map.Entry<String, List<String>> link : row.links.entrySet())
        {
            if (requested.containsKey(table) && !requested.get(table).contains(link.getKey()))
                continue;
            String target = row.linkTargets.get(link.getKey());
            for (String ref : link.getValue())
                reach(target, ref, reached, requested);
        }
    }

    /**
     * Creates, updates and deletes the rows of the request, then answers with each written row
     * under its stored id (and its request id as orig-id when they differ), with the values of its
     * output fields and its links.
     */
    private Element save(Document out, String ns, Element request)
    {
        Map<String, String> newIds = new HashMap<String, String>();
        List<String[]> written = new ArrayList<String[]>();
        Map<String, List<String>> outputFields = new HashMap<String, List<String>>();
        Element tablesEl = first(request, "tables");
        List<Element[]> rows = new ArrayList<Element[]>();
        for (Element table : children(tablesEl, "table"))
        {
            for (Element row : children(table, "row"))
            {
                rows.add(new Element[] {table, row});
                String id = row.getAttribute("id");
                if ("create".equals(row.getAttribute("action")))
                    newIds.put(table.getAttribute("name") + "/" + id, table.getAttribute("name") + "-" + (nextId++));
            }
        }
        for (Element[] tr : rows)
        {
            String tableName = tr[0].getAttribute("name");
            Element row = tr[1];
            String id = row.getAttribute("id");
            String action = row.getAttribute("action");
            if ("delete".equals(action))
            {
                table(tableName).remove(id);
                continue;
            }
            String storedId = newIds.containsKey(tableName + "/" + id) ? newIds.get(tableName + "/" + id) : id;
            StoredRow stored = table(tableName).get(storedId);
            if (stored == null)
            {
                if (!"create".equals(action))
                    throw new IllegalArgumentException("No row '" + id + "' in table '" + tableName + "' to update");
                stored = new StoredRow();
                table(tableName).put(storedId, stored);
            }
            readRow(row, stored, newIds);
            List<String> outFields = new ArrayList<String>();
            for (Element f : children(row, "output-field"))
                outFields.add(f.getAttribute("name"));
            outputFields.put(tableName + "/" + storedId, outFields);
            written.add(new String[] {tableName, storedId, id});
        }

        Element response = out.createElementNS(ns, "save-response");
        Element outTables = out.createElementNS(ns, "tables");
        response.appendChild(outTables);
        Map<String, Element> tableEls = new LinkedHashMap<String, Element>();
        for (String[] w : written)
        {
            Element tableEl = tableEls.get(w[0]);
            if (tableEl == null)
            {
                tableEl = out.createElementNS(ns, "table");
                tableEl.setAttribute("name", w[0]);
                tableEls.put(w[0], tableEl);
                outTables.appendChild(tableEl);
            }
            tableEl.appendChild(writeRow(out, ns, w[0], w[1], table(w[0]).get(w[1]), w[1].equals(w[2]) ? null : w[2],
                                         outputFields.get(w[0] + "/" + w[1]), false));
        }
        return response;
    }

    /** Stores the fields (field or input-field) and links of a row; refs are renamed by newIds. */
    private void readRow(Element row, StoredRow stored, Map<String, String> newIds)
    {
        for (Element child : children(row, null))
        {
            String name = child.getAttribute("name");
            if (child.getLocalName().equals("field") || child.getLocalName().equals("input-field"))
            {
                Element value = firstElement(child);
                if (value == null)
                    stored.fields.remove(name);
                else
                    stored.fields.put(name, (Element) store.importNode(value, true));
            }
            else if (child.getLocalName().equals("link"))
            {
                String target = child.getAttribute("target");
                List<String> refs = new ArrayList<String>();
                for (Element ref : children(child, "ref"))
                {
                    String refId = ref.getAttribute("id");
                    String renamed = newIds != null ? newIds.get(target + "/" + refId) : null;
                    refs.add(renamed != null ? renamed : refId);
                }
                stored.linkTargets.put(name, target);
                stored.links.put(name, refs);
            }
        }
    }

    private Element writeRow(Document out, String ns, String table, String id, StoredRow row, String origId, List<String> onlyFields,
                             boolean withLinks)
    {
        Element rowEl = out.createElementNS(ns, "row");
        rowEl.setAttribute("id", id);
        if (origId != null)
            rowEl.setAttribute("orig-id", origId);
        for (Map.Entry<String, Element> field : row.fields.entrySet())
        {
            if (onlyFields != null && !onlyFields.contains(field.getKey()))
                continue;
            Element f = out.createElementNS(ns, "field");
            f.setAttribute("name", field.getKey());
            f.appendChild(out.importNode(field.getValue(), true));
            rowEl.appendChild(f);
        }
        if (withLinks)
        {
            for (Map.Entry<String, List<String>> link : row.links.entrySet())
            {
                if (onlyFields != null && !onlyFields.contains(link.getKey()))
                    continue;
                Element l = out.createElementNS(ns, "link");
                l.setAttribute("name", link.getKey());
                l.setAttribute("target", row.linkTargets.get(link.getKey()));
                for (String ref : link.getValue())
                {
                    Element r = out.createElementNS(ns, "ref");
                    r.setAttribute("id", ref);
                    l.appendChild(r);
                }
                rowEl.appendChild(l);
            }
        }
        return rowEl;
    }

    private static String fault(String message)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_NS + "\"><SOAP-ENV:Body>"
               + "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>"
               + message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
               + "</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    private static DocumentBuilder newBuilder() throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder();
    }

    private static String toXml(Document doc) throws Exception
    {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter w = new StringWriter();
        t.transform(new DOMSource(doc), new StreamResult(w));
        return w.toString();
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Element first(Element parent, String localName)
    {
        for (Element e : children(parent, localName))
            return e;
        return null;
    }

    private static Element firstElement(Element parent)
    {
        return first(parent, null);
    }

    private static List<Element> children(Element parent, String localName)
    {
        List<Element> result = new ArrayList<Element>();
        if (parent == null)
            return result;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName())))
                result.add((Element) n);
        }
        return result;
    }

    public static void main(String[] args) throws Exception
    {
        CustomerDataService service = new CustomerDataService(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        if (args.length > 1)
        {
            try (InputStream in = new FileInputStream(args[1]))
            {
                service.loadData(in);
            }
        }
        service.start();
        System.out.println("Customer data service stand-in at " + service.getUrl());
    }
}
