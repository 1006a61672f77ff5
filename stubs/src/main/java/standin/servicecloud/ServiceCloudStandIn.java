/*
 * Stand-in for the service-cloud CRM server's Connect web services (SOAP 1.1), reached through
 * the URL of the connector's service-cloud data service. It keeps objects (Contact, Incident,
 * custom objects such as OPA.ContactCheckpoint) with their fields and file attachments in memory
 * and does the real work of the calls the service-cloud connector makes:
 *  - QueryCSV: ROQL SELECT statements (separated by ';') with a WHERE clause of comparisons,
 *    LIKE, IS [NOT] NULL and IN (sub-select), joined by AND / OR, answered as CSV tables;
 *  - Batch: CreateMsg, UpdateMsg, DestroyMsg (generic objects, chained ids, file attachments)
 *    and QueryCSVMsg items;
 *  - GetFileData: the content of a file attachment;
 *  - GetMetaData (every class it keeps) and GetMetaDataForClass (the classes named): each class
 *    with its ID, the fields its objects hold with the type of the value last written to each
 *    (STRING for a value put without one) and FileAttachments when an object holds files. The
 *    Contact class is there from the start.
 * Requests must carry the integration user's WS-Security user name and password. It is not the
 * CRM server; field paths such as "Name.First" or "CustomFields.c.income" are kept as flat names.
 *
 * Start: java -cp <classpath> standin.servicecloud.ServiceCloudStandIn <port> <user> <password>
 */
