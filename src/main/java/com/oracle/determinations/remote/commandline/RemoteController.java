/*
 * Handles one text request at a time and answers with XML. The request is a chain of name=value
 * pairs joined by '&', and its command value picks one of five handlers, each of which writes its
 * result to the given XMLStreamWriter. A loaded rulebase, its optional external entity handler and
 * a session id are kept between requests, so load-rulebase (or setRulebase) must run before
 * assess. IOException and RulebaseLoadException raised while handling a request are turned into an
 * error element instead of reaching the caller.
 */
package com.oracle.determinations.remote.commandline;

import com.oracle.determinations.connector.core.excel.ExcelConnectorMapping;
import com.oracle.determinations.connector.core.excel.ExcelData;
import com.oracle.determinations.connector.core.excel.ExcelExternalEntityHandler;
import com.oracle.determinations.engine.ExternalEntityHandler;
import com.oracle.determinations.engine.FilesContainer;
import com.oracle.determinations.engine.FilesContainerWithZip;
import com.oracle.determinations.engine.FilesContainerZipWriter;
import com.oracle.determinations.engine.Rulebase;
import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.Version;
import com.oracle.determinations.engine.eval.ExpressionDateTimeConstant;
import com.oracle.determinations.engine.exceptions.RulebaseLoadException;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.docgen.FormField;
import com.oracle.determinations.interview.engine.docgen.FormFieldExtractor;
import com.oracle.determinations.remote.RuleEngineUpdater;
import com.oracle.determinations.remote.SessionDataUuidException;
import com.oracle.determinations.remote.SessionEngineXmlManager;
import com.oracle.determinations.remote.SessionSentenceText;
import com.oracle.determinations.upgrade.RulebaseUpgrader;
import com.oracle.determinations.util.text.DateTimeFormatter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Parses command requests and writes their results as XML
 * 
 */
public final class RemoteController {

	private static final String COMMAND_PARAM = "command";
	private static final String DATA_PARAM = "data";
	private static final String PATH_PARAM = "path";
	private static final String DATETIME_PARAM = "datetime";
	private static final String TIMEZONE_PARAM = "timezone";
	private static final String PDFPATH_PARAM = "pdf-path";
	private static final String RESULTPATH_PARAM = "result-path";

	private static final String GET_VERSION_COMMAND = "get-version";
	private static final String ASSESS_COMMAND = "assess";
	private static final String LOAD_RULEBASE_COMMAND = "load-rulebase";
	private static final String VALIDATE_DATE_TIME_COMMAND = "validate-datetime";
	private static final String EXTRACT_FORM_FIELDS_COMMAND = "extract-form-fields";

	private static final String PARAM_SEPARATOR = "&";
	private static final String PARAM_ASSIGN = "=";

	/**
	 * Set to a new random id on each successful load and passed to every assess session;
	 * setRulebase leaves it unchanged.
	 */
	private String m_UUID = null;
	private Rulebase m_Rulebase = null;
	
	/**
	 * Stays null unless the loaded model zip holds both the mapping file and the test spreadsheet;
	 * Session then receives null.
	 */
	private ExternalEntityHandler m_ExternalEntityHandler = null;

    /**
     * Codes written as the code attribute by extractFormFields: zero for success, negatives for
     * each way it can fail.
     */
    private static final int SUCCESS = 0;
    private static final int INVALID_ARGUMENTS = -1;
    private static final int MISSING_PDF = -2;
    private static final int FATAL_ERROR = -3;
    private static final int CAN_NOT_WRITE_ERROR = -4;
    private static final int UNEXPECTED_ERROR = -5;

	/**
	 * Only these commands have every '&'-separated pair parsed on its own. For any other command,
	 * everything after the first '&' becomes one value, so assess data may itself contain '&'.
	 */
	private static final String[] MULTI_PARAMETERED_COMMANDS = { 
			VALIDATE_DATE_TIME_COMMAND,
			EXTRACT_FORM_FIELDS_COMMAND 
	};
	
