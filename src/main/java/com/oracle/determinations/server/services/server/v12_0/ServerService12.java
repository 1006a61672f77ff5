/*
 * Defines the version 12.0 server SOAP service: its name, namespace, endpoint and WSDL templates,
 * plus the three actions it serves. One of these is the version 11.0 load-rulebase action, reused
 * unchanged. getInstance builds the working instance from the servlet context in the plugin init
 * arguments.
 */
package com.oracle.determinations.server.services.server.v12_0;

import com.oracle.determinations.server.DSServletContext;
import com.oracle.determinations.server.plugins.DSServicePlugin;
import com.oracle.determinations.server.plugins.DSServicePluginInitArgs;
import com.oracle.determinations.server.services.AbstractNativeService;
import com.oracle.determinations.server.services.NativeService;
import com.oracle.determinations.server.services.server.v11_0.LoadRulebaseAction11;

import java.util.TimeZone;

public class ServerService12 extends AbstractNativeService implements NativeService {
	
	public static final String WSDL_TEMPLATE = "11.0/server.wsdl.vm";
	public static final String WSDL_TYPES_TEMPLATE = "12.0/server.xsd.vm";
	public static final String VERSION = "12.0";
	public static final String NAME = "odsServer12";
	public static final String NAMESPACE = "http://oracle.com/determinations/server/12.0/server/types";
	public static final String ENDPOINT = "/server/soap/12.0";
	
	public ServerService12() {
		super();
	}

	protected ServerService12(DSServletContext ctx) {
		super(NAME, null, ctx, NAMESPACE, ENDPOINT, VERSION, WSDL_TEMPLATE, WSDL_TYPES_TEMPLATE);
		addAction(GetServerInfoAction12.class);
		addAction(ListRulebasesAction12.class);
		addAction(LoadRulebaseAction11.class);
	}

	/**
	 * Only this path passes the servlet context and registers actions; the public no-argument
	 * constructor does neither itself.
	 */
	public DSServicePlugin getInstance(DSServicePluginInitArgs args) {
		return new ServerService12(args.getServletContext());
	}

	/**
	 * Reads the configured default time zone on each call rather than storing it.
	 */
	public TimeZone getTimeZone() {
		return ctx.getConfig().getDefaultTimeZone();
	}
}
