package com.oracle.determinations.util.logging;

import com.oracle.determinations.util.configuration.RuntimeACSConfiguration;
import com.oracle.determinations.util.json.JSONObject;
import com.oracle.determinations.util.multitenant.TenantSingletons;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The action logger of one tenant (see {@link #getInstance()}). It is enabled once an ACS
 * configuration with an output directory is applied, and then appends one tab-separated line per
 * action to files in that directory: a new file is begun after the configured number of records
 * (outputRecordsPerFile) or seconds (outputRolloverInterval), whichever comes first; 0 means no
 * limit. No client side logging script is served.
 */
public class ActionCaptureServiceActionLogger implements ActionLogger
{
	private static final Logger log = LogManager.getLogger(ActionCaptureServiceActionLogger.class);

	private RuntimeACSConfiguration configuration;
	private Writer out;
	private int recordsInFile;
	private long fileOpenedAt;
	private int fileSequence;

	public ActionCaptureServiceActionLogger()
	{
	}

	/**
	 * The logger of the current tenant, created on first use.
	 */
	public static ActionCaptureServiceActionLogger getInstance()
	{
		return TenantSingletons.getTenantSingleton(ActionCaptureServiceActionLogger.class);
	}

	/**
	 * Applies a new configuration; null disables logging. The current file is closed, so the next
	 * action begins a file under the new settings.
	 */
	public synchronized void updateConfiguration(RuntimeACSConfiguration configuration)
	{
		closeFile();
		this.configuration = configuration;
	}

	public synchronized boolean isEnabled()
	{
		return configuration != null && configuration.getOutputDirectory() != null
				&& configuration.getOutputDirectory().length() > 0;
	}

	public boolean isClientLoggingScriptRequired()
	{
		return false;
	}

	/**
	 * Appends the record when enabled; does nothing otherwise. A write failure is logged and the
	 * record dropped, so the request that is logged does not fail.
	 */
	public synchronized void logAction(LogRecord logRecord)
	{
		if (!isEnabled() || logRecord == null)
			return;
		try
		{
			rollIfDue();
			out.write(formatRecord(logRecord));
			out.write('\n');
			out.flush();
			recordsInFile++;
		}
		catch (IOException ex)
		{
			log.error("Unable to write action record " + logRecord + ": " + ex.getMessage(), ex);
			closeFile();
		}
	}

	private void rollIfDue() throws IOException
	{
		int maxRecords = configuration.getOutputRecordsPerFile();
		int maxSeconds = configuration.getOutputRolloverInterval();
		long now = System.currentTimeMillis();
		if (out != null && ((maxRecords > 0 && recordsInFile >= maxRecords)
				|| (maxSeconds > 0 && now - fileOpenedAt >= maxSeconds * 1000L)))
		{
			closeFile();
		}
		if (out == null)
		{
			File dir = new File(configuration.getOutputDirectory());
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("Cannot create directory " + dir);
			String instance = configuration.getInstanceId() != null ? configuration.getInstanceId() : "opa";
			File file = new File(dir, "acs-" + instance.replaceAll("[^A-Za-z0-9._-]", "_") + "-"
					+ stamp("yyyyMMdd'T'HHmmssSSS", new Date(now)) + "-" + (++fileSequence) + ".log");
			out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
			recordsInFile = 0;
			fileOpenedAt = now;
		}
	}

	private static String stamp(String pattern, Date date)
	{
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/**
	 * Timestamp (UTC, ISO 8601), billing id, product family, then the record's fields; tabs and
	 * line breaks inside values become spaces and a missing value is empty.
	 */
	String formatRecord(LogRecord r)
	{
		Object[] fields = {
				stamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", r.getTimestamp()),
				configuration.getBillingId(), configuration.getProductFamily(),
				r.getProduct(), r.getVersion(), r.getSubject(), r.getVerb(), r.getDeploymentName(),
				r.getObjectValue(), r.getSessionId(), r.getUrl(), r.getReferrer(), r.getUserAgent(),
				r.getIpSender(), r.getIpSenderHost(), r.getIpForwardedFor() };
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < fields.length; i++)
		{
			if (i > 0)
				sb.append('\t');
			if (fields[i] != null)
				sb.append(fields[i].toString().replaceAll("[\t\r\n]", " "));
		}
		return sb.toString();
	}

	private void closeFile()
	{
		if (out != null)
		{
			try
			{
				out.close();
			}
			catch (IOException ex)
			{
				log.warn("Unable to close action log: " + ex.getMessage(), ex);
			}
			out = null;
		}
	}

	public JSONObject generateClientLoggingObject(String tid, String product, String resource, String deployment)
	{
		return null;
	}

	@Deprecated
	public JSONObject generateClientLoggingObject(String tid, String product)
	{
		return null;
	}

	public String generateACSEngagementURL()
	{
		return null;
	}

	public String generateACSLoggingURL()
	{
		return null;
	}

	public String generateClientLoggingScript(String tid, String product, String resource, String deployment)
	{
		return null;
	}

	@Deprecated
	public String generateClientLoggingScript(String tid, String product)
	{
		return null;
	}

	public synchronized void shutdown()
	{
		closeFile();
	}
}
