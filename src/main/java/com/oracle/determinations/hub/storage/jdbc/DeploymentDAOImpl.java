/*
 * Stores and reads deployments, their numbered versions, their activation history and
 * per-collection default channels in a relational database through JDBC. Most public methods take
 * a fresh connection from the connection factory, run their statements and close it before
 * returning. Writes that touch several tables call delayCommit on an SQLContext and commit only
 * after the last statement. Insert text is chosen by DBType: sequence-fed Oracle statements or
 * MySQL statements that omit the key column. Rows become model objects through three private
 * mappers, which turn integer flag columns into EnumSet<DeploymentChannel>, and version rows with
 * snapshot_deleted_timestamp set are skipped by most reads.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.CompatibilityType;
import com.oracle.determinations.hub.model.DataServiceType;
import com.oracle.determinations.hub.model.Deployment;
import com.oracle.determinations.hub.model.DeploymentActivation;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.DeploymentVersion;
import com.oracle.determinations.hub.model.SnapshotMeta;
import com.oracle.determinations.hub.model.VirusScanStatus;
import com.oracle.determinations.hub.storage.DeploymentDAO;
import com.oracle.determinations.hub.storage.RulebaseDAO;
import com.oracle.determinations.hub.storage.SnapshotDAO;
import com.oracle.determinations.util.Base64;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state of its own beyond the fields set in the constructor, so one instance can serve
 * separate calls; each call obtains its own connection or SQLContext from the factory.
 */
public final class DeploymentDAOImpl implements DeploymentDAO {

    /**
     * Used only by getAllActivatedRulebaseVersions, for a debug trace of the where clause and an
     * error when two activated deployments share a name.
     */
    private static final Logger log = LogManager.getLogger (DeploymentDAOImpl.class);

    /**
     * Leaves deployment_id out so the database supplies it; binds name, description and
     * last_updated in the same order as the Oracle variant, so insertDeployment passes one
     * argument list to either.
     */
    private static final String INSERT_DEPLOYMENT_MYSQL =
            "INSERT INTO DEPLOYMENT " +
                    "(deployment_name, deployment_description, last_updated) VALUES (?, ?, ?)";

    /**
     * Takes deployment_id from deployment_seq; the three bound values match the MySQL variant
     * position for position.
     */
    private static final String INSERT_DEPLOYMENT_ORACLE =
            "INSERT INTO DEPLOYMENT " +
                    "(deployment_id, deployment_name, deployment_description, last_updated) VALUES (deployment_seq.NEXTVAL, ?, ?, ?)";

    /**
     * Returns every DEPLOYMENT column plus a workspace column holding the smallest collection name
     * linked through DEPLOYMENT_COLL, or null when no link exists. Callers append their own WHERE
     * or JOIN text directly after the alias d, so the statement must keep ending with the FROM
     * clause.
     */
    private static final String SELECT_DEPLOYMENT =
            "SELECT d.*, (select min(c.collection_name) from DEPLOYMENT_COLL dc LEFT JOIN COLLECTION c ON c.collection_id=dc.collection_id WHERE dc.deployment_id=d.deployment_id) AS workspace from DEPLOYMENT d";

    /**
     * Uses LEFT JOINs so a version row is returned even when it has no data service or matching
     * snapshot; the joined columns then come back null. The data service columns are aliased to
     * the names createDeploymentVersionObject reads.
     */
    private static final String SELECT_DEPLOYMENT_VERSION =
            "SELECT dv.*, ds.service_name data_service_name, ds.service_type data_service_type, ss.uploaded_date, ss.fingerprint_sha256, ss.scan_status, ss.scan_message FROM DEPLOYMENT_VERSION dv LEFT JOIN DATA_SERVICE ds ON ds.data_service_id=dv.data_service_id LEFT JOIN SNAPSHOT ss ON dv.snapshot_id=ss.snapshot_id";

    /**
     * Twelve placeholders; createVersion binds them in this column order, which both dialect
     * variants share.
     */
    private static final String INSERT_DEPLOYMENT_VERSION_MYSQL =
            "INSERT INTO DEPLOYMENT_VERSION " +
                    "(deployment_id, deployment_version, snapshot_id, user_name, opa_version, " +
                    "description, activatable, snapshot_date, snapshot_deleted_timestamp, mapping_type, data_service_id, data_service_used) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same column order as the MySQL variant, with deployment_version_version_id drawn from
     * deployment_version_seq ahead of the twelve bound values.
     */
    private static final String INSERT_DEPLOYMENT_VERSION_ORACLE =
            "INSERT INTO DEPLOYMENT_VERSION " +
                    "(deployment_version_id, deployment_id, deployment_version, snapshot_id, user_name, opa_version, " +
                    "description, activatable, snapshot_date, snapshot_deleted_timestamp, mapping_type, data_service_id, data_service_used) " +
                    "VALUES (deployment_version_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Channel statuses come in the order webservice, interview, mobile, interviewservice,
     * chatservice; activateDeployment binds its booleans in this order, which is not the column
     * order of the DEPLOYMENT update it runs just before.
     */
    private static final String INSERT_ACT_HISTORY_MYSQL =
            "INSERT INTO DEPLOYMENT_ACTIVATION_HISTORY " +
                    "(deployment_id, deployment_version_id, user_name, activation_date, " +
                    "status_webservice, status_interview, status_mobile, status_interviewservice, status_chatservice) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";

    /**
     * Same nine bound values as the MySQL variant, with the history id taken from
     * deployment_activation_hist_seq.
     */
    private static final String INSERT_ACT_HISTORY_ORACLE =
            "INSERT INTO DEPLOYMENT_ACTIVATION_HISTORY " +
                    "(deployment_activation_hist_id, deployment_id, deployment_version_id, user_name, activation_date, " +
                    "status_webservice, status_interview, status_mobile, status_interviewservice, status_chatservice) " +
                    "VALUES (deployment_activation_hist_seq.NEXTVAL, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Bound values are collection id, then interview, webservice, interviewservice, mobile and
     * chatservice flags, then the override flag; setDefaultChannelsForCollection sets indices 1 to
     * 7 in exactly this order.
     */
    private static final String INSERT_DEF_CHANNEL_MYSQL =
            "INSERT INTO DEPLOYMENT_CHANNEL_DEFAULT " +
                    "(collection_id, default_interview, default_webservice, default_interviewservice, default_mobile, default_chatservice, defaults_can_override) " +
                    "VALUES (?, ?, ?, ?, ?, ?, ?)";

