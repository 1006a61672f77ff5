package com.oracle.determinations.hub.exec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Where the WebLogic host of a private cloud install is (defaults from ORACLE_HOME / MW_HOME), and
 * running its WLST scripting tool on a deployment script.
 */
public class WeblogicEnv
{
    private static final Logger log = LogManager.getLogger(WeblogicEnv.class);

    private static final String DEFAULT_ADMIN_SERVER = "AdminServer";
    private static final String DEFAULT_ADMIN_SERVER_URL = "t3://localhost:7001";

    private final boolean windowsOS;
    private final String oracleHome;

    public WeblogicEnv(boolean windowsOS)
    {
        this.windowsOS = windowsOS;
        String home = System.getenv("ORACLE_HOME");
        if (home == null || home.isEmpty())
        {
            home = System.getenv("MW_HOME");
        }
        this.oracleHome = home;
    }

    private String wlstScriptName()
    {
        return windowsOS ? "wlst.cmd" : "wlst.sh";
    }

    public String getDefaultAdminServer()
    {
        return DEFAULT_ADMIN_SERVER;
    }

    public String getDefaultAdminServerURL()
    {
        return DEFAULT_ADMIN_SERVER_URL;
    }

    /** ORACLE_HOME/user_projects/domains/base_domain, or null when no home is set. */
    public String getDefaultWeblogicDomain()
    {
        if (oracleHome == null)
        {
            return null;
        }
        return new File(oracleHome, "user_projects" + File.separator + "domains" + File.separator + "base_domain").getPath();
    }

    /** ORACLE_HOME/oracle_common/common/bin, or null when no home is set. */
    public String getDefaultWeblogicWLSTDir()
    {
        if (oracleHome == null)
        {
            return null;
        }
        return new File(oracleHome, "oracle_common" + File.separator + "common" + File.separator + "bin").getPath();
    }

    /** A domain directory holds config/config.xml. */
    public boolean validateWLDomainDir(String dir)
    {
        return dir != null && new File(dir, "config" + File.separator + "config.xml").isFile();
    }

    /** The WLST directory holds the wlst script. */
    public boolean validateWLSTDir(String dir)
    {
        return dir != null && new File(dir, wlstScriptName()).isFile();
    }

    /**
     * Runs WLST on a script in the domain directory, writing stdIn (if any) to its standard input,
     * and waits for it.
     *
     * @return the exit value of WLST
     */
    public int executeWLST(String scriptFile, String wlstDir, String domainDir, String[] args, InputStream stdIn)
            throws IOException, InterruptedException
    {
        if (!validateWLSTDir(wlstDir))
        {
            throw new IOException("No " + wlstScriptName() + " in the WLST directory " + wlstDir);
        }
        List<String> command = new ArrayList<>();
        command.add(new File(wlstDir, wlstScriptName()).getPath());
        command.add(scriptFile);
        if (args != null)
        {
            for (String arg : args)
            {
                command.add(arg);
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        if (domainDir != null)
        {
            builder.directory(new File(domainDir));
        }
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        log.info("Running WLST script " + scriptFile);
        Process process = builder.start();
        try (OutputStream processIn = process.getOutputStream())
        {
            if (stdIn != null)
            {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = stdIn.read(buffer)) > 0)
                {
                    processIn.write(buffer, 0, n);
                }
            }
        }
        return process.waitFor();
    }
}
