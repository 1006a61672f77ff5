/*
 * Stores and reads data service records in the DATA_SERVICE table over JDBC, picking the insert
 * SQL by the configured database type and turning each selected row into a DataService through one
 * shared row mapper. Public methods each take a connection from the factory and close it before
 * returning. The private update helpers and the private getAll use a connection the caller passes
 * in and leave it open, so several statements can share one connection or one transaction. Reads
 * by default see only rows whose status is 0. Key rotation support walks the encoded password and
 * both shared secrets of every row, either testing or re-encoding them with an old, a new and a
 * default encoder.
 */
package com.oracle.determinations.hub.storage.jdbc;

import static com.oracle.determinations.util.sql.DataSourceUtil.close;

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
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A JDBC DAO implementation for DataService
 */
public final class DataServiceDAOImpl implements DataServiceDAO {
    
    /**
     * Shared by all instances; used for debug traces during key testing and rotation, and for
     * errors in the transactional update.
     */
    private static final Logger log = LogManager.getLogger(DataServiceDAOImpl.class);
    
    /**
     * Supplies every connection used here. It is not null-checked, so a null factory fails only on
     * the first call that needs a connection.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Decides which insert statement create uses and whether the second set of upsert parameters
     * is bound.
     */
    private final DBType type;

    /**
     * Fails at once with NullPointerException when type is null, because the switch in create
     * cannot take a null enum. A null connectionFactory is accepted here.
     */
    public DataServiceDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = Objects.requireNonNull(type);
    }
    
    /**
     * Every column listed here is read back by name in dataServiceFromResultSet, so dropping one
     * makes that mapper throw SQLException, which callers see as HubStorageException. Callers
     * append their own WHERE clause, so the string must end with the table name.
     */
    private static final String DATA_SERVICE_SELECT
            = "SELECT data_service_id, service_name, service_type, version, url, cx_site_name, last_updated, service_user, "
            + "service_pass, shared_secret, rn_shared_secret, status, soap_action_pattern, bearer_token_param, "
            + "use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key "
            + "FROM DATA_SERVICE";
    
    /**
     * Upsert form with 34 parameters. The first 17 feed the insert, and the next 17 repeat the
     * same values in the same order for the duplicate-key update. create binds the second set only
     * when type is MYSQL.
     */
    private static final String DATA_SERVICE_INSERT_MYSQL
            = "INSERT INTO DATA_SERVICE (service_name, service_type, version, url, "
            + "service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, "
            + "bearer_token_param, use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) "
            + "ON DUPLICATE KEY UPDATE "
            + "service_name = ?, service_type = ?, version = ?, url = ?, service_user = ?, service_pass = ?, "
            + " shared_secret = ?, rn_shared_secret = ?, cx_site_name = ?, last_updated = ?, soap_action_pattern = ?, "
            + "bearer_token_param = ?, use_wss = ?, wss_use_timestamp = ?, metadata = ?, use_trust_store = ?, ssl_private_key = ?";
    
    /**
     * Same 17 columns in the same order as the MySQL form, without the update clause.
     * data_service_id is left for the database to generate.
     */
    private static final String DATA_SERVICE_INSERT_HSQL
            = "INSERT INTO DATA_SERVICE (service_name, service_type, version, url, "
            + "service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, "
            + "bearer_token_param,  use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * data_service_id comes from the sequence inside the SQL itself, so the 17 bound parameters
     * start at service_name and keep the same indexes as in the other two forms.
     */
    private static final String DATA_SERVICE_INSERT_ORACLE
            = "INSERT INTO DATA_SERVICE (data_service_id, service_name, service_type, version, url, "
            + "service_user, service_pass, shared_secret, rn_shared_secret, cx_site_name, last_updated, soap_action_pattern, "
            + "bearer_token_param, use_wss, wss_use_timestamp, metadata, use_trust_store, ssl_private_key) "
            + "VALUES (data_service_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Reads only the id, the name used in log lines, and the three encoded columns. There is no
     * status filter, so the key test and rotation loops also visit disabled rows.
     */
    private static final String DATA_SERVICE_SELECT_KEYS
            = "SELECT data_service_id, service_name, service_pass, shared_secret, rn_shared_secret "
            + "FROM DATA_SERVICE";

    /**
     * Takes two parameters: the private key name and a status value. privateKeyReferences passes
     * 0, so only active rows are counted.
     */
    private static final String DATA_SERVICE_SELECT_PK_REFERENCES = 
                         "SELECT count(*) from DATA_SERVICE where ssl_private_key = ? and status = ?";

    @Override
    public List<DataService> getAll() throws HubStorageException {
        // Delegates with includeDisabled false, so only status 0 rows come back. The private
        // overload leaves the connection open, which is why it is closed here.
        Connection connection = connectionFactory.getConnection();
        try {
            return getAll(connection, false);
        } finally {
            close(connection);
        }
    }

    @Override
    public void updateStatus(Integer id, int status) throws HubStorageException {
        // Rejects every value except 0 and 1 before a connection is taken, so an invalid status
        // never reaches the database.
        if (status != 0 && status != 1) {
            throw new HubStorageException("unknown status " + status);
        }
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // new int[]{1} asks the driver to keep generated keys for column index 1. This method
            // never calls getGeneratedKeys, so the argument does not change its result. The same
            // holds for the other updates and the delete below.
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET"
                    + " status=? WHERE data_service_id =?", new int[]{1});
            ps.setInt(1, status);
            // The Integer id is unboxed for setInt, so a null id throws NullPointerException, not
            // HubStorageException.
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(ps, connection);
        }
    }

    @Override
    public void updateServiceUser(Integer id, String newServiceUser) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET"
                    + " service_user=?, last_updated=? WHERE data_service_id =?", 
                    new int[]{1});
            ps.setString(1, newServiceUser);
            // last_updated is stamped from this JVM's clock by System.currentTimeMillis, not from
            // the database clock. The same is true wherever a Timestamp is built in this class.
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating service user for connection", ex);
        } finally {
            close(ps);
            close(connection);
        }
    }
    
    @Override
    public void updatePassword(Integer id, String newEncodedPassword) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        try {
            // The private overload runs the update on the given connection and leaves closing it
            // to this method.
            updatePassword(connection, id, newEncodedPassword);
        } finally {
            close(connection);
        }
    }    
    
    @Override
    public void updateSharedSecret(Integer serviceId, String newEncodedSharedSecret) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        try {
            // Same pattern: the connection is opened here, used by the private helper, and closed
            // here.
            updateSharedSecret(connection, serviceId, newEncodedSharedSecret);
        } finally {
            close(connection);
        }
    }

    @Override
    public void updateRNSharedSecret(Integer serviceId, String newEncodedRNSharedSecret) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        try {
            // Same pattern for the RN shared secret column.
            updateRNSharedSecret(connection, serviceId, newEncodedRNSharedSecret);
        } finally {
            close(connection);
        }
    }
    
    @Override
    public int create(DataService service) throws HubStorageException {
        // create never checks for an existing row by name. For MYSQL a duplicate key turns the
        // insert into an update, while the other two forms simply run the insert.
        log.debug("inserting new data service");
        Connection connection = connectionFactory.getConnection();
        PreparedStatement createStatement = null;
        ResultSet rs = null;
        try {
            String insertSQL;
            // Picks the SQL shape: ORACLE takes the id from a sequence, HSQL uses a plain insert,
            // and default covers MYSQL and any other DBType value with the upsert form.
            switch (type) {
                case ORACLE:
                    insertSQL = DATA_SERVICE_INSERT_ORACLE;
                    break;
                case HSQL:
                    insertSQL = DATA_SERVICE_INSERT_HSQL;
                    break;
                default:
                    insertSQL = DATA_SERVICE_INSERT_MYSQL;
                    break;
            }
            // Asks for generated keys at column index 1. They are read back after executeUpdate to
            // return the new id.
            createStatement = connection.prepareStatement(insertSQL,
                    new int[]{1});
            createStatement.setString(1, service.getName());
            // getType() and, further down, getWssUseType() are dereferenced without checks. A
            // service missing either throws NullPointerException, which the SQLException catch
            // below does not wrap.
            createStatement.setString(2, service.getType().toString());
            // A null version is bound as SQL NULL of type VARCHAR instead of calling toString on
            // null.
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
            // The MySQL path takes a separate clock reading for its second timestamp, so the
            // insert and update values can differ by a few milliseconds.
            createStatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
            createStatement.setString(11, service.getSOAPActionPattern());
            // An empty bearer token parameter is stored as NULL, so both "" and null read back as
            // null.
            createStatement.setString(12, service.getBearerTokenParam() != null && service.getBearerTokenParam().length() != 0
                    ? service.getBearerTokenParam() : null);
            createStatement.setInt(13, service.getWssUseType().getType());
            createStatement.setBoolean(14, service.isUseWSSTimestamp());
            createStatement.setString(15, service.getMetadata());
            // Bound as 1 or 0. dataServiceFromResultSet reads any nonzero value as true.
            createStatement.setInt(16, service.useTrustStore() ? 1 : 0);
            createStatement.setString(17, service.getSSLPrivateKeyName());
            // Only the MySQL statement has placeholders 18 to 34. The ORACLE and HSQL statements
            // have just 17 parameters.
            if (this.type == DBType.MYSQL) {
                createStatement.setString(18, service.getName());
                createStatement.setString(19, service.getType().toString());
                if (service.getVersion() == null) {
                    createStatement.setNull(20, Types.VARCHAR);
                } else {
                    createStatement.setString(20, service.getVersion().toString());
                }
                createStatement.setString(21, service.getUrl());
                createStatement.setString(22, service.getServiceUser());
                createStatement.setString(23, service.getEncodedServicePassword());
                createStatement.setString(24, service.getEncodedSharedSecret());
                createStatement.setString(25, service.getEncodedRNSharedSecret());
                createStatement.setString(26, service.getCxSiteName());
                createStatement.setTimestamp(27, new Timestamp(System.currentTimeMillis()));
                createStatement.setString(28, service.getSOAPActionPattern());
                createStatement.setString(29, service.getBearerTokenParam() != null && service.getBearerTokenParam().length() != 0
                        ? service.getBearerTokenParam() : null);
                createStatement.setInt(30, service.getWssUseType().getType());
                createStatement.setBoolean(31, service.isUseWSSTimestamp());
                createStatement.setString(32, service.getMetadata());
                createStatement.setBoolean(33, service.useTrustStore());
                createStatement.setString(34, service.getSSLPrivateKeyName());
            }
            // The insert runs before the keys are read. If it fails, the SQLException is wrapped
            // below and no id is returned.
            createStatement.executeUpdate();
            rs = createStatement.getGeneratedKeys();
            // With no generated key row, the method throws its own HubStorageException. It is not
            // a SQLException, so it leaves without passing through the wrapping catch.
            if (!rs.next()) {
                throw new HubStorageException("Generated keys not returned");
            }
            // Returns the first column of the first generated key row as the new id. For example,
            // a sequence value of 42 comes back as 42.
            return rs.getInt(1);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, createStatement, connection);
        }
    }
    
    @Override
    public DataService getByName(String serviceName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Only status 0 rows match, so a disabled service cannot be found by name. If several
            // rows match, only the first row the database returns is mapped, and null is returned
            // when nothing matches.
            ps = connection.prepareStatement(DATA_SERVICE_SELECT + " WHERE service_name = ? AND status = 0");
            ps.setString(1, serviceName);
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, ps, connection);
        }
    }

    @Override
    public DataService getById(Integer serviceId) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Same null-on-miss rule as getByName. A row that exists but has a nonzero status also
            // yields null.
            ps = connection.prepareStatement(DATA_SERVICE_SELECT + " WHERE data_service_id = ? AND status = 0");
            ps.setInt(1, serviceId);
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, ps, connection);
        }
    }    
 
    @Override
    public DataService getByType(DataServiceType serviceType) throws HubStorageException {
        // Defaults to excluding disabled rows.
        return getByType(serviceType, false);
    }

    @Override
    public DataService getByType(DataServiceType serviceType, boolean includeDisabled) throws HubStorageException {
        // Keeps the caller's includeDisabled choice and uses
        // ConnectionFactory.WaitForConnection.NORMAL.
        return getByType(serviceType, includeDisabled, ConnectionFactory.WaitForConnection.NORMAL);
    }
    
    @Override
    public DataService getByType(DataServiceType serviceType, boolean includeDisabled, ConnectionFactory.WaitForConnection waitForConnection) throws HubStorageException {
        // This is the only overload that passes a caller-chosen wait mode to the factory.
        Connection connection = connectionFactory.getConnection(waitForConnection);
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // With includeDisabled true the status filter is dropped. The query has no ORDER BY,
            // so when several rows share the type, the database decides which one is returned.
            String sql = includeDisabled
                    ? DATA_SERVICE_SELECT + " WHERE service_type = ?"
                    : DATA_SERVICE_SELECT + " WHERE service_type = ? AND status=0";
            ps = connection.prepareStatement(sql);
            // The enum's toString form must match the text that create stored in service_type.
            ps.setString(1, serviceType.toString());
            rs = ps.executeQuery();
            DataService service = null;
            if (rs.next()) {
                service = dataServiceFromResultSet(rs);
            }
            return service;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, ps, connection);
        }
    }    
    
    @Override
    public void deleteService(Integer id) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // Deletes the row whatever its status. An id with no row changes nothing and raises no
            // error, because the update count is not checked.
            ps = connection.prepareStatement("DELETE"
                    + " FROM DATA_SERVICE WHERE data_service_id =?", 
                    new int[]{1});
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(ps, connection);
        }
    }
    
    @Override
    public void updateServiceDetails(Integer id, String newServiceName, WebDataServiceVersion version, String newUrl, String cxSiteName, boolean useTrustStore, String sslPrivateKey) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // Besides the named fields, this sets status to 0, so editing details also re-enables
            // a disabled service. Credentials, secrets, type and WS-Security settings are left
            // untouched.
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET"
                    + " url=?, version=?, service_name=?, cx_site_name=?, last_updated=?, use_trust_store=?, ssl_private_key=?, status=0 WHERE data_service_id =?", 
                    new int[]{1});
            ps.setString(1, newUrl);
            // A null version clears the column to SQL NULL.
            if(version != null) {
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
            close(ps, connection);
        }
    }
    
    @Override
    public void updateServiceDetails(Integer id, DataServiceType serviceType, String newServiceName, WebDataServiceVersion version, String newUrl, String user, String cxSiteName, boolean updateSharedSecret, String encodedSharedSecret, boolean updatePassword, String encodedPassword, String soapActionPattern, String bearerTokenParam, WSSecurityUseType wssUseType, boolean wssUseTimestamp, String metadata, boolean useTrustStore, String sslPrivateKey) throws HubStorageException {
        // Runs the main update and the optional secret and password updates on one connection with
        // auto-commit off. They are committed together, or rolled back together on any failure.
        Connection connection = connectionFactory.getConnection();
        try {
            // Saves the connection's auto-commit mode so it can be set back after the commit.
            boolean oldAuto = connection.getAutoCommit();
            connection.setAutoCommit(false);

            // Like the shorter overload, this sets status to 0. It also rewrites type, user, SOAP
            // action, bearer token, WS-Security and metadata fields.
            try (PreparedStatement ps = connection.prepareStatement("UPDATE DATA_SERVICE SET"
                    + " service_type=?, url=?, version=?, service_name=?, service_user=?, cx_site_name=?, last_updated=?, soap_action_pattern=?, bearer_token_param=?, use_wss=?, wss_use_timestamp=?, metadata=?, "
                    + "use_trust_store=?, ssl_private_key=?, status=0 WHERE data_service_id =?", 
                    new int[]{1})) {
                
                // serviceType and wssUseType are dereferenced. A null in either throws
                // NullPointerException, which the catch below turns into a rollback and a
                // HubStorageException. A null id is handled the same way.
                ps.setString(1, serviceType.toString());
                ps.setString(2, newUrl);
                if(version != null) {
                    ps.setString(3, version.toString());
                } else {
                    ps.setNull(3, Types.VARCHAR);
                }   
                ps.setString(4, newServiceName);
                ps.setString(5, user);                
                ps.setString(6, cxSiteName);
                ps.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
                ps.setString(8, soapActionPattern);
                // An empty bearer token is stored as NULL, the same rule as in create.
                ps.setString(9, bearerTokenParam != null && bearerTokenParam.length() != 0 ? bearerTokenParam : null);
                ps.setInt(10, wssUseType.getType());
                ps.setBoolean(11, wssUseTimestamp);
                ps.setString(12, metadata);
                ps.setBoolean(13, useTrustStore);
                ps.setString(14, sslPrivateKey);
                ps.setInt(15, id);
                ps.executeUpdate();
            }
            
            // The flags, not the values, decide whether these columns change. Passing true with a
            // null value clears that column inside the same transaction.
            if (updateSharedSecret) {
                updateSharedSecret(connection, id, encodedSharedSecret);
            }
            if (updatePassword) {
                updatePassword(connection, id, encodedPassword);
            }
            // Reached only after every statement has succeeded. The saved auto-commit mode is set
            // back after the commit.
            connection.commit();
            connection.setAutoCommit(oldAuto);
        } catch (Exception ex) {
            log.error("Error updating data servive", ex);
            try {
                connection.rollback();
            } catch(SQLException ex2) {
                log.error("Error rolling back failed dataservice update", ex2);
                // A failed rollback throws this exception in place of the original error, which
                // has only been logged above.
                throw new HubStorageException("Error rolling back failed update", ex2);
            }
            // HubStorageException from the helpers is rethrown unchanged; anything else is wrapped
            // in a new one.
            if(ex instanceof HubStorageException) {
                throw (HubStorageException)ex;
            }
            throw new HubStorageException("error updating service details", ex);
        } finally {
            close(connection);
        }
    }
    
    @Override
    public DataServiceMeta lastUpdate() throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Aggregates only status 0 rows, giving the newest last_updated and the row count.
            ps = connection.prepareStatement("SELECT MAX(last_updated), COUNT(*)"
                    + " FROM DATA_SERVICE WHERE status =0");
            rs = ps.executeQuery();
            if (rs.next()) {
                int rows = rs.getInt(2);
                // With zero matching rows MAX yields NULL, so EMPTY is returned instead of a meta
                // with a null date. For example, three active rows give a DataServiceMeta with
                // their latest timestamp and a count of 3.
                if (rows > 0) {
                    Date modified = rs.getTimestamp(1);
                    return new DataServiceMeta(modified, rows);
                }
                return DataServiceMeta.EMPTY;
            }
            // An aggregate query returns one row, but a missing row is still treated as empty.
            return DataServiceMeta.EMPTY;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, ps, connection);
        }
    }

    @Override
    public void testUserKey(DecodingEncoder oldEncoder, DecodingEncoder newEncoder, DecodingEncoder defaultEncoder) throws HubStorageException, HubIncorrectKeyEncodingException {
        // A read-only check that each stored encoded value decodes with at least one of the three
        // encoders. Nothing is written.
        Connection connection = connectionFactory.getConnection();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try {
            // Scans every row, disabled ones included, because the key query has no status filter.
            ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
            rs = ps.executeQuery();
            while (rs.next()) {
                // id and name are used only for the debug line.
                Integer id = rs.getInt("data_service_id");
                String name = rs.getString("service_name");
                log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);

                String sharedSecret = rs.getString("shared_secret");
                // wasNull refers to the last column read, so it must be checked right after each
                // getString. NULL or blank values are skipped.
                if (!rs.wasNull() && sharedSecret.trim().length() > 0) {
                    // Try decrypting with the old encoding
                    try {
                        // Tries old, then new, then default, and only
                        // HubIncorrectKeyEncodingException moves on to the next encoder. If the
                        // default encoder also fails this way, the exception leaves the method and
                        // stops the scan at this row. A HubEncodingException from any encoder
                        // jumps to the outer catch without trying the others, because the
                        // multi-catch in updateUserKey shows the two types are unrelated.
                        oldEncoder.decode(sharedSecret);
                        log.debug("Shared Secret successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException ex) {
                        try {
                            newEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException ex2) {
                            // try decrypting with the default encoder
                            defaultEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using default encoder");
                        }
                    }
                } 

                // Same old, new, default order for the RN shared secret column.
                String rnSharedSecret = rs.getString("rn_shared_secret");
                if (!rs.wasNull() && rnSharedSecret.trim().length() > 0) {
                    // Try decrypting with the old encoding
                    try {
                        oldEncoder.decode(rnSharedSecret);
                        log.debug("RN Shared Secret successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException ex) {
                        try {
                            newEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException ex2) {
                            // try decrypting with the default encoder
                            defaultEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using default encoder");
                        }
                    }
                }

                // Same old, new, default order for the service password column.
                String servicePassword = rs.getString("service_pass");
                if (!rs.wasNull() && servicePassword.trim().length() > 0) {
                    try {
                        oldEncoder.decode(servicePassword);
                        log.debug("Service pass successfully decoded using old encoder");
                    } catch (HubIncorrectKeyEncodingException ex) {
                        try {
                            newEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded using new encoder");
                        } catch (HubIncorrectKeyEncodingException ex2) {
                            defaultEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded default encoder");
                        }
                    }
                }
            }
        } catch (HubEncodingException ex) {
            // Encoding and SQL failures both reach the caller as HubStorageException. A key
            // mismatch from the last encoder reaches the caller as
            // HubIncorrectKeyEncodingException.
            throw new HubStorageException("Error using encoder", ex);
        } catch (SQLException ex) {
            throw new HubStorageException("Error retrieving encoded keys", ex);
        } finally {
            close(rs, ps, connection);
        }   
    }
       
    /**
     * Re-encodes every stored password and shared secret under newEncoder, row by row. Returns 1
     * if any value had to be cleared and 0 otherwise.
     */
    @Override
    public int updateUserKey(DecodingEncoder oldEncoder, DecodingEncoder newEncoder, DecodingEncoder defaultEncoder, 
                                                                                        boolean clearOnFail)
            throws HubStorageException, HubIncorrectKeyEncodingException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        // Set to 1 only when clearOnFail removes a value that could not be decoded. A successful
        // re-encode leaves it at 0.
        int result = 0;
        try {
            // The updates below run on this same connection while this result set is still open.
            // Nothing here turns auto-commit off.
            ps = connection.prepareStatement(DATA_SERVICE_SELECT_KEYS);
            rs = ps.executeQuery();
            while (rs.next()) {
                Integer id = rs.getInt("data_service_id");
                // Read before the encoded columns so the helpers below can target this row.
                String name = rs.getString("service_name");
                log.debug("Testing the encoded values for dataservice " + name + ", id=" + id);

                String sharedSecret = rs.getString("shared_secret");
                if (!rs.wasNull() && sharedSecret.trim().length() > 0) {
                    // Try decrypting with the new encoder first - in case it has already been updated
                    try {
                        // Decoding with the new encoder first means a rerun skips values already
                        // converted: anything that decodes under newEncoder is left as it is.
                        newEncoder.decode(sharedSecret);
                        log.debug("Shared Secret successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException ex) {
                        String oldSharedSecret = null;
                        // Try decrypting with the old encoding
                        try {
                            // Falls back to the old encoder, then the default one. Either success
                            // leaves the plain value in oldSharedSecret for re-encoding below.
                            oldSharedSecret = oldEncoder.decode(sharedSecret);
                            log.debug("Shared Secret successfully decoded using old encoder.");
                        } catch (HubIncorrectKeyEncodingException | HubEncodingException ex2) {
                            // try decrypting with the default encoder
                            try {
                                oldSharedSecret = defaultEncoder.decode(sharedSecret);
                                log.debug("Shared Secret successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException ex3) {
                                log.debug("Could not decode dataservice data");
                                // With clearOnFail false, the old encoder's exception is rethrown.
                                // A HubIncorrectKeyEncodingException reaches the caller as it is,
                                // while a HubEncodingException is wrapped by the outer catch.
                                if (!clearOnFail) {
                                    log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                                    throw (ex2);
                                } else {
                                    // With clearOnFail true the column is set to NULL.
                                    // oldSharedSecret stays null, so the re-encode step below is
                                    // skipped.
                                    updateSharedSecret(connection, id, null);
                                    result = 1;
                                    log.debug("Cleared Shared secret because 'clearOnFail' set to true");
                                }
                            }

                        }
                        // Example: a secret that fails under newEncoder but decodes under
                        // oldEncoder is encoded again with newEncoder and written back, which also
                        // refreshes last_updated.
                        if (oldSharedSecret != null) {
                            String newSharedSecret = newEncoder.encodeToString(oldSharedSecret);
                            updateSharedSecret(connection, id, newSharedSecret);
                            log.debug("Successfully updated shared secret");
                        }
                    }
                } 

                // Same new, old, default order and clear rule for the RN shared secret.
                String rnSharedSecret = rs.getString("rn_shared_secret");
                if (!rs.wasNull() && rnSharedSecret.trim().length() > 0) {
                    // Try decrypting with the new encoder first - in case it has already been updated
                    try {
                        newEncoder.decode(rnSharedSecret);
                        log.debug("RN Shared Secret successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException ex) {
                        String oldRnSharedSecret = null;
                        // Try decrypting with the old encoding
                        try {
                            oldRnSharedSecret = oldEncoder.decode(rnSharedSecret);
                            log.debug("RN Shared Secret successfully decoded using old encoder.");
                        } catch (HubIncorrectKeyEncodingException | HubEncodingException ex2) {
                            // try decrypting with the default encoder
                            try {
                                oldRnSharedSecret = defaultEncoder.decode(rnSharedSecret);
                                log.debug("RN Shared Secret successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException ex3) {
                                log.debug("Could not decode dataservice data");
                                if (!clearOnFail) {
                                    log.debug("Throwing error on RN shared secret because 'clearOnFail' set to false");
                                    throw (ex2);
                                } else {
                                    updateRNSharedSecret(connection, id, null);
                                    result = 1;
                                    log.debug("Cleared RN Shared secret because 'clearOnFail' set to true");
                                }
                            }

                        }
                        if (oldRnSharedSecret != null) {
                            String newRnSharedSecret = newEncoder.encodeToString(oldRnSharedSecret);
                            updateRNSharedSecret(connection, id, newRnSharedSecret);
                            log.debug("Successfully updated RN shared secret");
                        }
                    }
                }

                // Same order for the service password. When clearOnFail is false, this block
                // rethrows the default encoder's exception rather than the old encoder's.
                String servicePassword = rs.getString("service_pass");
                if (!rs.wasNull() && servicePassword.trim().length() > 0) {
                    // Try decrypting with the new encoder first - in case it has already been updated
                    try {
                        newEncoder.decode(servicePassword);
                        log.debug("Service pass successfully decoded using new encoder. No need to update");
                    } catch (HubIncorrectKeyEncodingException | HubEncodingException ex) {
                        String oldServicePassword = null;
                        // Try decrypting with the old encoding
                        try {
                            oldServicePassword = oldEncoder.decode(servicePassword);
                            log.debug("Service pass successfully decoded using old encoder.");
                        } catch (HubIncorrectKeyEncodingException | HubEncodingException ex2) {
                            // try decrypting with the default encoder
                            try {
                                oldServicePassword = defaultEncoder.decode(servicePassword);
                                log.debug("Service pass successfully decoded using default encoder.");
                            } catch (HubIncorrectKeyEncodingException | HubEncodingException ex3) {
                                log.debug("Could not decode dataservice data");
                                if (!clearOnFail) {
                                    log.debug("Throwing error on shared secret because 'clearOnFail' set to false");
                                    throw (ex3);
                                } else {
                                    // Writes NULL through the same helper used for re-encoding, so
                                    // last_updated is refreshed here too.
                                    updatePassword(connection, id, null);  // update as null
                                    result = 1;
                                    log.debug("Cleared service pass because 'clearOnFail' set to true");
                                }
                            }
                        }
                        if (oldServicePassword != null) {
                            String newServicePassword = newEncoder.encodeToString(oldServicePassword);
                            updatePassword(connection, id, newServicePassword);
                            log.debug("Successfully updated service pass");
                        }
                    }
                }

            }
        } catch (HubEncodingException ex) {
            // A HubEncodingException from encodeToString, or one rethrown above, ends the whole
            // run here, and rows after the failing one are not visited.
            throw new HubStorageException("error re-encrypting data service.", ex);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error re-encrypting data service.", ex);
        } finally {
            close(rs, ps, connection);
        }
        // Reached only after the finally block has closed the result set, statement and
        // connection.
        return result;
    }    
    
    @Override
    public void clearEncoded() throws HubStorageException {
        Connection conn = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            // Nulls the password and both shared secrets in every row, disabled ones included,
            // without touching last_updated. lastUpdate therefore reports the same timestamp as
            // before.
            ps = conn.prepareStatement("UPDATE DATA_SERVICE set service_pass=null, shared_secret=null, rn_shared_secret=null");
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new HubStorageException("error clearing encoded datas", e);
        } finally {
            close(ps, conn);
        }
    }

    /**
     * The caller owns the connection, so only the result set and statement are closed here. With
     * includeDisabled true every row is returned; the public getAll always passes false.
     */
    private List<DataService> getAll(Connection connection, boolean includeDisabled) throws HubStorageException {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = includeDisabled
                    ? DATA_SERVICE_SELECT
                    : DATA_SERVICE_SELECT + " WHERE status = 0";
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();
            // An empty table yields an empty list, never null.
            List<DataService> services = new ArrayList<>();
            while (rs.next()) {
                DataService ds = dataServiceFromResultSet(rs);
                services.add(ds);
            }
            return services;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            close(rs, ps);
        }
    }

    /**
     * Uses the caller's connection and does not close it, so it can join the transaction in
     * updateServiceDetails or run beside the open cursor in updateUserKey. A null value clears the
     * column, and an id with no row changes nothing.
     */
    private void updateSharedSecret(Connection connection, Integer serviceId, String encodedSharedSecret) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET shared_secret = ?, last_updated=? WHERE data_service_id =?", 
                        new int[]{1});
            ps.setString(1, encodedSharedSecret);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, serviceId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("Error updating shared secret", ex);
        } finally {
            close(ps);
        }
    }
    
    /**
     * Same contract as updateSharedSecret, applied to the rn_shared_secret column.
     */
    private void updateRNSharedSecret(Connection connection, Integer serviceId, String encodedRNSharedSecret) throws HubStorageException {
        log.debug("Updating rn_shared_secret");
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET rn_shared_secret = ?, last_updated=? WHERE data_service_id =?", 
                        new int[]{1});
            ps.setString(1, encodedRNSharedSecret);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, serviceId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("Error updating rn shared secret", ex);
        } finally {
            close(ps);
        }
    }    
    
    /**
     * Same contract for service_pass. updateUserKey also calls it with null to clear a password it
     * cannot decode.
     */
    private void updatePassword(Connection connection, Integer id, String newEncodedPassword) throws HubStorageException {
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET service_pass=?, last_updated=? WHERE data_service_id =?", 
                        new int[]{1});
            ps.setString(1, newEncodedPassword);
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            ps.setInt(3, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        } finally {
            close(ps);
        }     
    }  
    
    /**
     * Reads columns by name, so it depends on DATA_SERVICE_SELECT listing each of them. Any
     * SQLException, such as one from a missing column, becomes HubStorageException.
     */
    private DataService dataServiceFromResultSet(ResultSet rs) throws HubStorageException {
        try {
            // JDBC getInt returns 0 for SQL NULL.
            Integer id = rs.getInt("data_service_id");
            String serviceName = rs.getString("service_name");
            DataServiceType type = DataServiceType.fromString(rs.getString("service_type"));
            String versionStr = rs.getString("version");
            WebDataServiceVersion version = null;
            // A NULL version stays null instead of being parsed, matching how create and
            // updateServiceDetails store a null version.
            if(versionStr != null) {
                version = WebDataServiceVersion.fromString(versionStr);
            }
            String username = rs.getString("service_user");
            String url = rs.getString("url");
            // A NULL url becomes an empty string, so the DataService never gets a null url from
            // here.
            if (url == null) {
                url = "";
            }
            String cxSiteName = rs.getString("cx_site_name");
            String servicePass = rs.getString("service_pass");
            String sharedSecret = rs.getString("shared_secret");
            String rnSharedSecret = rs.getString("rn_shared_secret");
            String bearerTokenParam = rs.getString("bearer_token_param");

            // JDBC getBoolean returns false for NULL.
            boolean useWSSTimestamp = rs.getBoolean("wss_use_timestamp");
            // use_wss is read as an int and narrowed to a byte before the lookup; create and
            // updateServiceDetails wrote it from getType.
            WSSecurityUseType wssUseType = WSSecurityUseType.fromType((byte) rs.getInt("use_wss"));
            Date lastUpdated = rs.getTimestamp("last_updated");
            int status = rs.getInt("status");
            String soapActionPattern = rs.getString("soap_action_pattern");
            String metadata = rs.getString("metadata");
            // Any nonzero value means true, matching the 1 or 0 that create binds.
            boolean useTrustStore = rs.getInt("use_trust_store") != 0;
            String sslPrivateKey = rs.getString("ssl_private_key");

            return new DataService(id, serviceName, type, version, username, url, cxSiteName, lastUpdated, servicePass,
                     sharedSecret, rnSharedSecret, soapActionPattern, bearerTokenParam, wssUseType, useWSSTimestamp, status, metadata, useTrustStore, sslPrivateKey);
        } catch (SQLException e) {
            throw new HubStorageException("Error getting DataService.", e);
        }
    }

    @Override
    public void updateDataServiceLastUpdate(Integer id) throws HubStorageException {
        // Touches only last_updated, which moves the maximum reported by lastUpdate forward
        // without changing any other field.
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE DATA_SERVICE SET  last_updated=? WHERE data_service_id =?",
                        new int[]{1});
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, id);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("error updating password", ex);
        } finally {
            close(ps, connection);
        }     
    }    

    @Override
    public int privateKeyReferences(String keyName) throws HubStorageException {
        // Counts status 0 rows whose ssl_private_key equals keyName and returns 0 when there are
        // none. try-with-resources closes the SQLContext on every path.
        try (final SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = ctx.select(DATA_SERVICE_SELECT_PK_REFERENCES, keyName, 0);
            int result = 0;
            // COUNT returns one row; the 0 default covers a missing row anyway.
            if (rs.next()) {
                result = rs.getInt(1);
            }
            return result;
        } catch (SQLException ex) {
            // The SQL error's message becomes the storage exception's message.
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }
}
