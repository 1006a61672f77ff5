package com.oracle.determinations.interview.engine.plugins.rulebaseresolver;

import com.oracle.determinations.interview.engine.EngineConfiguration;
import com.oracle.determinations.interview.engine.RulebaseChangeSet;
import com.oracle.determinations.interview.engine.RulebaseService;
import com.oracle.determinations.interview.engine.exceptions.EngineConfigurationException;
import com.oracle.determinations.interview.engine.local.LocalInterviewEngine;
import com.oracle.determinations.interview.engine.plugins.InterviewEnginePlugin;
import com.oracle.determinations.interview.engine.plugins.InterviewEngineRegisterArgs;
import com.oracle.determinations.util.StringUtils;
import com.oracle.determinations.util.MobileCompatibility;

import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

/**
 * The default implementation of {@link RulebaseResolverPlugin rulebase resolver}, reads
 * rulebases and modules from the classloader.
 * 
 * The implementation loads rulebases from the following pattern:
 * 
 * <rulebase directory>/<rulebase identifier>.zip
 * 
 * and modules from <rulebase directory>/<module identifier>.rmod,
 * where the rulebase directory is a path relative to the root of the classloader.
 * 
 */
public final class ClassloaderRulebaseResolverPlugin implements RulebaseResolverPlugin {
	private LocalInterviewEngine engine;
	private String rulebaseDirectory;
	private static Logger logger = Logger.getLogger(ClassloaderRulebaseResolverPlugin.class);
	
	/**
	 * The plugin framework creates an instance through this constructor; getInstance then builds
	 * the working instance bound to the engine.
	 */
	public ClassloaderRulebaseResolverPlugin() {
		// required null constructor for plugins to be able to instantiate
		// the class
	}
	
	/**
	 * The engine configuration must name a non-empty rulebase directory, or an
	 * EngineConfigurationException is thrown.
	 */
	private ClassloaderRulebaseResolverPlugin(LocalInterviewEngine iEngine) {
		engine = iEngine;
		EngineConfiguration config = engine.getConfig();
		if (config.getRulebaseDirectory() == null
				|| config.getRulebaseDirectory().length() == 0) {
			throw new EngineConfigurationException(
					"Missing or invalid rulebase directory path specified.");
		}

		rulebaseDirectory = config.getRulebaseDirectory();
	}
	
	
	
	/**
	 * The directory must be visible to the classloader. "file" URLs are scanned as folders and
	 * "zip" URLs as archives; any other protocol loads nothing and only logs a warning. Errors
	 * from applying the change set are also only logged.
	 */
	public void initialise(RulebaseService rulebaseService) {
		URL rbDirURL = this.getClass().getClassLoader().getResource(rulebaseDirectory);
		if (rbDirURL == null)
			throw new EngineConfigurationException("Invalid rulebase directory '" + rulebaseDirectory + "'.");
		
		// get the protocol for the given URL of the folder specifying zip or file
		// loading strategies depending on the type reported by the classloader.
		String protocol = rbDirURL.getProtocol();

		RulebaseChangeSet changeSet = null; 
		if (protocol.equals("file"))
			changeSet = introspectFilePath(rbDirURL);
		else if (protocol.equals("zip"))
			changeSet = introspectZip(rbDirURL);
			
		if (changeSet != null) {
			List errors = rulebaseService.applyChangeSet(changeSet);
			if (errors.size() > 0)
				logger.warn("Not all rulebases loaded!");
		} else
			logger.warn("Could not automatically load rulebases from the classpath using introspection. All rulebases must be loaded manually");		
	}

	/**
	 * The identifier is relative to the rulebase directory and has no extension. For example,
	 * directory "rb" and identifier "a" open "rb/a.zip". The result is null when the resource is
	 * absent.
	 */
	public InputStream findRulebase(String identifier) {
		return this.getClass().getClassLoader().getResourceAsStream(
				rulebaseDirectory + "/" + identifier + ".zip");
	}
	
