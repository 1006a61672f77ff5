/*
 * Stores and reads data service records in a DATA_SERVICE table over JDBC for one of three
 * database dialects, and re-encodes their stored secrets when the encoding key changes. Public
 * methods each borrow a connection from the connection factory, run one statement and close what
 * they opened. Row mapping is shared through dataServiceFromResultSet, and the private update
 * helpers take a caller's connection so they can join the transaction in updateServiceDetails or
 * the row loop in updateUserKey. The constructor's database type decides only which INSERT text
 * create uses and whether the MySQL update-list parameters get bound.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.encoding.DecodingEncoder;
import com.oracle.determinations.hub.encoding.HubEncodingException;
import com.oracle.determinations.hub.encoding.HubIncorrectKeyEncodingException;
import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataService;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.WSSecurityUseType;
import com.oracle.determinations.hub.model.WebDataServiceVersion;
import com.oracle.determinations.hub.storage.DataServiceDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only the connection source and the dialect, both fixed at construction, so one instance
 * can serve concurrent callers as far as the factory's connections allow.
 */
public final class DataServiceDAOImpl implements DataServiceDAO {
  /**
   * Used for debug traces of key testing and re-encoding, and for the error logged before a
   * rollback in updateServiceDetails.
   */
  private static final Logger log = LogManager.getLogger(DataServiceDAOImpl.class);
  /**
   * Every public method asks this factory for a new connection and closes it before returning,
   * except the private helpers, which borrow the caller's.
   */
  private final ConnectionFactory connectionFactory;
  /**
   * Read only in create, where ORACLE and HSQL pick their own INSERT text and every other value
   * falls through to the MySQL text.
   */
  private final DBType type;

  
  //
  // Sql Statements
  // 
  private static final String DATA_SERVICE_SELECT =
      "SELECT data_service_id, service_name, service_type, version, url, cx_site_name, last_updated, service_user, service_pass,"
          + " shared_secret, rn_shared_secret, ds.status, soap_action_pattern, bearer_token_param, cookie_param, use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key, assoc_client_id, assoc.user_name assoc_client_username"
          + " FROM DATA_SERVICE ds LEFT JOIN AUTHENTICATION assoc ON assoc_client_id=assoc.authentication_id";

  /**
   * Lists the same 19 columns twice: parameters 1 to 19 fill VALUES and parameters 20 to 38 fill
   * the update list, so create must bind all 38 for this text.
   */
  private static final String DATA_SERVICE_INSERT_MYSQL =
      "INSERT INTO DATA_SERVICE "
          + "(service_name, service_type, version, url, service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, bearer_token_param, cookie_param, use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key, assoc_client_id)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
          + " ON DUPLICATE KEY UPDATE "
          + "service_name = ?, service_type = ?, version = ?, url = ?, service_user = ?, service_pass = ?, "
          + " shared_secret = ?, rn_shared_secret = ?, cx_site_name = ?, last_updated = ?, soap_action_pattern = ?, bearer_token_param = ?, "
          + " cookie_param = ?, use_wss = ?, wss_use_timestamp = ?, metadata = ?, use_trust_store = ?, ssl_private_key = ?, assoc_client_id = ?";

  /**
   * Same 19 columns and placeholders as the MySQL text, without an update list, so only parameters
   * 1 to 19 are bound.
   */
  private static final String DATA_SERVICE_INSERT_HSQL =
      "INSERT INTO DATA_SERVICE (service_name, service_type, version, url, service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, bearer_token_param, cookie_param, "
          + " use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key, assoc_client_id) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

  /**
   * data_service_id comes from data_service_seq.NEXTVAL rather than a placeholder, so the bound
   * parameters still number 19 and line up with the other dialects.
   */
  private static final String DATA_SERVICE_INSERT_ORACLE =
      "INSERT INTO DATA_SERVICE (data_service_id, service_name, service_type, version, url, service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, "
          + "bearer_token_param,  cookie_param, use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key, assoc_client_id) VALUES (data_service_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
      
  /**
   * Reads every row whatever its status, so key testing and re-encoding also cover disabled
   * services.
   */
  private static final String DATA_SERVICE_SELECT_KEYS =
      "SELECT data_service_id, service_name, service_pass, shared_secret, rn_shared_secret FROM DATA_SERVICE";

  /**
   * Counts rows that name a given private key and whose status equals the second parameter;
   * privateKeyReferences passes 0.
   */
  private static final String DATA_SERVICE_SELECT_PK_REFERENCES = 
      "SELECT count(*) from DATA_SERVICE where ssl_private_key = ? and status = ?";    
      
  /**
   * Only the dialect is checked for null here; a null factory fails later, on the first call that
   * needs a connection.
   */
  public DataServiceDAOImpl(ConnectionFactory connectionFactory, DBType type) {
    this.connectionFactory = connectionFactory;
    this.type = Objects.requireNonNull(type);

  }

