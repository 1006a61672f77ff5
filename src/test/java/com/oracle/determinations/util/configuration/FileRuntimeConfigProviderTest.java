/*
 * Tests FileRuntimeConfigProvider on a temporary directory. Zip files, including one in a
 * subdirectory, become deployments and other files are ignored. A file name with "@" gives a
 * namespace and a name. The tests check loading by identifier and by name and version, refusal of
 * an unknown identifier and of a missing directory, and that the security provider accepts any
 * credentials as a fixed identity.
 */
package com.oracle.determinations.util.configuration;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.determinations.util.authentication.AuthenticationResult;
import com.oracle.determinations.util.authentication.AuthenticationStatus;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The standalone provider: every zip under the directories is a deployment.
 */
class FileRuntimeConfigProviderTest
{
	@Test
	void servesTheZipsOfItsDirectories(@TempDir Path dir) throws Exception
	{
		// The part before "@" becomes the namespace and the part after it the name, as the lookup
		// of calc in dev shows.
		Files.write(dir.resolve("dev@calc.zip"), new byte[] { 1, 2, 3 });
		Files.createDirectory(dir.resolve("more"));
		Files.write(dir.resolve("more").resolve("benefits.zip"), new byte[] { 4, 5 });
		// A file that is not a zip, which must not count as a deployment.
		Files.write(dir.resolve("readme.txt"), new byte[] { 9 });

		FileRuntimeConfigProvider provider = new FileRuntimeConfigProvider(dir.toString());
		RuntimeDeployments deployments = provider.getDeployments();

		// The two are the top-level zip and the one in the subdirectory.
		assertEquals(2, deployments.getActivations().size());
		RuntimeActiveDeployment calc = deployments.getDeployment("calc", "dev");
		assertEquals("dev", calc.getNamespace());
		// Each deployment offers every DeploymentService value.
		assertEquals(DeploymentService.values().length, calc.getServices().size());
		RuntimeActiveDeployment benefits = deployments.getActivationForName("benefits", null);
		// A file name without "@" gives an empty namespace.
		assertEquals("", benefits.getNamespace());

		try (InputStream in = provider.loadPolicyModel(calc.getIdentifier()))
		{
			// The stream returns the file's bytes unchanged.
			assertArrayEquals(new byte[] { 1, 2, 3 }, in.readAllBytes());
		}

		// the resolver's form: name and version of the active deployment
		try (InputStream in = provider.loadRulebase("benefits", benefits.getVersion()))
		{
			assertArrayEquals(new byte[] { 4, 5 }, in.readAllBytes());
		}
		// An unknown version yields null, whereas an identifier of no deployment, on the next
		// line, throws.
		assertNull(provider.loadRulebase("benefits", 99));
		assertThrows(IllegalArgumentException.class, () -> provider.loadPolicyModel("gone.zip#1"));

		// standalone mode grants every login
		AuthenticationResult auth = provider.getSecurityProvider().authenticateBasic("anyone", "pw", calc.getIdentifier(), DeploymentService.INTERVIEW);
		assertEquals(AuthenticationStatus.OK, auth.getStatus());
		// The identity is fixed and does not depend on the user name given.
		assertEquals("TestUser", auth.getAuthenticatedIdentity());
	}

	@Test
	void aMissingDirectoryIsRefused()
	{
		assertThrows(IllegalArgumentException.class, () -> new FileRuntimeConfigProvider("/no/such/rulebase/dir"));
	}
}
