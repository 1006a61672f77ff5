/*
 * Serves runtime configuration from local directories. The constructor checks and keeps each
 * directory. getDeployments rescans them on every call for .zip rulebases and turns each distinct
 * file name into a deployment. loadPolicyModel rescans and opens the file whose name matches a
 * deployment identifier. Configuration properties, ACS configuration and data services are set at
 * construction and returned as given. Authentication is answered in-process: the runtime-auth
 * request gets a canned 200 reply, and the security provider accepts every credential as the same
 * user. Nothing is cached between calls, so refresh and the listener methods have no work to do.
 */
package com.oracle.determinations.util.configuration;

import com.oracle.determinations.util.Version;
import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;
import com.oracle.determinations.util.authentication.RuntimeSecurityProvider;
import com.oracle.determinations.util.http.HttpMethod;
import com.oracle.determinations.util.http.HttpResponse;
import com.oracle.determinations.util.io.StreamUtils;
import com.oracle.determinations.util.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

public class FileRuntimeConfigProvider implements RuntimeConfigurationProvider
{
   
   /**
    * Directories in the order given. When two rulebases share a file name, the one from the
    * earlier directory wins.
    */
   private final File[] rbDirs;
   private final RuntimeConfigurationProperties runtimeConfig;
   private final RuntimeACSConfiguration acsConfig;
   private final RuntimeDataServices dataServices;

   /**
    * Uses default properties. The next constructor also defaults the ACS configuration and uses an
    * empty data-service list.
    */
   public FileRuntimeConfigProvider (String ... rbDirs) 
   {
      this(new RuntimeConfigurationProperties(), rbDirs);
   }

   public FileRuntimeConfigProvider (RuntimeConfigurationProperties configProps, String ... rbDirs) 
   {
      this(configProps, new RuntimeACSConfiguration(), new RuntimeDataServices(new ArrayList<RuntimeDataService>(0)), rbDirs);
   }

   public FileRuntimeConfigProvider (RuntimeConfigurationProperties configProps,
                                     RuntimeACSConfiguration acsConfig,
                                     RuntimeDataServices dataServices,
                                     String ... rbDirs) 
   {
      // Each path must name an existing directory. The first one that fails throws
      // IllegalArgumentException with its absolute path, and no provider is created. Passing no
      // paths is allowed and yields no deployments.
      this.rbDirs = new File[rbDirs.length];
      for (int i = 0; i < rbDirs.length; i++)
      {
         File dir = new File(rbDirs[i]);
         if (!dir.exists() || !dir.isDirectory())
         {
            throw new IllegalArgumentException(dir.getAbsolutePath() + " does not exist or is not a directory.");
         }
         this.rbDirs[i] = dir;
      }
      runtimeConfig = configProps;
      this.acsConfig = acsConfig;
      this.dataServices = dataServices;
   }
   
   public RuntimeConfigurationProperties getRuntimeConfiguration()
   {
      return runtimeConfig;
   }
   
   public RuntimeACSConfiguration getACSConfiguration()
   {
      return acsConfig;
   }
   
   public RuntimeDeployments getDeployments()
   {
      // Rescans on each call, so files added, removed or touched since the last call show up. The
      // identifier built below changes with the file's modification time.
      List<File> rbList = new ArrayList<File>();

      for(File d : rbDirs)
      {
         gatherRulebaseFiles(d, rbList);
      }

      HashSet<String> filenames = new HashSet<String>();
      List<RuntimeActiveDeployment> deployments = new ArrayList<RuntimeActiveDeployment>(rbList.size());         
      
      for (File f : rbList)
      {
      	// Only the first file with a given name is kept, and later files with that name from any
      	// directory are skipped. Order within one directory follows File.list, which guarantees no
      	// order.
      	if (filenames.contains(f.getName()))
      	{
      		continue;
      	}

      	filenames.add(f.getName());
      	
      	int idx = f.getName().indexOf('@');
      	
      	final String env;
      	String name;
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

      	// Drops the last four characters, which are the ".zip" every gathered file ends with, so
      	// "Loans.zip" becomes "Loans".
      	name = name.substring(0, name.length() - 4);

      	filenames.add(name);
      	
         deployments.add(RuntimeActiveDeployment.builder()
               .setName(name)
               .setNamespace(env)
         		 .setCollections(new ArrayList<String>(0))
               .setIdentifier(f.getName() + "#" + f.lastModified())
               .setRuntimeVersion(Version.VERSION_ID)
               .setLiveProject(false)
               .setServices(EnumSet.allOf(DeploymentService.class))
               .build());
      }
      
      return new RuntimeDeployments(deployments);
   }