  /**
   * Returns only rows with status 0, because the private overload is called with includeDisabled
   * set to false; an empty table gives an empty list.
   */
  @Override
  public List<DataService> getAll() throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    try {
      // The private overload leaves the connection open, so closing it in the finally block is
      // this method's job.
      return getAll(connection, false);
    } finally {
      DataSourceUtil.close(connection);
    }
  }

  /**
   * Rejects any status other than the two DataService constants before a connection is taken, so a
   * bad value never opens a connection.
   */
  @Override
  public void updateStatus(Integer id, int status) throws HubStorageException {
    if (status != DataService.STATUS_ENABLED && status != DataService.STATUS_DISABLED) {
      throw new HubStorageException("unknown status " + status);
    }

    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    // last_updated is not touched here, so lastUpdate's MAX value does not move on a status
    // change, though its row count does.
    try {
      ps =
          connection.prepareStatement("UPDATE DATA_SERVICE SET status=? WHERE data_service_id =?",
              new int[] {Statement.RETURN_GENERATED_KEYS});
      ps.setInt(1, status);
      ps.setInt(2, id);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(ps, connection);
    }

  }


  /**
   * Replaces the service user and stamps last_updated with the current time. An id that matches no
   * row updates nothing and raises no error.
   */
  @Override
  public void updateServiceUser(Integer id, String newServiceUser) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();

    PreparedStatement ps = null;
    try {
      ps =
          connection.prepareStatement(
              "UPDATE DATA_SERVICE SET service_user=?, last_updated=? WHERE data_service_id =?",
              new int[] {Statement.RETURN_GENERATED_KEYS});
      ps.setString(1, newServiceUser);
      // The timestamp is taken from the application clock, not the database clock.
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, id);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("error updating service user for connection", ex);
    } finally {
      DataSourceUtil.close(ps);
      DataSourceUtil.close(connection);
    }
  }

  /**
   * Opens and closes its own connection around the private overload, which writes service_pass and
   * last_updated; a null password stores NULL.
   */
  @Override
  public void updatePassword(Integer id, String newEncodedPassword) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    try {
      updatePassword(connection, id, newEncodedPassword);
    } finally {
      DataSourceUtil.close(connection);
    }
  }

  /**
   * Connection-owning wrapper around the private updateSharedSecret, which only closes its
   * statement.
   */
  @Override
  public void updateSharedSecret(Integer serviceId, String newEncodedSharedSecret)
      throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    try {
      updateSharedSecret(connection, serviceId, newEncodedSharedSecret);
    } finally {
      DataSourceUtil.close(connection);
    }
  }

  /**
   * Connection-owning wrapper around the private updateRNSharedSecret; the same helper is reused
   * by updateUserKey on its loop connection.
   */
  @Override
  public void updateRNSharedSecret(Integer serviceId, String newEncodedRNSharedSecret)
      throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    try {
      updateRNSharedSecret(connection, serviceId, newEncodedRNSharedSecret);
    } finally {
      DataSourceUtil.close(connection);
    }
  }

  /**
   * Inserts one row and returns the key generated for it. Parameters are bound in the column order
   * shared by all three INSERT texts; for MySQL the same values are bound again 19 positions later
   * for the update list. If the driver returns no generated key, the method fails with a
   * HubStorageException after the insert has run.
   */
  @Override
  public int create(DataService service) throws HubStorageException {

    log.debug("inserting new data service");
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement createStatement = null;
    ResultSet rs = null;
    try {

      // Any dialect other than ORACLE or HSQL takes the MySQL text, but the extra update-list
      // values are bound only when type is exactly MYSQL.
      String insertSQL;
      switch (type) {
        case ORACLE:
          insertSQL = DATA_SERVICE_INSERT_ORACLE;
          break;
        case HSQL:
          insertSQL = DATA_SERVICE_INSERT_HSQL;
          break;
        default:
          insertSQL = DATA_SERVICE_INSERT_MYSQL;
          // MySQL ON DUPLICATE KEY UPDATE update list
          break;
      }

      createStatement =
          connection.prepareStatement(insertSQL, new int[] {Statement.RETURN_GENERATED_KEYS});

      createStatement.setString(1, service.getName());
      createStatement.setString(2, service.getType().toString());

      // A null version is bound as SQL NULL; dataServiceFromResultSet turns NULL back into a null
      // version.
      if (service.getVersion() == null) {
        createStatement.setNull(3, Types.VARCHAR);
      } else {
        createStatement.setString(3, service.getVersion().toString());
      }

      createStatement.setString(4, service.getUrl());

      createStatement.setString(5, service.getServiceUser());
      createStatement.setString(6, service.getEncodedServicePassword());
      createStatement.setString(7, service.getEncodedSharedSecret());
      createStatement.setString(8, service.getEncodedRNSharedSecret());
      createStatement.setString(9, service.getCxSiteName());
      createStatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
      createStatement.setString(11, service.getSOAPActionPattern());

      // Empty and null bearer token parameters are both stored as NULL, so reading back an empty
      // string is not possible; the cookie parameter gets the same treatment.
      createStatement
          .setString(
              12,
              (service.getBearerTokenParam() == null || service.getBearerTokenParam().length() == 0) ? null
                  : service.getBearerTokenParam());
      createStatement
          .setString(
              13,
              (service.getCookieParam() == null || service.getCookieParam().length() == 0) ? null
                  : service.getCookieParam());
      // Calls getWssUseType().getType() directly, so the service must carry a non-null WS-Security
      // use type.
      createStatement.setInt(14, service.getWssUseType().getType());
      createStatement.setBoolean(15, service.isUseWSSTimestamp());
      createStatement.setString(16, service.getMetadata());
      // Stored as 1 or 0; dataServiceFromResultSet reads any non-zero value as true.
      createStatement.setInt(17, service.useTrustStore() ? 1 : 0);
      createStatement.setString(18, service.getSSLPrivateKeyName());
      // Without an associated API client, NULL is stored; on read, NULL comes back from getInt as
      // 0 and is mapped to null.
      if (service.hasAssociatedApiClient()) {
        createStatement.setInt(19, service.getAssociatedApiClientId());
      } else {
        createStatement.setNull(19, java.sql.Types.INTEGER);
      }

      // ON DUPLICATE KEY UPDATE - update values
      if (this.type == DBType.MYSQL) {

        // Each value here sits at its VALUES position plus 19, for example the name at 1 and 20
        // and the associated client id at 19 and 38.
        createStatement.setString(20, service.getName());
        createStatement.setString(21, service.getType().toString());
        if (service.getVersion() == null) {
          createStatement.setNull(22, Types.VARCHAR);
        } else {
          createStatement.setString(22, service.getVersion().toString());
        }

        createStatement.setString(23, service.getUrl());

        createStatement.setString(24, service.getServiceUser());
        createStatement.setString(25, service.getEncodedServicePassword());
        createStatement.setString(26, service.getEncodedSharedSecret());
        createStatement.setString(27, service.getEncodedRNSharedSecret());
        createStatement.setString(28, service.getCxSiteName());
        // A second currentTimeMillis call, so the update-list timestamp can differ from the one at
        // parameter 10 by a few milliseconds.
        createStatement.setTimestamp(29, new Timestamp(System.currentTimeMillis()));
        createStatement.setString(30, service.getSOAPActionPattern());

        createStatement
            .setString(
                31,
                (service.getBearerTokenParam() == null || service.getBearerTokenParam().length() == 0) ? null
                    : service.getBearerTokenParam());
        createStatement
            .setString(
                32,
                (service.getCookieParam() == null || service.getCookieParam().length() == 0) ? null
                    : service.getCookieParam());
        createStatement.setInt(33, service.getWssUseType().getType());
        createStatement.setBoolean(34, service.isUseWSSTimestamp());
        createStatement.setString(35, service.getMetadata());
        createStatement.setBoolean(36, service.useTrustStore());
        createStatement.setString(37, service.getSSLPrivateKeyName());
        if (service.hasAssociatedApiClient()) {
          createStatement.setInt(38, service.getAssociatedApiClientId());
        } else {
          createStatement.setNull(38, java.sql.Types.INTEGER);
        }
      }

      createStatement.executeUpdate();
      // Reads only the first generated key column; for Oracle this is the sequence value assigned
      // in the INSERT.
      rs = createStatement.getGeneratedKeys();
      if (rs.next()) {
        return rs.getInt(1);
      } else {
        throw new HubStorageException("Generated keys not returned");
      }

    } catch (SQLException ex) {
      throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, createStatement, connection);
    }

  }

  /**
   * Looks up a service by name among rows with status 0 and maps only the first match. It returns
   * null when none match, so callers must check for null rather than expect an exception.
   */
  @Override
  public DataService getByName(String serviceName) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps =
          connection
              .prepareStatement(DATA_SERVICE_SELECT + " WHERE service_name = ? AND ds.status = 0");
      ps.setString(1, serviceName);
      rs = ps.executeQuery();
      DataService service = null;
      // there should be only one service
      if (rs.next()) {
        service = dataServiceFromResultSet(rs);

      }
      return service;
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }

  }

  /**
   * Same lookup as getByName, but keyed on data_service_id; a disabled row is invisible here and
   * yields null.
   */
  @Override
  public DataService getById(Integer serviceId) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps =
          connection
              .prepareStatement(DATA_SERVICE_SELECT + " WHERE data_service_id = ? AND ds.status = 0");
      ps.setInt(1, serviceId);
      rs = ps.executeQuery();
      DataService service = null;
      // there should be only one service
      if (rs.next()) {
        service = dataServiceFromResultSet(rs);

      }
      return service;
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }

  }

  /**
   * Shorthand for getByType with disabled rows excluded and the factory's NORMAL wait mode.
   */
  @Override
  public DataService getByType(DataServiceType serviceType) throws HubStorageException {
    return getByType(serviceType, false);
  }
  
  /**
   * Uses WaitForConnection.NORMAL; the three-argument form lets a caller pick another wait mode
   * for obtaining the connection.
   */
  @Override
  public DataService getByType(DataServiceType serviceType, boolean includeDisabled) throws HubStorageException {
    return getByType(serviceType, includeDisabled, ConnectionFactory.WaitForConnection.NORMAL);
  }

  /**
   * Finds the first service of a type, optionally including rows whose status is not 0. Order is
   * not specified in the SQL, so with several rows of one type, which row is returned is up to the
   * database.
   */
  @Override
  public DataService getByType(DataServiceType serviceType, boolean includeDisabled, ConnectionFactory.WaitForConnection wait) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection(wait);
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // The only difference between the two texts is the status=0 filter, which is what
      // includeDisabled removes.
      String sql = includeDisabled ? DATA_SERVICE_SELECT + " WHERE service_type = ?" :
        DATA_SERVICE_SELECT + " WHERE service_type = ? AND ds.status=0";
      ps =
          connection
              .prepareStatement(sql);
      // The type is matched on its toString form, the same form create stores in service_type.
      ps.setString(1, serviceType.toString());
      rs = ps.executeQuery();
      DataService service = null;
      // there should be only one service
      if (rs.next()) {
        service = dataServiceFromResultSet(rs);

      }
      return service;
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }

  }

  /**
   * Deletes by id without any status filter, so disabled rows are removed too; a missing id is not
   * reported.
   */
  @Override
  public void deleteService(Integer id) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();

    PreparedStatement ps = null;
    try {
      ps =
          connection.prepareStatement("DELETE FROM DATA_SERVICE WHERE data_service_id =?",
              new int[] {Statement.RETURN_GENERATED_KEYS});
      ps.setInt(1, id);
      ps.executeUpdate();

    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(ps, connection);
    }

  }

  /**
   * Rewrites the descriptive fields of one service and forces status back to 0. Service type,
   * user, credentials and WS-Security settings are left as they are; a null version is stored as
   * NULL.
   */
  @Override
  public void updateServiceDetails(Integer id, String newServiceName, WebDataServiceVersion version,
      String newUrl, String cxSiteName, boolean useTrustStore, String sslPrivateKey) throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    try {

      // status=0 is part of the SET list, so saving details this way also re-enables a service
      // that updateStatus had disabled.
      ps =
          connection
              .prepareStatement(
                  "UPDATE DATA_SERVICE SET url=?, version=?, service_name=?, cx_site_name=?, last_updated=?, use_trust_store=?, ssl_private_key=?, status=0 WHERE data_service_id =?",
                  new int[] {Statement.RETURN_GENERATED_KEYS});

      ps.setString(1, newUrl);

      if (version != null) {
        ps.setString(2, version.toString());
      } else {
        ps.setNull(2, Types.VARCHAR);
      }
      ps.setString(3, newServiceName);
      ps.setString(4, cxSiteName);
      ps.setTimestamp(5, new Timestamp(System.currentTimeMillis()));
      ps.setBoolean(6, useTrustStore);
      ps.setString(7, sslPrivateKey);
      ps.setInt(8, id);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("error updating service details", ex);
    } finally {
      DataSourceUtil.close(ps, connection);
    }

  }

  /**
   * Rewrites the full service row and, only when their flags are set, the shared secret and
   * password. All of these writes run in one transaction on a single connection. Passing a flag as
   * false keeps the stored value; passing true with a null value stores NULL.
   */
  @Override
  public void updateServiceDetails(Integer id, DataServiceType serviceType, String newServiceName,
      WebDataServiceVersion version, String newUrl, String user, String cxSiteName,
      boolean updateSharedSecret, String encodedSharedSecret, boolean updatePassword,
      String encodedPassword, String soapActionPattern, String bearerTokenParam,
      String cookieParam, WSSecurityUseType wssUseType, boolean wssUseTimestamp, String metadata, boolean useTrustStore, final String sslPrivateKey)
      throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();

    try {
      // The auto-commit setting is saved so it can be put back after a successful commit.
      boolean oldAuto = connection.getAutoCommit();
      // Auto-commit is turned off so the main update and the secret and password helpers commit or
      // roll back together.
      connection.setAutoCommit(false);

      // The statement is closed by try-with-resources before the helpers prepare their own
      // statements on the same connection.
      try (PreparedStatement ps =
          connection
              .prepareStatement(
                  "UPDATE DATA_SERVICE SET service_type=?, url=?, version=?, service_name=?, service_user=?, cx_site_name=?, last_updated=?, soap_action_pattern=?, bearer_token_param=?, "
                      + "cookie_param=?, use_wss=?, wss_use_timestamp=?, metadata=?, use_trust_store=?, ssl_private_key=?, status=0 WHERE data_service_id =?",
                  new int[] {Statement.RETURN_GENERATED_KEYS})) {
        // serviceType and wssUseType are dereferenced without null checks; a NullPointerException
        // reaches the catch below and is wrapped after a rollback.
        ps.setString(1, serviceType.toString());
        ps.setString(2, newUrl);

        if (version != null) {
          ps.setString(3, version.toString());
        } else {
          ps.setNull(3, Types.VARCHAR);
        }
        ps.setString(4, newServiceName);
        ps.setString(5, user);
        ps.setString(6, cxSiteName);

        ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
        ps.setString(8, soapActionPattern);
        // Empty bearer and cookie parameters become NULL, matching the way create stores them.
        ps.setString(9, (bearerTokenParam == null || bearerTokenParam.length() == 0) ? null
            : bearerTokenParam);
        ps.setString(10, (cookieParam == null || cookieParam.length() == 0) ? null : cookieParam);
        ps.setInt(11, wssUseType.getType());
        ps.setBoolean(12, wssUseTimestamp);
        ps.setString(13, metadata);
        ps.setBoolean(14, useTrustStore);
        ps.setString(15, sslPrivateKey);
        ps.setInt(16, id);
        ps.executeUpdate();
      }

      // Helpers run on this connection and do not close it, so their writes stay inside the open
      // transaction.
      if (updateSharedSecret) {
        updateSharedSecret(connection, id, encodedSharedSecret);
      }

      if (updatePassword) {
        updatePassword(connection, id, encodedPassword);
      }

      // Commit happens only after every requested write has succeeded.
      connection.commit();
      connection.setAutoCommit(oldAuto);
    } catch (Exception ex) {
      log.error("Error updating data servive", ex);
      try {
        connection.rollback();
      } catch (SQLException ex2) {
        log.error("Error rolling back failed dataservice update", ex2);
        // If the rollback itself fails, that failure is thrown and the original exception is only
        // logged.
        throw new HubStorageException("Error rolling back failed update", ex2);
      }
      // HubStorageException from the helpers is rethrown unchanged; any other exception is
      // wrapped.
      if (ex instanceof HubStorageException) {
        throw (HubStorageException) ex;
      }
      throw new HubStorageException("error updating service details", ex);
    } finally {
      DataSourceUtil.close(connection);
    }

  }

  /**
   * Summarises rows with status 0 as their newest last_updated value and their count; when no such
   * rows exist, DataServiceMeta.EMPTY is returned.
   */
  @Override
  public DataServiceMeta lastUpdate() throws HubStorageException {
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps =
          connection
              .prepareStatement("SELECT MAX(last_updated), COUNT(*) FROM DATA_SERVICE WHERE status =0");
      rs = ps.executeQuery();
      if (rs.next()) {
        // With three rows updated at different times, this yields a meta holding the newest
        // timestamp and a count of 3.
        final int rows = rs.getInt(2);
        // With a count of 0, MAX would be NULL, so EMPTY is returned instead of a meta holding a
        // null date.
        if (rows > 0) {
          Date modified = rs.getTimestamp(1);
          return new DataServiceMeta(modified, rows);
        }
        return DataServiceMeta.EMPTY;
      } else {
        /*
         * Count should always return a row. If for some reason it doesn't, return the "EMPTY"
         * response.
         */
        return DataServiceMeta.EMPTY;
      }
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }
  }

  /**
   * Checks that every non-blank encoded column of every row can be decoded by the old, new or
   * default encoder, trying them in that order. Nothing is written. A value that none of the
   * encoders can decode makes the default encoder's HubIncorrectKeyEncodingException escape to the
   * caller unwrapped, while HubEncodingException is wrapped in HubStorageException.
   */
  @Override
  public void testUserKey(DecodingEncoder oldEncoder,
      DecodingEncoder newEncoder, DecodingEncoder defaultEncoder) throws HubStorageException,
      HubIncorrectKeyEncodingException {
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
      rs = ps.executeQuery();
      // A failure on any row stops the loop, so rows after it are not checked.
      while (rs.next()) {
        Integer id = rs.getInt("data_service_id");
        String name = rs.getString("service_name");
        log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);

        String sharedSecret = rs.getString("shared_secret");
        // wasNull is checked right after the getString it refers to; a NULL or blank value is
        // skipped without calling any encoder.
        if ((!rs.wasNull()) && sharedSecret.trim().length() > 0) {

          // Only HubIncorrectKeyEncodingException moves on to the next encoder; a
          // HubEncodingException from the old or new encoder ends the whole check through the
          // outer catch.
          try {
            // Try decodings using old encoder
            oldEncoder.decode(sharedSecret);
            log.debug("Shared Secret successfully decoded using old encoder");
          } catch (HubIncorrectKeyEncodingException e) {
            try {
              // Try decoding using new encoder
              newEncoder.decode(sharedSecret);
              log.debug("Shared Secret successfully decoded using new encoder");
            } catch (HubIncorrectKeyEncodingException e2) {
              // Try decoding using default encoder
              defaultEncoder.decode(sharedSecret);
              log.debug("Shared Secret successfully decoded using default encoder");
            }
          }

        }

        // The RN shared secret follows the same old, new, default order as the shared secret.
        String rnSharedSecret = rs.getString("rn_shared_secret");
        if ((!rs.wasNull()) && rnSharedSecret.trim().length() > 0) {
          try {
            // Try decodings using old encoder
            oldEncoder.decode(rnSharedSecret);
            log.debug("RN Shared Secret successfully decoded using old encoder");
          } catch (HubIncorrectKeyEncodingException e) {
            try {
              // Try decoding using new encoder
              newEncoder.decode(rnSharedSecret);
              log.debug("RN Shared Secret successfully decoded using new encoder");
            } catch (HubIncorrectKeyEncodingException e2) {
              defaultEncoder.decode(rnSharedSecret);
              log.debug("RN Shared Secret successfully decoded using default encoder");
            }
          }

        }

        // The service password is the third and last column tested for each row.
        String servicePassword = rs.getString("service_pass");
        if ((!rs.wasNull()) && servicePassword.trim().length() > 0) {
          try {
            // Try decodings using old encoder
            oldEncoder.decode(servicePassword);
            log.debug("Service pass successfully decoded using old encoder");
          } catch (HubIncorrectKeyEncodingException e) {
            try {
              // Try decoding using new encoder
              newEncoder.decode(servicePassword);
              log.debug("Service pass successfully decoded using new encoder");
            } catch (HubIncorrectKeyEncodingException e2) {
              defaultEncoder.decode(servicePassword);
              log.debug("Service pass successfully decoded default encoder");
            }
          }

        }

      }

    } catch (HubEncodingException e) {
      throw new HubStorageException("Error using encoder", e);
    } catch (SQLException e) {
      throw new HubStorageException("Error retrieving encoded keys", e);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }

  }

  /**
   * Re-encodes each non-blank encoded column with the new encoder, unless the new encoder already
   * decodes it. Values the old or default encoder can read are decoded and written back encoded
   * with the new encoder. Values no encoder can read are either set to NULL, when clearOnFail is
   * true, or stop the method with the decoding exception. Returns 1 if at least one column was
   * cleared and 0 otherwise.
   */
  @Override
  public int updateUserKey(DecodingEncoder oldEncoder, DecodingEncoder newEncoder,
      DecodingEncoder defaultEncoder,
      boolean clearOnFail) throws HubStorageException, HubIncorrectKeyEncodingException {

    // Becomes 1 the first time any column of any row is cleared and never goes back to 0. For
    // example, one secret re-encoded and one password cleared still returns 1.
    int result = 0;
    Connection connection = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      // Updates are issued on this same connection while its result set is still being read,
      // through the private helpers that do not close the connection.
      ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
      rs = ps.executeQuery();
      while (rs.next()) {
        Integer id = rs.getInt("data_service_id");
        String name = rs.getString("service_name");
        log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);

        String sharedSecret = rs.getString("shared_secret");
        if ((!rs.wasNull()) && sharedSecret.trim().length() > 0) {

          try {
            // Try decodings using the new encoder
            newEncoder.decode(sharedSecret);
            log.debug("Shared Secret successfully decoded using new encoder. No need to update");
          } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
            // Get the shared secret unencoded using old or default encoder
            String oldSharedSecret = null;
            try {
              // Get shared secret using old encoder
              oldSharedSecret = oldEncoder.decode(sharedSecret);
              log.debug("Shared Secret successfully decoded using old encoder.");
            } catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
              // Try get the shared secret using default encoder
              try {
                oldSharedSecret = defaultEncoder.decode(sharedSecret);
                log.debug("Shared Secret successfully decoded using default encoder.");
              } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                // We can't get the unencoded so if clearOnFail set then just clear shared secret
                // else throw decoding error
                log.debug("Could not decode dataservice data");
                // With clearOnFail false, the exception from the old encoder is rethrown. A
                // HubEncodingException is then wrapped by the outer catch, and a
                // HubIncorrectKeyEncodingException reaches the caller as declared; updates made to
                // earlier columns or rows are not undone here.
                if (!clearOnFail) {
                  log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                  throw e2;
                }
                //clear the shared secret
                updateSharedSecret(connection, id, null);
                result = 1;
                log.debug("Cleared Shared secret because 'clearOnFail' set to true");
              }
            }
            // If we can get the oldSharedSecret then reencode with new encoder and save
            if (oldSharedSecret != null) {
              // re-encrypt and save
              String newSharedSecret = newEncoder.encodeToString(oldSharedSecret);
              updateSharedSecret(connection, id, newSharedSecret);
              log.debug("Successfully updated shared secret");
            }
          }
        }

        // Same decision sequence as the shared secret, applied to rn_shared_secret through
        // updateRNSharedSecret.
        String rnSharedSecret = rs.getString("rn_shared_secret");
        if ((!rs.wasNull()) && rnSharedSecret.trim().length() > 0) {
          try {
            // Try decodings using the new encoder
            newEncoder.decode(rnSharedSecret);
            log.debug("RN Shared Secret successfully decoded using new encoder. No need to update");
          } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
            // Get the RN shared secret unencoded using old or default encoder
            String oldRnSharedSecret = null;
            try {
              // Get RN shared secret using old encoder
              oldRnSharedSecret = oldEncoder.decode(rnSharedSecret);
              log.debug("RN Shared Secret successfully decoded using old encoder.");
            } catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
              // Try get the RN shared secret using default encoder
              try {
                oldRnSharedSecret = defaultEncoder.decode(rnSharedSecret);
                log.debug("RN Shared Secret successfully decoded using default encoder.");
              } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                // We can't get the unencoded so if clearOnFail set then just clear RN shared secret
                // else throw decoding error
                log.debug("Could not decode dataservice data");
                if (!clearOnFail) {
                  log.debug("Throwing error on RN shared secret because 'clearOnFail' set to false");
                  throw e2;
                }
                //clear RN shared secret
                updateRNSharedSecret(connection, id, null);
                result = 1;
                log.debug("Cleared RN Shared secret because 'clearOnFail' set to true");
              }
            }
            // If we can get the old RN shared secret then re-encode with new encoder and save
            if (oldRnSharedSecret != null) {
              // re-encrypt and save
              String newRnSharedSecret = newEncoder.encodeToString(oldRnSharedSecret);
              updateRNSharedSecret(connection, id, newRnSharedSecret);
              log.debug("Successfully updated RN shared secret");
            }
          }
        }

        // Same decision sequence again for service_pass, written back through the private
        // updatePassword.
        String servicePassword = rs.getString("service_pass");
        if ((!rs.wasNull()) && servicePassword.trim().length() > 0) {
          try {
            // Try decodings using the new encoder
            newEncoder.decode(servicePassword);
            log.debug("Service pass successfully decoded using new encoder. No need to update");
          } catch (HubIncorrectKeyEncodingException | HubEncodingException e) {
            // Get the service password unencoded using old or default encoder
            String oldServicePassword = null;
            try {
              // Get service pass using old encoder
              oldServicePassword = oldEncoder.decode(servicePassword);
              log.debug("Service pass successfully decoded using old encoder.");
            } catch (HubIncorrectKeyEncodingException | HubEncodingException e2) {
              // Try get servive pass using default encoder
              try {
                oldServicePassword = defaultEncoder.decode(servicePassword);
                log.debug("Service pass successfully decoded using default encoder.");
              } catch (HubIncorrectKeyEncodingException | HubEncodingException e3) {
                // We can't get the unencoded so if clearOnFail set then just clear servicePass
                // else throw decoding error
                log.debug("Could not decode dataservice data");
                if (!clearOnFail) {
                  log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                  // For the password, the exception from the default encoder is the one rethrown.
                  throw e3;
                }
                //clear the password
                updatePassword(connection, id, null);
                result = 1;
                log.debug("Cleared service pass because 'clearOnFail' set to true");
              }
            }
            // If we can get the old password then re-encode with new encoder and save
            if (oldServicePassword != null) {
              // re-encrypt and save
              String newServicePassword = newEncoder.encodeToString(oldServicePassword);
              updatePassword(connection, id, newServicePassword);
              log.debug("Successfully updated service pass");
            }
          }
        }

      }

      return result;

    } catch (HubEncodingException e) {
      throw new HubStorageException("error re-encrypting data service.", e);
    } catch (SQLException e) {
      throw new HubStorageException("SQL error re-encrypting data service.", e);
    } finally {
      DataSourceUtil.close(rs, ps, connection);
    }

  }

  /**
   * Sets service_pass, shared_secret and rn_shared_secret to NULL on every row, disabled ones
   * included, without changing last_updated.
   */
  @Override
  public void clearEncoded() throws HubStorageException {
    Connection conn = this.connectionFactory.getConnection();
    PreparedStatement ps = null;
    try {

      ps =
          conn.prepareStatement("UPDATE DATA_SERVICE set service_pass=null, shared_secret=null, rn_shared_secret=null");
      ps.executeUpdate();
    } catch (SQLException e) {
      throw new HubStorageException("error clearing encoded datas", e);
    } finally {
      DataSourceUtil.close(ps, conn);
    }
  }



  /*
   * Private Methods
   */

  private List<DataService> getAll(Connection connection, boolean includeDisabled) throws HubStorageException {
    PreparedStatement ps = null;
    ResultSet rs = null;
    try {
      String sql = includeDisabled ? DATA_SERVICE_SELECT : DATA_SERVICE_SELECT + " WHERE ds.status = 0"; 
      ps = connection.prepareStatement(sql);
      rs = ps.executeQuery();
      List<DataService> services = new ArrayList<>();
      while (rs.next()) {
        DataService ds = dataServiceFromResultSet(rs);
        services.add(ds);
      }
      return services;
    } catch (SQLException ex) {
      throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
    } finally {
      DataSourceUtil.close(rs, ps);
    }
  }

  /**
   * Writes shared_secret and stamps last_updated on the caller's connection, closing only the
   * statement. Because the connection is left open, the write can join the caller's transaction in
   * updateServiceDetails.
   */
  private void updateSharedSecret(Connection connection, Integer serviceId,
      String encodedSharedSecret) throws HubStorageException {
    PreparedStatement ps = null;
    try {
      ps =
          connection
              .prepareStatement(
                  "UPDATE DATA_SERVICE SET shared_secret = ?, last_updated=? WHERE data_service_id =?",
                  new int[] {Statement.RETURN_GENERATED_KEYS});

      ps.setString(1, encodedSharedSecret);
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, serviceId);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("Error updating shared secret", ex);
    } finally {
      DataSourceUtil.close(ps);
    }
  }

  /**
   * Same pattern as updateSharedSecret, for rn_shared_secret; a null argument stores NULL, which
   * is how updateUserKey clears the value.
   */
  private void updateRNSharedSecret(Connection connection, Integer serviceId,
      String encodedRNSharedSecret) throws HubStorageException {
    log.debug("Updating rn_shared_secret");
    PreparedStatement ps = null;
    try {
      ps =
          connection
              .prepareStatement(
                  "UPDATE DATA_SERVICE SET rn_shared_secret = ?, last_updated=? WHERE data_service_id =?",
                  new int[] {Statement.RETURN_GENERATED_KEYS});

      ps.setString(1, encodedRNSharedSecret);
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, serviceId);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("Error updating rn shared secret", ex);
    } finally {
      DataSourceUtil.close(ps);
    }
  }

  /**
   * Writes service_pass and stamps last_updated on the caller's connection and leaves that
   * connection open for the caller's other statements.
   */
  private void updatePassword(Connection connection, Integer id, String newEncodedPassword)
      throws HubStorageException {
    PreparedStatement ps = null;
    try {

      ps =
          connection
              .prepareStatement(
                  "UPDATE DATA_SERVICE SET service_pass=?, last_updated=? WHERE data_service_id =?",
                  new int[] {Statement.RETURN_GENERATED_KEYS});

      ps.setString(1, newEncodedPassword);
      ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
      ps.setInt(3, id);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("error updating password", ex);
    } finally {
      DataSourceUtil.close(ps);
    }

  }

  /**
   * Maps the current row of a DATA_SERVICE_SELECT result into a DataService without moving the
   * cursor. Callers must have called next() first. SQL NULLs are normalised here: a NULL version
   * stays a null object, a NULL url becomes an empty string, and a NULL associated client id
   * becomes null.
   */
  private DataService dataServiceFromResultSet(ResultSet rs) throws HubStorageException {
    try {
      Integer id = rs.getInt("data_service_id");
      String serviceName = rs.getString("service_name");
      // The stored string is parsed back by DataServiceType.fromString, the reverse of the
      // toString form written by create and updateServiceDetails.
      DataServiceType type = DataServiceType.fromString(rs.getString("service_type"));
      String versionStr = rs.getString("version");
      WebDataServiceVersion version = null;
      if (versionStr != null) {
        version = WebDataServiceVersion.fromString(versionStr);
      }

      String username = rs.getString("service_user");
      String url = rs.getString("url");

      // Can be null
      if (url == null) {
        url = "";
      }

      String cxSiteName = rs.getString("cx_site_name");
      String servicePass = rs.getString("service_pass");

      String sharedSecret = rs.getString("shared_secret");
      String rnSharedSecret = rs.getString("rn_shared_secret");
      String bearerTokenParam = rs.getString("bearer_token_param");
      String cookieParam = rs.getString("cookie_param");

      boolean useWSSTimestamp = rs.getBoolean("wss_use_timestamp");
      // use_wss is narrowed to a byte before lookup, matching the int written from
      // getWssUseType().getType().
      WSSecurityUseType wssUseType = WSSecurityUseType.fromType((byte) (rs.getInt("use_wss")));
      Date lastUpdated = rs.getTimestamp("last_updated");
      // The label is plain status even though the query selects ds.status, since a qualified
      // column keeps its bare name as its label.
      int status = rs.getInt("status");
      String soapActionPattern = rs.getString("soap_action_pattern");
      String metadata = rs.getString("metadata");
      boolean useTrustStore = rs.getInt("use_trust_store") != 0;
      String sslPrivateKey = rs.getString("ssl_private_key");
      // getInt returns 0 for SQL NULL, so 0 is taken to mean no associated client; a stored id of
      // 0 would also map to null.
      Integer assocClientId = rs.getInt("assoc_client_id");
      if (assocClientId == 0) {
        assocClientId = null;
      }
      // Comes from the LEFT JOIN alias, and is NULL when no AUTHENTICATION row matches.
      String assocClientUserName = rs.getString("assoc_client_username");
      
      return new DataService(id, serviceName, type, version, username, url, cxSiteName, lastUpdated,
          servicePass, sharedSecret, rnSharedSecret, soapActionPattern, bearerTokenParam,
          cookieParam, wssUseType, useWSSTimestamp, status, metadata, useTrustStore, sslPrivateKey, assocClientId, assocClientUserName);

    } catch (SQLException e) {
      throw new HubStorageException("Error getting DataService.", e);
    }
  }

  /**
   * Moves only last_updated to the current time, which changes the timestamp that lastUpdate
   * reports for rows with status 0.
   */
  @Override
  public void updateDataServiceLastUpdate(Integer id) throws HubStorageException {

    Connection connection = this.connectionFactory.getConnection();

    PreparedStatement ps = null;
    try {

      ps = connection.prepareStatement("UPDATE DATA_SERVICE SET  last_updated=? WHERE data_service_id =?",
              new int[] {Statement.RETURN_GENERATED_KEYS});

      ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
      ps.setInt(2, id);
      ps.executeUpdate();
    } catch (SQLException ex) {
      throw new HubStorageException("error updating password", ex);
    } finally {
      DataSourceUtil.close(ps, connection);
    }

  }

  /**
   * Returns how many rows with status 0 refer to the given private key name, with keyName and 0
   * passed for the two placeholders in that order. SQLContext is closed by try-with-resources, and
   * 0 is returned if the count query yields no row.
   */
  @Override
  public int privateKeyReferences(final String keyName) throws HubStorageException {
    try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
      ResultSet rs = ctx.select(DATA_SERVICE_SELECT_PK_REFERENCES, keyName, 0);
      int result = 0;
      if (rs.next()) {
        result = rs.getInt(1);
      }
      return result;
    }
    catch(SQLException ex) {
      throw new HubStorageException(ex.getMessage(), ex);
    }
  }

}