	/**
	 * XMLStreamException thrown by a handler still reaches the caller. If writing the error
	 * element fails, that failure is dropped, so the response may be empty.
	 */
	public void parseAndExecute(String requestString, XMLStreamWriter responseWriter) throws XMLStreamException {
		try {
			Map<String, String> paramMap = parseRequestString(requestString);
			String command = paramMap.get(COMMAND_PARAM);
			if (command == null) {
				throw new IOException("Request does not contain a command parameter");
			} else if (GET_VERSION_COMMAND.equals(command)) {
				getVersion(responseWriter);
			} else if (ASSESS_COMMAND.equals(command)) {
				if (!paramMap.containsKey(DATA_PARAM)) {
					throw new IOException("Assess request contains no data");
				}
				assess(paramMap.get(DATA_PARAM), responseWriter);
			} else if (LOAD_RULEBASE_COMMAND.equals(command)) {
				if (!paramMap.containsKey(PATH_PARAM)) {
					throw new IOException("Load rulebase request contains no path");
				}
				loadRulebase(paramMap.get(PATH_PARAM), responseWriter);
			} else if (VALIDATE_DATE_TIME_COMMAND.equals(command)) {
				String dateTimeStr = paramMap.get(DATETIME_PARAM);
				String timeZoneId = paramMap.get(TIMEZONE_PARAM);
				if (dateTimeStr == null || timeZoneId == null) {
					throw new IOException("Validate date time request requires both a date and a timezone");
				}
				validateDateTime(dateTimeStr, timeZoneId, responseWriter);
			} else if (EXTRACT_FORM_FIELDS_COMMAND.equals(command)) {
				String pdfPath = paramMap.get(PDFPATH_PARAM);
				String resultPath = paramMap.get(RESULTPATH_PARAM);
				// Missing paths are not rejected here; extractFormFields reports them as
				// INVALID_ARGUMENTS in its result code.
				extractFormFields(pdfPath, resultPath, responseWriter);
			} else {
				throw new IOException("Unrecognised command " + command);
			}
		} catch (IOException | RulebaseLoadException ex) {
			try {
				writeError(ex.getMessage(), responseWriter);
			} catch (XMLStreamException e) {
			}
		}
	}

	/**
	 * Builds a fresh Session from the loaded rulebase for each request, so only the rulebase,
	 * handler and id carry over between assess calls. Any Throwable is rewrapped as IOException
	 * with its class, message and stack trace, so parseAndExecute reports it as an error element.
	 */
	protected void assess(String requestXML, XMLStreamWriter xw) throws IOException, XMLStreamException {
		if (m_Rulebase == null) {
			throw new IOException("A rulebase must be loaded before you can make an assess request");
		}
		Reader reader = new StringReader(requestXML);
		try {
			Session session = new Session(m_Rulebase, m_Rulebase.getDefaultLocale(), m_ExternalEntityHandler);
			SessionEngineXmlManager mgr = new SessionEngineXmlManager(session, SessionSentenceText.EXCLUDE);
			mgr.setSessionUuid(m_UUID);
			mgr.applySessionUpdateXml(reader, new RuleEngineUpdater(session));
			xw.writeStartElement("assess-response");
			mgr.writeSessionUpdateXml(xw);
			xw.writeEndElement();
		} catch (SessionDataUuidException ex) {
			// A session id failure passes on its message alone, without the class name and stack
			// trace that other failures get.
			throw new IOException(ex.getMessage());
		} catch (Throwable ex) {
			throw new IOException("Error: " + ex.getClass().getName() + " occurred. Message: " + ex.getMessage() + " "
					+ Arrays.toString(ex.getStackTrace()));
		}
	}

	/**
	 * Writes one result element and never throws from parsing. Any exception while parsing sets
	 * notInTimeZone and leaves outOfRange false. The range test uses before/after, so the earliest
	 * and latest allowed values count as in range.
	 */
	private void validateDateTime(String dateTimeStr, String timeZoneId, XMLStreamWriter xw) throws XMLStreamException {

		boolean notInTimeZone = false;
		boolean outOfRange = false;

		try {
			// TimeZone.getTimeZone returns GMT for an unknown id rather than failing, so a bad
			// zone id does not by itself set notInTimeZone.
			TimeZone tz = TimeZone.getTimeZone(timeZoneId);
			Date d = DateTimeFormatter.parseDefault(tz, dateTimeStr);
			outOfRange = d.before(ExpressionDateTimeConstant.EARLIEST_VALUE)
					|| d.after(ExpressionDateTimeConstant.LATEST_VALUE);
		} catch (Exception ex) {
			notInTimeZone = true;
		}

		xw.writeStartElement("result");
		xw.writeAttribute("val", dateTimeStr);
		xw.writeAttribute("notInTimeZone", notInTimeZone ? "true" : "false");
		xw.writeAttribute("outOfRange", outOfRange ? "true" : "false");
		xw.writeEndElement();
	}

