/*
 * Contract a batch data source meets: supply a data interface and a main table reader, report
 * local and total case counts, and close when done.
 */
package com.oracle.determinations.batch.dataset.datasource;

import com.oracle.determinations.batch.dataset.DataTableReader;
import com.oracle.determinations.batch.dataset.provider.DataInterface;
import com.oracle.determinations.batch.exceptions.DataSourceException;

public interface DataSource {

    DataInterface initialiseDataInterface() throws DataSourceException;

    DataTableReader initialiseMainTableReader() throws DataSourceException;

    void close();

    int getLocalCaseCount();

    int getTotalCaseCount();

}