    /**
     * Identical bound values to the MySQL variant; the row id comes from
     * DEPLOYMENT_CHANNEL_DEFAULT_SEQ.
     */
    private static final String INSERT_DEF_CHANNEL_ORACLE =
            "INSERT INTO DEPLOYMENT_CHANNEL_DEFAULT " +
                    "(channel_default_id, collection_id, default_interview, default_webservice, default_interviewservice, default_mobile, default_chatservice, defaults_can_override) " +
                    "VALUES (DEPLOYMENT_CHANNEL_DEFAULT_SEQ.NEXTVAL, ?, ?, ?, ?, ?, ?, ?)";
    
    /**
     * Source of every connection and SQLContext this class uses.
     */
    private final ConnectionFactory connectionFactory;
    /**
     * Decides which insert statement and which paging syntax each method builds.
     */
    private final DBType type;
    /**
     * Stores and fetches the project bytes behind each version; createVersion writes through it on
     * the same SQLContext as the version row.
     */
    private final SnapshotDAO snapshotDAO;
    /**
     * Holds the Base64 interview rulebase that activateDeployment creates on first activation of a
     * version.
     */
    private final RulebaseDAO rulebaseDAO;
    
    public DeploymentDAOImpl (final ConnectionFactory connectionFactory, final DBType type)
    {
        this.connectionFactory = connectionFactory;
        // Checked eagerly because every insert and every paged query calls
        // type.isOracleCompatible(); a null here would otherwise surface only on first use. The
        // connection factory is not checked.
        this.type = Objects.requireNonNull (type);
        // Both helper DAOs share this factory and database type, so their SQL matches the same
        // dialect.
        this.snapshotDAO = new SnapshotDAOImpl (connectionFactory, type);
        this.rulebaseDAO = new RulebaseDAOImpl (connectionFactory, type);
    }
    
    /**
     * Return a Deployment instance using data from the supplied ResultSet.
     * @param rs The input ResultSet, positioned at the desired row.
     * @return The Deployment object represented by the input row.
     * @throws HubStorageException if a SQLException occurs during data access.
     */
    private Deployment createDeploymentObject (final ResultSet rs)
            throws HubStorageException
    {
        Deployment deployment = null;
        try {
            final int id = rs.getInt ("deployment_id");
            final String name = rs.getString ("deployment_name");
            final String description = rs.getString ("deployment_description");
            // getInt yields 0 for SQL NULL, so wasNull is checked to report a deployment with no
            // activated version as null rather than version id 0.
            Integer activatedVersionId = rs.getInt ("activated_version_id");
            if (rs.wasNull())
                activatedVersionId = null;
            final Date lastUpdated = rs.getTimestamp ("last_updated");
            final EnumSet<DeploymentChannel> channels = EnumSet.noneOf (DeploymentChannel.class);
            
            // Any nonzero flag counts as active here; getNumberOfActivations, by contrast, tests
            // for exactly 1.
            if (rs.getInt ("activated_webservice") != 0)
                channels.add (DeploymentChannel.ASSESS_SERVICES);

            if (rs.getInt ("activated_interviewservice") != 0)
                channels.add (DeploymentChannel.INTERVIEW_SERVICE);

            if (rs.getInt ("activated_interview") != 0)
                channels.add (DeploymentChannel.INTERVIEW);
            
            if (rs.getInt ("activated_mobile") != 0)
                channels.add (DeploymentChannel.MOBILE);

            if (rs.getInt ("activated_chatservice") != 0)
                channels.add (DeploymentChannel.CHATSERVICE);

            // The column holds an ordinal, the same value updateDeploymentLegacyMode writes with
            // compatibilityMode.ordinal().
            final CompatibilityType compatibilityMode = CompatibilityType.fromOrdinal (rs.getInt ("compatibility_mode"));
            final Date deletedDate = rs.getTimestamp("deleted_timestamp");

            // Comes from the workspace subquery in SELECT_DEPLOYMENT, so every query using this
            // mapper must be built on that constant.
            final String workspace = rs.getString("workspace");
            deployment = new Deployment (id, name, description, activatedVersionId, channels, lastUpdated, compatibilityMode, deletedDate, workspace);
        } catch (final SQLException ex) {
            throw new HubStorageException ("Error creating deployment summary from ResultSet", ex);
        }
        return deployment;
    }
    

