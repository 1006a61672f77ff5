package com.oracle.determinations.util.multitenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantSingletonsTest
{
	public static class PerTenant
	{
		final Tenant tenant;

		public PerTenant(Tenant tenant)
		{
			this.tenant = tenant;
		}
	}

	public static class Plain
	{
	}

	@AfterEach
	void reset()
	{
		TenantSingletons.clearAll();
		OPACloudTenancy.setTenancyProvider(null, false);
	}

	@Test
	void eachTenantHasItsOwnInstanceWhileMultitenant()
	{
		OPACloudTenancy.setTenancyProvider(null, true);
		Tenant acme = new Tenant("acme");

		RequestContext.startRequestContext(acme);
		PerTenant a;
		try
		{
			a = TenantSingletons.getTenantSingleton(PerTenant.class);
			assertSame(acme, a.tenant);
			assertSame(a, TenantSingletons.getTenantSingleton(PerTenant.class));

			// a nested context works for its own tenant, and completing it returns to the outer one
			RequestContext.startRequestContext(Tenant.SINGLE_TENANT);
			PerTenant b = TenantSingletons.getTenantSingleton(PerTenant.class);
			assertNotSame(a, b);
			assertSame(Tenant.SINGLE_TENANT, b.tenant);
			RequestContext.completeRequestContext();

			assertSame(a, TenantSingletons.getTenantSingleton(PerTenant.class));
			// tenants are known by name
			assertSame(a, TenantSingletons.getTenantSingleton(new Tenant("acme"), PerTenant.class));
		}
		finally
		{
			RequestContext.completeRequestContext();
		}

		// without a request context the tenant is not known
		assertThrows(IllegalStateException.class, () -> TenantSingletons.getTenantSingleton(Plain.class));

		Set<Tenant> tenants = new HashSet<>();
		for (PerTenant p : TenantSingletons.getExistingSingletons(PerTenant.class))
		{
			tenants.add(p.tenant);
		}
		assertEquals(Set.of(acme, Tenant.SINGLE_TENANT), tenants);
	}

	@Test
	void singleTenantRuntimesShareOneInstance()
	{
		Plain plain = TenantSingletons.getTenantSingleton(Plain.class);
		RequestContext.startRequestContext(Tenant.SINGLE_TENANT);
		try
		{
			assertSame(plain, TenantSingletons.getTenantSingleton(Plain.class));
		}
		finally
		{
			RequestContext.completeRequestContext();
		}

		Plain replacement = new Plain();
		TenantSingletons.setTenantSingleton(Plain.class, replacement);
		assertSame(replacement, TenantSingletons.getTenantSingleton(Plain.class));

		TenantSingletons.clearAll();
		assertEquals(0, TenantSingletons.getExistingSingletons(Plain.class).size());
	}
}
