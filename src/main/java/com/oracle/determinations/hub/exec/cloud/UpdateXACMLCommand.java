/*
 * Fills XACML policy templates with values for one deployment and writes the results as files. The
 * constructors call init, which copies command arguments and configuration properties into fields
 * that exec then reads. exec checks the template files and output directory, finds the CX site
 * name from the arguments or from the stored data service, then writes one policy file per web app
 * name and one role file. Failures are reported through setErrorMessage followed by an early
 * return, and setSuccess(true) is reached only when no check or write has failed.
 */
package com.oracle.determinations.hub.exec.cloud;

import com.oracle.determinations.hub.exception.HubRuntimeException;
import com.oracle.determinations.hub.exec.ExecArgumentEnum;
import com.oracle.determinations.hub.exec.HubExecCommand;
import com.oracle.determinations.hub.exec.HubExecUtil;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.hub.storage.StorageLocator;
import com.oracle.determinations.hub.storage.jdbc.ConnectionFactory;
import com.oracle.determinations.util.io.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateXACMLCommand extends HubExecCommand 
{
	private static final Logger log = LogManager.getLogger(UpdateXACMLCommand.class);

	public static final String CMD = "update_xacml";

	private String deployName;

	private String cxSiteName;
	private String templateDir;
	private String outDir;
	private String dbUser;
	private String dbPassword;
	private String connectionURL;
	
	/**
	 * Package-private web app names read from properties; each one gets its own generated policy
	 * file in exec.
	 */
	String owdRedirectorName, owdCurrentName, owdPreviousName;
	private String version;
	

	public UpdateXACMLCommand(Properties properties, Map<String, String> argumentMap, Set<String> switchSet) 
	{
		super(properties, argumentMap, switchSet);
		
		init();
	}



	/**
	 * Rejects the call unless the first argument is the command name, so this constructor only
	 * builds an update_xacml command.
	 */
	public UpdateXACMLCommand(Properties properties, String[] args) throws HubRuntimeException 
	{
		super(properties, args);
		
		// validate the command
		if (!CMD.equals(args[0]))
			throw new HubRuntimeException("expected " + CMD + " as first argument");
		
		init();
	}

	
	
	/**
	 * Only copies values; exec treats a null outDir, dbUser, dbPassword, connectionURL or
	 * cxSiteName as not provided.
	 */
	private void init()
	{
		outDir = getArgument(ExecArgumentEnum.OUT_DIR);
		deployName = getArgument(ExecArgumentEnum.NAME);
		templateDir = getArgument(ExecArgumentEnum.XACML_TEMPLATES);
		cxSiteName = getArgument(ExecArgumentEnum.DS_CX_SITE_NAME);
		
		dbUser = getArgument(ExecArgumentEnum.DBUSER);
		dbPassword = getArgument(ExecArgumentEnum.DBPASS);
		connectionURL = getArgument(ExecArgumentEnum.DBCONN);
		
		owdRedirectorName = getProperty("owd.redirector.name");
		owdCurrentName = getProperty("owd.current.name");
		owdPreviousName = getProperty("owd.previous.name");
		version = getProperty("opa.current.version");

		log.debug("owdRedirectorName="+owdRedirectorName+" owdCurrentName="+owdCurrentName+" owdPreviousName="+owdPreviousName);
	}
	
	
	@Override
	protected Logger getLog() 
	{
		return log;
	}

	@Override
	public void exec() throws HubRuntimeException {
		log.debug("outDir="+outDir+" deployName="+deployName+" templates="+templateDir+" cxSiteName="+cxSiteName);
		if (outDir == null)
		{
			setErrorMessage("outDir must be provided");
			return;
		}

		// If templateDir is null, java.io.File treats the child name alone as the path, so the
		// template is looked up relative to the working directory.
		File xacmlFile = new File (templateDir,"xacml.dat");
		if (!xacmlFile.isFile() || ! xacmlFile.exists() || !xacmlFile.canRead())
		{
			setErrorMessage("specified template file '" + xacmlFile.getAbsolutePath() + "' must be a file that can be read from");
			return;
		}
		
		File xacmlAppFile = new File(templateDir,"xacml_role.dat");
		if (!xacmlAppFile.isFile() || ! xacmlAppFile.exists() || !xacmlAppFile.canRead())
		{
			setErrorMessage("specified template file '" + xacmlAppFile.getAbsolutePath() + "' must be a file that can be read from");
			return;
		}
		
		// canWrite is false for a path that does not exist, so the output directory must already
		// be present.
		if (!new File(outDir).canWrite())
		{	
			setErrorMessage("specified output directory '"+outDir+"' must be a directory that can be written to");
			return;
		}

		/* no CX site name given, look it up from the data service in the database */
		if (cxSiteName == null) 
		{
			if (dbUser==null)
			{
				setErrorMessage("Cannot check for Data Service. dbUser not provided");
				return;
			}
			if (dbPassword==null)
			{
				setErrorMessage("Cannot check for Data Service. dbPassword not provided");
				return;
			}
			if (connectionURL==null)
			{
				setErrorMessage("Cannot check for Data Service. connectionURL not provided");
				return;
			}	
			cxSiteName = getCxSiteNameFromDatabase();
		}
			
		// Generated file names follow this order, for example a web app named w1 produces
		// xacml-w1.dat in outDir.
		String webAppNames[] = {owdRedirectorName, owdCurrentName, owdPreviousName};

		// When the database lookup finds no data service, the name stays null, no files are
		// written and the command still reports success.
		if (cxSiteName!=null)
		{
			File outFileHandle = null;
			for (int i=0; i < webAppNames.length; i++)
			{
				outFileHandle = new File (outDir, "xacml-"+webAppNames[i]+".dat");
				try {
					log.debug("Writing xacml file "+outFileHandle.getAbsolutePath());
					String updatedXACML = getUpdatedXACML(xacmlFile, deployName, webAppNames[i], cxSiteName, version);
					writeUpdatedXACML(updatedXACML, outFileHandle);
				} 
				catch (Exception e)
				{
					log.error("Could not create XACML file. ", e);
					setErrorMessage("Could not create XACML file.");
					return;
				}
			}
			
			// Passing a null web app name leaves any {IDCP} and {CP} placeholders in the role
			// template untouched.
			outFileHandle = new File (outDir, "xacml_role-"+deployName+".dat");
			try {
				log.debug("Writing xacml file "+outFileHandle.getAbsolutePath());
				String updatedXACML = getUpdatedXACML(xacmlAppFile, deployName, null, cxSiteName, version);
				writeUpdatedXACML(updatedXACML, outFileHandle);
			} 
			catch (Exception e)
			{
				log.error("Could not create XACML file. ", e);
				setErrorMessage("Could not create XACML file.");
				return;
			}
		}
		
		setSuccess(true);
	}

	/**
	 * Opens storage through a JDBC connection factory built from this command's settings and reads
	 * the data service of type RIGHT_NOW; the missing case is printed to standard output rather
	 * than logged.
	 */
	private String getCxSiteNameFromDatabase() throws HubRuntimeException {
		ConnectionFactory connectionFactory = HubExecUtil.getConnectionFactory(this);
		DataServiceDAO dataServiceDAO = StorageLocator.createJDBCStrategy(connectionFactory).getDataServiceDAO();
		DataService ds = dataServiceDAO.getByType(DataServiceType.RIGHT_NOW);
		if (ds!=null)
			return ds.getCxSiteName();
		System.out.println("No dataservice defined.");
		return null;
	}

	private static String getUpdatedXACML(File xacmlTemplate, String deployName, String webappName, String cxSiteName, String version) throws IOException 
	{
		InputStreamReader isr = null;
		FileInputStream fis = null;
		BufferedReader br = null;
		String contextPath=null;
		String idContextPath=null;
		// For deployName acme and webappName web this gives APPNAME acme-opa, CP acme/web and IDCP
		// acme@Uweb.
		String applicationName = deployName+"-opa";
		
		if (webappName!=null)
		{
			contextPath = deployName+"/"+webappName;
			idContextPath = deployName+"@U"+webappName;
			log.debug("Replacing IDCP='"+idContextPath+"' CP='"+contextPath+"'");
		}
		log.info("Replacing APPNAME='"+applicationName+"' CXSITENAME='"+cxSiteName+"' VERSION='"+version+"'");
		try {
			fis = new FileInputStream(xacmlTemplate);
		    isr = new InputStreamReader(fis, "UTF-8");
		    br = new BufferedReader(isr);
		    StringBuilder sb = new StringBuilder();
		    String line;
		    // readLine strips line endings, so each line is rejoined with the platform separator
		    // and the result always ends with one.
		    while((line = br.readLine())!=null)
		    {
		    	sb.append(line);
		    	sb.append(System.getProperty("line.separator"));
		    }
		    
		    String updatedString = sb.toString();
		    // String.replace swaps every literal occurrence; a null cxSiteName or version throws
		    // NullPointerException here, which exec catches as a failed file write.
		    updatedString = updatedString.replace("{APPNAME}", applicationName)
		    .replace("{CXSITENAME}", cxSiteName)
		    .replace("{VERSION}", version);
		    if (webappName!=null)
				updatedString = updatedString
			    .replace("{IDCP}", idContextPath)
			    .replace("{CP}", contextPath);

		    return updatedString;
		} 
		finally {
			// Closing in the finally block releases the reader chain even when reading or
			// replacing throws.
			StreamUtils.close(br);
			StreamUtils.close(isr);
			StreamUtils.close(fis);
		}
	
	}

	private static void writeUpdatedXACML(String updatedXACML, File outFileHandle) throws IOException 
	{

		FileWriter fw = null;
		try {
			// Overwrites any existing file, in UTF-8 as the template was read.
			fw = new FileWriter(outFileHandle, StandardCharsets.UTF_8);	
			fw.write(updatedXACML);
			// Flushing before close pushes any buffered characters to the file.
			fw.flush();
		}
		finally {
			StreamUtils.close(fw);
		}
	}

	

}
