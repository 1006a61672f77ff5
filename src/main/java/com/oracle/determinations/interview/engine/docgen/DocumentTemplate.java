/*
 * Holds one document template's identity together with its content, which the constructor reads
 * fully and keeps only in Deflate-compressed form. The decompressed bytes and the RTF-compiled
 * bytes are rebuilt on demand from that compressed copy and cached through soft references, so the
 * garbage collector may discard them under memory pressure and the next getter call rebuilds them.
 * Both rebuilding getters are synchronized, so concurrent callers do not race on the caches.
 * Included decision reports and custom properties are attached after construction through
 * package-private setters.
 */
package com.oracle.determinations.interview.engine.docgen;

import com.oracle.determinations.engine.Entity;
import com.oracle.determinations.util.xds.DecisionReportTarget;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DocumentTemplate {

    private final static Logger logger = LogManager.getLogger(DocumentTemplate.class);

	private String id;
	private String name;
	private String templateName;
    private Entity entity;
	private DecisionReportTarget[] includedDecisionReports = new DecisionReportTarget[0];
    private Map<String,String> customProps;

	/**
	 * The only durable copy of the content; both soft-referenced caches below are derived from it
	 * and can always be regenerated.
	 */
	private byte[] template;
	private SoftReference<byte[]> compiledTemplate = null;
    private SoftReference<byte[]> uncompressedTemplate = null;

	/**
	 * The stream is consumed to its end during construction, so later reads never touch it again.
	 */
	DocumentTemplate(String id, String name, String templateName, InputStream template, Entity entity) {
		this.id = id;
		this.name = name;
		this.templateName = templateName;
		this.template = compressData( template );
        this.entity = entity;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTemplateName() {
		return templateName;
	}

    public String getTemplateType() {
        // The text after the last dot, lower-cased: "Letter.RTF" gives "rtf". A name with no dot,
        // or whose only dot is the first character such as ".rtf", has i <= 0 and yields null.
        int i = templateName.lastIndexOf('.');
        if (i > 0) {
            return templateName.substring(i+1).toLowerCase();
        }
        else {
            return null;
        }
    }

    public Entity getEntity() {
        return entity;
    }

    public synchronized byte[] getCompiledRTFTemplate() {
        // A cleared soft reference returns null from get(), which is handled the same as never
        // having compiled.
        byte[] compiled = (compiledTemplate != null) ? compiledTemplate.get() : null;

        if (compiled == null) {
            // Each rebuild wraps the compressed bytes in a fresh inflater, so no stream state is
            // shared between calls.
            compiled = BIPublisherDocGen.compileRTFTemplate(name, new InflaterInputStream(new ByteArrayInputStream(template)));
            compiledTemplate = new SoftReference<>(compiled);
        }

        return compiled;
    }

    public synchronized byte[] getUncompressedTemplate() {
    	byte[] uncompressed = (uncompressedTemplate != null) ? uncompressedTemplate.get() : null;

    	if (uncompressed == null) {
    		uncompressed = StreamUtils.readAll(new InflaterInputStream(new ByteArrayInputStream(template)));
    		uncompressedTemplate = new SoftReference<>(uncompressed);
    	}

    	return uncompressed;
	}

    public DecisionReportTarget[] getIncludedDecisionReports() {
		return includedDecisionReports;
	}

    public Map<String, String> getCustomProperties() {
        return customProps;
    }

	void setIncludedDecisionReports(DecisionReportTarget[] report) {
		this.includedDecisionReports = report;
	}

    void setCustomProperties(Map<String, String> customProps) {
        this.customProps = customProps;
    }

	private static byte[] compressData(InputStream data) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        int sz = 0;
		// The try-with-resources closes the deflater before toByteArray runs, which writes the
		// final Deflate block; reading the buffer inside the block could yield an incomplete
		// stream.
		try (DeflaterOutputStream z = new DeflaterOutputStream(out, true)) {
			sz = StreamUtils.copyStream(data, z);
			z.flush();
		}
		catch (IOException e) {
			// I/O failures while reading the source are rethrown unchecked, so the constructor
			// declares no checked exception.
			throw new RuntimeException(e);
		}

		byte[] buf = out.toByteArray();
        logger.info("Compessed data - input size = " + sz + ", output size = "+ buf.length);

        return buf;
	}
}
