/*
 * Stores each snapshot as one SNAPSHOT row carrying upload time, SHA-256 fingerprint and scan
 * status, plus its base-64 text split across numbered SNAPSHOT_CHUNK rows. create inserts the
 * header row first, then writes chunks sized from the server limit reported by DbServerDAOImpl.
 * Reads join the chunks in chunk_sequence order, leave out snapshots whose scan status is FOUND,
 * concatenate the slices and decode them in getSnapshot. The delete methods choose an SQL form by
 * DBType and remove only chunk rows. Each public method except create(SQLContext, ByteBuffer)
 * opens and closes its own SQLContext, and that overload writes the header and the chunks through
 * the caller's context.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.SnapshotView;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.InvalidBase64DataException;
import com.oracle.determinations.util.sql.SQLContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Objects;

/**
 * JDBC implementation of a {@link SnapshotDAO}.
 */
public final class SnapshotDAOImpl implements SnapshotDAO {

    /**
     * Omits snapshot_id so the database supplies it; create reads it back by naming the
     * snapshot_id column to insertRow.
     */
    private static final String INSERT_SNAPSHOT_MYSQL =
            "insert into SNAPSHOT (uploaded_date) VALUES (?)";

    /**
     * Draws the new id from snapshot_seq.NEXTVAL, because this form names the id column itself.
     */
    private static final String INSERT_SNAPSHOT_ORACLE =
            "insert into SNAPSHOT (snapshot_id, uploaded_date) VALUES (snapshot_seq.NEXTVAL, ?)";

    private final ConnectionFactory connectionFactory;
    /**
     * Selects the SQL dialect: the insert form by isOracleCompatible, and the delete forms by
     * exact comparison with ORACLE and HSQL.
     */
    private final DBType type;
    /**
     * Used here only to ask the server for its maximum chunk size while create runs.
     */
    private final DbServerDAOImpl dbServerDAO;
    /**
     * scan_status holds the VirusScanStatus ordinal, so reordering that enum's constants would
     * change how rows already stored are read.
     */
    private static final String UPDATE_SNAPSHOT =
            "update SNAPSHOT set fingerprint_sha256 = ?, scan_status = ?, scan_message = ? where snapshot_id = ?";

    public SnapshotDAOImpl(final ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        // Only the type is checked for null here; the connection factory is stored as given.
        this.type = Objects.requireNonNull(type);
        this.dbServerDAO = new DbServerDAOImpl(connectionFactory, type);
    }

