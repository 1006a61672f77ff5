/*
 * Stores private keys and their certificate metadata in the SSL_PRIVATE_KEY table over JDBC. Each
 * public method opens its own SQLContext from the connection factory, runs one statement, and
 * closes the context through try-with-resources. Every SQLException is rethrown as
 * HubStorageException with the same message. The key text lives in the keystore column, and
 * createPrivateKeyMetadata turns rows into SSLCertificateMetadata without it. The only instance
 * state is the two final fields, so calls do not depend on one another's order.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.storage.SSLPrivateKeyDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SSLPrivateKeyDAOImpl implements SSLPrivateKeyDAO{
    private static final String SELECT_KEYS
            = "SELECT * from SSL_PRIVATE_KEY";
    /**
     * Used by both getPrivateKeyById and getPrivateKeyMetadataById.
     */
    private static final String SELECT_KEY_BY_ID
            = "SELECT * from SSL_PRIVATE_KEY WHERE ssl_private_key_id = ?";
    /**
     * The placeholder order must match the Object array in updatePrivateKey, where the id comes
     * tenth and last. Every column except the id is overwritten, including key_name.
     */
    private static final String UPDATE_KEYS
            = "UPDATE SSL_PRIVATE_KEY set key_name = ?, keystore = ?, last_updated = ?, " +
             "fingerprint_sha256 = ?, fingerprint_sha1 = ?, " +
             "issuer = ?, subject = ?, valid_from = ?, valid_to = ? " +
             "WHERE ssl_private_key_id = ?";
    /**
     * Lookups by fingerprint use only the SHA-256 column; the SHA-1 value is stored but never
     * queried.
     */
    private static final String SELECT_KEY_BY_FINGERPRINT
            = "SELECT * from SSL_PRIVATE_KEY WHERE fingerprint_sha256 = ?";
    /**
     * If several rows share a key_name, the single-row getters read only the first row the
     * database returns.
     */
    private static final String SELECT_KEY_BY_ALIAS
            = "SELECT * from SSL_PRIVATE_KEY WHERE key_name = ?";
    /**
     * Leaves ssl_private_key_id out, so the database has to produce the id itself.
     */
    private static final String INSERT_SINGLE_KEY_MYSQL
            = "INSERT INTO SSL_PRIVATE_KEY " +
              "(key_name, keystore, last_updated, fingerprint_sha256, fingerprint_sha1, issuer, subject, valid_from, valid_to) " +
              "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Takes the id from ssl_private_key_seq.NEXTVAL instead. The other nine placeholders keep the
     * same order as the MySQL form, so one parameter array serves both.
     */
    private static final String INSERT_SINGLE_KEY_ORACLE
            = "INSERT INTO SSL_PRIVATE_KEY " +
              "(ssl_private_key_id, key_name, keystore, last_updated, fingerprint_sha256, fingerprint_sha1, issuer, subject, valid_from, valid_to)" +
              " values (ssl_private_key_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_KEY
            = "DELETE from SSL_PRIVATE_KEY WHERE ssl_private_key_id = ?";

    private final ConnectionFactory connectionFactory;
    /**
     * Only ever compared against DBType.ORACLE. Any other value, null included, selects the MySQL
     * insert.
     */
    private final DBType type;

    public SSLPrivateKeyDAOImpl( ConnectionFactory connectionFactory,
                                 DBType type) {
        // The factory is checked up front. The type is not checked, and a null type falls through
        // to the MySQL path.
        this.connectionFactory = Objects.requireNonNull (connectionFactory);
        this.type = type;
    }

    /**
     * Inserts one row and returns its new id. On success it also writes that id and the insert
     * time back into the caller's metadata object.
     */
    @Override
    public int addPrivateKey (String keyB64, SSLCertificateMetadata metadata) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            String insertSQL = type == DBType.ORACLE ? INSERT_SINGLE_KEY_ORACLE :
                               INSERT_SINGLE_KEY_MYSQL;
            // One timestamp serves both the row's last_updated and the metadata, so the two hold
            // the same instant.
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            // The column name tells insertRow which generated id to return. Validity dates are
            // converted to Timestamp only when present, so a null date is stored as SQL NULL.
            int id = context.insertRow(insertSQL,
                                       "ssl_private_key_id",
                                       new Object[]{
                                       metadata.getAlias (),
                                       keyB64,
                                       timestamp,
                                       metadata.getSha256Fingerprint (),
                                       metadata.getSha1Fingerprint(),
                                       metadata.getIssuer (),
                                       metadata.getSubject (),
                                       metadata.getValidFrom () == null ? null : new Timestamp (metadata.getValidFrom ().getTime ()),
                                       metadata.getValidTo () == null ? null : new Timestamp (metadata.getValidTo ().getTime ())
                                       });
            // Reached only after the insert succeeds; if the insert fails, the caller's metadata
            // is left unchanged.
            metadata.setCertificateId (id);
            metadata.setLastUpdated (timestamp);
            return id;
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * The row to change is chosen by metadata.getCertificateId(), so the metadata must already
     * carry an id, such as the one addPrivateKey set. The update's result is not read here.
     */
    @Override
    public void updatePrivateKey (String keyB64, SSLCertificateMetadata metadata) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            Timestamp timestamp = new Timestamp(System.currentTimeMillis());
            context.update (UPDATE_KEYS,
                            new Object[]{
                                metadata.getAlias(),
                                keyB64,
                                timestamp,
                                metadata.getSha256Fingerprint (),
                                metadata.getSha1Fingerprint(),
                                metadata.getIssuer (),
                                metadata.getSubject (),
                                metadata.getValidFrom () == null ? null : new Timestamp (metadata.getValidFrom ().getTime ()),
                                metadata.getValidTo () == null ? null : new Timestamp (metadata.getValidTo ().getTime ()),
                                metadata.getCertificateId ()
                            });
            // Matches the last_updated value just written. It is set only when update returns
            // without throwing.
            metadata.setLastUpdated (timestamp);
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Returns the keystore column of the matching row, or null when no row has that id.
     */
    @Override
    public String getPrivateKeyById (int keyId) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEY_BY_ID,
                                           new Object[]{
                                          keyId
                                          });
            if (rs.next()) {
                return rs.getString ("keystore");
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Same as getPrivateKeyById, but matched on key_name.
     */
    @Override
    public String getPrivateKeyByAlias (String alias) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEY_BY_ALIAS,
                                           new Object[]{
                                               alias
                                           });
            if (rs.next()) {
                return rs.getString ("keystore");
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Reads at most one row and returns null when none matches. The returned metadata never
     * contains the key itself.
     */
    @Override
    public SSLCertificateMetadata getPrivateKeyMetadataById (int keyId) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEY_BY_ID,
                                           new Object[]{
                                          keyId
                                          });
            if (rs.next()) {
                SSLCertificateMetadata metadata = createPrivateKeyMetadata (rs);
                return metadata;
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * The fingerprint must match the stored text exactly, since the query compares with plain
     * equality.
     */
    @Override
    public SSLCertificateMetadata getPrivateKeyMetadataBySHA256 (String fingerprint) throws HubStorageException {
        try (SQLContext context = new SQLContext (connectionFactory.getConnection ())) {
            ResultSet rs = context.select(SELECT_KEY_BY_FINGERPRINT,
                    new Object[]{
                            fingerprint
                    });
            if (rs.next ()) {
                SSLCertificateMetadata metadata = createPrivateKeyMetadata (rs);
                return metadata;
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Matches on key_name; with duplicate names, the row returned first wins.
     */
    @Override
    public SSLCertificateMetadata getPrivateKeyMetadataByAlias (String alias) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEY_BY_ALIAS,
                                           new Object[]{
                                          alias
                                          });
            if (rs.next()) {
                SSLCertificateMetadata metadata = createPrivateKeyMetadata (rs);
                return metadata;
            } else {
                return null;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }


    /**
     * Keyed by key_name. With no ORDER BY, when names repeat, whichever duplicate the database
     * returns last stays in the map. An empty table gives an empty map, not null.
     */
    @Override
    public Map<String, String> getAllPrivateKeys () throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEYS);
            Map<String, String> results = new HashMap<> ();
            while (rs.next()) {
                String keyName = rs.getString ("key_name");
                String key = rs.getString ("keystore");
                results.put (keyName, key);
            }

            return results;
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Keyed by the id that createPrivateKeyMetadata reads. A NULL id comes back from getInt as 0
     * and would share one map entry.
     */
    @Override
    public Map<Integer, SSLCertificateMetadata> getAllPrivateKeyMetadata () throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (SELECT_KEYS);
            Map<Integer, SSLCertificateMetadata> results = new HashMap<> ();
            while (rs.next()) {
                SSLCertificateMetadata metadata = createPrivateKeyMetadata (rs);
                results.put (metadata.getCertificateId (), metadata);
            }

            return results;
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }

    /**
     * Reads the cursor's current row without advancing it, so callers call rs.next() first. A NULL
     * ssl_private_key_id reads as 0, following JDBC getInt. NULL timestamps come back as null, and
     * each Timestamp is kept as a Date. The keystore column is deliberately not read.
     */
    private static SSLCertificateMetadata createPrivateKeyMetadata(ResultSet rs) throws SQLException {
        Integer keyId = rs.getInt ("ssl_private_key_id");
        Date lastUpdated = rs.getTimestamp ("last_updated");
        String alias = rs.getString ("key_name");
        String sha256 = rs.getString ("fingerprint_sha256");
        String sha1 = rs.getString ("fingerprint_sha1");
        String issuer = rs.getString ("issuer");
        String subject = rs.getString ("subject");
        Date validFrom = rs.getTimestamp("valid_from");
        Date validTo = rs.getTimestamp("valid_to");


        SSLCertificateMetadata metadata = new SSLCertificateMetadata();
        metadata.setCertificateId(keyId);
        metadata.setLastUpdated(lastUpdated);
        metadata.setAlias (alias);
        metadata.setSha256Fingerprint (sha256);
        metadata.setSha1Fingerprint (sha1);
        metadata.setIssuer (issuer);
        metadata.setSubject (subject);
        metadata.setValidFrom (validFrom);
        metadata.setValidTo (validTo);
        return metadata;
    }

    /**
     * Deletes by id. When no row has that id, this method throws nothing.
     */
    @Override
    public void deletePrivateKey (int keyId) throws HubStorageException {
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            context.execute (DELETE_KEY,
                             new Object[]{
                            keyId
                            });
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }
    }


    /**
     * Summarises the table in one aggregate row. For example, three rows whose newest last_updated
     * is T yield DataServiceMeta(T, 3).
     */
    @Override
    public DataServiceMeta lastUpdate () throws HubStorageException {
        final String sql = "SELECT MAX(last_updated), COUNT(*) FROM SSL_PRIVATE_KEY";
        try (SQLContext context = new SQLContext(connectionFactory.getConnection())) {
            ResultSet rs = context.select (sql);
            if (rs.next()) {
                // Column 2 is COUNT(*) and column 1 is MAX(last_updated), in the order the select
                // lists them.
                int c = rs.getInt (2);
                // With zero rows, MAX is NULL, so EMPTY is returned instead of a meta with a null
                // time.
                if (c> 0) {
                    return new DataServiceMeta (rs.getTimestamp (1), c);
                } else {
                    return DataServiceMeta.EMPTY;
                }
            } else {
                // An aggregate query without GROUP BY normally returns one row; this branch covers
                // a result with none.
                return DataServiceMeta.EMPTY;
            }
        } catch (SQLException ex) {
            throw new HubStorageException(ex.getMessage (), ex);
        }

    }


}