package standin.servicecloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServiceCloudStandIn
{
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** A stored object: its fields by path, the data type each was written with, and its file attachments. */
    public static final class StoredObject
    {
        public final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        final Map<String, String> types = new HashMap<String, String>();
        public final List<StoredFile> files = new ArrayList<StoredFile>();
    }

    public static final class StoredFile
    {
        public final long id;
        public final String fileName;
        public final byte[] data;

        StoredFile(long id, String fileName, byte[] data)
        {
            this.id = id;
            this.fileName = fileName;
            this.data = data;
        }
    }

    private final HttpServer server;
    private final String user;
    private final String password;
    private final Map<String, TreeMap<Long, StoredObject>> objects = new HashMap<String, TreeMap<Long, StoredObject>>();
    private final List<String> requests = new ArrayList<String>();
    private long nextId = 1000;

    public ServiceCloudStandIn(int port, String user, String password) throws IOException
    {
        this.user = user;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        table("Contact");
    }

    public void start()
    {
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    /** The endpoint URL for the service-cloud data service setting. */
    public String getUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/services/soap/connect/soap";
    }

    /** The SOAP action and body of each request received, in order. */
    public synchronized List<String> getRequests()
    {
        return new ArrayList<String>(requests);
    }

    /** Adds or replaces an object with the given fields (path, value, path, value ...). */
    public synchronized StoredObject put(String type, long id, String... fieldValues)
    {
        StoredObject obj = new StoredObject();
        for (int i = 0; i + 1 < fieldValues.length; i += 2)
            obj.fields.put(fieldValues[i], fieldValues[i + 1]);
        table(type).put(id, obj);
        nextId = Math.max(nextId, id + 1);
        return obj;
    }

    /** The stored object, or null. */
    public synchronized StoredObject get(String type, long id)
    {
        return table(type).get(id);
    }

    /** The ids of the stored objects of a type. */
    public synchronized List<Long> ids(String type)
    {
        return new ArrayList<Long>(table(type).keySet());
    }

    private TreeMap<Long, StoredObject> table(String type)
    {
        TreeMap<Long, StoredObject> t = objects.get(type);
        if (t == null)
        {
            t = new TreeMap<Long, StoredObject>();
            objects.put(type, t);
        }
        return t;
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
                requests.add(exchange.getRequestHeaders().getFirst("SOAPAction") + "\n" + body);
                response = answer(body);
            }
        }
        catch (Exception ex)
        {
            status = 500;
            response = envelope("<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>"
                                + esc(ex.getMessage() != null ? ex.getMessage() : ex.toString()) + "</faultstring></soapenv:Fault>");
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
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Element header = child(env, "Header");
        Element token = child(child(child(header, "Security"), "UsernameToken"), null);
        String u = text(child(child(child(header, "Security"), "UsernameToken"), "Username"));
        String p = text(child(child(child(header, "Security"), "UsernameToken"), "Password"));
        if (token == null || !user.equals(u) || !password.equals(p))
            throw new IllegalArgumentException("Access Denied: invalid user name or password");

        Element action = child(child(env, "Body"), null);
        switch (action.getLocalName())
        {
            case "QueryCSV":
                return envelope("<QueryCSVResponse xmlns=\"" + action.getNamespaceURI() + "\">" + csvTableSet(text(child(action, "Query"))) + "</QueryCSVResponse>");
            case "Batch":
                return envelope("<BatchResponse xmlns=\"" + action.getNamespaceURI() + "\">" + batch(action) + "</BatchResponse>");
            case "GetFileData":
                return envelope("<GetFileDataResponse xmlns=\"" + action.getNamespaceURI() + "\"><FileData>" + fileData(action) + "</FileData></GetFileDataResponse>");
            case "GetMetaData":
                return envelope("<GetMetaDataResponse xmlns=\"" + action.getNamespaceURI() + "\">"
                                + metaData(new TreeSet<String>(objects.keySet()), action.getNamespaceURI()) + "</GetMetaDataResponse>");
            case "GetMetaDataForClass":
            {
                List<String> names = new ArrayList<String>();
                for (Element name : children(action, "ClassName"))
                    names.add(text(name));
                return envelope("<GetMetaDataForClassResponse xmlns=\"" + action.getNamespaceURI() + "\">"
                                + metaData(names, action.getNamespaceURI()) + "</GetMetaDataForClassResponse>");
            }
            default:
                throw new IllegalArgumentException("Unsupported operation " + action.getLocalName());
        }
    }

    private static String envelope(String body)
    {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
               + "<soapenv:Header/><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    // ---------------------------------------------------------------- Batch

    private String batch(Element batch)
    {
        StringBuilder out = new StringBuilder();
        Map<String, Long> chain = new HashMap<String, Long>();
        for (Element item : children(batch, "BatchRequestItem"))
        {
            Element msg = child(item, null);
            out.append("<BatchResponseItem>");
            try
            {
                switch (msg.getLocalName())
                {
                    case "CreateMsg":
                    {
                        StringBuilder created = new StringBuilder();
                        for (Element obj : children(msg, "RNObjects"))
                        {
                            long id = create(obj, chain);
                            created.append("<RNObjects xmlns:xsi=\"" + XSI + "\" xsi:type=\"").append(esc(obj.getAttributeNS(XSI, "type")))
                                   .append("\"><ID xmlns=\"").append(baseNs(obj)).append("\" id=\"").append(id).append("\"/></RNObjects>");
                        }
                        out.append("<CreateResponseMsg><RNObjectsResult>").append(created).append("</RNObjectsResult></CreateResponseMsg>");
                        break;
                    }
                    case "UpdateMsg":
                        for (Element obj : children(msg, "RNObjects"))
                            update(obj, chain);
                        out.append("<UpdateResponseMsg/>");
                        break;
                    case "DestroyMsg":
                        for (Element obj : children(msg, "RNObjects"))
                        {
                            String type = typeOf(obj);
                            long id = idOf(child(obj, "ID"), chain);
                            if (table(type).remove(id) == null)
                                throw new IllegalArgumentException("Invalid ID: No such " + type + " with ID " + id);
                        }
                        out.append("<DestroyResponseMsg/>");
                        break;
                    case "QueryCSVMsg":
                        out.append("<QueryCSVResponseMsg>").append(csvTableSet(text(child(msg, "Query")))).append("</QueryCSVResponseMsg>");
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported batch message " + msg.getLocalName());
                }
            }
            catch (RuntimeException ex)
            {
                out.append("<RequestErrorFault><exceptionCode>INVALID_REQUEST</exceptionCode><exceptionMessage>")
                   .append(esc(String.valueOf(ex.getMessage()))).append("</exceptionMessage></RequestErrorFault>");
            }
            out.append("</BatchResponseItem>");
        }
        return out.toString();
    }

    private long create(Element obj, Map<String, Long> chain)
    {
        String type = typeOf(obj);
        long id = nextId++;
        Element idEl = child(obj, "ID");
        if (idEl != null && idEl.hasAttribute("variableName"))
            chain.put(idEl.getAttribute("variableName"), id);
        StoredObject stored = new StoredObject();
        readFields(obj, "", stored, chain);
        table(type).put(id, stored);
        return id;
    }

    private void update(Element obj, Map<String, Long> chain)
    {
        String type = typeOf(obj);
        long id = idOf(child(obj, "ID"), chain);
        StoredObject stored = table(type).get(id);
        if (stored == null)
            throw new IllegalArgumentException("Invalid ID: No such " + type + " with ID " + id);
        readFields(obj, "", stored, chain);
    }

    private static String typeOf(Element obj)
    {
        Element type = child(obj, "ObjectType");
        if (type == null)
        {
            String xsiType = obj.getAttributeNS(XSI, "type");
            return xsiType.substring(xsiType.indexOf(':') + 1);
        }
        String ns = text(child(type, "Namespace"));
        String name = text(child(type, "TypeName"));
        return ns == null || ns.startsWith("urn:") ? name : ns + "." + name;
    }

    private static String baseNs(Element obj)
    {
        Element id = child(obj, "ID");
        return id != null ? id.getNamespaceURI() : "";
    }

    private static long idOf(Element id, Map<String, Long> chain)
    {
        if (id.hasAttribute("variableName"))
        {
            Long chained = chain.get(id.getAttribute("variableName"));
            if (chained == null)
                throw new IllegalArgumentException("Unknown chain variable " + id.getAttribute("variableName"));
            return chained;
        }
        return Long.parseLong(id.getAttribute("id"));
    }

    /**
     * Reads the GenericFields under parent into the object's fields, their path being the names of
     * the nested fields joined by dots (a field list called GenericFields adds no name).
     */
    private void readFields(Element parent, String prefix, StoredObject stored, Map<String, Long> chain)
    {
        for (Element field : children(parent, "GenericFields"))
        {
            String name = field.getAttribute("name");
            String path = name.equals("GenericFields") ? prefix : prefix + name + ".";
            Element dataValue = child(field, "DataValue");
            Element value = child(dataValue, null);
            String key = path.endsWith(".") ? path.substring(0, path.length() - 1) : path;
            if (value == null)
            {
                stored.fields.remove(key);
            }
            else if (value.getLocalName().equals("ObjectValue"))
            {
                readFields(value, path, stored, chain);
            }
            else if (value.getLocalName().equals("ObjectValueList"))
            {
                if (name.equals("FileAttachments"))
                {
                    // one file's fields directly in the list, or one ObjectValue per file
                    List<Element> files = children(value, "ObjectValue");
                    if (!children(value, "GenericFields").isEmpty())
                        files.add(0, value);
                    for (Element file : files)
                    {
                        StoredObject f = new StoredObject();
                        readFields(file, "", f, chain);
                        stored.files.add(new StoredFile(nextId++, f.fields.get("FileName"),
                                                        Base64.getMimeDecoder().decode(f.fields.getOrDefault("Data", ""))));
                    }
                }
                else
                {
                    readFields(value, path, stored, chain);
                    for (Element item : children(value, "ObjectValue"))
                        readFields(item, path, stored, chain);
                }
            }
            else if (value.getLocalName().equals("NamedIDValue") || value.getLocalName().equals("NamedIDHierarchyValue"))
            {
                stored.fields.put(key, String.valueOf(idOf(child(value, "ID"), chain)));
                stored.types.put(key, dataType(value.getLocalName()));
                stored.fields.remove(key + ".LookupName");
            }
            else if ("true".equals(value.getAttributeNS(XSI, "nil")) || "1".equals(value.getAttributeNS(XSI, "nil")))
            {
                stored.fields.remove(key);
            }
            else
            {
                stored.fields.put(key, text(value));
                stored.types.put(key, dataType(value.getLocalName()));
            }
        }
    }

    /** The data type of a value element: StringValue is STRING, DateTimeValue DATETIME, NamedIDValue NAMED_ID ... */
    private static String dataType(String valueElement)
    {
        String type = valueElement.replace("Value", "").replace("NamedID", "Named_ID_").toUpperCase();
        return type.endsWith("_") ? type.substring(0, type.length() - 1) : type;
    }

    // ---------------------------------------------------------------- Metadata

    /**
     * The MetaDataClass of each type: a standard class in the objects namespace of the request's
     * version, a custom one (such as OPA.ContactCheckpoint) in its package; its ID, the fields its
     * objects hold and FileAttachments when one holds files, all usable in every operation but the ID.
     */
    private String metaData(Iterable<String> types, String messagesNs)
    {
        StringBuilder out = new StringBuilder();
        for (String type : types)
        {
            Map<String, String> fields = new TreeMap<String, String>();
            boolean files = false;
            for (StoredObject obj : table(type).values())
            {
                for (String path : obj.fields.keySet())
                    fields.put(path, obj.types.getOrDefault(path, "STRING"));
                files |= !obj.files.isEmpty();
            }
            int dot = type.lastIndexOf('.');
            out.append("<MetaDataClass><Name><Namespace>").append(esc(dot < 0 ? messagesNs.replace("messages.", "objects.") : type.substring(0, dot)))
               .append("</Namespace><TypeName>").append(esc(type.substring(dot + 1))).append("</TypeName></Name><MetaDataLink>").append(esc(type))
               .append("</MetaDataLink><CanCreate>true</CanCreate><CanDestroy>true</CanDestroy><CanGet>true</CanGet><CanUpdate>true</CanUpdate>")
               .append("<Attributes>").append(attribute("ID", "ID", null, false));
            for (Map.Entry<String, String> field : fields.entrySet())
                out.append(attribute(field.getKey(), field.getValue(), null, true));
            if (files)
                out.append(attribute("FileAttachments", "OBJECT_LIST", "FileAttachment", true));
            out.append("</Attributes></MetaDataClass>");
        }
        return out.toString();
    }

    private static String attribute(String name, String type, String typeName, boolean writable)
    {
        String usage = writable ? "ALLOWED" : "NOT_ALLOWED";
        return "<MetaDataAttributeList><Name>" + esc(name) + "</Name><DataType>" + type + "</DataType>"
               + (typeName == null ? "" : "<DataTypeName>" + typeName + "</DataTypeName>") + "<UsageOnCreate>" + usage
               + "</UsageOnCreate><UsageOnUpdate>" + usage + "</UsageOnUpdate><UsageOnDestroy>" + usage
               + "</UsageOnDestroy><UsageOnGet>ALLOWED</UsageOnGet></MetaDataAttributeList>";
    }

    private String fileData(Element request)
    {
        Element obj = child(request, "RNObject");
        long objectId = Long.parseLong(child(obj, "ID").getAttribute("id"));
        long fileId = Long.parseLong(child(request, "FileID").getAttribute("id"));
        StoredObject stored = table(typeOf(obj)).get(objectId);
        if (stored != null)
        {
            for (StoredFile file : stored.files)
            {
                if (file.id == fileId)
                    return Base64.getEncoder().encodeToString(file.data);
            }
        }
        throw new IllegalArgumentException("Invalid ID: No file " + fileId + " of " + typeOf(obj) + " " + objectId);
    }

    // ---------------------------------------------------------------- ROQL

    private String csvTableSet(String query)
    {
        StringBuilder out = new StringBuilder("<CSVTableSet><CSVTables>");
        for (String statement : splitStatements(query))
        {
            Select select = new Parser(statement).select();
            List<List<String>> rows = select.run();
            out.append("<CSVTable><Name>").append(esc(select.type)).append("</Name><Columns>");
            out.append(esc(String.join(",", select.aliases))).append("</Columns><Rows>");
            for (List<String> row : rows)
            {
                List<String> cells = new ArrayList<String>();
                for (String v : row)
                    cells.add(csv(v));
                out.append("<Row>").append(esc(String.join(",", cells))).append("</Row>");
            }
            out.append("</Rows></CSVTable>");
        }
        return out.append("</CSVTables></CSVTableSet>").toString();
    }

    private static List<String> splitStatements(String query)
    {
        List<String> result = new ArrayList<String>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : query.toCharArray())
        {
            if (c == '\'')
                quoted = !quoted;
            if (c == ';' && !quoted)
            {
                if (cur.toString().trim().length() > 0)
                    result.add(cur.toString().trim());
                cur.setLength(0);
            }
            else
            {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0)
            result.add(cur.toString().trim());
        return result;
    }

    private static String csv(String v)
    {
        if (v == null)
            return "";
        if (v.isEmpty() || v.contains(",") || v.contains("\"") || v.contains("\n"))
            return "\"" + v.replace("\"", "\"\"") + "\"";
        return v;
    }

    /** A parsed SELECT: the column paths and aliases, the object type and the condition. */
    private final class Select
    {
        String type;
        final List<String> paths = new ArrayList<String>();
        final List<String> aliases = new ArrayList<String>();
        Cond where;
        final List<String> orderBy = new ArrayList<String>();
        final List<Boolean> descending = new ArrayList<Boolean>();
        int limit = -1;

        List<List<String>> run()
        {
            List<Map.Entry<Long, StoredObject>> matches = new ArrayList<Map.Entry<Long, StoredObject>>();
            for (Map.Entry<Long, StoredObject> e : table(type).entrySet())
            {
                if (where == null || where.test(e.getKey(), e.getValue()))
                    matches.add(e);
            }
            matches.sort((a, b) -> {
                for (int i = 0; i < orderBy.size(); i++)
                {
                    int c = compareValues(value(a.getKey(), a.getValue(), orderBy.get(i)), value(b.getKey(), b.getValue(), orderBy.get(i)));
                    if (c != 0)
                        return descending.get(i) ? -c : c;
                }
                return 0;
            });
            if (limit >= 0 && matches.size() > limit)
                matches = matches.subList(0, limit);
            List<List<String>> rows = new ArrayList<List<String>>();
            for (Map.Entry<Long, StoredObject> e : matches)
            {
                List<String> row = new ArrayList<String>();
                for (String path : paths)
                    row.add(value(e.getKey(), e.getValue(), path));
                rows.add(row);
            }
            return rows;
        }

        String value(long id, StoredObject obj, String path)
        {
            if (path.startsWith(type + "."))
                path = path.substring(type.length() + 1);
            if (path.equals("ID"))
                return String.valueOf(id);
            if (path.startsWith("FileAttachments."))
            {
                // the newest file
                StoredFile file = obj.files.isEmpty() ? null : obj.files.get(obj.files.size() - 1);
                if (file == null)
                    return null;
                return path.equals("FileAttachments.ID") ? String.valueOf(file.id)
                       : path.equals("FileAttachments.FileName") ? file.fileName : null;
            }
            if (path.equals("CreatedTime") && !obj.fields.containsKey(path))
                return String.valueOf(id);
            return obj.fields.get(path);
        }
    }

    private interface Cond
    {
        boolean test(long id, StoredObject obj);
    }

    /** A small recursive-descent parser of the ROQL the connector writes. */
    private final class Parser
    {
        private final String text;
        private int pos;

        Parser(String text)
        {
            this.text = text;
        }

        Select select()
        {
            Select s = new Select();
            expect("SELECT");
            do
            {
                String path = word();
                String alias = path;
                if (peekKeyword("AS"))
                {
                    expect("AS");
                    alias = literal();
                }
                else if (!peekKeyword("FROM") && !peek(","))
                {
                    alias = word();
                }
                s.paths.add(path);
                s.aliases.add(alias);
            }
            while (accept(","));
            expect("FROM");
            s.type = word();
            if (peekKeyword("WHERE"))
            {
                expect("WHERE");
                s.where = or(s);
            }
            if (peekKeyword("ORDER"))
            {
                expect("ORDER");
                expect("BY");
                do
                {
                    s.orderBy.add(word());
                    boolean desc = peekKeyword("DESC");
                    if (desc || peekKeyword("ASC"))
                        expect(desc ? "DESC" : "ASC");
                    s.descending.add(desc);
                }
                while (accept(","));
            }
            if (peekKeyword("LIMIT"))
            {
                expect("LIMIT");
                s.limit = Integer.parseInt(word());
            }
            return s;
        }

        private Cond or(Select s)
        {
            Cond left = and(s);
            while (peekKeyword("OR"))
            {
                expect("OR");
                Cond a = left, b = and(s);
                left = (id, obj) -> a.test(id, obj) || b.test(id, obj);
            }
            return left;
        }

        private Cond and(Select s)
        {
            Cond left = factor(s);
            while (peekKeyword("AND"))
            {
                expect("AND");
                Cond a = left, b = factor(s);
                left = (id, obj) -> a.test(id, obj) && b.test(id, obj);
            }
            return left;
        }

        private Cond factor(Select s)
        {
            if (accept("("))
            {
                Cond c = or(s);
                expect(")");
                return c;
            }
            String path = word();
            if (peekKeyword("IS"))
            {
                expect("IS");
                boolean not = peekKeyword("NOT");
                if (not)
                    expect("NOT");
                expect("NULL");
                return (id, obj) -> (s.value(id, obj, path) == null) != not;
            }
            if (peekKeyword("IN"))
            {
                expect("IN");
                expect("(");
                final List<String> values = new ArrayList<String>();
                if (peekKeyword("SELECT"))
                {
                    Select sub = select();
                    for (List<String> row : sub.run())
                        values.add(row.get(0));
                }
                else
                {
                    do
                    {
                        values.add(literal());
                    }
                    while (accept(","));
                }
                expect(")");
                return (id, obj) -> {
                    String v = s.value(id, obj, path);
                    for (String x : values)
                        if (compare(v, x) == 0)
                            return true;
                    return false;
                };
            }
            if (peekKeyword("LIKE"))
            {
                expect("LIKE");
                String pattern = literal().toLowerCase().replace("%", "\u0000");
                String regex = java.util.regex.Pattern.quote(pattern).replace("\u0000", "\\E.*\\Q");
                return (id, obj) -> {
                    String v = s.value(id, obj, path);
                    return v != null && v.toLowerCase().matches(regex);
                };
            }
            String op = operator();
            String literal = literal();
            return (id, obj) -> {
                String v = s.value(id, obj, path);
                if (v == null)
                    return false;
                int c = compare(v, literal);
                switch (op)
                {
                    case "=": return c == 0;
                    case "!=": case "<>": return c != 0;
                    case "<": return c < 0;
                    case ">": return c > 0;
                    case "<=": return c <= 0;
                    default: return c >= 0;
                }
            };
        }

        private int compare(String a, String b)
        {
            return compareValues(a, b);
        }

        private String operator()
        {
            skip();
            for (String op : new String[] {"!=", "<>", "<=", ">=", "=", "<", ">"})
            {
                if (text.startsWith(op, pos))
                {
                    pos += op.length();
                    return op;
                }
            }
            throw error("operator");
        }

        private String literal()
        {
            skip();
            if (pos < text.length() && text.charAt(pos) == '\'')
            {
                StringBuilder sb = new StringBuilder();
                pos++;
                while (pos < text.length())
                {
                    char c = text.charAt(pos++);
                    if (c == '\'')
                    {
                        if (pos < text.length() && text.charAt(pos) == '\'')
                        {
                            sb.append('\'');
                            pos++;
                            continue;
                        }
                        return sb.toString();
                    }
                    sb.append(c);
                }
                throw error("closing quote");
            }
            return word();
        }

        private String word()
        {
            skip();
            int start = pos;
            while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._-".indexOf(text.charAt(pos)) >= 0))
                pos++;
            if (start == pos)
                throw error("name");
            return text.substring(start, pos);
        }

        private boolean peekKeyword(String kw)
        {
            skip();
            return text.regionMatches(true, pos, kw, 0, kw.length())
                   && (pos + kw.length() == text.length() || !Character.isLetterOrDigit(text.charAt(pos + kw.length())));
        }

        private boolean peek(String s)
        {
            skip();
            return text.startsWith(s, pos);
        }

        private boolean accept(String s)
        {
            if (peek(s))
            {
                pos += s.length();
                return true;
            }
            return false;
        }

        private void expect(String s)
        {
            skip();
            if (!text.regionMatches(true, pos, s, 0, s.length()))
                throw error(s);
            pos += s.length();
        }

        private void skip()
        {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
                pos++;
        }

        private IllegalArgumentException error(String expected)
        {
            return new IllegalArgumentException("INVALID_REQUEST: Syntax error in query at " + pos + " (expected " + expected + "): " + text);
        }
    }

    /** Numbers compare as numbers, other values as text ignoring case; no value comes first. */
    private static int compareValues(String a, String b)
    {
        if (a == null || b == null)
            return a == b ? 0 : (a == null ? -1 : 1);
        try
        {
            return new BigDecimal(a).compareTo(new BigDecimal(b));
        }
        catch (NumberFormatException ex)
        {
            return a.compareToIgnoreCase(b);
        }
    }

    // ---------------------------------------------------------------- XML helpers

    private static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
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

    private static String text(Element e)
    {
        return e == null ? null : e.getTextContent();
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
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

    public static void main(String[] args) throws Exception
    {
        ServiceCloudStandIn crm = new ServiceCloudStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8092,
                                                          args.length > 1 ? args[1] : "integration",
                                                          args.length > 2 ? args[2] : "secret");
        crm.start();
        System.out.println("Service-cloud stand-in at " + crm.getUrl());
    }
}
