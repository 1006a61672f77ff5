package com.oracle.determinations.engine;

import com.oracle.determinations.engine.xds.XMLIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A collection of utilities for common operations on sessions: importing
 * and exporting.
 */
public final class SessionUtils
{
    /*
     * Can't instantiate.
     */
    private SessionUtils() {}

    /**
     * Import a session from a stream into an existing session.
     * @param targetSession Target session for imported values.
     * @param xmlStream Reader for incoming XML data.
     * @throws IOException on any error in performing the import.
     * @see #importSession(Session, File)
     */
    public static void importSession(final Session targetSession, final Reader xmlStream)
        throws IOException
    {
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        // Refuse DTDs and external entities in imported data.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        try
        {
            // The reader is created after both properties are set, so it inherits them. This
            // overload never closes the Reader; the caller keeps ownership of it.
            final XMLStreamReader xmlStreamReader = xif.createXMLStreamReader(xmlStream);

            targetSession.importSessionData(xmlStreamReader);
        }
        catch (XMLStreamException e)
        {
            // Wraps the StAX error so the method only has to declare IOException; the message and
            // cause are kept.
            throw new XMLIOException(e.getMessage(), e);
        }
    }

    /**
     * As above, but read from the supplied file.
     * @param targetSession Target for imported data.
     * @param source Source file.
     * @throws IOException on any I/O error.
     * @see #importSession(Session, Reader)
     */
    public static void importSession(final Session targetSession, final File source)
        throws IOException
    {
        final XMLInputFactory xif = XMLInputFactory.newInstance();
        // Refuse DTDs and external entities in imported data.
        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        // Opened before the try, so if opening fails the exception propagates and there is nothing
        // to close.
        final FileInputStream fis = new FileInputStream(source);
        try
        {
            // The file bytes are decoded as UTF-8, the same encoding the file exports write.
            final XMLStreamReader xmlStreamReader = xif.createXMLStreamReader(fis, "utf-8");

            targetSession.importSessionData(xmlStreamReader);
        }
        catch (XMLStreamException e)
        {
            throw new XMLIOException(e.getMessage(), e);
        }
        finally
        {
            // A close failure is ignored so it cannot hide an exception already thrown by the
            // import.
            try { fis.close(); } catch (final IOException ex) {}
        }
    }

    /**
     * Exports a session to a file, using default settings for the export.
     * @param session Target session.
     * @param target Target file. If it exists, it will be overwritten.
     * @throws IOException on any I/O error.
     * @see #exportSession(Session, File, boolean)
     */
    public static void exportSession(final Session session, final File target)
        throws IOException
    {
        final XMLOutputFactory xof = XMLOutputFactory.newInstance();
        // FileOutputStream truncates an existing file, which is how the overwrite described above
        // happens. It is opened before the try, so the finally block only runs once the stream
        // exists.
        final FileOutputStream fos = new FileOutputStream(target);

        try
        {
            // Output is encoded as UTF-8, matching what importSession(Session, File) expects to
            // read.
            final XMLStreamWriter xsw = xof.createXMLStreamWriter(fos, "utf-8");
            // false gives the non-verbose attribute output, the same as the default.
            session.exportSessionData(xsw, false);
            xsw.flush();
        }
        catch (XMLStreamException e)
        {
            throw new XMLIOException(e.getMessage(), e);
        }
        finally
        {
            // Close failures are ignored so they cannot replace an exception from the export.
            try { fos.close(); } catch (final IOException ex) {}
        }
    }

    /**
     * Exports a session to a file with some customization of the output.
     * @param session Target session.
     * @param target Target file. If it exists, it will be overwritten.
     * @param verboseAttributes Whether attribute values are exported verbosely.
     * The default behavior is equivalent to {@link #exportSession(Session, File)}.
     * @throws IOException on any I/O error.
     * @see #exportSession(Session, File)
     */
    public static void exportSession(
        final Session session, final File target, final boolean verboseAttributes)
        throws IOException
    {
        final XMLOutputFactory xof = XMLOutputFactory.newInstance();
        final FileOutputStream fos = new FileOutputStream(target);

        try
        {
            final XMLStreamWriter xsw = xof.createXMLStreamWriter(fos, "utf-8");
            session.exportSessionData(xsw, verboseAttributes);
            xsw.flush();
        }
        catch (XMLStreamException e)
        {
            throw new XMLIOException(e.getMessage(), e);
        }
        finally
        {
            // Unlike the two-argument file overload, a failure on close here propagates to the
            // caller.
            fos.close();
        }
    }

    /**
     * Exports a session to a writer, using default settings for the export.
     * @param session Target session.
     * @param xmlWriter Target writer.
     * @throws IOException on any I/O error.
     * @see #exportSession(Session, Writer, boolean)
     */
    public static void exportSession(final Session session, final Writer xmlWriter)
        throws IOException
    {
        final XMLOutputFactory xof = XMLOutputFactory.newInstance();
        try
        {
            // The Writer is never closed here; the caller owns it.
            final XMLStreamWriter xsw = xof.createXMLStreamWriter(xmlWriter);

            session.exportSessionData(xsw, false);
            xsw.flush();
        }
        catch (XMLStreamException e)
        {
            throw new XMLIOException(e.getMessage(), e);
        }
    }