	/**
	 * Example: "command=assess&data=<x a='1'/>&more" splits into three pieces. The first sets
	 * command=assess, which is not multi-parameter, so "data=<x a='1'/>&more" is added whole and
	 * the method returns. For validate-datetime each pair is added in turn, and a repeated name
	 * keeps its last value. An empty request yields one empty piece, which addParam rejects.
	 */
	private Map<String, String> parseRequestString(String requestString) throws IOException, XMLStreamException {
		String[] params = requestString.split(PARAM_SEPARATOR);
		Map<String, String> paramMap = new HashMap<>(params.length);
		for (int i = 0; i < params.length; i++) {
			final String param = params[i];
			final String paramName = addParam(paramMap, param);
			if (COMMAND_PARAM.equals(paramName)) {
				boolean multiParam = false;
				String paramValue = paramMap.get(paramName);
				for (int j = 0; j < MULTI_PARAMETERED_COMMANDS.length; j++) {
					if (MULTI_PARAMETERED_COMMANDS[j].equals(paramValue)) {
						multiParam = true;
						break;
					}
				}
				// single-parameter commands take the whole rest of the request as one value
				if (!multiParam && params.length > 1) {
					// The remainder is cut at the first '&' of the whole request and must itself
					// start with a name and '='.
					addParam(paramMap, requestString.substring(requestString.indexOf(PARAM_SEPARATOR) + 1));
					return paramMap;
				}
			}
		}
		return paramMap;
	}

	/**
	 * Splits at the first '=' only, so "data=a=b" gives name "data" and value "a=b", and "x="
	 * gives an empty value. A missing '=' or an empty name (idx 0 or -1) throws IOException.
	 */
	private String addParam(Map<String, String> paramMap, String param) throws IOException {
		int idx = param.indexOf(PARAM_ASSIGN);
		if (idx < 1) {
			throw new IOException("Invalid param: " + param);
		}
		String paramName = param.substring(0, idx);
		String paramValue = param.substring(idx + 1, param.length());
		paramMap.put(paramName, paramValue);
		return paramName;
	}

	private void getVersion(XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("session-data");
		xw.writeAttribute("version", Version.VERSION_ID);
		xw.writeEndElement();
	}

