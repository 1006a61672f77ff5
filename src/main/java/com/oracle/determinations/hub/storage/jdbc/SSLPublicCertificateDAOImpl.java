/*
 * Stores and reads SSL public certificates, kept as Base64 text with their fingerprint, issuer,
 * subject and validity metadata, in the SSL_PUBLIC_CERTIFICATE table. Each public method opens its
 * own SQLContext from the connection factory in try-with-resources, runs one statement and turns
 * any SQLException into a HubStorageException that carries the same message. Writes stamp a fresh
 * last_updated time and copy it back into the caller's metadata object, and inserts also copy back
 * the generated id. Reads build metadata through one shared row mapper. The database type picks
 * which insert statement is used.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceMeta;
import com.oracle.determinations.hub.model.SSLCertificateMetadata;
import com.oracle.determinations.hub.storage.SSLPublicCertificateDAO;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SSLPublicCertificateDAOImpl implements SSLPublicCertificateDAO {
    private static final String SELECT_CERTS = "SELECT * from SSL_PUBLIC_CERTIFICATE";
    private static final String SELECT_CERT_BY_ID = "SELECT * from SSL_PUBLIC_CERTIFICATE WHERE ssl_certificate_id = ?";
    /**
     * Sets every column except the id, matching the row by the id held in the metadata, so the
     * metadata must already carry the id of a stored row.
     */
    private static final String UPDATE_CERTS = "UPDATE SSL_PUBLIC_CERTIFICATE set cert_alias = ?, certificate = ?, last_updated = ?, fingerprint_sha256 = ?, fingerprint_sha1 = ?, issuer = ?, subject = ?, valid_from = ?, valid_to = ? WHERE ssl_certificate_id = ?";
    /**
     * The lookup methods read only the first matching row, and these queries have no ORDER BY, so
     * when several rows share a fingerprint or alias the one returned is whichever the database
     * yields first.
     */
    private static final String SELECT_CERT_BY_FINGERPRINT = "SELECT * from SSL_PUBLIC_CERTIFICATE WHERE fingerprint_sha256 = ?";
    private static final String SELECT_CERT_BY_ALIAS = "SELECT * from SSL_PUBLIC_CERTIFICATE WHERE cert_alias = ?";
    /**
     * Leaves ssl_certificate_id out so the database generates it, while the Oracle variant below
     * takes it from ssl_certificate_seq; both take the same nine parameters in the same order, so
     * addCertificate binds one array to either.
     */
    private static final String INSERT_SINGLE_CERT_MYSQL = "INSERT INTO SSL_PUBLIC_CERTIFICATE "
            + "(cert_alias, certificate, last_updated, fingerprint_sha256, fingerprint_sha1, issuer, subject, valid_from, valid_to) "
            + "values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_SINGLE_CERT_ORACLE = "INSERT INTO SSL_PUBLIC_CERTIFICATE "
            + "(ssl_certificate_id, cert_alias, certificate, last_updated, fingerprint_sha256, fingerprint_sha1, issuer, subject, valid_from, valid_to) "
            + "values (ssl_certificate_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String DELETE_CERT = "DELETE from SSL_PUBLIC_CERTIFICATE WHERE ssl_certificate_id = ?";

    private final ConnectionFactory connectionFactory;
    /**
     * Only consulted by addCertificate, to choose between the two insert statements.
     */
    private final DBType type;

    public SSLPublicCertificateDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = Objects.requireNonNull(connectionFactory);
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Returns the input unchanged when it is null or no longer than maxLength; for example
     * "abcdef" with maxLength 4 gives "abcd".
     */
    private static String truncateString(final String string, final int maxLength) {
        if (string != null && string.length() > maxLength) {
            return string.substring(0, maxLength);
        }
        return string;
    }

    @Override
    public int addCertificate(final String certificateB64,
            final SSLCertificateMetadata metadata) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Oracle-compatible databases need the sequence-based insert because they do not take
            // the id from an omitted column.
            final String sql = this.type.isOracleCompatible() ? INSERT_SINGLE_CERT_ORACLE : INSERT_SINGLE_CERT_MYSQL;
            // One timestamp is both written to the row and set on the metadata, so the caller's
            // object matches what was stored.
            final Timestamp lastUpdated = new Timestamp(System.currentTimeMillis());
            // Parameters follow the insert column order; issuer and subject are cut to 255
            // characters, and validity dates are converted to SQL Timestamps or passed as null;
            // the named column is the generated key whose value is returned as the new id.
            final int certificateId = c.insertRow(sql, "ssl_certificate_id", new Object[] {
                    metadata.getAlias(), certificateB64, lastUpdated,
                    metadata.getSha256Fingerprint(), metadata.getSha1Fingerprint(),
                    truncateString(metadata.getIssuer(), 255),
                    truncateString(metadata.getSubject(), 255),
                    metadata.getValidFrom() == null ? null : new Timestamp(metadata.getValidFrom().getTime()),
                    metadata.getValidTo() == null ? null : new Timestamp(metadata.getValidTo().getTime())
            });
            // Mutates the caller's metadata, so after a successful insert it can be passed
            // straight to updateCertificate.
            metadata.setCertificateId(certificateId);
            metadata.setLastUpdated(lastUpdated);
            return certificateId;
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public void updateCertificate(final String certificateB64,
            final SSLCertificateMetadata metadata) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            final Timestamp lastUpdated = new Timestamp(System.currentTimeMillis());
            // The id is bound last because it fills the WHERE placeholder; the other values use
            // the same conversions and truncation as the insert.
            c.update(UPDATE_CERTS, new Object[] {
                    metadata.getAlias(), certificateB64, lastUpdated,
                    metadata.getSha256Fingerprint(), metadata.getSha1Fingerprint(),
                    truncateString(metadata.getIssuer(), 255),
                    truncateString(metadata.getSubject(), 255),
                    metadata.getValidFrom() == null ? null : new Timestamp(metadata.getValidFrom().getTime()),
                    metadata.getValidTo() == null ? null : new Timestamp(metadata.getValidTo().getTime()),
                    metadata.getCertificateId()
            });
            // Runs after the update call whether or not any row matched the id.
            metadata.setLastUpdated(lastUpdated);
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public String getCertificateById(final int certificateId) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Returns only the Base64 certificate text, or null when no row has this id.
            final ResultSet rs = c.select(SELECT_CERT_BY_ID, new Object[] {certificateId});
            if(rs.next()) {
                return rs.getString("certificate");
            } else {
                return null;
            }
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataById(final int certificateId) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Same query as getCertificateById, but maps the row to metadata and leaves out the
            // certificate text.
            final ResultSet rs = c.select(SELECT_CERT_BY_ID, new Object[] {certificateId});
            if(rs.next()) {
                return createCertificateMetadata(rs);
            } else {
                return null;
            }
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataBySHA256(final String fingerprint) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Matches on the SHA-256 fingerprint only; the SHA-1 column is not searched.
            final ResultSet rs = c.select(SELECT_CERT_BY_FINGERPRINT, new Object[] {fingerprint});
            if(rs.next()) {
                return createCertificateMetadata(rs);
            } else {
                return null;
            }
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public SSLCertificateMetadata getCertificateMetadataByAlias(final String alias) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Returns null both when no row exists and when the alias passed is null, because SQL
            // equality never matches null.
            final ResultSet rs = c.select(SELECT_CERT_BY_ALIAS, new Object[] {alias});
            if(rs.next()) {
                return createCertificateMetadata(rs);
            } else {
                return null;
            }
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public Map<String, String> getAllCertificates() throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            final ResultSet rs = c.select(SELECT_CERTS, new Object[] {});
            final Map<String, String> result = new HashMap<>();
            while(rs.next()) {
                // getInt yields 0 for a SQL null, which only matters for the fallback key below.
                final Integer certificateId = rs.getInt("ssl_certificate_id");
                String alias =rs.getString("cert_alias");
                final String certificate = rs.getString("certificate");
                // Rows without an alias are keyed by their id, e.g. id 7 becomes "certid #7"; rows
                // sharing an alias overwrite one another, so the last one read wins.
                if(alias == null) {
                    alias = "certid #"+certificateId.toString();
                }
                result.put(alias, certificate);
            }
            return result;
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public Map<Integer, SSLCertificateMetadata> getAllCertificateMetadata() throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            final ResultSet rs = c.select(SELECT_CERTS, new Object[] {});
            final Map<Integer, SSLCertificateMetadata> result = new HashMap<>();
            while(rs.next()) {
                final SSLCertificateMetadata metadata = createCertificateMetadata(rs);
                // Keyed by id, so each row keeps its own entry even when aliases repeat or are
                // null.
                result.put(metadata.getCertificateId(), metadata);
            }
            return result;
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Reads every column except the certificate text itself; getTimestamp returns a Timestamp,
     * which is a Date, and null columns stay null on the result.
     */
    private static SSLCertificateMetadata createCertificateMetadata(final ResultSet rs) throws SQLException {
        final Integer certificateId = rs.getInt("ssl_certificate_id");
        final Date lastUpdated = rs.getTimestamp("last_updated");
        final String alias = rs.getString("cert_alias");
        final String fingerprintSHA256 = rs.getString("fingerprint_sha256");
        final String fingerprintSHA1 = rs.getString("fingerprint_sha1");
        final String issuer = rs.getString("issuer");
        final String subject = rs.getString("subject");
        final Date validFrom = rs.getTimestamp("valid_from");
        final Date validTo = rs.getTimestamp("valid_to");
        
        final SSLCertificateMetadata result = new SSLCertificateMetadata();
        result.setCertificateId(certificateId);
        result.setLastUpdated(lastUpdated);
        result.setAlias(alias);
        result.setSha256Fingerprint(fingerprintSHA256);
        result.setSha1Fingerprint(fingerprintSHA1);
        result.setIssuer(issuer);
        result.setSubject(subject);
        result.setValidFrom(validFrom);
        result.setValidTo(validTo);

        return result;       
    }

    @Override
    public void deleteCertificate(int certificateId) throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // Deleting an id with no row removes nothing.
            c.execute(DELETE_CERT, new Object[] {certificateId});
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }

    @Override
    public DataServiceMeta lastUpdate() throws HubStorageException {
        try(final SQLContext c = new SQLContext(this.connectionFactory.getConnection())) {
            // An aggregate query without GROUP BY returns exactly one row, and MAX is null when
            // the table is empty.
            final ResultSet rs = c.select("SELECT MAX(last_updated), COUNT(*) FROM SSL_PUBLIC_CERTIFICATE", new Object[] {});
            if(rs.next()) {
                final int certs = rs.getInt(2);
                // A zero count yields EMPTY rather than metadata built from the null maximum.
                if(certs > 0) {
                    final Date modified = rs.getTimestamp(1);
                    return new DataServiceMeta(modified, certs);
                } else {
                    return DataServiceMeta.EMPTY;
                }
            } else {
                // Only reached if the driver returns no row for the aggregate query.
                return DataServiceMeta.EMPTY;
            }
        } catch(final SQLException ex) {
            throw new HubStorageException(ex.getMessage(), ex);
        }
    }
}
