/*
 * Writes each case's session data to its own XML file named from the case's data row key. output
 * builds the file path, and exportCase creates the parent directory if needed, then streams the
 * session through a StAX writer in UTF-8. Cases without a data row are skipped and not counted.
 * bindInferredEntities, finalise and close hold no work beyond a debug log.
 */
package com.oracle.determinations.batch.output;

import com.oracle.determinations.batch.Case;
import com.oracle.determinations.batch.CaseOutput;
import com.oracle.determinations.batch.dataset.DataRow;
import com.oracle.determinations.batch.exceptions.OutputException;
import com.oracle.determinations.util.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the session data of each case to its own XML file in the output path.
 */
public class SessionDataOutput implements CaseOutput
{
	private static final Logger LOGGER = LogManager.getLogger(SessionDataOutput.class);

	private static final String FILE_NAME_PREFIX = "case";
	private static final String FILE_NAME_EXT = ".xml";
	
	private static final String CHARSET_UTF_8 = "UTF-8";
	
	private String outputPath;
	
	private int caseCount;
	
	public SessionDataOutput(String outputPath)
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Initialising session data output: outputPath=" + outputPath);
		}
		
		this.outputPath = outputPath;
	}

	/**
	 * Joins outputPath with "case" + row key + ".xml" and returns the absolute path; for example,
	 * a row key of 42 gives outputPath/case42.xml.
	 */
	private String getOutputFileName(DataRow dataRow)
	{
		File file = new File(outputPath, FILE_NAME_PREFIX + dataRow.buildRowKey() + FILE_NAME_EXT);
		
		return file.getAbsolutePath();
	}
	
	private static final void exportCase(Case theCase, String fileName) throws IOException, XMLStreamException
	{
		File outFile = new File(fileName);
		
		File outDir = new File(outFile.getParent());
		if (!outDir.exists())
		{
			// mkdir creates only the last directory level, so a missing ancestor directory makes
			// this fail with an IOException.
			boolean created = outDir.mkdir();
			if (!created)
			{
				throw new IOException("Could not create output directory " + outDir);
			}
		}
		
		OutputStream out = null;
		try
		{
			out = new FileOutputStream(outFile);
			
			XMLOutputFactory factory = XMLOutputFactory.newInstance();
			XMLStreamWriter writer = factory.createXMLStreamWriter(out, CHARSET_UTF_8);

			theCase.getSession().exportSessionData(writer, false);
		}
		finally
		{
			// Runs even when opening the stream or exporting throws, so the file handle is not
			// left open.
			IOUtil.closeSafe(out);
		}
	}
	
	@Override
	public void output(Case theCase)
	{
		DataRow dataRow = theCase.getRow();
		if (dataRow != null)
		{
			String fileName = getOutputFileName(dataRow);
			
			if (LOGGER.isDebugEnabled())
			{
				LOGGER.debug("Creating session data output: rowKey=" + dataRow.buildRowKey() + ", fileName=" + fileName);
			}

			try
			{
				exportCase(theCase, fileName);
				
				// Counted only after the export returns without error, so getCaseCount reports
				// files written rather than cases attempted.
				caseCount++;
			}
			catch (IOException  io)
			{
				throw new OutputException("I/O error occurred when saving to file '" + fileName + "'", io);
			}
			catch (XMLStreamException  xs)
			{
				throw new OutputException("XML stream error occurred when saving to file '" + fileName + "'", xs);
			}
		}
	}

	@Override
	public void bindInferredEntities(Case c)
	{
		
	}
	
	@Override
	public void finalise()
	{
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug("Session data output closed");
		}
		
	}

	@Override
	public void close()
	{
	}

	@Override
	public int getCaseCount()
	{
		return caseCount;
	}
	
}
