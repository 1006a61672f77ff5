/*
 * Reads rulebase version details from an XML stream into a RulebaseVersion. The build time, id,
 * optional build number and the value named opm-version are taken from attributes of the root
 * element.
 */
package com.oracle.determinations.engine;

import com.oracle.determinations.util.text.DateTimeFormatter;

import com.oracle.determinations.util.xml.dom.XmlDocument;
import com.oracle.determinations.util.xml.dom.XmlElement;

import java.io.IOException;
import java.io.InputStream;

final class MetadataLoader
{
	public static final String QNAME_BUILD_TIME = "build-time";
	
	public static final String QNAME_ID = "id";
	
	public static final String QNAME_BUILD_NUMBER = "build-number";
	
	public static final String QNAME_OPM_VERSION = "opm-version";
	
	public static final String SCHEMA_VERSION = "2";
	
	private MetadataLoader()
	{
	
	}
	
	static RulebaseVersion loadMetadata(InputStream stream) throws IOException
	{
		final XmlDocument doc = new XmlDocument();
		final RulebaseVersion versionInfo = new RulebaseVersion();
		doc.load(stream);
		final XmlElement root = doc.getDocumentElement();
		
		final String buildTimeStr = root.getAttribute(QNAME_BUILD_TIME);
		// The build time is parsed as an ISO timestamp in GMT.
		versionInfo.setBuildTime(DateTimeFormatter.parseISOGMT(buildTimeStr));
		
		// The id defaults to null when the attribute is missing.
		final String id = root.getAttribute(QNAME_ID, null);
		versionInfo.setID(id);
		
		// The build number is set only when the attribute exists; otherwise RulebaseVersion keeps
		// its own default.
		if (root.hasAttribute(QNAME_BUILD_NUMBER))
		{
			final String buildNumber = root.getAttribute(QNAME_BUILD_NUMBER);
			versionInfo.setBuildNumber(buildNumber);
		}
		
		versionInfo.setOPMVersion(root.getAttribute(QNAME_OPM_VERSION));
		
		return versionInfo;
	}
}
