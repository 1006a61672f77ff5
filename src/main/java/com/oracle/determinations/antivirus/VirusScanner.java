package com.oracle.determinations.antivirus;

import com.oracle.determinations.hub.storage.ClamdDAO;

/**
 * A virus scanning service that uploaded projects and deployments are checked with.
 */
public interface VirusScanner extends ClamdDAO {
}
