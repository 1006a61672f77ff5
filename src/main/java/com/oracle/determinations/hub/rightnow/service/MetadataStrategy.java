package com.oracle.determinations.hub.rightnow.service;

import com.oracle.determinations.hub.rightnow.MetaDataClassMapper;
import com.oracle.determinations.hub.service.SOAPServiceResult;

/**
 * This interface is used by the publisher to define different strategies for obtaining metadata from RightNow. Also, each strategy must be able to return it's success result
 * (if the call succeeds).
 */
public interface MetadataStrategy {
    SOAPServiceResult getMetadata();

    /**
     * Only meaningful after getMetadata has returned a successful result.
     */
    MetaDataClassMapper getSuccessResult();
}
