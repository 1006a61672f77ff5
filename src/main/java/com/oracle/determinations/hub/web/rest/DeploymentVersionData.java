/*
 * A plain holder for one deployment version's data, with package-private mutable fields that code
 * in the same package sets and reads directly, plus a toString for logging.
 */
package com.oracle.determinations.hub.web.rest;

import com.oracle.determinations.hub.model.DataService;

import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Internally used DTO holding the data of a deployment version.
 */
final class DeploymentVersionData
{
    String          description;
    boolean         activeVersion;
    Integer         versionNo;
    String          addedBy;
    Date            date;
    /**
     * toString appends this via ByteBuffer.toString, which prints position, limit and capacity,
     * not the bytes.
     */
    ByteBuffer      snapshotData;
    String          opaVersion;
    String          dataSourceName;
    String          dataSourceType;
    DataService     dataSource;

    @Override
    public String toString()
    {
        // Null fields print as "null"; dataSource is not included in the output.
        final StringBuilder sb = new StringBuilder( "DeploymentVersionData { " )
                .append( "description = '" ).append( description ).append( "', " )
                .append( "activeVersion = " ).append( activeVersion ).append( ", " )
                .append( "opaVersion = '" ).append( opaVersion ).append( "', " )
                .append( "versionNo = " ).append( versionNo ).append( ", " )
                .append( "addedBy = '" ).append( addedBy ).append( "', " )
                .append( "date = '" ).append( date ).append( "', " )
                .append( "snapshotData = " ).append( snapshotData ).append( ", " )
                .append( "dataSourceName = '" ).append( dataSourceName).append( "', " )
                .append( "dataSourceType = " ).append( dataSourceType ).append( " }" );
        return sb.toString();
    }
}
