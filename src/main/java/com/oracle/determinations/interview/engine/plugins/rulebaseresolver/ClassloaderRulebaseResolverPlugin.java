/*
 * Resolves rulebases stored as "<name>.zip" resources under a configured class-path directory.
 * getInstance builds the working instance from the engine configuration, and initialise must run
 * next, because it sets the URL and protocol that each listing call reads. Listing walks either a
 * filesystem directory or the enclosing .jar, .war or .zip archive, cuts each archive name down to
 * a rulebase name, and opens its stream through findRulebase. Identifiers are "name" or
 * "name:version"; lookups probe the class path by name and compare any requested version with the
 * one parsed from the identifier found.
 */
package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.InterviewEngine;
import com.oracle.determinations.interview.engine.RulebaseIdentifier;
import com.oracle.determinations.interview.engine.RulebaseInfo;
import com.oracle.determinations.interview.engine.RulebaseInfoStream;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.EngineConfigurationException;
import com.oracle.determinations.interview.engine.exceptions.RulebaseLoadingException;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.util.IOUtil;
import com.oracle.determinations.util.text.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implementation of {@link RulebaseResolverPlugin} which loads Rulebases using the
 * {@link ClassLoader#getResource(String)} method.
 */
public final class ClassloaderRulebaseResolverPlugin implements RulebaseResolverPlugin
{
	/**
	 * The resource path, relative to the class loader, that holds the archives; only the private
	 * constructor sets it.
	 */
	private		String  		rulebaseDirectory;
	/**
	 * Set by initialise; until it runs these are null, and getRulebaseInfos or getRulebases fail
	 * on protocol.equals.
	 */
	private     URL             rbDirURL;
	private     String          protocol;
	
	private static Logger logger = LogManager.getLogger(ClassloaderRulebaseResolverPlugin.class);

	private static final char ID_SEPARATOR = ':';
	
	/**
	 * Returned as the version when an identifier has no separator, and treated by the lookups as
	 * "any version".
	 */
	private static final String NO_VERSION = "";
	
	public ClassloaderRulebaseResolverPlugin() {}

	/**
	 * Create a new instance based on {@link InterviewEngine} configuration data.
	 */
	private ClassloaderRulebaseResolverPlugin(InterviewEngine iEngine)
	{
		EngineConfiguration config = iEngine.getConfig();
		
		// Only a null or empty value is rejected here; whether the directory resolves is first
		// tested in initialise.
		if(config.getRulebaseDirectory() == null || config.getRulebaseDirectory().length() == 0)
		{
			throw new EngineConfigurationException(
					"Missing or invalid rulebase directory path specified."
					);
		}
		else
		{
			// Do not check whether the directory or any of the .zip files exist.
			// Do not generate RulebaseInfo objects from this, to avoid a lengthy (and useless) load
			this.rulebaseDirectory = config.getRulebaseDirectory();
		}
	}
	
	@Override
	public void initialise() 
	{
		// The directory is resolved through the class loader that loaded this class, so it must be
		// visible on that class path.
		this.rbDirURL = this.getClass().getClassLoader().getResource(this.rulebaseDirectory);
		if(this.rbDirURL == null)
		{
			throw new EngineConfigurationException(
					"Invalid rulebase directory '" + this.rulebaseDirectory + "'."
					);
		}
		this.protocol = rbDirURL.getProtocol();
		// Only plain directories and "zip" archive URLs are accepted; a "jar:" URL, for instance,
		// is rejected here.
		if (!this.protocol.equals("file") && !this.protocol.equals("zip"))
		{
			throw new EngineConfigurationException(
					"Unknown URL protocol " + this.protocol
					);
		}
	}
	
	@Override
	public RulebaseInfo[] getRulebaseInfos() throws RulebaseLoadingException
	{
		RulebaseInfoStream[] rulebases;
		if (protocol.equals("file"))
		{
			rulebases = introspectFilePath(rbDirURL);
		}
		else
		{
			rulebases = introspectZip(rbDirURL);
		}
		
		// introspectZip returns null when the path names no archive or the archive can't be read,
		// and that case is reported as an empty array; introspectFilePath throws instead.
		if(rulebases == null)
		{
			return new RulebaseInfo[0];
		}
		RulebaseInfo[] infos = new RulebaseInfo[rulebases.length];
		for (int i = 0; i < rulebases.length; i++)
		{
			infos[i] = rulebases[i].getInfo();
			// Each stream opened by findRulebase is closed once its info is taken, since callers
			// get only metadata here.
			IOUtil.closeSafe(rulebases[i].getStream());
		}
		return infos;
	}

	@Override
	public RulebaseInfoStream[] getRulebases() throws RulebaseLoadingException {
		RulebaseInfoStream[] rulebases;
		if (protocol.equals("file"))
		{
			rulebases = introspectFilePath(rbDirURL);
		}
		else
		{
			rulebases = introspectZip(rbDirURL);
		}
		if(null == rulebases)
		{
			return null;
		}
		else
		{
			RulebaseInfoStream[] returnValue = new RulebaseInfoStream[rulebases.length];
			// The copy is shallow: the streams inside stay open, and the caller must close them.
			System.arraycopy(rulebases, 0, returnValue, 0, rulebases.length);
			return returnValue;
		}
		
	}

	@Override
	public RulebaseInfoStream findRulebase(RulebaseIdentifier identifier) 
	{
		// For "Benefits:2" this gives name "Benefits" and version "2"; for "Benefits" the version
		// is empty.
		String name = ClassloaderRulebaseResolverPlugin.nameFromIdentifier(identifier.id);
		String version = ClassloaderRulebaseResolverPlugin.versionFromIdentifier(identifier.id);
		// The identifier found carries the bare name only, or is null when no
		// "<directory>/<name>.zip" resource exists.
		identifier = this.findRulebaseIdentifierByName(name);
		if(identifier == null)
		{
			return null;
		}
		// An empty requested version matches whatever was found; any other version must equal the
		// version parsed from the found identifier.
		if(ClassloaderRulebaseResolverPlugin.NO_VERSION.equals(version) || version.equals(versionFromIdentifier(identifier.id)))
		{
			// The resource is opened again here, and the caller owns the returned stream.
			InputStream stream = this.getClass().getClassLoader().getResourceAsStream(this.rulebaseDirectory + "/" + name + ".zip");
			RulebaseInfoStream info = new RulebaseInfoStream(RulebaseInfo.createWithDefaultMetadata(identifier, name, (byte) 114), stream);
			return info;
		}
		return null;
	}


	@Override
	public void destroy() 
	{
		
		
	}


	@Override
	public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args) 
	{
		return new ClassloaderRulebaseResolverPlugin(args.getEngine());
	}

	/**
	 * Create a list of RulebaseInfoStream from the .zip files included in the specified URL.
	 * @param directoryURL the URL to introspect.
	 * @return A list of RulebaseInfoStream for each .zip file in the URL.
	 */
	private RulebaseInfoStream[] introspectZip(URL directoryURL)
	{
		RulebaseInfoStream[] result;
		String path = directoryURL.getPath(); 
		boolean foundZip = false;
		// Cuts the path just after the first ".jar", else ".war", else ".zip", so
		// "/srv/app.war!/WEB-INF/classes/rulebases" becomes "/srv/app.war", the archive to open.
		if (StringUtils.contains(path, ".jar"))
		{
			path = path.substring(0, path.indexOf(".jar") + 4);
			foundZip = true;
		}
		else if (StringUtils.contains(path, ".war"))
		{
			path = path.substring(0, path.indexOf(".war") + 4);
			foundZip = true;
		}
		else if (StringUtils.contains(path, ".zip"))
		{
			path = path.substring(0, path.indexOf(".zip") + 4);
			foundZip = true;
		}
		if(!foundZip)
		{
			logger.warn("Could not load rulebases loading resource with zip protocol from URL '" + directoryURL + "'." +
					" Expected a .zip, .jar, or .war file in the URL. All rulebases must be loaded manually");
			return null;
		}
		
		ZipFile zip = null;
		try
		{
			List<RulebaseInfoStream> rulebases = new ArrayList<RulebaseInfoStream>();
			zip = new ZipFile(new File(path));
			Enumeration<? extends ZipEntry> e = zip.entries();
			while(e.hasMoreElements())
			{
				ZipEntry entry = e.nextElement();
				String name = entry.getName();
				// Any entry whose name contains the directory text is considered, wherever that
				// text occurs.
				if (StringUtils.contains(name, rulebaseDirectory))
				{
					try
					{
						// Start falls just past the last directory occurrence and its slash: with
						// directory "rulebases", the entry
						// "WEB-INF/classes/rulebases/Benefits.zip" gives rbName "Benefits" once
						// ".zip" is cut.
						int start = entry.getName().lastIndexOf(rulebaseDirectory) + rulebaseDirectory.length() + 1;
						if (name.endsWith(".zip"))
						{
							int end =  name.length() - ".zip".length();
							String rbName = name.substring(start, end);
							// If the name doesn't resolve on the class path, findRulebase receives
							// null and throws; the catch below logs that and skips the entry.
							RulebaseIdentifier rbIdentifier = findRulebaseIdentifierByName(rbName);
							RulebaseInfoStream rulebaseInfoStream = findRulebase(rbIdentifier);
							if(rulebaseInfoStream != null)
							{
								rulebases.add(rulebaseInfoStream);
							}
						}
					}
					catch (Exception ex)
					{
						logger.warn("Failed to set add rulebase component to change set: " + name, ex);
					}
				}
			}

			// These streams come from the class loader rather than from this ZipFile, so closing
			// the archive in finally doesn't close them.
			return rulebases.toArray(new RulebaseInfoStream[rulebases.size()]);
		}
		catch (Exception e)
		{
			// Any failure opening or reading the archive is logged and ends in the null return
			// below.
			logger.warn("Error trying to load rulebases from Resource URL '" + directoryURL + "' which had a Zip protocol", e);
		}
		finally
		{
			if(zip != null)
			{
				try
				{
					zip.close();
				}
				catch(Exception e)
				{
					logger.error("Error closing zip stream", e);
				}
			}
		}
		result = null;
		return(result);
	}

	/**
	 * Create a list of RulebaseInfoStream from the .zip files included in the URL corresponding to a directory path.
	 * @param directoryURL the URL to introspect.
	 * @return A list of RulebaseInfoStream for each .zip file in the URL.
	 */
	private RulebaseInfoStream[] introspectFilePath(URL directoryURL)
	{
		File 				directoryFile;
		List<RulebaseInfoStream> 		rulebases = new ArrayList<RulebaseInfoStream>();
		final String 		RULEBASE_DIRECTORY = this.rulebaseDirectory;

		directoryFile = null;

		try
		{
			// File(URI) decodes escapes such as %20; when that fails or yields no directory, the
			// raw URL path is tried next.
			directoryFile = new File(directoryURL.toURI());
		} catch (URISyntaxException ex)
		{
			logger.warn(ex.getMessage(), ex);
		}

		if (directoryFile == null || !directoryFile.exists() || !directoryFile.isDirectory())
		{
			directoryFile = new File(directoryURL.getPath());
		}

		if (!directoryFile.exists())
		{
			throw new EngineConfigurationException(
					"specified rulebase directory does not exist: " + directoryFile.getAbsolutePath()
					);
		}

		if (!directoryFile.isDirectory())
		{
			throw new EngineConfigurationException(
					"Attempting to load rulebases from a path which is not a directory: " + directoryFile.getAbsolutePath()
					);
		}

		// Retrieve all of the .zip files included in the directory

		File[] directoryFiles = directoryFile.listFiles(RulebaseComponentFileExtensionFilter.INSTANCE);
		for (int currFileIdx = 0; currFileIdx < directoryFiles.length; currFileIdx++)
		{
			File 				currFile;
			currFile = directoryFiles[currFileIdx];
			String 				filePathFixed;

			// Backslashes become slashes so that Windows paths can match "<directory>/" below.
			filePathFixed = currFile.getAbsolutePath().replace('\\', '/');
			if (StringUtils.contains(filePathFixed, RULEBASE_DIRECTORY))	// Only include files which are included in the directory.
			{
				// The path is cut from the last occurrence of the directory. Removing
				// "directory/" and the four-character ".zip" gives the name, so
				// "/opt/app/rulebases/Benefits.zip" yields "Benefits".
				String rulebaseStreamPath = filePathFixed.substring(filePathFixed.lastIndexOf(RULEBASE_DIRECTORY + "/"));
				try
				{
					String rbName = rulebaseStreamPath.substring(RULEBASE_DIRECTORY.length() + 1, rulebaseStreamPath.length() - ".zip".length());
					// This resolves names as the archive branch does: an unresolved name makes
					// findRulebase throw, and the catch logs it and moves on.
					RulebaseIdentifier rbIdentifier = findRulebaseIdentifierByName(rbName);
					RulebaseInfoStream rulebaseInfoStream = findRulebase(rbIdentifier);
					if(rulebaseInfoStream != null)
					{
						rulebases.add(rulebaseInfoStream);
					}
				}
				catch (Exception ex)
				{
					logger.warn("failed to set add rulebase component to change set: " + currFile, ex);
				}
			}
		}

		return rulebases.toArray(new RulebaseInfoStream[rulebases.size()]);
	}

	@Override
	public RulebaseIdentifier getIdentifier(String rulebase)
	{
		String name = ClassloaderRulebaseResolverPlugin.nameFromIdentifier(rulebase);
		String version = ClassloaderRulebaseResolverPlugin.versionFromIdentifier(rulebase);
		// With no version, the name is checked on the class path and null comes back if it is
		// absent; with a version, "Benefits:3" is wrapped unchanged and not checked.
		if(ClassloaderRulebaseResolverPlugin.NO_VERSION.equals(version))
		{
			return findRulebaseIdentifierByName(name);
		}
		return(new RulebaseIdentifier(rulebase));
	}

	@Override
	public RulebaseInfo getRulebaseInfo(String rulebase)
	{
		// The full string, version suffix included, is passed as the name, and the identifier is
		// null when an unversioned name isn't found.
		return RulebaseInfo.createWithDefaultMetadata(getIdentifier(rulebase), rulebase, (byte) 114);
	}

	/**
	 * Applies the same name and version matching as findRulebase without returning a stream; a
	 * null identifier is reported absent.
	 */
	public boolean hasRulebase(RulebaseIdentifier identifier)
	{
		if(identifier == null)
		{
			return false;
		}
		String id = identifier.id;
		String name = ClassloaderRulebaseResolverPlugin.nameFromIdentifier(id);
		String version = ClassloaderRulebaseResolverPlugin.versionFromIdentifier(id);
		RulebaseIdentifier newId = findRulebaseIdentifierByName(name);
		if(newId == null)
		{
			return false;
		}
		return(ClassloaderRulebaseResolverPlugin.NO_VERSION.equals(version) || version.equals(ClassloaderRulebaseResolverPlugin.versionFromIdentifier(newId.id)));
	}

	public boolean isDeployedRulebase(RulebaseIdentifier identifier)
	{
		return(this.hasRulebase(identifier));
	}

	public RulebaseIdentifier findRulebaseIdentifierByName(String name)
	{
		InputStream stream = null;
		try
		{
			// Presence is detected by opening the resource; the stream only serves as a probe, and
			// close errors are ignored.
			stream = this.getClass().getClassLoader().getResourceAsStream(this.rulebaseDirectory + "/" + name + ".zip");
			return(stream != null ? new RulebaseIdentifier(name) : null);
		}
		finally
		{
			try
			{
				if(stream != null)
				{
					stream.close();
				}
			}
			catch(IOException ioEx){}
		}
	}
	
	//----Unsupported operations----	

	@SuppressWarnings("deprecation")
	@Deprecated
	public void initialise(RulebaseService rulebaseService)
	{
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("deprecation")
	@Deprecated
	public RulebaseInfoStream findRulebase(String identifier)
	{
		throw new UnsupportedOperationException();
	}

	private static String nameFromIdentifier(String identifier)
	{
		// Only the first separator counts, and it must not be at position 0: "A:1:2" gives name
		// "A" and version "1:2", while ":2" stays whole as the name.
		int index = identifier.indexOf(ClassloaderRulebaseResolverPlugin.ID_SEPARATOR);
		return(index > 0? identifier.substring(0, index) : identifier);
	}

	private static String versionFromIdentifier(String identifier)
	{
		int index = identifier.indexOf(ClassloaderRulebaseResolverPlugin.ID_SEPARATOR);
		if(index > 0)
		{
			String versionPart = identifier.substring(index + 1);
			return(versionPart);
		}
		return(ClassloaderRulebaseResolverPlugin.NO_VERSION);
	}
}