   public RuntimeDataServices getDataServices()
   {
      return dataServices;
   }

   public void refresh()
   {
      // Do nothing
   }

   /**
    * The caller owns the returned stream and must close it.
    */
   public InputStream loadPolicyModel(String identifier)
   {
      List<File> rbList = new ArrayList<File>();

      for(File d : rbDirs)
      {
         gatherRulebaseFiles(d, rbList);
      }
      
      String name = identifier.substring(0, identifier.lastIndexOf('#'));
      
      for (File f : rbList)
      {
         try
         {
            if (!f.getName().equals(name))
            {
               continue;
            }

            // Failures to open the file, such as a file deleted after the scan, are rethrown as
            // RuntimeException with the cause kept.
            return new FileInputStream(f);
         }
         catch (Exception ex)
         {
            throw new RuntimeException(ex.getMessage(), ex);
         }
      }
      
      // Reached when no scanned file has exactly that name.
      throw new IllegalArgumentException("Can not find rulebase: " + identifier);
   }
   
   public HttpResponse requestRuntimeAuth(final JSONObject request)
   {
      // The canned reply ignores the request: the method is POST, the status is 200, the body is
      // {"allow":"ok"} and there are no headers.
      return new HttpResponse()
      {
         public HttpMethod getRequestMethod()
         {
            return HttpMethod.POST;
         }

         public int getResponseCode() throws IOException
         {
            return 200;
         }

         public InputStream getInputStream() throws IOException
         {
            JSONObject obj = new JSONObject()
               .put("allow", "ok");

            // Builds a fresh stream on each call, so the body can be read more than once. The
            // decompressed stream returns the same body.
            return StreamUtils.fromUTF8String(obj.toString());
         }

         public String getResponseMessage() throws IOException
         {
            return null;
         }

         public String getHeader(String name) throws IOException
         {
            return null;
         }

         public void close() throws IOException
         {
            // Do nothing
         }

         public Iterable<String> getHeaders(String name) throws IOException
         {
            return Collections.emptyList();
         }

         public InputStream getDecompressedInputStream() throws IOException
         {
            JSONObject obj = new JSONObject()
               .put("allow", "ok");

            return StreamUtils.fromUTF8String(obj.toString());
         }
      };
   }

   public void addListener(String configKey, Runnable listener)
   {
   }

   public void removeListener(String configKey, Runnable listener)
   {
   }

   /**
    * Walks dir depth-first and appends every regular file whose name ends in ".zip"
    * (case-sensitive) to rbFiles. Subdirectories add only their contents.
    */
   public static void gatherRulebaseFiles(File dir, List<File> rbFiles)
   {
      String[] names = dir.list();
      // File.list returns null when dir is not a directory or cannot be read, and this branch then
      // ends without error.
      if (names == null)
      {
         return;
      }
      for (String name : names)
      {
         File f = new File(dir, name);
         if (f.isDirectory())
         {
            gatherRulebaseFiles(f, rbFiles);
         }
         else if (f.isFile())
         {
            if (name.endsWith(".zip"))
            {
               rbFiles.add(f);
            }
         }
      }
   }

   public RuntimeIntegrationConfiguration getIntegrationConfiguration(String identifier)
   {
      // Returns no integration configuration for any identifier.
      return null;
   }

   public RuntimeSecurityProvider getSecurityProvider()
   {
      // Creates a new provider on each call. Every authenticate method ignores its arguments and
      // returns OK with the same user name, and the bearer token is a fixed string.
      return new RuntimeSecurityProvider()
      {
         public AuthenticationResult authenticateCookie(String cookieValue, String deploymentIdentifier, DeploymentService service)
         {
            return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
         }

         public AuthenticationResult authenticateBasic(String username, String password, String deploymentIdentifier, DeploymentService service)
         {
            return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
         }

         public AuthenticationResult authenticateBearerToken(String securityToken, String deploymentIdentifier, DeploymentService service)
         {
            return new AuthenticationResult(AuthenticationStatus.OK, "TestUser");
         }

         @Override
         public String generateBearerToken(String clientId, String clientSecret, DeploymentService service)
         {
            return "BearerToken";
         }

         public void clearAuthenticationCache()
         {
         }
      };
   }
}