	/**
	 * For example, directory "rb" and identifier "m" open "rb/m.rmod".
	 */
	public InputStream resolveModule(String identifier) {
		return this.getClass().getClassLoader().getResourceAsStream(
				rulebaseDirectory + "/" + identifier + ".rmod");		
	}

	public void destroy() {

	}

	@Override
	public InterviewEnginePlugin getInstance(InterviewEngineRegisterArgs args) {
		return new ClassloaderRulebaseResolverPlugin(
				(LocalInterviewEngine) args.getEngine());
	}
	
	/**
	 * Scans the .jar, .war or .zip archive named in the given URL for rulebase (.zip) and
	 * module (.rmod) entries within the rulebase directory, adding each to a change set that
	 * uses {@link ClassloaderRulebaseResolverPlugin#findRulebase(String identifier)} and 
	 * {@link ClassloaderRulebaseResolverPlugin#resolveModule(String identifier)} to open them.
	 * 
	 * @return the change set of discovered rulebases and modules, or null if none were found
	 * 		   or the archive could not be read.
	 */
	private RulebaseChangeSet introspectZip(URL directoryURL) {
		// The path is cut after the first ".jar", else ".war", else ".zip". For example,
		// "/app/x.war!/WEB-INF/classes/rb" becomes "/app/x.war".
		boolean foundZip = false;
		
		// cut the path down to the archive that contains the rulebase directory
		String path = directoryURL.getPath();
		if (StringUtils.contains(path, ".jar")) {
			path = path.substring(0, path.indexOf(".jar") + 4);
			foundZip = true;
		}
		else if (StringUtils.contains(path, ".war")) {
			path = path.substring(0, path.indexOf(".war") + 4);
			foundZip = true;
		}
		else if (StringUtils.contains(path, ".zip")) {
			path = path.substring(0, path.indexOf(".zip") + 4);
			foundZip = true;
		}
		
		if (!foundZip) {
			logger.warn("Could not load rulebases loading resource with zip protocol from URL '" + directoryURL + "'. Expected a .zip, .jar, or .war file in the URL. All rulebases must be loaded manually");
			return null;
		}
		
		ZipFile zip = null;
		try {
			RulebaseChangeSet changeSet = new RulebaseChangeSet();
			
			zip = new ZipFile(new File(path));
			Enumeration e = zip.entries();
			while (e.hasMoreElements()) {
				ZipEntry entry = (ZipEntry)e.nextElement();
				String name = entry.getName();
				
				// only scan for resources that are contained within the rulebase directory
				// ignore all others.
				if (StringUtils.contains(name, rulebaseDirectory)) {
					try {
						// Start points just past the last occurrence of the directory and its
						// slash. With "rb", the entry "WEB-INF/classes/rb/sub/a.zip" gives
						// identifier "sub/a", which findRulebase opens as "rb/sub/a.zip".
						int start = entry.getName().lastIndexOf(rulebaseDirectory) + rulebaseDirectory.length() + 1;
						
						if (name.endsWith(".zip")) {
							int end = name.length()  - ".zip".length();
							String rbIdentifier = name.substring(start, end);
							changeSet.addRulebaseFile(rbIdentifier, findRulebase(rbIdentifier));						
						}
						else if (name.endsWith(".rmod")) {
							int end = name.length()  - ".rmod".length();
							String modIdentifier = name.substring(start, end);
							changeSet.addModuleFile(modIdentifier, resolveModule(modIdentifier));							
						}
					}
					catch (Exception ex) {
						logger.warn("Failed to set add rulebase component to change set: " + name, ex);
					}
				}
			}
			
			// Returns null when nothing was found, so initialise warns that rulebases must be
			// loaded manually.
			if (changeSet.getModuleFiles().size() + changeSet.getRulebaseFiles().size() + changeSet.getRulebasesToRemove().size() + changeSet.getModulesToRemove().size() > 0)
				return changeSet;
		}
		catch (Exception e) {
			logger.warn("Error trying to load rulebases from Resource URL '" + directoryURL + "' which had a Zip protocol", e);
		}
		finally {
			if (zip != null) {
				try {
					zip.close();
				}
				catch (Exception ex) {
					logger.warn("Failed to close archive '" + path + "'", ex);
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Scans the specified directory, which has a file scheme, for rulebase (.zip) and
	 * module (.rmod) files, adding each to a change set that uses 
	 * {@link ClassloaderRulebaseResolverPlugin#findRulebase(String identifier)} and 
	 * {@link ClassloaderRulebaseResolverPlugin#resolveModule(String identifier)} to open them.
	 * 
	 * @return the change set of discovered rulebases and modules, or null if none were found.
	 */
	private RulebaseChangeSet introspectFilePath(URL directoryURL) {
		
		// attempt to create a file from the given directory path
		File directoryFile = null;
		try {
			// If conversion fails or does not give an existing directory, the raw URL path is
			// tried next.
			directoryFile = MobileCompatibility.fileFromURL(directoryURL);
		} catch (URISyntaxException ex) {
			logger.warn(ex.getMessage(), ex);
		}
		
		// failed to retrieve a usable directory, fall back to the URL path
		if (directoryFile == null || !directoryFile.exists() || !directoryFile.isDirectory()) {
			directoryFile = new File(directoryURL.getPath());
		}

		// check if it has all the hallmarks of an existing directory and otherwise
		// potentially throw the appropriate exception.  
		if (!directoryFile.exists())
			throw new EngineConfigurationException(
					"specified rulebase directory does not exist: "
							+ directoryFile.getAbsolutePath());

		if (!directoryFile.isDirectory())
			throw new EngineConfigurationException(
					"Attempting to load rulebases from a path which is not a directory: "
							+ directoryFile.getAbsolutePath());

		RulebaseChangeSet changeSet = new RulebaseChangeSet();
		// listFiles returns only direct children, so subfolders are not scanned.
		File directoryFiles[] = directoryFile.listFiles(RulebaseComponentFileExtensionFilter.INSTANCE);
		for (int currFileIdx = 0; currFileIdx < directoryFiles.length; currFileIdx++) {
			File currFile = directoryFiles[currFileIdx];
			// Backslashes become forward slashes so that Windows paths match a "/"-separated
			// rulebase directory.
			String filePathFixed = currFile.getAbsolutePath().replace('\\', '/');
			
			// only scan for files that are within the rulebase directory, ignore all others.
			if (StringUtils.contains(filePathFixed, rulebaseDirectory)) {
				// For example, "C:/app/classes/rb/a.zip" with directory "rb" gives "rb/a.zip" and
				// then identifier "a".
				String rulebaseStreamPath = filePathFixed.substring(filePathFixed.lastIndexOf(rulebaseDirectory + "/"));	
				try {
					if (rulebaseStreamPath.endsWith(".zip")) {					
						String rbIdentifier = rulebaseStreamPath.substring(rulebaseDirectory.length() + 1, rulebaseStreamPath.length()  - ".zip".length());
						changeSet.addRulebaseFile(rbIdentifier, findRulebase(rbIdentifier));						
					}
					else if (rulebaseStreamPath.endsWith(".rmod")) {
						String rbIdentifier = rulebaseStreamPath.substring(rulebaseDirectory.length() + 1, rulebaseStreamPath.length()  - ".rmod".length());
						changeSet.addModuleFile(rbIdentifier, resolveModule(rbIdentifier));					
					}					
				}
				catch (Exception ex) {
					logger.warn("failed to set add rulebase component to change set: " + currFile, ex);
				}
			}
		}
		
		if (changeSet.getModuleFiles().size() + changeSet.getRulebaseFiles().size() + changeSet.getRulebasesToRemove().size() + changeSet.getModulesToRemove().size() > 0)
			return changeSet;
		else
			return null;	
	}	
}