    /**
     * As above, but using the supplied writer.
     * @param session Target session.
     * @param xmlWriter Target writer.
     * @param verboseAttributes Whether attribute values are exported verbosely.
     * The default behavior is equivalent to {@link #exportSession(Session, Writer)}.
     * @throws IOException on any I/O error.
     * @see #exportSession(Session, File)
     */
    public static void exportSession(
        final Session session, final Writer xmlWriter, final boolean verboseAttributes)
        throws IOException
    {
        final XMLOutputFactory xof = XMLOutputFactory.newInstance();
        try
        {
            final XMLStreamWriter xsw = xof.createXMLStreamWriter(xmlWriter);
            session.exportSessionData(xsw, verboseAttributes);
            xsw.flush();
        }
        catch (XMLStreamException e)
        {
            throw new XMLIOException(e.getMessage(), e);
        }
    }

    /**
     * Writes the session's data as JSON:
     * {"entities": [{"entity": name, "instances": [{"id": identifier, "name": instance name,
     *   "attributes": {name: value}, "relationships": {name: [target ids]},
     *   "attachments": {group: [{"name": file name, "data": base64}]}}]}]}.
     * Values: numbers, booleans and texts as JSON values, dates "yyyy-MM-dd", date-times ISO in the
     * time zone, times "HH:mm:ss", uncertain {"dataType": "<uncertain>"}, temporal values
     * {"baseValue": v, "changePoints": [{"date": d, "value": v}]}; unknown values are left out.
     *
     * @param inferred whether inferred values are written too (else only values the user set)
     * @param includeAttachments whether the files of upload groups are written
     */
    public static void exportSessionJSON(final com.oracle.determinations.util.json.JSONWriter writer, final Session session,
                                         final java.util.TimeZone tz, final boolean inferred, final boolean includeAttachments)
    {
        writer.object().key("entities").array();
        for (final Entity entity : session.getRulebase().getEntities())
        {
            writer.object().key("entity").value(entity.getName()).key("instances").array();
            for (final EntityInstance inst : session.getEntityInstances(entity))
            {
                writer.object().key("id").value(inst.getIdentifier()).key("name").value(inst.getName());
                writer.key("attributes").object();
                for (final Attribute attr : entity.getAttributes())
                {
                    final Object value = attr.getValue(inst);
                    if (value != null && (inferred || attr.isUserSet(inst)))
                    {
                        writer.key(attr.getName());
                        writeJSONValue(writer, value, attr.getValueType(), tz);
                    }
                }
                writer.endObject().key("relationships").object();
                for (final Relationship rel : entity.getRelationships())
                {
                    if (rel.isKnown(inst) && (inferred || rel.isUserSet(inst)))
                    {
                        writer.key(rel.getName()).array();
                        for (final EntityInstance target : rel.getKnownTargets(inst))
                        {
                            writer.value(target.getIdentifier());
                        }
                        writer.endArray();
                    }
                }
                writer.endObject();
                if (includeAttachments)
                {
                    writer.key("attachments").object();
                    for (final UploadGroup group : entity.getUploadGroups())
                    {
                        writer.key(group.getName()).array();
                        for (final UploadFile file : inst.getUploads(group))
                        {
                            writer.object().key("name").value(file.getFileName())
                                .key("data").value(java.util.Base64.getEncoder().encodeToString(file.getData())).endObject();
                        }
                        writer.endArray();
                    }
                    writer.endObject();
                }
                writer.endObject();
            }
            writer.endArray().endObject();
        }
        writer.endArray().endObject();
    }

    private static void writeJSONValue(final com.oracle.determinations.util.json.JSONWriter writer, final Object value,
                                       final byte type, final java.util.TimeZone tz)
    {
        if (value == null)
        {
            writer.nullValue();
        }
        else if (value == Uncertain.INSTANCE)
        {
            writer.object().key("dataType").value("<uncertain>").endObject();
        }
        else if (value instanceof TemporalValue)
        {
            final TemporalValue tv = (TemporalValue) value;
            writer.object().key("baseValue");
            writeJSONValue(writer, tv.getValue(0), type, tz);
            writer.key("changePoints").array();
            for (int i = 1; i < tv.size(); ++i)
            {
                writer.object().key("date").value(tv.getDate(i).toString()).key("value");
                writeJSONValue(writer, tv.getValue(i), type, tz);
                writer.endObject();
            }
            writer.endArray().endObject();
        }
        else if (value instanceof Number)
        {
            writer.value(((Number) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            writer.value(((Boolean) value).booleanValue());
        }
        else if (value instanceof java.util.Date && type == AttributeType.DATE)
        {
            writer.value(com.oracle.determinations.util.datetime.YearMonthDay.fromDate((java.util.Date) value, tz).toString());
        }
        else if (value instanceof java.util.Date)
        {
            writer.value(com.oracle.determinations.util.text.DateTimeFormatter.formatISO(tz, (java.util.Date) value));
        }
        else
        {
            writer.value(value.toString());
        }
    }
}