    @Override
    public Deployment findDeployment (final String deploymentName)
            throws HubStorageException
    {
        final Connection connection = connectionFactory.getConnection();
        Deployment summary = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Soft-deleted deployments are excluded; if more than one live row matched, only the
            // first returned by the database is mapped. Returns null when nothing matches.
            ps = connection.prepareStatement (SELECT_DEPLOYMENT + " WHERE DEPLOYMENT_NAME = ? AND DELETED_TIMESTAMP IS NULL");
            ps.setString (1, deploymentName);
            rs = ps.executeQuery();
            if (rs.next())
                summary = createDeploymentObject (rs);
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            // Runs whether or not the query failed, releasing result set, statement and connection
            // taken before the try.
            DataSourceUtil.close (rs, ps, connection);
        }
        return summary;
    }
    

    @Override
    public Deployment findDeployment (final int deploymentId)
            throws HubStorageException
    {
        final Connection connection = connectionFactory.getConnection();
        Deployment summary = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Same lookup as the name variant, keyed by id; a deployment with deleted_timestamp
            // set is reported as not found (null).
            ps = connection.prepareStatement (SELECT_DEPLOYMENT + " WHERE DEPLOYMENT_ID = ? AND DELETED_TIMESTAMP IS NULL");
            ps.setInt (1, deploymentId);
            rs = ps.executeQuery();
            if (rs.next())
                summary = createDeploymentObject (rs);
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (rs, ps, connection);
        }
        return summary;
    }
    

    @Override
    public List<Deployment> getDeploymentsSortedByName()
            throws HubStorageException
    {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final List<Deployment> summaries = new ArrayList<Deployment>();
        try {
            // Only live deployments, in ascending name order; an empty list is returned when there
            // are none.
            ps = connection.prepareStatement(SELECT_DEPLOYMENT + " WHERE DELETED_TIMESTAMP IS NULL ORDER BY deployment_name ASC");
            rs = ps.executeQuery();
            while (rs.next()) {
                summaries.add (createDeploymentObject (rs));
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (rs, ps, connection);
        }
        return summaries;
    }


    @Override
    public int insertDeployment (final String name, final String description)
            throws HubStorageException
    {
        try (SQLContext ctx = connectionFactory.getSQLContext())
        {
            // The two statements differ only in how deployment_id is filled; the bound name,
            // description and current time are identical.
            final String insertSql = type.isOracleCompatible() ? INSERT_DEPLOYMENT_ORACLE : INSERT_DEPLOYMENT_MYSQL;
            // The int that insertRow yields for the named deployment_id key column is returned as
            // the new deployment's id; last_updated is set to the moment of insertion.
            return ctx.insertRow (insertSql,
                                  "deployment_id",
                                  name,
                                  description,
                                  new Date());
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    @Override
    public void updateDeploymentLegacyMode (final int deploymentId, final CompatibilityType compatibilityMode)
            throws HubStorageException
    {
        try (SQLContext ctx = new SQLContext (connectionFactory.getConnection()))
        {
            // Stores the enum ordinal read back by createDeploymentObject, and refreshes
            // last_updated. There is no deleted_timestamp condition, so a soft-deleted deployment
            // is updated too.
            final int rowsUpdated = ctx.update ("UPDATE DEPLOYMENT SET last_updated=?, compatibility_mode=? WHERE deployment_id=?", new Date(), compatibilityMode.ordinal(), deploymentId);
            // Zero rows means no deployment has this id; the caller gets an exception instead of a
            // silent no-op.
            if (rowsUpdated != 1)
                throw new HubStorageException ("Deployment summary not updated");
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Soft delete: the deployment row and all its versions stay in the tables but gain a timestamp
     * that the finders filter on.
     */
    @Override
    public void deleteDeployment (final int deploymentId, final String newName, final Date timestamp)
            throws HubStorageException
    {
        try (SQLContext ctx = new SQLContext (connectionFactory.getConnection()))
        {
            // Commit is held back so the deployment and version updates are committed together by
            // the commit call below.
            ctx.delayCommit();
            // Renames the row to newName as it is marked deleted, and sets last_updated to the
            // same timestamp.
            ctx.update ("UPDATE DEPLOYMENT SET deleted_timestamp=?, last_updated=?, deployment_name=? WHERE deployment_id=?", timestamp, timestamp, newName, deploymentId);
            // Gives every version of the deployment the same deletion timestamp, which hides them
            // from the version queries that require snapshot_deleted_timestamp IS NULL.
            ctx.update ("UPDATE DEPLOYMENT_VERSION SET snapshot_deleted_timestamp=? WHERE deployment_id=?", timestamp, deploymentId);
            ctx.commit();
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public void updateDataServiceInfo(final int deploymentVersionId, final String mappingType, final Integer dataServiceId, final int dataServiceUsed)
    throws HubStorageException
    {
        try (SQLContext ctx = new SQLContext (connectionFactory.getConnection()))
        {
            // dataServiceId is an Integer so the column can be cleared with null; dataServiceUsed
            // is stored as given.
            final int rowsUpdated = ctx.update("UPDATE DEPLOYMENT_VERSION SET mapping_type=?, data_service_id=?, data_service_used=? WHERE deployment_version_id=?", mappingType, dataServiceId, dataServiceUsed, deploymentVersionId);
            // Zero rows means no version has this id, reported as an exception.
            if (rowsUpdated != 1)
                throw new HubStorageException("Deployment data service information not updated");
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public List<Deployment> getActivatedDeploymentsForDataServiceId (final int dataServiceId)
            throws HubStorageException
    {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final List<Deployment> summaries = new ArrayList<>();
        try {
            // Joins each deployment to its activated version and keeps only those whose version
            // has data_service_used equal to 2 and the given data_service_id, sorted by name.
            // Deployments with no activated version drop out of the inner join.
            ps = connection.prepareStatement (SELECT_DEPLOYMENT +
                            " JOIN DEPLOYMENT_VERSION v on v.deployment_version_id = d.activated_version_id " +
                            " WHERE v.data_service_used = 2" +
                            " AND d.activated_version_id = v.deployment_version_id " +
                            " AND v.data_service_id = ? ORDER BY deployment_name ASC");
            ps.setInt (1, dataServiceId);
            rs = ps.executeQuery();
            while (rs.next()) {
                summaries.add (createDeploymentObject (rs));
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (rs, ps, connection);
        }
        return summaries;
    }

    /**
     * Stores project bytes and a new version row, then bumps the deployment's last_updated, all
     * under one delayed commit. The new row is written with activatable 0 and
     * snapshot_deleted_timestamp already set, so the version stays hidden from filtered reads
     * until commitVersion clears that timestamp.
     */
    @Override
    public int createVersion(final DeploymentVersion deploymentVersion, final ByteBuffer projectData) throws HubStorageException {
        try(final SQLContext context = connectionFactory.getSQLContext()) {
            context.delayCommit();
            // The snapshot is written through the same context, so it is committed together with
            // the version row.
            final int snapshotId = snapshotDAO.create(context, projectData);
            // The snapshot date must be set on the argument; it is dereferenced here and reused
            // for snapshot_date, the provisional deletion timestamp and the deployment's
            // last_updated.
            final Timestamp timestamp = new Timestamp(deploymentVersion.getSnapshotDate().getTime());
            
            // MAX over all of the deployment's rows, deleted or pending included, so numbers are
            // not reused: with versions 1, 2 and 3, where 3 is deleted, the next is 4. With no
            // versions MAX is NULL, getInt returns 0 and the first version becomes 1.
            ResultSet rs = context.select("SELECT max(deployment_version) from DEPLOYMENT_VERSION v where v.deployment_id = ?", deploymentVersion.getDeploymentId());
            rs.next();
            final int nextVersion = rs.getInt(1) + 1;
            final String insertSql = type.isOracleCompatible() ? INSERT_DEPLOYMENT_VERSION_ORACLE : INSERT_DEPLOYMENT_VERSION_MYSQL;
            // The returned key is the new deployment_version_id, despite the local variable's
            // name; argument order follows INSERT_DEPLOYMENT_VERSION_* exactly.
            final int projectSnapshotId = context.insertRow(insertSql,
                                                            "deployment_version_id",
                                                            deploymentVersion.getDeploymentId(),
                                                            nextVersion,
                                                            snapshotId,
                                                            deploymentVersion.getCreatorUserName(),
                                                            deploymentVersion.getOpaVersion(),
                                                            deploymentVersion.getDescription(),
                                                            0,
                                                            timestamp,
                                                            timestamp,
                                                            deploymentVersion.getMappingType(),
                                                            deploymentVersion.getDataServiceId(),
                                                            deploymentVersion.getDataServiceUsed());
            // also update deployment timestamp
            context.update ("UPDATE DEPLOYMENT SET last_updated=? WHERE deployment_id=?", timestamp, deploymentVersion.getDeploymentId());
            // Everything above is committed here; the argument is updated only afterwards, so a
            // failure leaves it unchanged.
            context.commit();
            
            // Writes the assigned number, snapshot id and row id back into the caller's object,
            // which commitVersion later relies on through getId().
            deploymentVersion.setDeploymentVersion(nextVersion);
            deploymentVersion.setSnapshotId(snapshotId);
            deploymentVersion.setId(projectSnapshotId);
            return projectSnapshotId;
            
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        }
    }


    @Override
    public void commitVersion(final DeploymentVersion version) throws HubStorageException {
        // Clears the provisional deletion timestamp left by createVersion and sets activatable
        // from the version, stored as 1 or 0.
        try(SQLContext ctx = new SQLContext (connectionFactory.getConnection())) {
            // The IS NOT NULL condition makes this act only on a pending or deleted row; on an
            // already committed version nothing changes, including its activatable flag.
            ctx.update ("UPDATE DEPLOYMENT_VERSION set snapshot_deleted_timestamp = null, activatable = ? WHERE deployment_version_id = ? AND snapshot_deleted_timestamp IS NOT NULL",
                    version.isActivatable() ? 1 : 0, version.getId());
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * Expects the column set of SELECT_DEPLOYMENT_VERSION, including the data service aliases and
     * the SNAPSHOT columns.
     */
    private DeploymentVersion createDeploymentVersionObject(final ResultSet rs) throws HubStorageException {
        DeploymentVersion deploymentVersion = null;
        try {
            deploymentVersion = new DeploymentVersion();
            deploymentVersion.setId(rs.getInt("deployment_version_id"));
            deploymentVersion.setDeploymentVersion(rs.getInt("deployment_version"));
            deploymentVersion.setDeploymentId(rs.getInt("deployment_id"));
            deploymentVersion.setSnapshotId(rs.getInt("snapshot_id"));
            deploymentVersion.setCreatorUserName(rs.getString("user_name"));
            deploymentVersion.setOpaVersion(rs.getString("opa_version"));
            deploymentVersion.setActivatable(rs.getInt("activatable") != 0);
            deploymentVersion.setMappingType(rs.getString("mapping_type"));
            deploymentVersion.setDescription(rs.getString("description"));
            deploymentVersion.setSnapshotDate(rs.getTimestamp("snapshot_date"));
            deploymentVersion.setDeletedDate(rs.getTimestamp("snapshot_deleted_timestamp"));
            // getInt returns 0 for NULL, so wasNull turns a version without a data service into a
            // null id instead of 0.
            deploymentVersion.setDataServiceId(rs.getInt("data_service_id"));
            if (rs.wasNull())
            {
                deploymentVersion.setDataServiceId(null);
            }
            deploymentVersion.setDataServiceName(rs.getString("data_service_name"));
            deploymentVersion.setDataServiceType(DataServiceType.fromString(rs.getString("data_service_type")));
            // A NULL data_service_used is read as 0, since no wasNull check follows.
            deploymentVersion.setDataServiceUsed(rs.getInt("data_service_used"));

            // Snapshot metadata comes from the LEFT-joined SNAPSHOT row; with no matching row the
            // scan status column is NULL, read as 0, and that value is passed to fromOrdinal.
            final SnapshotMeta meta = new SnapshotMeta(deploymentVersion.getSnapshotId());
            meta.setScanStatus(VirusScanStatus.fromOrdinal(rs.getInt("scan_status")));
            meta.setSha256Fingerprint(rs.getString("fingerprint_sha256"));
            meta.setUploadDate(rs.getTimestamp("uploaded_date"));
            meta.setScanMessage(rs.getString("scan_message"));

            deploymentVersion.setSnapshotMeta(meta);
            
        } catch (SQLException ex) {
            throw new HubStorageException ("Error creating project from ResultSet", ex);
        }
        return deploymentVersion;
    }
    
    @Override
    public List<DeploymentVersion> getDeploymentVersions(final int deploymentId) throws HubStorageException {
        // Passing -1 for both offset and limit turns paging off, so every live version is
        // returned.
        return getDeploymentVersions(deploymentId, -1, -1);
    }
    
    /**
     * Returns live versions, highest version number first, optionally one page. offset is the
     * number of rows skipped and limit the page size; paging applies only when neither is -1.
     */
    @Override
    public List<DeploymentVersion> getDeploymentVersions(final int deploymentId, final int offset, final int limit) throws HubStorageException {
        final SQLContext ctx = new SQLContext( connectionFactory.getConnection() );
        final ArrayList<DeploymentVersion> versions = new ArrayList<>();
        try {
            final List<Object> args = new ArrayList<Object>();
            String sql = SELECT_DEPLOYMENT_VERSION + " WHERE deployment_id = ? AND snapshot_deleted_timestamp IS NULL ORDER BY deployment_version desc";
            args.add(deploymentId);
            
            if (offset != -1 && limit != -1) {
                if (type.isOracleCompatible()) {
                    // ROWNUM is numbered over the already ordered inner query, so offset 20 and
                    // limit 10 keep rnum 21 to 30. The extra rnum column is ignored by the mapper.
                    sql = "SELECT * FROM (SELECT q.*, ROWNUM rnum FROM (" + sql + ") q) WHERE rnum > ? and rnum <= ?";
                    args.add(offset);
                    args.add(offset + limit);
                } else {
                    // MySQL form LIMIT offset,count: offset 20 and limit 10 skip 20 rows and
                    // return the next 10.
                    sql += " LIMIT ?,?";
                    args.add(offset);
                    args.add(limit);
                }
            }
            // args holds the deployment id first and then the paging pair, matching the
            // placeholders in both forms.
            final ResultSet rs = ctx.select(sql, args.toArray());
            while(rs.next()) {
                versions.add(createDeploymentVersionObject(rs));
            }
        } catch (SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            // Closed in finally so the connection is released on both success and failure.
            ctx.close();
        }
        return versions;
    }
    
    @Override
    public int getDeploymentVersionCount(final int deploymentId) throws HubStorageException {
        final SQLContext ctx = new SQLContext (connectionFactory.getConnection());
        int snapshotCount = 0;
        try {
            // COUNT(*) always yields one row, so the loop runs once; a deployment with no rows
            // gives 0. No snapshot_deleted_timestamp condition is applied.
            final ResultSet rs = ctx.select("SELECT COUNT(*) AS snapshot_count FROM DEPLOYMENT_VERSION WHERE deployment_id = ?", deploymentId);
            while (rs.next()) {
                snapshotCount = rs.getInt("snapshot_count");
            }
        }
        catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        return snapshotCount;
    }
    
    @Override
    public String getDeploymentMappingType(final int deploymentId) throws HubStorageException {
        final SQLContext ctx = new SQLContext (connectionFactory.getConnection());
        String mappingType = null;
        try {
            // Reads the mapping type of the deployment's activated version; the alias ds names a
            // DEPLOYMENT_VERSION row here.
            final String sql = "SELECT ds.mapping_type FROM DEPLOYMENT d " +
                    "JOIN DEPLOYMENT_VERSION ds on ds.deployment_version_id = d.activated_version_id " +
                    "WHERE d.deployment_id = ? and ds.snapshot_deleted_timestamp is null";
            // No activated version, or an activated version that has been soft-deleted, yields no
            // row and the method returns null.
            final ResultSet rs = ctx.select(sql, deploymentId);
            while (rs.next()) {
                mappingType = rs.getString("mapping_type");
            }
        }
        catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
        return mappingType;
    }
    
    @Override
    public DeploymentVersion getDeploymentVersionById(final int deploymentVersionId) throws HubStorageException {
        final SQLContext context = new SQLContext(connectionFactory.getConnection());
        try {
            // No deletion filter, so pending and soft-deleted versions are returned too; null when
            // the id does not exist.
            final ResultSet rs = context.select(SELECT_DEPLOYMENT_VERSION + " WHERE deployment_version_id = ?", deploymentVersionId);
            DeploymentVersion version = null;
            if (rs.next()) {
                version = createDeploymentVersionObject(rs);
            }
            return version;
        } catch (SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            context.close();
        }
    }
    
    @Override
    public DeploymentVersion getDeploymentVersionByNumber(final int deploymentId, final int projectVersion) throws HubStorageException {
        final SQLContext context = new SQLContext(connectionFactory.getConnection());
        try {
            // Unlike the id lookup, this one hides versions whose snapshot_deleted_timestamp is
            // set, returning null for them.
            final String sql = SELECT_DEPLOYMENT_VERSION + " WHERE deployment_id = ? AND deployment_version = ? AND snapshot_deleted_timestamp IS NULL";
            final ResultSet rs = context.select(sql, deploymentId, projectVersion);
            DeploymentVersion deploymentVersion = null;
            if (rs.next()) {
                deploymentVersion = createDeploymentVersionObject(rs);
            }
            return deploymentVersion;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            context.close();
        }
    }

    @Override
    public DeploymentVersion getLatestDeploymentVersion(final int deploymentId) throws HubStorageException {
        final SQLContext context = new SQLContext(connectionFactory.getConnection());
        try {
            // The subquery picks the highest live version number: with versions 1, 2 and 3, where
            // 3 is deleted, version 2 is returned. With no live versions MAX is NULL, the
            // comparison matches nothing and null is returned.
            final String sql = SELECT_DEPLOYMENT_VERSION + " WHERE deployment_id = ? " +
                                                            "AND deployment_version = " +
                                                            "(SELECT MAX(deployment_version) FROM DEPLOYMENT_VERSION where deployment_id=? AND snapshot_deleted_timestamp IS NULL)";
            final ResultSet rs = context.select(sql, deploymentId, deploymentId);
            DeploymentVersion deploymentVersion = null;
            if (rs.next()) {
                deploymentVersion = createDeploymentVersionObject(rs);
            }
            return deploymentVersion;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            context.close();
        }
    }

    @Override
    public void deleteDeploymentVersion(final int deploymentVersionId, final Date timestamp) throws HubStorageException {
        // Soft-deletes one version by setting snapshot_deleted_timestamp; the row count is not
        // checked, so an unknown id changes nothing and raises no error.
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement ("UPDATE DEPLOYMENT_VERSION set snapshot_deleted_timestamp=? WHERE deployment_version_id = ?");
            // Converts the supplied Date to a JDBC Timestamp; a null timestamp argument fails
            // here.
            final Timestamp now = new Timestamp(timestamp.getTime());
            ps.setTimestamp (1, now);
            ps.setInt(2, deploymentVersionId);
            ps.executeUpdate();
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (ps, connection);
        }
    }

    @Override
    public byte[] getDeploymentVersionSnapshotByVersionId(final int versionId) throws HubStorageException {
        // Uses the unfiltered id lookup, so deleted versions still yield their bytes; the version
        // must exist, since a null result is dereferenced on the next line.
        final DeploymentVersion version = getDeploymentVersionById(versionId);
        return snapshotDAO.getBySnapshotId(version.getSnapshotId());
    }

    /**
     * Activates a version on the chosen channels: ensures a rulebase exists, rewrites the
     * deployment's activation columns and appends a history row, with the last two under one
     * delayed commit.
     */
    @Override
    public void activateDeployment(final int deploymentId, final int activatedVersionId, final String userName, final Set<DeploymentChannel> activeChannels)
    throws HubStorageException {
        final SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            ctx.delayCommit();
            // An empty string from the rulebase DAO means nothing is stored yet for this version
            // id, so the interview rulebase is built once and reused on later activations.
            if (rulebaseDAO.getStringBySnapshotId(activatedVersionId).length() == 0) {
                // The project bytes are fetched through a separate connection, while the rulebase
                // row is then written on this context's connection so it commits with the
                // deployment update.
                final byte[] projectData = getDeploymentVersionSnapshotByVersionId(activatedVersionId);
                final byte[] rulebaseData = rulebaseDAO.getInterviewFromProjectData(projectData);
                // The extracted interview bytes are stored as Base64 characters.
                final char[] encodedRulebase = Base64.encode(rulebaseData);
                rulebaseDAO.create(ctx.getConnection(), activatedVersionId, encodedRulebase);
            }
            
            final Date now = new Date();
            
            // Booleans follow this statement's column order: interview, webservice,
            // interviewservice, mobile, chatservice. Channels absent from activeChannels are
            // written as false, so a reactivation replaces the whole channel set.
            ctx.update ("UPDATE DEPLOYMENT set last_updated=?, activated_version_id=?, activated_interview=?, activated_webservice=?, activated_interviewservice=?, activated_mobile=?, activated_chatservice=?, user_name=? WHERE deployment_id=?",
                    now, activatedVersionId,
                    activeChannels.contains(DeploymentChannel.INTERVIEW),
                    activeChannels.contains(DeploymentChannel.ASSESS_SERVICES),
                    activeChannels.contains(DeploymentChannel.INTERVIEW_SERVICE),
                    activeChannels.contains(DeploymentChannel.MOBILE),
                    activeChannels.contains(DeploymentChannel.CHATSERVICE),
                    userName, deploymentId);
            
            final String insertSQL = type.isOracleCompatible() ? INSERT_ACT_HISTORY_ORACLE : INSERT_ACT_HISTORY_MYSQL;
            // No key column is named and the result is unused; the five booleans follow the
            // history table's column order, which differs from the update above.
            ctx.insertRow(insertSQL, null, deploymentId, activatedVersionId, userName, now,
                    activeChannels.contains(DeploymentChannel.ASSESS_SERVICES),
                    activeChannels.contains(DeploymentChannel.INTERVIEW),
                    activeChannels.contains(DeploymentChannel.MOBILE),
                    activeChannels.contains(DeploymentChannel.INTERVIEW_SERVICE),
                    activeChannels.contains(DeploymentChannel.CHATSERVICE));
            
            // Both the deployment update and the history row become visible together here.
            ctx.commit();
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
        finally {
            // Closed in finally so the connection is released even when activation fails part way.
            ctx.close();
        }
    }
    
    @Override
    public void deactivateDeployment(final int deploymentId, final int deactivatedVersionId, final String userName)
    throws HubStorageException {
        final SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        
        try {
            ctx.delayCommit();
            final Date now = new Date();
            
            // Clears the activation only if the given version is the one currently activated; the
            // channel flag columns are left as they were. For a deployment activated on version 7,
            // a call naming version 5 updates 0 rows.
            final int rowsUpdated = ctx.update ("UPDATE DEPLOYMENT SET last_updated=?, activated_version_id=null, user_name=? WHERE deployment_id=? and activated_version_id=?",
                    now, userName, deploymentId, deactivatedVersionId);
            
            // A history row is written only when a deactivation actually happened, with all five
            // channel statuses 0 to mark it.
            if (rowsUpdated == 1) {
                final String insertSQL = type.isOracleCompatible() ? INSERT_ACT_HISTORY_ORACLE : INSERT_ACT_HISTORY_MYSQL;
                ctx.insertRow(insertSQL, null, deploymentId, deactivatedVersionId, userName, now, 0, 0, 0, 0, 0);
            }
            ctx.commit();
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
        finally {
            ctx.close();
        }
    }
    
    /**
     * Soft-deletes a version and marks it not activatable, and if it was the activated one also
     * deactivates the deployment and records that in history, all in one commit.
     */
    @Override
    public void makeUnactivatable(final DeploymentVersion version, final String userName)
            throws HubStorageException {
        final int versionId = version.getId();
        final int deploymentId = version.getDeploymentId();
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            ctx.delayCommit();
            final Timestamp now = new Timestamp (new Date().getTime());
            // Applies to the version whether or not it is activated; the timestamp also hides it
            // from the filtered version queries.
            ctx.update ("UPDATE DEPLOYMENT_VERSION SET activatable=false, snapshot_deleted_timestamp=? WHERE deployment_version_id=?", now, versionId);

            // Same guarded deactivation as deactivateDeployment: nothing changes on DEPLOYMENT
            // unless this version is the activated one.
            final int rowsUpdated = ctx.update ("UPDATE DEPLOYMENT SET last_updated=?, activated_version_id=null, user_name=? WHERE deployment_id=? and activated_version_id=?",
                    now, userName, deploymentId, versionId);
            
            if (rowsUpdated == 1) {
                final String insertSQL = type.isOracleCompatible() ? INSERT_ACT_HISTORY_ORACLE : INSERT_ACT_HISTORY_MYSQL;
                // History row with every channel status 0, written only when the deployment was
                // actually deactivated.
                ctx.insertRow(insertSQL, null, deploymentId, versionId, userName, now, 0, 0, 0, 0, 0);
            }
            ctx.commit();
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    @Override
    public List<DeploymentActivation> getActivationHistory(final int deploymentId, final int offset, final int limit)
            throws HubStorageException {
        final List<DeploymentActivation> results = new ArrayList<DeploymentActivation>();
        final SQLContext ctx = new SQLContext (connectionFactory.getConnection());
        try {
            final List<Object> args = new ArrayList<Object>();
            // Newest activations first; the inner join to DEPLOYMENT_VERSION supplies the version
            // number and description, so a history row without a matching version row is not
            // returned.
            String sql = "SELECT dh.*, v.deployment_version, v.description FROM DEPLOYMENT_ACTIVATION_HISTORY dh JOIN DEPLOYMENT_VERSION v on v.deployment_version_id = dh.deployment_version_id WHERE dh.deployment_id = ? ORDER BY dh.activation_date DESC ";
            args.add(deploymentId);
            
            // Same paging rules as getDeploymentVersions: applied only when neither value is -1,
            // with offset rows skipped and limit rows returned.
            if (offset != -1 && limit != -1) {
                if (type.isOracleCompatible()) {
                    // Oracle form keeps rnum in offset+1 to offset+limit of the ordered history;
                    // the extra column is ignored by createFromHistoryResultSet.
                    sql = "SELECT * FROM (SELECT q.*, ROWNUM rnum FROM (" + sql + ") q) WHERE rnum > ? and rnum <= ?";
                    args.add(offset);
                    args.add(offset + limit);
                } else {
                    sql += " LIMIT ?,?";
                    args.add(offset);
                    args.add(limit);
                }
            }
            
            final ResultSet rs = ctx.select(sql, args.toArray());
            while(rs.next()) {
               results.add(createFromHistoryResultSet(rs));
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
        finally {
            ctx.close();
        }
        return results;
    }
    
    @Override
    public int getActivationHistoryCount(final int deploymentId) throws HubStorageException {
        final SQLContext ctx = new SQLContext (connectionFactory.getConnection());
        try {
            // Counts every history row of the deployment, activations and deactivations alike; the
            // join used by getActivationHistory is not applied here.
            final ResultSet rs = ctx.select("SELECT COUNT(*) FROM DEPLOYMENT_ACTIVATION_HISTORY WHERE deployment_id=?", deploymentId);
            if (!rs.next()) {
                return 0;
            }
            else {
                return rs.getInt(1);
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            ctx.close();
        }
    }
    
    @Override
    public int getNumberOfActivations() throws HubStorageException {
        final SQLContext ctx = new SQLContext(connectionFactory.getConnection());
        try {
            // Only deployments that currently have an activated version are read.
            final ResultSet rs = ctx.select("SELECT activated_interview, activated_webservice, activated_interviewservice  FROM DEPLOYMENT WHERE activated_version_id IS NOT NULL");
            int count = 0;
            while (rs.next()) {
                // Each such deployment adds one for the interview flag and at most one more when
                // either the webservice or interviewservice flag is set. With all three flags at 1
                // the deployment adds 2; mobile and chatservice flags are not counted.
                if (rs.getInt("activated_interview") == 1) {
                    count++;
                }
                if (rs.getInt("activated_webservice") == 1 || rs.getInt("activated_interviewservice") == 1) {
                    count++;
                }
            }
            return count;
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred active deployment count ", ex);
        } finally {
            ctx.close();
        }
    }

    @Override
    public Map<String, Integer> getAllActivatedInterviewRulebaseVersions() throws HubStorageException {
        // Maps each deployment name to the version number activated with the interview channel on.
        return getAllActivatedRulebaseVersions("activated_interview=1");
    }

    @Override
    public Set<String> getAllActivatedCompatibilityDeployments() throws HubStorageException {
        // Returns only the names, for deployments active on any of the three channels with
        // compatibility_mode ordinal 1.
        return getAllActivatedRulebaseVersions("(activated_interview=1 OR activated_webservice=1 OR activated_interviewservice=1)"
                            + " AND compatibility_mode=1").keySet();
    }
    
    
    
    @Override
    public Map<String, Set<String>> getAllActiveDeploymentCollectionsByDataServiceId (final int dsId)
            throws HubStorageException
    {
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        final Map<String, Set<String>> deploymentCollections = new HashMap<>();
        try {
            // Pairs each deployment name with the collections it belongs to, for deployments whose
            // activated version uses the given data service; inner joins drop deployments that
            // have no collection.
            final String sql = "SELECT D.deployment_name, C.collection_name FROM DEPLOYMENT_VERSION V JOIN DEPLOYMENT D ON D.deployment_id = V.deployment_id JOIN DEPLOYMENT_COLL DC ON D.deployment_id = DC.deployment_id JOIN COLLECTION C ON DC.collection_id = C.collection_id WHERE D.activated_version_id = V.deployment_version_id AND data_service_id=?";
            ps = connection.prepareStatement (sql);
            ps.setInt(1, dsId);
            rs = ps.executeQuery();
            while (rs.next()) {
                final String deployName = rs.getString (1);
                final String collectionName = rs.getString (2);
                // Groups rows by deployment name, creating the set on first sight; duplicate
                // collection names collapse in the HashSet.
                Set<String> collections = deploymentCollections.get (deployName);
                if (collections == null) {
                    collections = new HashSet<>();
                    deploymentCollections.put (deployName, collections);
                }
                collections.add (collectionName);
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (rs, ps, connection);
        }
        return deploymentCollections;
    }


    /**
     * Replaces a collection's default channel row: looks up the collection id, deletes any
     * existing defaults, then inserts the new flags. The connection is closed by
     * try-with-resources on every path.
     */
    @Override
    public void setDefaultChannelsForCollection(final String collectionName, final EnumSet<DeploymentChannel> channels, final boolean allowOverrides) throws HubStorageException
    {
        try (Connection connection = connectionFactory.getConnection())
        {
            int collectionId;
            
            // Only collections with collection_status 0 are matched; any other status is treated
            // as not found.
            try (PreparedStatement selPS = connection.prepareStatement ("SELECT collection_id FROM COLLECTION WHERE collection_name=? and collection_status=0"))
            {
                selPS.setString(1, collectionName);
            
                try (ResultSet rs = selPS.executeQuery())
                {
                    if (rs.next())
                    {
                        collectionId = rs.getInt(1);
                    }
                    else
                    {
                        // Raised inside the resource block, so statement, result set and
                        // connection are still closed as the exception leaves.
                        throw new HubStorageException("No active collection with the specified name: " + collectionName);
                    }
                }
            }
            
            // Removing the old row first keeps at most one default row per collection from this
            // method.
            try (PreparedStatement deletePS = connection.prepareStatement ("DELETE FROM DEPLOYMENT_CHANNEL_DEFAULT where collection_id = ?"))
            {
                deletePS.setInt(1, collectionId);
                deletePS.executeUpdate();
            }
            
            final String insertSql = type.isOracleCompatible() ? INSERT_DEF_CHANNEL_ORACLE : INSERT_DEF_CHANNEL_MYSQL;
            try (PreparedStatement insertPS = connection.prepareStatement (insertSql))
            {
                insertPS.setInt(1, collectionId);
                // Each channel becomes 1 or 0 in the order of INSERT_DEF_CHANNEL_*; the override
                // flag goes last.
                insertPS.setInt(2, channels.contains(DeploymentChannel.INTERVIEW) ? 1 : 0);
                insertPS.setInt(3, channels.contains(DeploymentChannel.ASSESS_SERVICES) ? 1 : 0);
                insertPS.setInt(4, channels.contains(DeploymentChannel.INTERVIEW_SERVICE) ? 1 : 0);
                insertPS.setInt(5, channels.contains(DeploymentChannel.MOBILE) ? 1 : 0);
                insertPS.setInt(6, channels.contains(DeploymentChannel.CHATSERVICE) ? 1 : 0);
                insertPS.setInt(7, allowOverrides ? 1 : 0);
                insertPS.executeUpdate();
            }
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
 

    /**
     * The argument is compared with collection_id, so it must be a collection id; only the first
     * matching default row is read.
     */
    @Override
    public boolean canOverrideDefaultChannels(final int workspaceId)
            throws HubStorageException
    {
        try (final Connection connection = connectionFactory.getConnection()) 
        {
            try (final PreparedStatement ps = connection.prepareStatement ("SELECT D.defaults_can_override FROM DEPLOYMENT_CHANNEL_DEFAULT D WHERE D.collection_id = ?")) 
            {
                ps.setInt (1, workspaceId);
                
                try (final ResultSet rs = ps.executeQuery ()) 
                {
                    if (rs.next()) 
                    {
                        return rs.getInt (1) != 0;
                    }
                    else
                    {
                        // A collection with no default row imposes nothing, so overriding is
                        // allowed.
                        return true;
                    }
                }
            }
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    
    @Override
    public EnumSet<DeploymentChannel> getDefaultChannelsForCollection(final String collectionName) throws HubStorageException
    {
        try (final Connection connection = connectionFactory.getConnection()) 
        {
            // Only collections with collection_status 0; the five flag columns are selected in the
            // order interview, webservice, interviewservice, mobile, chatservice, matching the
            // index checks below.
            try (final PreparedStatement ps = connection.prepareStatement ("SELECT D.default_interview, D.default_webservice, D.default_interviewservice, D.default_mobile, D.default_chatservice FROM DEPLOYMENT_CHANNEL_DEFAULT D JOIN COLLECTION C ON D.collection_id = C.collection_id WHERE C.collection_name = ? AND C.collection_status = 0")) 
            {
                ps.setString (1, collectionName);
                
                try (final ResultSet rs = ps.executeQuery ()) 
                {
                    if (rs.next()) 
                    {
                        final EnumSet<DeploymentChannel> channels = EnumSet.noneOf (DeploymentChannel.class);
                        if (rs.getInt (1) != 0)
                            channels.add (DeploymentChannel.INTERVIEW);
                        if (rs.getInt (2) != 0) 
                            channels.add (DeploymentChannel.ASSESS_SERVICES);
                        if (rs.getInt (3) != 0) 
                            channels.add (DeploymentChannel.INTERVIEW_SERVICE);
                        if (rs.getInt (4) != 0) 
                            channels.add (DeploymentChannel.MOBILE);
                        if (rs.getInt (5) != 0) 
                            channels.add (DeploymentChannel.CHATSERVICE);
                        
                        return channels;
                    }
                    else
                    {
                        // Null, not an empty set, means the collection has no defaults or is not
                        // at status 0; an empty set means defaults exist with every channel off.
                        return null;
                    }
                }
            }
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    @Override
    public EnumSet<DeploymentChannel> getEnforcedChannelsForCollection(final String collectionName) throws HubStorageException
    {
        try (final Connection connection = connectionFactory.getConnection()) 
        {
            // Returns defaults only when overrides are disallowed. The select list puts mobile
            // third and interviewservice fourth, unlike getDefaultChannelsForCollection, and the
            // index checks below follow this order.
            try (final PreparedStatement ps = connection.prepareStatement ("SELECT D.default_interview, D.default_webservice, D.default_mobile, D.default_interviewservice, D.default_chatservice FROM DEPLOYMENT_CHANNEL_DEFAULT D JOIN COLLECTION C ON D.collection_id = C.collection_id WHERE C.collection_name = ? AND D.defaults_can_override = 0 AND C.collection_status = 0")) 
            {
                ps.setString (1, collectionName);
                
                try (final ResultSet rs = ps.executeQuery ()) 
                {
                    if (rs.next()) 
                    {
                        final EnumSet<DeploymentChannel> channels = EnumSet.noneOf (DeploymentChannel.class);
                        if (rs.getInt (1) != 0)
                            channels.add (DeploymentChannel.INTERVIEW);
                        if (rs.getInt (2) != 0)
                            channels.add (DeploymentChannel.ASSESS_SERVICES);
                        if (rs.getInt (3) != 0)
                            channels.add (DeploymentChannel.MOBILE);
                        if (rs.getInt (4) != 0)
                            channels.add (DeploymentChannel.INTERVIEW_SERVICE);
                        if (rs.getInt (5) != 0)
                            channels.add (DeploymentChannel.CHATSERVICE);
                        
                        return channels;
                    }
                    else
                    {
                        // Null when defaults are absent, overridable or the collection is not at
                        // status 0.
                        return null;
                    }
                }
            }
        }
        catch (final SQLException ex)
        {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }
    
    
    /**
     * whereClause is appended verbatim after WHERE, so it must be a complete SQL condition; the
     * two callers here pass fixed strings.
     */
    private Map<String, Integer> getAllActivatedRulebaseVersions(final String whereClause)
            throws HubStorageException
    {
        log.debug ("Getting all activated versions with clause " + whereClause);
        final Map<String, Integer> versions = new HashMap<String, Integer>();
        final String sql =   "SELECT d.deployment_name, v.deployment_version from DEPLOYMENT d "
                           + "JOIN DEPLOYMENT_VERSION v ON d.activated_version_id = v.deployment_version_id WHERE "
                           +  whereClause;
        final Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try 
        {
            ps = connection.prepareStatement (sql);
            rs = ps.executeQuery();
            while (rs.next())
            {
                final String name = rs.getString ("deployment_name");
                // Version number of the activated version, not its row id.
                final Integer version = rs.getInt ("deployment_version");
                // If two activated deployments share a name, an error is logged and the later
                // row's version replaces the earlier one in the map.
                if (versions.containsKey (name))
                    log.error ("Found to active deployments with the same name '" + name + "'");
                versions.put (name, version);
            }
        } catch (final SQLException ex) {
            throw new HubStorageException ("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close (rs, ps, connection);
        }
        return versions;
    }
    
    /**
     * Reads the dh.* history columns plus deployment_version and description joined in by
     * getActivationHistory; SQLException is left for that caller to wrap.
     */
    private DeploymentActivation createFromHistoryResultSet(final ResultSet rs) throws SQLException {
        final int historyId = rs.getInt("deployment_activation_hist_id");
        // This is the version row id, passed to DeploymentActivation in the position after the
        // deployment id.
        final int deploymentSnapshotId = rs.getInt("deployment_version_id");
        final int deploymentId = rs.getInt("deployment_id");
        final int deploymentVersion = rs.getInt("deployment_version");
        final String deploymentDescription = rs.getString("description");
        final String userName = rs.getString("user_name");
        final Date lastUpdated = rs.getTimestamp("activation_date");
        final EnumSet<DeploymentChannel> channels = EnumSet.noneOf (DeploymentChannel.class);
        
        // Only a status of exactly 1 counts as active; deactivation rows have all statuses 0 and
        // so yield an empty channel set.
        if (rs.getInt ("status_webservice") == 1)
            channels.add (DeploymentChannel.ASSESS_SERVICES);

        if (rs.getInt ("status_interviewservice") == 1)
            channels.add (DeploymentChannel.INTERVIEW_SERVICE);

        if (rs.getInt ("status_interview") == 1)
            channels.add (DeploymentChannel.INTERVIEW);
        
        if (rs.getInt ("status_mobile") == 1)
            channels.add (DeploymentChannel.MOBILE);

        if (rs.getInt ("status_chatservice") == 1)
            channels.add (DeploymentChannel.CHATSERVICE);

        final DeploymentActivation d = new DeploymentActivation(historyId, deploymentId, deploymentSnapshotId, deploymentVersion, deploymentDescription, userName, lastUpdated, channels);
        return d;
    }
}
