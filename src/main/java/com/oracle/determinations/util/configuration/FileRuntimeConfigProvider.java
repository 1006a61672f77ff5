/*
 * Exposes the .zip files in a set of local directories as runtime deployments, and gives fixed or
 * empty answers to the other configuration and backplane queries. getDeployments walks the
 * directories and turns each distinct zip name into a deployment. The namespace comes from the
 * part of the name before '@', and the identifier joins the file name with its modification time.
 * The client from getBackplaneClient passes that identifier back to loadPolicyModel, which rescans
 * the directories and opens the matching zip. The configuration, ACS settings, data services and
 * virus scanner are set at construction and returned unchanged, while refresh and the listener
 * methods do nothing.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.antivirus.VirusScanner;
import com.oracle.determinations.antivirus.clamav.ClamAVScanner;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.json.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

/**
 * Serves deployments from .zip files found under the given directories. The directories are
 * checked once, at construction, but their contents are scanned again on every getDeployments and
 * loadPolicyModel call.
 */
public class FileRuntimeConfigProvider implements RuntimeConfigurationProvider
{
    private final File[] rbDirs;
    private final RuntimeConfigurationProperties runtimeConfig;
    private final RuntimeACSConfiguration acsConfig;
    private final RuntimeDataServices dataServices;
    /**
     * One scanner is created per provider and returned by getVirusScanner on every call.
     */
    private final VirusScanner virusScanner = new ClamAVScanner();

    public FileRuntimeConfigProvider(String... rbDirs)
    {
        this(new RuntimeConfigurationProperties(), rbDirs);
    }

    public FileRuntimeConfigProvider(RuntimeConfigurationProperties configProps, String... rbDirs)
    {
        // With no ACS configuration or data services given, a default ACS configuration and data
        // services over an empty list are used.
        this(configProps, new RuntimeACSConfiguration(), new RuntimeDataServices(new ArrayList<>(0)), rbDirs);
    }

    /**
     * Each path must name an existing directory, otherwise IllegalArgumentException with its
     * absolute path. An empty list is accepted and yields no deployments.
     */
    public FileRuntimeConfigProvider(RuntimeConfigurationProperties configProps, RuntimeACSConfiguration acsConfig, RuntimeDataServices dataServices, String... rbDirs)
    {
        // The array has one slot per path, and the loop fills each one or throws at the first bad
        // path, so no provider is built with a null entry.
        this.rbDirs = new File[rbDirs.length];

        for (int i = 0; i < rbDirs.length; i++)
        {
            File dir = new File(rbDirs[i]);

            if (dir.exists() && dir.isDirectory())
            {
                this.rbDirs[i] = dir;
            }
            else
            {
                throw new IllegalArgumentException(dir.getAbsolutePath() + " does not exist or is not a directory.");
            }
        }

        this.runtimeConfig = configProps;
        this.acsConfig = acsConfig;
        this.dataServices = dataServices;
    }

    @Override
    public RuntimeConfigurationProperties getRuntimeConfiguration()
    {
        return runtimeConfig;
    }

    @Override
    public RuntimeACSConfiguration getACSConfiguration()
    {
        return acsConfig;
    }

    @Override
    public RuntimeDeployments getDeployments()
    {
        List<File> rbList = new ArrayList<>();

        for (File d : rbDirs)
        {
            // All directories share one list and are appended in the order they were passed, so
            // files from the first directory come first and win the duplicate check below.
            gatherRulebaseFiles(d, rbList);
        }

        // Only the first file with a given name is used, so same-named zips in later directories
        // or subdirectories are skipped. Which one counts as first follows dir.list(), whose order
        // is not guaranteed.
        HashSet<String> filenames = new HashSet<>();
        List<RuntimeActiveDeployment> deployments = new ArrayList<>(rbList.size());

        for (File f : rbList)
        {
            if (filenames.contains(f.getName()))
            {
                continue;
            }

            filenames.add(f.getName());

            String env;
            String name;
            int idx = f.getName().indexOf('@');

            if (idx > -1)
            {
                env = f.getName().substring(0, idx);
                name = f.getName().substring(idx + 1);
            }
            else
            {
                env = "";
                name = f.getName();
            }

            // Cutting 4 characters relies on gatherRulebaseFiles returning only names ending in
            // ".zip".
            name = name.substring(0, name.length() - 4); // .zip
            // The stripped name is also recorded, so a later file whose full name equals it is
            // skipped too; for example, "a.zip" after "a.zip.zip" is skipped.
            filenames.add(name);

            deployments.add(RuntimeActiveDeployment.builder()
                    .setName(name)
                    .setNamespace(env)
                    .setCollections(new ArrayList<>(0))
                    .setIdentifier(f.getName() + "#" + f.lastModified())
                    .setReleaseVersionCompat("12.2.19.436")
                    .setLiveProject(false)
                    .setServices(EnumSet.allOf(DeploymentService.class))
                    .build());
        }

        return new RuntimeDeployments(deployments);
    }

