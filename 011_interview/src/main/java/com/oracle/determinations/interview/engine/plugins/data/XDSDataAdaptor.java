package com.oracle.determinations.interview.engine.plugins.data;

import com.oracle.determinations.engine.Session;
import com.oracle.determinations.engine.SessionUtils;
import com.oracle.determinations.engine.local.LocalRulebase;
import com.oracle.determinations.engine.local.LocalSession;
import com.oracle.determinations.interview.engine.InterviewRulebase;
import com.oracle.determinations.interview.engine.InterviewSession;
import com.oracle.determinations.interview.engine.SecurityToken;
import com.oracle.determinations.interview.engine.data.model.InterviewUserData;
import com.oracle.determinations.interview.engine.exceptions.DataAdaptorException;
import com.oracle.determinations.interview.engine.exceptions.InterviewEngineException;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionPlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewSessionRegisterArgs;
import com.oracle.determinations.interview.util.DataUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Data adaptor that reads and writes XDS files to the local file system, in one subdirectory per rulebase. The case ID
 * must be supplied by the caller.
 *
 */
public class XDSDataAdaptor implements DataAdaptorPlugin
{
	/**
	 * File extension of XDS file.
	 */
	public static final String EXT = ".xds";

	/**
	 * Local directory that XDS files are stored to (and loaded from)
	 */
	private File dir;

	/**
	 * Constructor. Storage directory is default directory of JVM.
	 */
	public XDSDataAdaptor()
	{
		this.dir = new File(System.getProperty("user.dir"));
	}

	/**
	 * Constructor. Uses the given data directory.
	 */
	public XDSDataAdaptor(String dataDir)
	{
		// With a null dataDir, dir stays null, and File(null, child) then resolves each path
		// against the working directory.
		if (dataDir != null)
		{
			// mkdir creates only the last path element and its result is ignored; a failed
			// creation is caught by the isDirectory check.
			this.dir = new File(dataDir);

			// Create directory if it does not already exist
			if (!(this.dir.exists()))
				this.dir.mkdir();

			// Must be directory
			if (!(this.dir.isDirectory()))
				throw new InterviewEngineException("The specified XDS path is not a directory: " + this.dir.getAbsolutePath());

			// Must be readable/writable
			if (!(this.dir.canRead()) || !(this.dir.canWrite()))
				throw new InterviewEngineException("Can not read and/or write to XDS directory: " + this.dir.getAbsolutePath());
		}
	}

	/**
	 * This implementation does not provide its own case IDs.
	 *
	 * @see DataAdaptorPlugin#dataAdaptorProvidesCaseID()
	 */
	@Override
	public boolean dataAdaptorProvidesCaseID()
	{
		return (false);
	}

	/**
	 * @see DataAdaptorPlugin#load(SecurityToken, String, InterviewRulebase)
	 */
	@Override
	public InterviewUserData load(SecurityToken token, String caseID, InterviewRulebase rulebase)
	{
		// Check the file; a case ID containing path elements yields a different file name and is rejected
		File f = new File(this.dir, rulebase.getIdentifier() + "/" + caseID + EXT);
		// Example: caseID "../x" gives the file name "x.xds", not "../x.xds", so the ID is
		// rejected before any file is read.
		if (!(f.getName().equals(caseID + EXT)))
			throw new DataAdaptorException("Case ID not valid: " + caseID);
		else if (!(f.exists()))
			throw new DataAdaptorException("Case ID not found: " + caseID);

		// Setup the loader
		Session ruleSession = new LocalSession((LocalRulebase) rulebase.getRulebase());

		// Load and return
		try
		{
			// Any import or conversion failure, including a malformed file, is rethrown as
			// DataAdaptorException naming the file.
			SessionUtils.importSession(ruleSession, f);
			return (DataUtils.toInteractiveUserData(ruleSession));
		}

		catch (Exception ex)
		{
			throw new DataAdaptorException("Error loading XDS file '" + f.getAbsolutePath() + "': " + ex.getMessage(), ex);
		}
	}

	/**
	 * @see DataAdaptorPlugin#listCases(SecurityToken, InterviewRulebase)
	 */
	@Override
	public String[] listCases(SecurityToken token, InterviewRulebase rulebase)
	{
		File caseDir = new File(dir, rulebase.getIdentifier());
		if (caseDir.exists())
		{
			String[] dirFiles = caseDir.list();
			ArrayList files = new ArrayList(dirFiles.length);
			for (int fIdx = 0; fIdx < dirFiles.length; fIdx++)
			{
				String f = dirFiles[fIdx];
				// Only names ending in .xds count as cases, with the extension stripped: "c1.xds"
				// lists as "c1"; other entries are skipped.
				if (f.endsWith(EXT))
					files.add(f.substring(0, f.length() - EXT.length()));
			}

			String[] xdsFiles = new String[files.size()];
			int i = 0;
			// The typed copy keeps the order of File.list, which is not sorted.
			while (i < files.size())
				xdsFiles[i] = (String) files.get(i++);

			return (xdsFiles);
		}

		// A rulebase with no subdirectory yet has no saved cases, so an empty array is returned
		// rather than null.
		return (new String[0]);
	}

	/**
	 * @see DataAdaptorPlugin#save(SecurityToken, String, InterviewSession)
	 */
	@Override
	public String save(SecurityToken token, String caseID, InterviewSession session)
	{
		// Case ID can not be null
		if (caseID == null || caseID.length() == 0)
			throw new DataAdaptorException("caseID must be specified");

		// Construct target file
		File f = new File(this.dir, session.getRulebase().getIdentifier());
		// Only the rulebase subdirectory is created here; the base directory must already exist.
		if (!(f.exists()) && !(f.mkdir()))
			throw new DataAdaptorException("Error saving XDS file '" + f.getAbsolutePath() + "'. Could not create directory '" + f.getAbsolutePath() + "'.");
		else
		{
			// Reject case IDs containing path elements
			f = new File(f, caseID + EXT);
			// Same name check as load, so save and load accept exactly the same case IDs.
			if (!(f.getName().equals(caseID + EXT)))
				throw new DataAdaptorException("Case ID not valid: " + caseID);
		}

		// Export
		Session sd = session.getRuleSession();
		try
		{
			SessionUtils.exportSession(sd, f);
		}

		catch (IOException ex)
		{
			throw new DataAdaptorException("Failed saving file for case ID " + caseID, ex);
		}

		// Returns the caller's ID unchanged, since this adaptor does not provide its own case IDs.
		return (caseID);
	}

	@Override
	public InterviewSessionPlugin getInstance(InterviewSessionRegisterArgs args)
	{
		// Args are ignored; the new instance stores files under this one's directory, or under
		// the working directory if that is unset.
		XDSDataAdaptor adaptor = new XDSDataAdaptor();
		if (this.dir != null)
			adaptor.dir = this.dir;
		return (adaptor);
	}
}
