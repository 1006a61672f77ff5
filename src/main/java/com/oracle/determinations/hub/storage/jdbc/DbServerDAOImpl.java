/*
 * Reports the largest chunk size the configured database accepts. Oracle and HSQL return
 * Integer.MAX_VALUE without touching the database, while other types read the server's global
 * max_allowed_packet. One overload manages its own connection and caps the value, and the other
 * runs on a caller's SQLContext and returns it uncapped.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.DbServerDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

public final class DbServerDAOImpl implements DbServerDAO {  
  
	private final ConnectionFactory connectionFactory;
	private final DBType type;

    public DbServerDAOImpl(ConnectionFactory connectionFactory, DBType type) {
		this.connectionFactory = connectionFactory;
		this.type = Objects.requireNonNull(type);
    }

	@Override
	public int getMaxChunkSize() throws HubStorageException {
		if (type == DBType.ORACLE) {
			return Integer.MAX_VALUE;
		}
		
		if (type ==  DBType.HSQL) {
			return Integer.MAX_VALUE;
		}

		// The connection is obtained outside the try, so a failure here propagates without
		// reaching the finally block.
		Connection connection = connectionFactory.getConnection();
		
		Statement selectStatement = null;
        ResultSet rs = null;
        try {
			selectStatement = connection.createStatement();
            String sql="SELECT @@global.max_allowed_packet AS max_allowed_packet";
            rs = selectStatement.executeQuery(sql);
            
            if (rs.next()) {
            	// For example, a server value of 16777216 yields 8300000, and 4194304 is returned
            	// unchanged.
            	int maxP = rs.getInt("max_allowed_packet");
            	// never report more than 8300000 bytes, even if the server allows larger packets
            	return (maxP < 8300000) ? maxP : 8300000;
            }
            
            throw new HubStorageException("max_allowed_packet value not returned");
		} catch (SQLException ex) {
			throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
		}
        finally {
            // Closes the result set, statement and connection on the return path and on both
            // exception paths.
            DataSourceUtil.close(rs,selectStatement,connection);
        }
	}
       
       /**
        * Unlike the no-argument form, this applies no 8300000 cap and lets SQLException propagate
        * unwrapped.
        */
       public int getMaxChunkSize(SQLContext ctx) throws SQLException {
    		if (type == DBType.ORACLE) {
    			return Integer.MAX_VALUE;
    		}
    		
    		if (type ==  DBType.HSQL) {
    			return Integer.MAX_VALUE;
    		}
    		
            ResultSet rs = ctx.select("SELECT @@global.max_allowed_packet AS max_allowed_packet");
            rs.next();                
    		return rs.getInt("max_allowed_packet");
    	}
}
