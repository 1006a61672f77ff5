package com.oracle.determinations.batch.dataset;

import com.oracle.determinations.batch.exceptions.MetaDataException;
import com.oracle.determinations.engine.Rulebase;

/**
 *
 * Interface that defines a build of the Meta-data. Its implementers provide methods for so.
 *
 */

public interface MetaDataBuilder {
    
        /**
         * Builds the meta-data for the data source.
         * @param rulebase the governing rulebase used to synchronise the entities discovered in the mapping file
         * @return the built meta-data
         * @throws MetaDataException if it is not possible to connect to the data source or to find one of the mandatory mapping
         *            elements in the mapping file.
         */
        public MetaData buildMetadata(Rulebase rulebase) throws MetaDataException;
}