	/**
	 * Clears the rulebase and handler first, so after a failed load assess is refused until a
	 * later load succeeds. On success the model is upgraded, rebuilt as an interview rulebase and
	 * given a fresh session id, which is written as the id attribute.
	 */
	private void loadRulebase(String rbFilePath, XMLStreamWriter xw) throws IOException, XMLStreamException {
		
		m_Rulebase = null;
		m_ExternalEntityHandler = null;
		
		try {
			File rulebaseFile = new File(rbFilePath);
			if (!rulebaseFile.isAbsolute()) {
				rulebaseFile = rulebaseFile.getAbsoluteFile();
			}
			if (!rulebaseFile.exists()) {
				throw new RulebaseLoadException("Policy model file '" + rulebaseFile.getAbsolutePath() + "' does not exist.");
			}
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(rulebaseFile);

				FilesContainer rbdata = new FilesContainerWithZip(fis);
				// Removes every ".zip" in the file name: "model.zip" gives "model", and
				// "a.zip.zip" gives "a".
				String rbName = rulebaseFile.getName().replace(".zip", "");
				
				// upgrade the policy model
				rbdata = RulebaseUpgrader.upgradeRulebase(rbdata);
				
				// convert to rulebase
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				// The upgraded container is zipped back into memory because InterviewRulebase is
				// built from a stream.
				FilesContainerZipWriter.zipFilesContainerToStream(rbdata, bos);
				InterviewRulebase iRulebase = new InterviewRulebase(rbName, rbName, new ByteArrayInputStream(bos.toByteArray()));
				m_Rulebase = iRulebase.getRulebase();
				
				// load external entity handler if uploaded zip provides it
				if (rbdata.hasFile("rulebase-mapping.xml") && rbdata.hasFile("interview-theme/resources/TestConnectorData.xlsx")) {
					try (InputStream is = rbdata.getFileStream("rulebase-mapping.xml");) {
						ExcelConnectorMapping mapping = ExcelConnectorMapping.load(is);
						if (mapping != null) {
							m_ExternalEntityHandler = new ExcelExternalEntityHandler(mapping, new ExcelData(rbdata.getFileStream("interview-theme/resources/TestConnectorData.xlsx"), iRulebase, mapping));
						}
					}
				}

			} catch (Exception ex) {
				// Clears any state set before the failure. The wrapper is caught in
				// parseAndExecute and written as an error element.
				m_Rulebase = null;
				m_ExternalEntityHandler = null;
				throw new RulebaseLoadException("Can not load policy model '" + rbFilePath + "': " + ex.getMessage(), ex);
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (Exception ignore) {
				}
			}
			// Reached only after a load succeeds, so a failed load keeps the previous id.
			m_UUID = UUID.randomUUID().toString();
			xw.writeStartElement("session-data");
			xw.writeAttribute("id", m_UUID);
			xw.writeEndElement();
			
		} catch (IllegalArgumentException ex) {
			// Answers an IllegalArgumentException raised outside the inner catch with a fixed
			// message in place of the exception text.
			writeError("(The system cannot find the path specified)", xw);
		}
	}

    /**
     * The finally block writes the result element on every path. Examples: an empty pdf-path gives
     * -1, a missing or directory pdf gives -2, a failed extraction gives -3, and -4 if the error
     * text then cannot be saved to resultPath.
     */
    private void extractFormFields(String pdfPath, String resultPath, XMLStreamWriter xw) 
    		throws IOException, XMLStreamException
    {
        FormFieldExtractor extractor = null;
        int returnCode = SUCCESS;
        try {
            if ((pdfPath == null) || (pdfPath.length() == 0) || (resultPath == null) || (resultPath.length() == 0)) {
            	returnCode = INVALID_ARGUMENTS;
            } else {
	            if (fileExists(pdfPath)) {
		            try {
		                extractor = new FormFieldExtractor(Paths.get(pdfPath).toFile());
		                HashMap<String, FormField> fields = extractor.extract();
		                extractor.save(fields, resultPath);
		                extractor.close();
		            } catch (Exception ex) {
		            	returnCode = FATAL_ERROR;
		                if (extractor != null) {
		                    try {
		                        extractor.writeError(ex.getMessage(), resultPath);
		                    } catch (Exception ignore) {
		                    	returnCode = CAN_NOT_WRITE_ERROR;
		                    }
		                    extractor.close();
		                }
		            }
	            } else {
	            	returnCode = MISSING_PDF;
	            }
            }
        } catch (Exception ex) {
        	returnCode = UNEXPECTED_ERROR;
            if (extractor != null) {
                try {
                    extractor.writeError(ex.getMessage(), resultPath);
                } catch (Exception ignore) {
                	returnCode = CAN_NOT_WRITE_ERROR;
                }
            }
        } finally {
			xw.writeStartElement("result");
			xw.writeAttribute("code", "" + returnCode);
			xw.writeEndElement();
        }
    }

    /**
     * False for null, empty, nonexistent paths and directories.
     */
    private static boolean fileExists(String path) {
        if (path != null && path.length() > 0) {
            File file = new File(path);
            return file.exists() && !file.isDirectory();
        }
        return false;
    }

    /*
     * Sets the rulebase directly without loading a file
     */
	public void setRulebase(Rulebase rulebase) {
		// Leaves m_UUID and m_ExternalEntityHandler as the last load left them.
		m_Rulebase = rulebase;
	}

	/**
	 * Emits a single error element carrying the message as an attribute.
	 */
	private void writeError(String message, XMLStreamWriter xw) throws XMLStreamException {
		xw.writeStartElement("error");
		xw.writeAttribute("message", message);
		xw.writeEndElement();
	}
}