    @Override
    public int create(final ByteBuffer snapshotData) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            return create(ctx, snapshotData);
        } catch (final SQLException ignored) {
            throw new HubStorageException("Error creating snapshot");
        }
    }

    @Override
    public int create(
            final SQLContext ctx,
            final ByteBuffer snapshotData) throws SQLException {
        // duplicate gives the encoder its own position and limit, so the caller's buffer keeps its
        // position whatever the encoder reads.
        final char[] snapshotStr = Base64.encode(snapshotData.duplicate());
        final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

        final String insertSQL = this.type.isOracleCompatible()
                ? INSERT_SNAPSHOT_ORACLE : INSERT_SNAPSHOT_MYSQL;
        // The header row goes in before any chunk, because every chunk row refers to its
        // snapshot_id.
        final int newSnapshotId = ctx.insertRow(insertSQL, "snapshot_id", new Object[]{timestamp});

        //save the snapshot in chunks
        //take into account that the statement that inserts the
        //chunk itself will come with some overhead,
        //and keep the chunk length a multiple of 4.
        final int maxChunkSize = this.dbServerDAO.getMaxChunkSize(ctx);
        // The 100000 subtracted leaves room for the statement around the chunk, and /4*4 rounds
        // down so each chunk ends on a whole base-64 group; e.g. 1,000,003 gives 900,003, then
        // 225,000 after integer division, then 900,000.
        final int maxAllowedPacket = (maxChunkSize - 100000) / 4 * 4;

        int sizeInserted = 0;
        int chunkIndex = 0;
        // An empty buffer encodes to zero characters, so no chunk is written; a later read of that
        // id then fails with the no-data error.
        while (sizeInserted < snapshotStr.length) {
            String chunkStr;
            // With 2,000,000 characters and a limit of 900,000 this makes chunks of 900,000,
            // 900,000 and 200,000.
            if (snapshotStr.length - sizeInserted > maxAllowedPacket) {
                chunkStr = new String(snapshotStr, sizeInserted, maxAllowedPacket);
            } else {
                chunkStr = new String(snapshotStr, sizeInserted, snapshotStr.length - sizeInserted);
            }

            ctx.execute(
                    "INSERT INTO SNAPSHOT_CHUNK (snapshot_id, chunk_sequence, chunk_slice)"
                            + " VALUES (?, ?, ?)",
                    new Object[]{newSnapshotId, ++chunkIndex, chunkStr});

            // Advances by the characters actually written, which equals the limit except on the
            // final chunk.
            sizeInserted += chunkStr.length();
        }

        return newSnapshotId;
    }

    @Override
    public byte[] getProjectVersionAsByteArray(int projectId, int projectVersion)
            throws HubStorageException {
        // Ordering by chunk_sequence makes the concatenated slices equal the encoded text, and the
        // scan_status filter returns no rows for a snapshot marked FOUND.
        final String sql = "select ch.chunk_slice from PROJECT_VERSION v join SNAPSHOT s on v.project_snapshot_id = s.snapshot_id join SNAPSHOT_CHUNK ch on s.snapshot_id=ch.snapshot_id where v.project_id=? and v.project_version=? and s.scan_status <> ? order by ch.chunk_sequence";
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            final ResultSet rs = ctx.select(sql, new Object[]{projectId, projectVersion, VirusScanStatus.FOUND.ordinal()});
            // The rows are consumed inside the try, while the context's connection is still open.
            return getSnapshot(rs);
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] getBySnapshotId(final int snapshotId) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // A missing id or a FOUND status both yield zero rows, which getSnapshot turns into
            // the no-data error.
            ResultSet rs = ctx.select("SELECT ch.snapshot_id, chunk_sequence, chunk_slice"
                    + " FROM SNAPSHOT_CHUNK ch join SNAPSHOT s on ch.snapshot_id = s.snapshot_id WHERE s.snapshot_id = ? and s.scan_status <> ? ORDER BY chunk_sequence ASC", new Object[]{snapshotId, VirusScanStatus.FOUND.ordinal()});
            return getSnapshot(rs);
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public byte[] getCompiledRulebaseBySnapshotId(final int snapshotId)
            throws HubStorageException {
        // Loads and decodes the whole snapshot through its own connection before SnapshotView
        // extracts the compiled rulebase.
        byte[] snapshot = getBySnapshotId(snapshotId);
        try {
            SnapshotView view = new SnapshotView(snapshot);
            return view.getCompiledRulebase();
        } catch (IOException ex) {
            throw new HubStorageException("IO exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public SnapshotMeta getSnapshotMetadataById(final int snapshotId) throws HubStorageException {
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            // Unlike the chunk reads, this applies no scan-status filter, so metadata of FOUND
            // snapshots is still returned; an unknown id gives null.
            ResultSet rs = ctx.select("SELECT * FROM SNAPSHOT WHERE snapshot_id = ?", new Object[]{snapshotId});
            if (rs.next()) {
                Date uploadDate = rs.getTimestamp("uploaded_date");
                String sha256 = rs.getString("fingerprint_sha256");
                int ordinal = rs.getInt("scan_status");
                // Maps the stored ordinal back to the enum that updateSnapshot wrote with
                // ordinal().
                VirusScanStatus status = VirusScanStatus.fromOrdinal(ordinal);
                String scanMessage = rs.getString("scan_message");

                SnapshotMeta snapshotMeta = new SnapshotMeta(snapshotId);
                snapshotMeta.setUploadDate(uploadDate);
                snapshotMeta.setSha256Fingerprint(sha256);
                snapshotMeta.setScanStatus(status);
                snapshotMeta.setScanMessage(scanMessage);

                return snapshotMeta;
            } else {
                return null;
            }
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void updateSnapshot(final SnapshotMeta snapshotMeta) throws HubStorageException {
        String scanMessage = snapshotMeta.getScanMessage();
        // Messages longer than 255 characters keep only their first 255, e.g. a 300-character
        // message is stored as characters 0 to 254; null is written as is.
        if (scanMessage != null && scanMessage.length() > 255) {
            scanMessage = scanMessage.substring(0, 255);
        }
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {

            // getScanStatus() must be non-null, since ordinal() is called on it directly.
            ctx.update(UPDATE_SNAPSHOT, new Object[]{snapshotMeta.getSha256Fingerprint(), snapshotMeta.getScanStatus().ordinal(), scanMessage, snapshotMeta.getSnapshotId()});
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    @Override
    public void deleteSnapshotChunksByDeploymentVersion(int deploymentVersionId) throws HubStorageException {
        String deleteSql;
        // Types other than ORACLE and HSQL, including ones for which isOracleCompatible holds,
        // fall to the multi-table DELETE S form.
        if (this.type == DBType.ORACLE) {
            // The subquery picks the ids from chunk rows joined to the deployment version;
            // SNAPSHOT header rows are left in place.
            deleteSql = "DELETE FROM SNAPSHOT_CHUNK WHERE snapshot_id in (SELECT S.snapshot_id FROM SNAPSHOT_CHUNK S INNER JOIN DEPLOYMENT_VERSION V ON S.snapshot_id = V.snapshot_id WHERE V.deployment_version_id=?)";
        } else if (this.type == DBType.HSQL) {
            // HSQL takes the ids straight from DEPLOYMENT_VERSION without a join.
            deleteSql = "delete from SNAPSHOT_CHUNK where snapshot_id in (select snapshot_id from DEPLOYMENT_VERSION where deployment_version_id = ?)";
        } else {
            deleteSql = "DELETE S FROM SNAPSHOT_CHUNK S JOIN DEPLOYMENT_VERSION V ON S.snapshot_id = V.snapshot_id WHERE V.deployment_version_id=?";
        }
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            ctx.execute(deleteSql, new Object[]{deploymentVersionId});
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error trying to delete snapshot chunks occurred", ex);
        }
    }

    @Override
    public void deleteSnapshotChunksByProject(int projectId) throws HubStorageException {
        String deleteSql;
        if (this.type == DBType.ORACLE) {
            // Deletes chunks of every snapshot referenced by any version of the project, through
            // PROJECT_VERSION.project_snapshot_id.
            deleteSql = "DELETE FROM SNAPSHOT_CHUNK WHERE snapshot_id in (SELECT S.snapshot_id FROM SNAPSHOT_CHUNK S INNER JOIN PROJECT_VERSION V ON S.snapshot_id = V.project_snapshot_id WHERE V.project_id=?)";
        } else if (this.type == DBType.HSQL) {
            deleteSql = "delete from SNAPSHOT_CHUNK where snapshot_id in (select project_snapshot_id from PROJECT_VERSION where project_id = ?)";
        } else {
            deleteSql = "DELETE S FROM SNAPSHOT_CHUNK S JOIN PROJECT_VERSION V ON S.snapshot_id = V.project_snapshot_id WHERE V.project_id=?";
        }
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            ctx.execute(deleteSql, new Object[]{projectId});
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error trying to delete snapshot chunks occurred", ex);
        }
    }

    @Override
    public void deleteSnapshotChunksByProjectVersion(int projectVersionId) throws HubStorageException {
        String deleteSql;
        if (this.type == DBType.ORACLE) {
            // Same pattern keyed on a single project version instead of the whole project.
            deleteSql = "DELETE FROM SNAPSHOT_CHUNK WHERE snapshot_id in (SELECT S.snapshot_id FROM SNAPSHOT_CHUNK S INNER JOIN PROJECT_VERSION V ON S.snapshot_id = V.project_snapshot_id WHERE V.project_version_id = ?)";
        } else if (this.type == DBType.HSQL) {
            deleteSql = "delete from SNAPSHOT_CHUNK where snapshot_id in (select project_snapshot_id from PROJECT_VERSION where project_version_id = ?)";
        } else {
            deleteSql = "DELETE S FROM SNAPSHOT_CHUNK S INNER JOIN PROJECT_VERSION V ON S.snapshot_id = V.project_snapshot_id WHERE V.project_version_id = ?";
        }
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            ctx.execute(deleteSql, new Object[]{projectVersionId});
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error trying to delete snapshot chunks occurred: ", ex);
        }
    }

    @Override
    public void deleteSnapshotChunksByDeployment(int deploymentId) throws HubStorageException {
        String deleteSql;
        if (this.type == DBType.ORACLE) {
            // Matches on deployment_id, so chunks for all versions of the deployment are removed.
            deleteSql = "DELETE FROM SNAPSHOT_CHUNK WHERE snapshot_id in (SELECT S.snapshot_id FROM SNAPSHOT_CHUNK S INNER JOIN DEPLOYMENT_VERSION V ON S.snapshot_id = V.snapshot_id WHERE V.deployment_id=?)";
        } else if (this.type == DBType.HSQL) {
            deleteSql = "delete from SNAPSHOT_CHUNK where snapshot_id in (select snapshot_id from DEPLOYMENT_VERSION where deployment_id = ?)";
        } else {
            deleteSql = "DELETE S FROM SNAPSHOT_CHUNK S INNER JOIN DEPLOYMENT_VERSION V ON S.snapshot_id = V.snapshot_id WHERE V.deployment_id=?";
        }
        try (SQLContext ctx = new SQLContext(this.connectionFactory.getConnection())) {
            ctx.execute(deleteSql, new Object[]{deploymentId});
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error trying to delete snapshot chunks occurred: ", ex);
        }
    }

    /**
     * Joins the chunk_slice values in the order the query returned them and decodes the result
     * into raw snapshot bytes.
     */
    private byte[] getSnapshot(final ResultSet rs) throws HubStorageException {
        final StringBuilder snapshotStr = new StringBuilder();
        try {
            int chunks = 0;
            while (rs.next()) {
                chunks++;
                snapshotStr.append(rs.getString("chunk_slice"));
            }
            // Zero rows means the snapshot is absent, filtered out as FOUND, or had its chunks
            // deleted.
            if (chunks < 1) {
                throw new HubStorageException("Snaphot has no data. Data might have been deleted");
            }
            // Decoding runs once on the full string, since only the joined chunks form a complete
            // base-64 value.
            return Base64.decode(snapshotStr);
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error occurred getting snapshot", ex);
        } catch (InvalidBase64DataException ex) {
            // Base-64 decoding errors are reported separately from SQL errors, each with its cause
            // attached.
            throw new HubStorageException("snapshot has invalid base-64 data", ex);
        }
    }
}
