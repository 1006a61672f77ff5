package com.oracle.determinations.server.services.assess;

import com.oracle.determinations.server.services.NativeService;
import com.w3c.encoding.URLUTF8Encoder;

import java.text.MessageFormat;

public final class AssessActionUtils {
	/** the namespace format string for all assess actions */
	public static final String ACTION_FORMAT = "http://oracle.com/determinations/server/{0}/{1}/types/";
	
	private AssessActionUtils(){}
	
	/**
	 * Gets the full action name of a rulebase service
	 * @param parent
	 * 		the parent service, may not be <code>null</code>
	 * @param nameSuffix
	 * 		the technical name of the action (eg Assess, AskQuestions), may not be <code>null</code> or empty
	 * @return
	 * 		the full action name
	 */
	public static String getAction(NativeService parent, String nameSuffix) {
		// Throws ClassCastException unless parent is an AssessService.
		AssessService service = (AssessService) parent;
		// Generic services use the fixed segment "rulebase"; specific ones use their URL-encoded
		// rulebase XML ID.
		final String rb = service.isSpecific() ? URLUTF8Encoder.encode(service.getRulebaseXmlId()) : "rulebase";
		final String formatted = MessageFormat.format(
			ACTION_FORMAT + nameSuffix,
			service.getVersion(),
			rb
		);
		return formatted;
	}
	
	/**
	 * Creates the string used to describe a service's target endpoint
	 * @param deployNamespace
	 * 		the deployment namespace, may not be <code>null</code>; may be empty
	 * @param deployName
	 * 		the deployment name, may not be <code>null</code> or blank
	 * @param version
	 * 		the version of the service (eg 11.0, 11.1), may not be <code>null</code> or blank
	 * @return
	 * 		the service endpoint, never <code>null</code>
	 */
	public static String makeServiceEndpoint(String deployNamespace, String deployName, String version) {
		StringBuilder sb = new StringBuilder();
		// An empty namespace adds no leading segment: ("", "x", "12.2.1") gives
		// /assess/soap/generic/12.2.1/x, and "ns" gives /ns/assess/soap/generic/12.2.1/x.
		if(deployNamespace.length() > 0)
			sb.append('/').append(deployNamespace);
		sb.append("/assess/soap/generic/").append(version).append('/').append(deployName);
		return sb.toString();
	}
}
