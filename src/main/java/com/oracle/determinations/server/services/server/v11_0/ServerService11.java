/*
 * Defines the version 11.0 server SOAP service, which ties together its name, namespace, endpoint
 * and WSDL templates and registers its get-server-info, list-rulebases and load-rulebase actions.
 * The plugin framework calls getInstance on a bare instance to get one bound to a servlet context.
 * Its time zone comes from the server configuration's default.
 */
package com.oracle.determinations.server.services.server.v11_0;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;

import java.util.TimeZone;

public class ServerService11 extends AbstractNativeService implements NativeService {

	public static final String WSDL_TEMPLATE = "11.0/server.wsdl.vm";
	
	public static final String WSDL_TYPES_TEMPLATE = "11.0/server.xsd.vm";

	public static final String VERSION = "11.0";

	/**
	 * With VERSION this gives "odsServer11.0"; NAMESPACE and ENDPOINT are built from VERSION in
	 * the same way.
	 */
	public static final String NAME = "odsServer" + VERSION;
	
	public static final String NAMESPACE = "http://oracle.com/determinations/server/" + VERSION + "/server/types";
	
	public static final String ENDPOINT = "/server/soap/" + VERSION;
	
	/**
	 * A no-argument instance carries no servlet context; it serves only to create real instances
	 * through getInstance.
	 */
	public ServerService11() {
	}
	
	protected ServerService11(DSServletContext ctx) {
		super(NAME, null, ctx, NAMESPACE, ENDPOINT, VERSION, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
		// Actions are registered by class, so all three are tied to this service's namespace and
		// endpoint.
		this.addAction(GetServerInfoAction11.class);
		this.addAction(ListRulebasesAction11.class);
		this.addAction(LoadRulebaseAction11.class);
	}

	@Override
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
		return new ServerService11(args.getServletContext());
	}
	
	/**
	 * Request data for this service is read in the configured default time zone.
	 */
	public TimeZone getTimeZone() {
		return this.ctx.getConfig().getDefaultTimeZone();
	}

}
