/*
 * Maps a data service version to the parser that reads its metadata response, passing the same
 * four constructor arguments to each. Because the matching is by identity, any version not named
 * here, including null, falls back to the 12.0 parser.
 */
package com.oracle.determinations.hub.webservice;

import com.oracle.determinations.hub.model.WebDataServiceVersion;

/**
 * Picks the metadata response parser for a data service version.
 */
public class GetMetaDataRequestParserFactory {
 	
	public static GetMetaDataResponseParser getParser(String connectionName, WebDataServiceVersion version, boolean metadataOnly, String callingOpmReleaseVersion){
		GetMetaDataResponseParser responseParser;
		
		// Versions are compared by reference. 12.2.9, 12.2.13 and 12.2.18 share one parser.
		if (WebDataServiceVersion.VERSION_12_2_17 == version || WebDataServiceVersion.VERSION_12_2_9 == version || WebDataServiceVersion.VERSION_12_2_13 == version) {
			// Versions 12.2.17, 12.2.9 and 12.2.13 all get the 12.2.9 parser.
			responseParser = new GetMetaDataResponseParser1229(connectionName, version, metadataOnly, callingOpmReleaseVersion);
		} else if (WebDataServiceVersion.VERSION_12_2_5 == version) {
			responseParser = new GetMetaDataResponseParser1225(connectionName, version, metadataOnly, callingOpmReleaseVersion);
		} else if (WebDataServiceVersion.VERSION_12_2_2 == version) {
			responseParser = new GetMetaDataResponseParser1222(connectionName, version, metadataOnly, callingOpmReleaseVersion);
		} else if (WebDataServiceVersion.VERSION_12_2 == version) {
			responseParser = new GetMetaDataResponseParser122(connectionName, version, metadataOnly, callingOpmReleaseVersion);
		} else {
			// Versions newer than 12.2.17 that are not listed also land here, not on a later
			// parser.
			responseParser = new GetMetaDataResponseParser120(connectionName, version, metadataOnly, callingOpmReleaseVersion);			
		}
		
		return responseParser;
	}
}
