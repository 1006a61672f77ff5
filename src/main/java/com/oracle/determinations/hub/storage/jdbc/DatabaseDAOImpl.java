/*
 * Creates, checks and removes the database storage of a deployment: a schema and its user on
 * MySQL, and a user and its tablespace on Oracle. Each public method switches on the DBType given
 * at construction. It hands off to an Oracle helper for ORACLE and to a MySQL helper for every
 * other type. Each helper opens its own connection from the factory, closes it in a finally block
 * and wraps SQLException in HubStorageException. Names that cannot be bound as parameters are
 * spliced into DDL through the quote helpers, while catalogue lookups bind them as values.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.storage.DatabaseDAO;
import com.oracle.determinations.hub.storage.StorageUtil;
import com.oracle.determinations.util.sql.DataSourceUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DatabaseDAOImpl implements DatabaseDAO 
{
  private static final Logger log = LogManager.getLogger(DatabaseDAOImpl.class);

  /**
   * Each helper opens a new connection from it and closes that connection in its own finally;
   * unlike type, it is not null-checked here.
   */
  private final ConnectionFactory connectionFactory;
  
  /**
   * Fixed at construction and never null. ORACLE selects the Oracle helpers; any other value, HSQL
   * included, selects the MySQL helpers.
   */
  private final DBType type;
  
  public DatabaseDAOImpl(ConnectionFactory connectionFactory, DBType type)
  {
    this.connectionFactory = connectionFactory;
    this.type = Objects.requireNonNull(type);
  }
  
  @Override
  public void createSchema(String deployName) throws HubStorageException
  {
    // On Oracle a deployment's storage is looked up as a tablespace (see checkSchemaExistsOracle),
    // and this call is refused with an exception instead of creating anything.
    switch (type)
    {
    case ORACLE:
      throw new HubStorageException("Cannot create new schemas for Oracle Database");
       
    default:    
      createSchemaMysql(deployName);
      break;
    } 
  }
  
  @Override
  public void createUser(String userName, String identifiedBy, String dbSchema) throws HubStorageException
  {
    // The Oracle branch drops dbSchema, because the new user is given system privileges rather
    // than rights on a named schema.
    switch (type)
    {
    case ORACLE:
      createUserOracle(userName, identifiedBy);
      break;
         
    default:    
      createUserMysql(userName, identifiedBy, dbSchema);
      break;
    } 
  }
  
  @Override
  public boolean checkSchemaExists(String deployName) throws HubStorageException
  {
    switch (type)
    {
    case ORACLE:
      return checkSchemaExistsOracle(deployName);
       
    default:    
      return checkSchemaExistsMysql(deployName);
    } 
  }
  
  @Override
  public boolean checkTablesExist(String deployName, String userName) throws HubStorageException
  {
    // On MySQL userName is unused and the deployment schema is searched; on Oracle deployName is
    // unused and tables are searched by owner.
    switch (type)
    {
    case ORACLE:
      return checkTablesExistOracle(deployName, userName);
       
    default:    
      return checkTablesExistMysql(deployName, userName);
    } 
  }  
  
  @Override
  public void dropDatabase(String deployName, String userName) throws HubStorageException
  {
    // On MySQL only the schema is dropped and userName is ignored; on Oracle both the user and the
    // tablespace named by deployName are dropped.
    switch (type)
    {
    case ORACLE:
      dropDatabaseOracle(deployName, userName);
      break;
         
    default:    
      dropDatabaseMysql(deployName, userName);
      break;
    }
  }
  
  private void createSchemaMysql(String deployName) throws HubStorageException
  {
    // The connection is opened before the try, so a HubStorageException from the factory passes
    // out unwrapped and there is nothing to close.
    Connection conn = connectionFactory.getConnection();
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    try
    {      
      // A schema name cannot be a bound parameter, so it is spliced in through
      // quoteMysqlIdentifier; the schema gets utf8 with the utf8_general_ci collation.
      ps = conn.prepareStatement("CREATE SCHEMA " + quoteMysqlIdentifier(schemaName) + " DEFAULT CHARACTER SET utf8 COLLATE utf8_general_ci");
      ps.execute();
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error creating schema '" + schemaName + "'", e);
    }
    finally
    {
      DataSourceUtil.close(ps, conn);
    }    
  }
  
  /**
   * The third parameter receives createUser's dbSchema, which is mapped through StorageUtil in the
   * same way as a deployment name.
   */
  private void createUserMysql(String userName, String identifiedBy, String deployName) throws HubStorageException
  {
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    Connection conn = connectionFactory.getConnection();
    try
    {
      PreparedStatement ps = null;
      try
      {
        // MySQL takes the user and the password as string literals, so both go through
        // quoteMysqlString; if this statement fails, the GRANT is never attempted.
        ps = conn.prepareStatement("CREATE USER " + quoteMysqlString(userName) + " IDENTIFIED BY " + quoteMysqlString(identifiedBy));
        ps.execute();
      }
      finally
      {
        DataSourceUtil.close(ps);        
        // Cleared so that if preparing the GRANT throws, the next finally sees null rather than
        // the statement already closed here.
        ps = null;
      }
      try
      {
        // Grants every privilege on every table of the deployment schema; if this fails, the user
        // created above is not removed here.
        ps = conn.prepareStatement("GRANT ALL ON " + quoteMysqlIdentifier(schemaName) + ".* TO " + quoteMysqlString(userName));
        ps.execute();
      }
      finally
      {
        DataSourceUtil.close(ps);        
      }
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error creating user '" + userName + "'", e);
    }
    finally
    {
      DataSourceUtil.close(conn);
    } 
  }
  
  private boolean checkSchemaExistsMysql(String deployName) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // The name is compared as a value, so a bound parameter works here; any returned row means
      // the schema exists.
      ps = conn.prepareStatement("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME=?");
      ps.setString(1, schemaName);
      rs = ps.executeQuery();

      return rs.next();
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error checking to see if " + schemaName + " already exists.", e);
    }
    finally
    {
      DataSourceUtil.close(rs, ps, conn);
    }
  }
  
  private boolean checkTablesExistMysql(String deployName, String userName) throws HubStorageException
  {    
    Connection conn = connectionFactory.getConnection();
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      // A table named ROLE marks the deployment's tables as installed; only the schema name is
      // spliced in, and the LIKE pattern is fixed.
      ps = conn.prepareStatement("SHOW TABLES FROM " + quoteMysqlIdentifier(schemaName) + " LIKE 'ROLE'");
      rs = ps.executeQuery();

      return rs.next();      
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error checking " + schemaName, e);
    }
    finally
    {
      DataSourceUtil.close(rs, ps, conn);
    }   
  }
    
  private void dropDatabaseMysql(String deployName, String userName) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    String schemaName = StorageUtil.getMySQLDeploymentDatabase(deployName);
    PreparedStatement ps = null;
    try
    {      
      ps = conn.prepareStatement("DROP SCHEMA " + quoteMysqlIdentifier(schemaName));
      ps.execute();
    }
    catch (Exception e)
    {
      log.error("error uninstalling schema '" + schemaName + "'",  e);
      throw new HubStorageException("error uninstalling schema '" + schemaName + "'", e);
    }
    finally
    {
      DataSourceUtil.close(ps, conn);
    }
  }
      
  private void createUserOracle(String userName, String identifiedBy) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    try
    {
      PreparedStatement ps = null;
      try
      {
        // The password also goes through quoteOracleIdentifier. A password that is not a plain
        // identifier is double-quoted, and one holding a double quote is refused.
        ps = conn.prepareStatement("CREATE USER " + quoteOracleIdentifier(userName) + " IDENTIFIED BY " + quoteOracleIdentifier(identifiedBy));
        ps.execute();
      }
      finally
      {
        DataSourceUtil.close(ps);        
        ps = null;
      }
      // MessageFormat fills each template's {0} with the quoted user name; the templates hold no
      // single quotes, which MessageFormat would treat as escapes.
      String[] grants =
      {
        "GRANT create session TO {0}",
        "GRANT create table TO {0}",
        "GRANT create view TO {0}",
        "GRANT create any trigger TO {0}",
        "GRANT create any procedure TO {0}",
        "GRANT create sequence TO {0}",
        "GRANT create synonym TO {0}"
      };
      // Each grant runs as its own statement. The first failure stops the loop, leaves the later
      // grants unapplied and names the failing template in the message.
      for (String grant: grants)
      {
        try
        {
          ps = conn.prepareStatement(MessageFormat.format(grant, quoteOracleIdentifier(userName)));
          ps.execute();
        }
        catch (SQLException e)
        {
          throw new HubStorageException("Error grant permissions on user '" + userName + "' - " + grant, e);
        }
        finally
        {
          DataSourceUtil.close(ps);        
        }
      }
      // Looked up on a second connection from the factory; when no default tablespace is found, no
      // quota is set and the user keeps only the grants.
      String actualTablespace = getOracleTablespaceForUser(userName);
      if ( actualTablespace != null )
      {
        try
        {
          ps = conn.prepareStatement(MessageFormat.format("ALTER USER {0} quota unlimited on {1}", quoteOracleIdentifier(userName), quoteOracleIdentifier(actualTablespace)));
          ps.execute();
        }
        catch (SQLException e)
        {
          throw new HubStorageException("Error altering quota on user '" + userName + "', tablespace '" + actualTablespace + '\'', e);
        }
        finally
        {
          DataSourceUtil.close(ps);        
        }
      }
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error creating user '" + userName + "'", e);
    }
    finally
    {
      DataSourceUtil.close(conn);
    } 
  }
  
  /**
   * The deployment name is treated as a tablespace name and matched case-insensitively against
   * USER_TABLESPACES, so Hub finds HUB.
   */
  private boolean checkSchemaExistsOracle(String tablespace) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement("SELECT TABLESPACE_NAME FROM USER_TABLESPACES WHERE LOWER(TABLESPACE_NAME)=?");
      ps.setString(1, tablespace.toLowerCase());
      rs = ps.executeQuery();

      return rs.next();
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error checking to see if " + tablespace + " already exists.", e);
    }
    finally
    {
      DataSourceUtil.close(rs, ps, conn);
    }
  }
  
  /**
   * The tablespace argument is unused. Tables count as present when the user owns a table named
   * ROLE in any letter case, since LOWER is applied to both owner and table name.
   */
  private boolean checkTablesExistOracle(String tablespace, String userName) throws HubStorageException
  {    
    Connection conn = connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement("SELECT owner, table_name FROM all_tables WHERE LOWER(owner) = ? AND LOWER(table_name) = 'role'");
      ps.setString(1, userName.toLowerCase());
      rs = ps.executeQuery();

      return rs.next();      
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error checking to see if tables already exist.", e);
    }
    finally
    { 
      DataSourceUtil.close(rs, ps, conn);
    }   
  }

  /**
   * Returns the user's default tablespace from column 1, or null when no user name matches
   * case-insensitively; the temporary tablespace is fetched but never read.
   */
  private String getOracleTablespaceForUser(String userName) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      ps = conn.prepareStatement("SELECT default_tablespace, temporary_tablespace FROM dba_users WHERE LOWER(username) = ?");
      ps.setString(1, userName.toLowerCase());
      rs = ps.executeQuery();

      if ( rs.next() )
      {
        return rs.getString(1);
      }
      
      log.info("Unable to determine tablespace for user " + userName);
      return null;
    }
    catch (SQLException e)
    {
      throw new HubStorageException("Error checking tablespaces for the user.", e);
    }
    finally
    { 
      DataSourceUtil.close(rs, ps, conn);
    }   
  }
  
  private void dropDatabaseOracle(String tablespace, String userName) throws HubStorageException
  {
    Connection conn = connectionFactory.getConnection();
    PreparedStatement ps = null;
    try
    {      
      try
      {
        // CASCADE drops the user's objects along with the user; if this fails, the tablespace drop
        // below is skipped.
        ps = conn.prepareStatement("DROP USER " + quoteOracleIdentifier(userName) + " CASCADE");
        ps.execute();
      }
      finally
      {
        DataSourceUtil.close(ps);        
      }
      try
      {
        // Drops the tablespace named by the deployment together with its contents and data files.
        ps = conn.prepareStatement("DROP TABLESPACE " + quoteOracleIdentifier(tablespace) + " INCLUDING CONTENTS AND DATAFILES CASCADE CONSTRAINTS");
        ps.execute();
      }
      finally
      {
        DataSourceUtil.close(ps);        
      }
    }
    catch (Exception e)
    {
      log.error("error uninstalling schema '" + tablespace + "'",  e);
      throw new HubStorageException("error uninstalling schema '" + tablespace + "'", e);
    }
    finally
    {
      DataSourceUtil.close(conn);
    }        
  }

  /**
   * Wraps the name in backticks and doubles any backtick inside it, so my`db becomes `my``db`.
   */
  private static String quoteMysqlIdentifier(String name)
  {
    return '`' + name.replace("`", "``") + '`';
  }

  /**
   * Doubles each backslash first, then each single quote, and wraps the result in single quotes:
   * the text a'b\c becomes 'a''b\\c'.
   */
  private static String quoteMysqlString(String value)
  {
    return '\'' + value.replace("\\", "\\\\").replace("'", "''") + '\'';
  }

  /**
   * A plain identifier (a letter followed by letters, digits, _, $ or #) goes out unquoted, so
   * Oracle folds it to upper case. Anything else is double-quoted and stays case-sensitive, so
   * my-user becomes "my-user". A name holding a double quote or NUL cannot be quoted and is
   * refused.
   */
  private static String quoteOracleIdentifier(String name) throws HubStorageException
  {
    if (name.matches("[A-Za-z][A-Za-z0-9_$#]*"))
    {
      return name;
    }
    if (name.indexOf('"') >= 0 || name.indexOf('\0') >= 0)
    {
      throw new HubStorageException("Invalid identifier '" + name + "'");
    }
    return '"' + name + '"';
  }
}