    @Override
    public RuntimeDataServices getDataServices()
    {
        return dataServices;
    }

    @Override
    public List<RuntimeProject> getProjects()
    {
        // Each call returns a new empty list.
        return new ArrayList<>();
    }

    @Override
    public void refresh()
    {

    }

    @Override
    public RuntimeBackplaneClient getBackplaneClient()
    {
        // The anonymous client sends loadPolicyModel back to this provider, so both share the same
        // directory scan and name rules.
        final FileRuntimeConfigProvider configProvider = this;

        return new RuntimeBackplaneClient()
        {
            @Override
            public InputStream loadPolicyModel(String identifier)
            {
                return configProvider.loadPolicyModel(identifier);
            }

            @Override
            public String getProjectVersionIdentifier(String projectIdentifier, String version)
            {
                // Version and integration lookups have no file-based data and return null.
                return null;
            }

            @Override
            public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier)
            {
                return null;
            }

            @Override
            public void sendEvents(JSONArray items)
            {

            }

            @Override
            public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service)
            {
                // Every credential is accepted, including null, and each authenticate method
                // returns OK for the same fixed user name.
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            @Override
            public AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service)
            {
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            @Override
            public AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier, DeploymentService service)
            {
                return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
            }

            @Override
            public String generateBearerToken(String clientId, String clientSecret, DeploymentService service)
            {
                // The same fixed token string is returned for any client id, secret and service.
                return "BearerToken";
            }

            @Override
            public void clearAuthenticationCache()
            {

            }

            @Override
            public RuntimeConfiguration requestUpdatedConfiguration(RuntimeConfiguration existingConfiguration, boolean refresh, int connectTimeoutMS, int readTimeoutMS)
            {
                // The configuration passed in is returned unchanged, whatever the refresh flag and
                // timeouts.
                return existingConfiguration;
            }
        };
    }

    /**
     * Scans the directories again and opens the first file whose name equals the identifier up to
     * its last '#'; the timestamp part is not compared. An identifier without '#' makes substring
     * throw. No match gives IllegalArgumentException, and open failures are wrapped in
     * RuntimeException. The caller must close the returned stream.
     */
    public InputStream loadPolicyModel(String identifier)
    {
        List<File> rbList = new ArrayList<>();

        for (File d : rbDirs)
        {
            gatherRulebaseFiles(d, rbList);
        }

        String name = identifier.substring(0, identifier.lastIndexOf('#'));

        for (File f : rbList)
        {
            try
            {
                // Duplicates are not skipped here, so the first match in scan order is opened.
                // This is the same file getDeployments kept only if dir.list returns the same
                // order on both scans.
                if (f.getName().equals(name))
                {
                    return new FileInputStream(f);
                }
            }
            catch (Exception ex)
            {
                // The open can fail if, for example, the file was deleted or became unreadable
                // after the scan.
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

        throw new IllegalArgumentException("Can not find rulebase: " + identifier);
    }

    @Override
    public void addListener(String configKey, Runnable listener)
    {

    }

    @Override
    public void removeListener(String configKey, Runnable listener)
    {

    }

    /**
     * Recurses into subdirectories and collects regular files ending in ".zip", appending to
     * rbFiles. A directory that cannot be listed is skipped.
     */
    public static void gatherRulebaseFiles(File dir, List<File> rbFiles)
    {
        // list returns null when the path is not a directory or cannot be read, which the check
        // below turns into an empty result.
        String[] names = dir.list();
        if (names == null)
        {
            return;
        }
        for (String name : names)
        {
            File f = new File(dir, name);

            // A subdirectory is searched before the remaining entries of its parent, so its zips
            // come earlier in the list than later siblings.
            if (f.isDirectory())
            {
                gatherRulebaseFiles(f, rbFiles);
            }
            else if (f.isFile() && name.endsWith(".zip"))
            {
                rbFiles.add(f);
            }
        }
    }

    @Override
    public VirusScanner getVirusScanner()
    {
        return virusScanner;
    }
}
