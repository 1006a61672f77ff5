/*
 * Stores and reads hub collections and their links to users, data services, projects, deployments
 * and modules through plain JDBC against a COLLECTION table and several join tables. Every public
 * method takes its own connection from the connection factory, runs one or a few prepared
 * statements, maps collection rows through createHubCollectionFromResultSet and closes what it
 * opened, wrapping any SQLException in a HubStorageException. Collection status acts as a filter
 * throughout: the onlyEnabled lookups keep status 0, deleteCollection writes status 2, and most
 * lookups leave status 2 out. The set-associations methods resolve names to ids, delete the
 * owner's existing links and batch-insert new ones. The data service and deployment variants then
 * refresh DATA_SERVICE.last_updated.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.DataServiceWorkspaces;
import com.oracle.determinations.hub.model.DeploymentChannel;
import com.oracle.determinations.hub.model.HubCollection;
import com.oracle.determinations.hub.model.WorkspaceUserRoles;
import com.oracle.determinations.hub.storage.HubCollectionDAO;
import com.oracle.determinations.util.sql.DataSourceUtil;
import com.oracle.determinations.util.sql.SQLContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The only state is the two final fields set by the constructor; nothing is kept between calls,
 * because each method opens and closes its own connection or SQLContext.
 */
public final class HubCollectionDAOImpl implements HubCollectionDAO {
    /**
     * Used only for the two debug messages written just before data-service timestamps are
     * refreshed after link changes.
     */
    private static final Logger log = LogManager.getLogger(HubCollectionDAOImpl.class);

    /**
     * Chosen when the database is not Oracle-compatible. collection_id is left out of the column
     * list, so the database has to supply it, and create reads it back through getGeneratedKeys.
     */
    private static final String INSERT_COLL_MYSQL =
            "INSERT INTO COLLECTION" +
                    " (collection_name, " +
                    "collection_status, " +
                    "collection_description) VALUES (?, ?, ?)";

    /**
     * The Oracle-compatible form takes the id from collection_seq.NEXTVAL, which makes
     * collection_id the first listed column. The three ? markers still bind name, status and
     * description in the same order as the other form, so create uses one set of setter calls for
     * both.
     */
    private static final String INSERT_COLL_ORACLE =
            "INSERT INTO COLLECTION" +
                    " (collection_id, " +
                    "collection_name, " +
                    "collection_status, " +
                    "collection_description) VALUES (collection_seq.NEXTVAL, ?, ?, ?)";

    /**
     * Base query for every collection lookup; callers append their own JOIN, WHERE and ORDER BY
     * text, so appended text must begin with a space and a JOIN or WHERE. The LEFT JOIN keeps
     * collections that have no DEPLOYMENT_CHANNEL_DEFAULT row; for them all DCD columns come back
     * NULL and createHubCollectionFromResultSet turns those NULLs into defaults.
     */
    private static final String SELECT_COLL =
            "SELECT G.collection_id, " +
                    "collection_name, " +
                    "collection_status, " +
                    "collection_description, " +
                    "DCD.defaults_can_override, " +
                    "DCD.default_interview, " +
                    "DCD.default_webservice, " +
                    "DCD.default_interviewservice, " +
                    "DCD.default_mobile, " +
                    "DCD.default_chatservice" +
                    " FROM COLLECTION G LEFT JOIN DEPLOYMENT_CHANNEL_DEFAULT DCD" +
                    " ON DCD.collection_id = G.collection_id";

    /**
     * Same columns as SELECT_COLL but with DISTINCT. getCollectionsByUserId joins AUTH_ROLE_COLL,
     * which carries a role_id, so a user holding two roles in one collection would otherwise
     * produce that collection twice.
     */
    private static final String SELECT_UNIQUE_COLL =
            "SELECT DISTINCT G.collection_id, " +
                    "collection_name, " +
                    "collection_status, " +
                    "collection_description, " +
                    "DCD.defaults_can_override, " +
                    "DCD.default_interview, " +
                    "DCD.default_webservice, " +
                    "DCD.default_interviewservice, " +
                    "DCD.default_mobile, " +
                    "DCD.default_chatservice" +
                    " FROM COLLECTION G LEFT JOIN DEPLOYMENT_CHANNEL_DEFAULT DCD" +
                    " ON DCD.collection_id = G.collection_id";

    /**
     * Source of every connection and SQLContext. It is stored without a null check, so a null
     * factory only fails when the first method is called.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * Decides which insert statement create uses; the constructor rejects null with a
     * NullPointerException, so that choice never meets a null.
     */
    private final DBType type;

    public HubCollectionDAOImpl(ConnectionFactory connectionFactory, DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = Objects.requireNonNull(type);
    }

    /**
     * Inserts one collection and returns its new id. The array {1} asks the driver to return
     * column 1 as the generated key. If the driver returns no key row, a HubStorageException is
     * thrown after the insert has already executed. Only name, status and description are written;
     * no DEPLOYMENT_CHANNEL_DEFAULT row is created, so reads of the new collection get the
     * defaults applied for a missing row.
     */
    @Override
    public int create(HubCollection hubCollection) throws HubStorageException {
        // query and execute add hubCollection, and get the generated id
        Connection connection = connectionFactory.getConnection();
        PreparedStatement createUserPS = null;
        ResultSet rs = null;
        try {
            String insertSQL =
                    type.isOracleCompatible()
                            ? INSERT_COLL_ORACLE
                            : INSERT_COLL_MYSQL;
            createUserPS = connection.prepareStatement(insertSQL, new int[] {1});
            createUserPS.setString(1, hubCollection.getName());
            createUserPS.setInt(2, hubCollection.getStatus());
            createUserPS.setString(3, hubCollection.getDescription());
            createUserPS.execute();

            rs = createUserPS.getGeneratedKeys();
            if (rs.next()) {
                return rs.getInt(1);
            }
            throw new HubStorageException("Generated keys not returned");
        } catch (SQLException ex) {
            throw new HubStorageException("SQL error occurred: " + ex.getMessage(), ex);
        } finally {
            // Closes the result set, statement and connection in that order on every path,
            // including the return from inside the try.
            DataSourceUtil.close(rs, createUserPS, connection);
        }
    }

    /**
     * Rewrites only the name and description of the row with the collection's id; status and
     * channel defaults stay as they are. The update count is not checked, so an unknown id changes
     * nothing and raises no error.
     */
    @Override
    public void update(HubCollection hubCollection) throws HubStorageException {
        // query and update collection name and description by hubCollection Id
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE COLLECTION SET "
                    + "collection_name = ?, "
                    + "collection_description = ? WHERE "
                    + "collection_id = ?");
            ps.setString(1, hubCollection.getName());
            ps.setString(2, hubCollection.getDescription());

            ps.setInt(3, hubCollection.getId());
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(ps, connection);
        }
    }

    /**
     * Lists collections ordered by name. With onlyEnabled only status 0 is kept; otherwise every
     * status except 2 is kept, which is the same pair of filters used by the other by-owner
     * lookups below.
     */
    @Override
    public List<HubCollection> getAllCollections(boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        List<HubCollection> users = new ArrayList<HubCollection>();
        try {
            String sql = SELECT_COLL;
            // Exactly one WHERE clause is appended on either branch, so the ORDER BY can follow
            // directly.
            if (onlyEnabled) {
                sql += " WHERE G.collection_status = 0";
            } else {
                sql += " WHERE G.collection_status <> 2";
            }
            sql += " ORDER BY collection_name";
            ps = connection.prepareStatement(sql);
            rs = ps.executeQuery();

            while (rs.next()) {
                users.add(createHubCollectionFromResultSet(rs));
            }

            return users;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Returns null when no row matches or when the only match has status 2. If several rows match,
     * only the first one read is returned.
     */
    @Override
    public HubCollection getCollectionByName(String collName) throws HubStorageException {
        // query the tables with hubCollection Name and return hubCollection if present
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            ps = connection.prepareStatement(SELECT_COLL
                    + " WHERE collection_name = ? AND "
                    + "collection_status <> 2");
            ps.setString(1, collName);
            rs = ps.executeQuery();
    
            HubCollection user = null;
            if (rs.next()) {
                user = createHubCollectionFromResultSet(rs);
            }
            return user;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    @Override
    public HubCollection getCollectionById(int collId) throws HubStorageException {
        // query the tables with hubCollection Id and return hubCollection if present
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The id column is qualified with G because DCD also has a collection_id column in the
            // join, which would make an unqualified name ambiguous.
            ps = connection.prepareStatement(SELECT_COLL
                    + " WHERE G.collection_id = ? AND "
                    + "collection_status <> 2");
            ps.setInt(1, collId);
            rs = ps.executeQuery();

            // Stays null unless a row is found, so callers must check for null rather than expect
            // an exception on a missing or deleted id.
            HubCollection user = null;
            if (rs.next()) {
                user = createHubCollectionFromResultSet(rs);
            }

            return user;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Looks up many collections in one query and returns them keyed and sorted by name in natural
     * String order.
     */
    @Override
    public SortedMap<String, HubCollection> getCollectionsByName(Collection<String> collNames)
            throws HubStorageException {
        // query the tables with hubCollection Name and return hubCollection if present
        // Returns a map sorted by collection name
        SortedMap<String, HubCollection> collections = new TreeMap<>();
        // A null or empty name collection returns the empty map without opening a connection.
        int size = collNames == null ? 0 : collNames.size();
        if (size <= 0) {
            return collections;
        }

        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Builds one placeholder per name; for three names the clause becomes IN (?, ?, ?).
            StringBuilder params = new StringBuilder("?");
            for (int i = 1; i < size; ++i) {
                params.append(", ?");
            }
            ps = connection.prepareStatement(SELECT_COLL
                    + " WHERE collection_name IN (" + params.toString() + ") AND "
                    + "collection_status <> 2");
            Iterator<String> collItr = collNames.iterator();
            // Binds names in iteration order to parameters 1 to size, stopping at whichever runs
            // out first, the count or the iterator.
            for (int i = 0; i < size && collItr.hasNext(); ++i) {
                ps.setString(i + 1, collItr.next());
            }
            rs = ps.executeQuery();

            while (rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                String collName = g.getName();
                // Keyed by the name read back from the row, so a name passed twice appears once,
                // and names without a matching collection of status other than 2 are simply absent
                // from the map.
                collections.put(collName, g);
            }

            return collections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Writes whatever status is given, with no range check and regardless of the current status. A
     * value outside 0 to 2 makes every later read of that row fail in
     * createHubCollectionFromResultSet.
     */
    @Override
    public void changeCollectionStatus(int id, int status) throws HubStorageException {
        // update collection status to the given value in db
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        try {
            ps = connection.prepareStatement("UPDATE COLLECTION" +
                                    " SET collection_status = ? " +
                                    "WHERE collection_id = ?");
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
     * Soft delete: the row stays in place with status 2, the given deletion timestamp and a
     * replacement name, so lookups by the old name no longer find it. Any count other than exactly
     * one updated row, such as 0 for an unknown id, raises a HubStorageException.
     */
    @Override
    public void deleteCollection(
    		    int collectionId,
    			String newName,
    			Date timestamp) throws HubStorageException {
        // mark a collection as deleted by id
        try (SQLContext ctx = new SQLContext(connectionFactory.getConnection())) {
            // The values bind in order to the four ? markers: status 2, the timestamp, the new
            // name, then the id.
            int rowsUpdated = ctx.update(
                    "UPDATE COLLECTION" +
                    " SET collection_status=?, " +
                    "deleted_timestamp=?, " +
                    "collection_name=? " +
                    "WHERE collection_id=?",
                    2,
                    timestamp,
                    newName,
                    collectionId);
            if (rowsUpdated != 1) {
                throw new HubStorageException("Collection status not updated");
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the collections in which the given authentication_id holds at least one role,
     * filtered by status like getAllCollections but with no ORDER BY, so the order is whatever the
     * database returns.
     */
    @Override
    public List<HubCollection> getCollectionsByUserId(int userId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_UNIQUE_COLL
                    + " JOIN AUTH_ROLE_COLL ARG ON "
                    + "ARG.collection_id = G.collection_id"
                    + " WHERE ARG.authentication_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, userId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Returns each authentication_id linked to a collection with this exact name once; DISTINCT
     * collapses the several role rows one user can have. No status condition is applied, and an
     * unknown name gives an empty list.
     */
    @Override
    public List<Integer> getUserIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT ARC.authentication_id FROM " +
                    "AUTH_ROLE_COLL ARC JOIN COLLECTION C ON ARC.collection_id"
                    + " = C.collection_id WHERE C.collection_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> authIds = new ArrayList<>();
            while(rs.next()) {
                int authId = rs.getInt("authentication_id");
                authIds.add(authId);
            }
            return authIds;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Returns the collections linked to one data service through DATA_SERVICE_COLL, filtered by
     * status the same way as the other by-owner lookups.
     */
    @Override
    public List<HubCollection> getCollectionsByDataServiceId(int dsId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN DATA_SERVICE_COLL DSG ON "
                    + "DSG.collection_id = G.collection_id"
                    +" WHERE DSG.data_service_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, dsId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Collects one (data service id, collection name) pair per link to a status-0 collection;
     * links to other statuses are left out. HubStorageException can be thrown here without a
     * throws clause, so it is an unchecked exception.
     */
    @Override
    public DataServiceWorkspaces getDataServiceWorkspaces() {
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            DataServiceWorkspaces.Builder builder = DataServiceWorkspaces.builder();
            ResultSet rs = ctx.select(
                    "SELECT DSC.data_service_id, C.collection_name from DATA_SERVICE_COLL DSC JOIN COLLECTION C ON "
                            + "DSC.collection_id=C.collection_id WHERE C.collection_status = 0");

            // Column positions 1 and 2 follow the order of the SELECT list.
            while (rs.next()) {
                builder.add(rs.getInt(1), rs.getString(2));
            }

            return builder.build();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Replaces the data service's collection links with the named collections. Names are resolved
     * before anything is deleted, so a failing lookup leaves the old links in place, and names
     * without a matching row are skipped without error. Example: names {A, B, X} where X does not
     * exist delete every existing link for dsId and then insert two rows, for A and B.
     */
    @Override
    public void setCollectionsForDataServiceId(int dsId, Collection<String> collNames) throws HubStorageException {
        // first get the collection IDs
        // delete any data service collection associations and add new ones
        try (Connection connection = connectionFactory.getConnection()) {
            // get collection Ids from their names
            int[] collectionIds = getCollectionIdsByName(connection, collNames);

            // delete all the existing data service collection associations
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM DATA_SERVICE_COLL"
                    + " where data_service_id = ?")) {
                ps.setInt(1, dsId);
                ps.execute();
            }

            // add the collection associations to the data service
            if (collectionIds.length > 0) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO DATA_SERVICE_COLL"
                        + " (data_service_id, collection_id"
                        + ") VALUES (?, ?)")) {
                    for (int collId : collectionIds) {
                        ps.setInt(1, dsId);
                        ps.setInt(2, collId);
                        ps.addBatch();
                    }
                    // All link rows are sent as one batch, one row per resolved id, each pairing
                    // the same dsId with that id.
                    ps.executeBatch();
                }
            }

            log.debug("Updating data service because data service collections have changed");
            // Runs after the links have been rewritten and refreshes last_updated for this data
            // service even when the link set ended up the same as before.
            updateDataService(connection, dsId);

        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns each data service id linked to a collection with this exact name once, with no
     * status condition; an unknown name gives an empty list.
     */
    @Override
    public List<Integer> getDataServiceIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT DSC.data_service_id FROM " +
                    "DATA_SERVICE_COLL DSC JOIN COLLECTION C ON DSC.collection_id"
                    + " = C.collection_id WHERE C.collection_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> dsIds = new ArrayList<>();
            while(rs.next()) {
                int dsId = rs.getInt("data_service_id");
                dsIds.add(dsId);
            }
            return dsIds;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Returns the collections linked to one project through PROJECT_COLL, filtered by status like
     * the other by-owner lookups.
     */
    @Override
    public List<HubCollection> getCollectionsByProjectId(int projectId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN PROJECT_COLL PG ON "
                    + "PG.collection_id = G.collection_id"
                    + " WHERE PG.project_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, projectId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Same resolve, delete and batch-insert sequence as setCollectionsForDataServiceId, applied to
     * PROJECT_COLL. No data-service timestamp is refreshed afterwards, since project links are not
     * read by the data-service queries here.
     */
    @Override
    public void setCollectionsForProjectId(int projectId, Collection<String> collNames) throws HubStorageException {
        // first get the collection IDs
        // delete any project collection associations and add new ones
        try (Connection connection = connectionFactory.getConnection()) {
            // get collection Ids from their names
            int[] collectionIds = getCollectionIdsByName(connection, collNames);

            // delete all the existing project collection associations
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM PROJECT_COLL"
                    + " where project_id = ?")) {
                ps.setInt(1, projectId);
                ps.execute();
            }

            // add the collection associations to the project
            if (collectionIds.length > 0) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO PROJECT_COLL"
                        + " (project_id, collection_id"
                        + ") VALUES (?, ?)")) {
                    for (int collId : collectionIds) {
                        ps.setInt(1, projectId);
                        ps.setInt(2, collId);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns each project id linked to a collection with this exact name once, with no status
     * condition.
     */
    @Override
    public List<Integer> getProjectIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT PC.project_id FROM " +
                    "PROJECT_COLL PC JOIN COLLECTION C ON PC.collection_id"
                    + " = C.collection_id WHERE C.collection_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> projectIds = new ArrayList<>();
            while(rs.next()) {
                int projectId = rs.getInt("project_id");
                projectIds.add(projectId);
            }
            return projectIds;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Returns the collections linked to one deployment through DEPLOYMENT_COLL, filtered by status
     * like the other by-owner lookups.
     */
    @Override
    public List<HubCollection> getCollectionsByDeploymentId(int deploymentId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN DEPLOYMENT_COLL DG ON "
                    + "DG.collection_id = G.collection_id"
                    + " WHERE DG.deployment_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, deploymentId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Walks from the operation through its deployment versions and their deployments to the
     * deployments' collections. No status condition is added, so collections of every status are
     * returned, one entry per joined row.
     */
    @Override
    public List<HubCollection> getCollectionsByOperationId(int operationId) throws HubStorageException {
        // query the tables with operation Id and return the collections of its deployments
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            String sql = SELECT_COLL
                    + " JOIN DEPLOYMENT_COLL DG ON "
                    + "DG.collection_id = G.collection_id"
                    + " JOIN DEPLOYMENT_VERSION DV ON "
                    + "DV.deployment_id = DG.deployment_id"
                    + " JOIN DEPLOYMENT_VERSION_OPERATION DVO ON "
                    + "DVO.deployment_version_id = DV.deployment_version_id"
                    + " WHERE DVO.operation_id=?";
            ResultSet rs = sqlContext.select(sql, operationId);

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                hubCollections.add(createHubCollectionFromResultSet(rs));
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Same resolve, delete and batch-insert sequence as setCollectionsForDataServiceId, applied to
     * DEPLOYMENT_COLL. Afterwards every data service that has a last_updated value is refreshed,
     * because getDeploymentsByDataServiceId finds deployments for any data service through these
     * links.
     */
    @Override
    public void setCollectionsForDeploymentId(int deploymentId, Collection<String> collNames) throws HubStorageException {
        // first get the collection IDs
        // delete any deployment collection associations and add new ones
        try (Connection connection = connectionFactory.getConnection()) {
            // get collection Ids from their names
            int[] collectionIds = getCollectionIdsByName(connection, collNames);

            // delete all the existing deployment collection associations
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM DEPLOYMENT_COLL"
                    + " where deployment_id = ?")) {
                ps.setInt(1, deploymentId);
                ps.execute();
            }

            // add the collection associations to the deployment
            if (collectionIds.length > 0) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO DEPLOYMENT_COLL"
                        + " (deployment_id, collection_id"
                        + ") VALUES (?, ?)")) {
                    for (int collId : collectionIds) {
                        ps.setInt(1, deploymentId);
                        ps.setInt(2, collId);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }

            log.debug("Updating data services because deployment collections have changed");
            // Runs on the same connection after the batch, so the refresh happens only after all
            // the link statements have executed without error.
            updateAllDataServices(connection);

        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns each deployment id linked to a collection with this exact name once, with no status
     * condition.
     */
    @Override
    public List<Integer> getDeploymentIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT DC.deployment_id FROM " +
                    "DEPLOYMENT_COLL DC JOIN COLLECTION C ON DC.collection_id"
                    + " = C.collection_id WHERE C.collection_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> deploymentIds = new ArrayList<>();
            while(rs.next()) {
                int deployId = rs.getInt("deployment_id");
                deploymentIds.add(deployId);
            }
            return deploymentIds;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Resolves names to collection ids with one IN query on the caller's connection and closes
     * only its own statement and result set, so the caller can keep using the connection. Names
     * are matched regardless of status, so every row with a matching name is included, and the ids
     * come in whatever order the database returns them.
     */
    private int[] getCollectionIdsByName(Connection connection, Collection<String> collNames)
            throws HubStorageException {
        // get IDs for collections
        int size = collNames == null ? 0 : collNames.size();
        List<Integer> colls = new ArrayList<Integer>(size);
        if (size > 0) {
            // One placeholder per name, built the same way as in getCollectionsByName.
            StringBuilder params = new StringBuilder("?");
            for (int i = 1; i < size; ++i) {
                params.append(", ?");
            }
            try (PreparedStatement ps = connection.prepareStatement(
                    "SELECT collection_id"
                            + " FROM COLLECTION"
                            + " WHERE collection_name IN (" + params.toString() + ")")) {
                Iterator<String> collItr = collNames.iterator();
                for (int i = 0; i < size && collItr.hasNext(); ++i) {
                    ps.setString(i + 1, collItr.next());
                }
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        int collId = rs.getInt("collection_id");
                        colls.add(collId);
                    }
                }
            } catch (SQLException ex) {
                throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
            }
        }
        // The array is sized to the rows found, which can be fewer than the names given when some
        // do not match.
        int[] collectionIds = new int[colls.size()];
        if (!colls.isEmpty()) {
            for (int i = 0; i < collectionIds.length; ++i) {
                collectionIds[i] = colls.get(i);
            }
        }

        return collectionIds;
    }

    /**
     * Maps the current row, to which the caller has already moved the cursor, into a
     * HubCollection. Columns are read by label, so any query whose rows pass through here must
     * select every SELECT_COLL column.
     */
    private static HubCollection createHubCollectionFromResultSet(ResultSet rs) throws SQLException, HubStorageException {
        int collId = rs.getInt("collection_id");
        String collName = rs.getString("collection_name");
        String collDescription = rs.getString("collection_description");
        int status = rs.getInt("collection_status");
        // Status must be 0, 1 or 2; any other value fails the whole lookup with a
        // HubStorageException rather than skipping the row.
        if (status < 0 || status > 2) {
            throw new HubStorageException("Invalid value for collection status " + status);
        }

        // a missing channel defaults row allows overriding and enables the interview channel
        boolean defaults_can_override = rs.getBoolean("defaults_can_override");
        // wasNull has to be called right after the getBoolean it checks, because getBoolean
        // returns false for SQL NULL. When no defaults row exists this makes overriding allowed.
        if (rs.wasNull()) {
            defaults_can_override = true;
        }
        EnumSet<DeploymentChannel> channels = EnumSet.noneOf(DeploymentChannel.class);
        boolean default_interview = rs.getBoolean("default_interview");
        // The || short-circuits: when the value read is true wasNull is not needed, and when it is
        // false wasNull separates a stored false (channel off) from a NULL (channel on). Example:
        // no DCD row gives {INTERVIEW}; a row with only default_webservice true gives
        // {ASSESS_SERVICES}.
        if (default_interview || rs.wasNull()) {
            channels.add(DeploymentChannel.INTERVIEW);
        }
        // The remaining channels treat NULL the same as false, so a missing defaults row turns
        // none of them on.
        if (rs.getBoolean("default_webservice")) {
            channels.add(DeploymentChannel.ASSESS_SERVICES);
        }
        if (rs.getBoolean("default_interviewservice")) {
            channels.add(DeploymentChannel.INTERVIEW_SERVICE);
        }
        if (rs.getBoolean("default_mobile")) {
            channels.add(DeploymentChannel.MOBILE);
        }
        if (rs.getBoolean("default_chatservice")) {
            channels.add(DeploymentChannel.CHATSERVICE);
        }
        return new HubCollection(collId, collName, collDescription, status, defaults_can_override, channels, 1);
    }

    /**
     * Finds deployment names reachable from a data service through any shared collection, joining
     * DATA_SERVICE_COLL and DEPLOYMENT_COLL on collection_id, with the status filter applied to
     * that collection. A deployment that shares several collections with the service comes back in
     * several rows; the HashSet keeps each name once and gives no order.
     */
    @Override
    public Set<String> getDeploymentsByDataServiceId(Integer dsId, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        Set<String> deploymentNames = new HashSet<String>();
        try {
            String sql = "SELECT D.deployment_name " +
                    "FROM DATA_SERVICE_COLL S " +
                    "JOIN DEPLOYMENT_COLL DC ON S.collection_id = DC.collection_id  " +
                    "JOIN COLLECTION G ON S.collection_id = G.collection_id " +
                    "JOIN DEPLOYMENT D ON DC.deployment_id = D.deployment_id " +
                    "WHERE S.data_service_id = ?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, dsId);
            rs = ps.executeQuery();

            while (rs.next()) {
                deploymentNames.add(rs.getString(1));
            }
            return deploymentNames;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Runs on the caller's connection and closes only its own statement, so the caller's
     * connection is still open for further use afterwards.
     */
    private void updateAllDataServices(Connection connection) throws HubStorageException {
        // touch the last updated time of every data service that has one
        try (PreparedStatement ps = connection.prepareStatement("UPDATE DATA_SERVICE" +
                " SET last_updated = ? " + "WHERE last_updated is not NULL")) {
            // Every updated row gets this same timestamp; rows whose last_updated is NULL are left
            // NULL by the WHERE clause.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Sets last_updated for one data service by id, including when it was NULL before, which
     * updateAllDataServices does not do. An unknown id updates nothing and raises no error.
     */
    private void updateDataService(Connection connection, int dsId) throws HubStorageException {
        // touch the last updated time of the given data service
        try (PreparedStatement ps = connection.prepareStatement("UPDATE DATA_SERVICE" +
                " SET last_updated =? WHERE data_service_id =?")) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            ps.setInt(2, dsId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns the collections linked to one module through MODULE_COLL, filtered by status like
     * the other by-owner lookups.
     */
    @Override
    public List<HubCollection> getCollectionsByModuleId(int moduleId, boolean onlyEnabled)
            throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN MODULE_COLL MC ON "
                    + "MC.collection_id = G.collection_id"
                    + " WHERE MC.module_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, moduleId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Goes from a module version to its module and then to that module's collections, so every
     * version of one module yields the same collections.
     */
    @Override
    public List<HubCollection> getCollectionsByModuleVersionId(int moduleVersionId,
            boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN MODULE_COLL MC ON "
                    + "MC.collection_id = G.collection_id"
                    + " JOIN MODULE_VERSION MV ON "
                    + "MV.module_id = MC.module_id"
                    + " WHERE MV.module_version_id=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setInt(1, moduleVersionId);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Same as getCollectionsByModuleId but selects the module by exact module_name through a join
     * on MODULE.
     */
    @Override
    public List<HubCollection> getCollectionsByModuleName(String moduleName, boolean onlyEnabled) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = SELECT_COLL
                    + " JOIN MODULE_COLL MC ON "
                    + "MC.collection_id = G.collection_id"
                    + " JOIN MODULE M ON "
                    + "MC.module_id = M.module_id"
                    + " WHERE M.module_name=?";
            if (onlyEnabled) {
                sql += " AND G.collection_status = 0";
            } else {
                sql += " AND G.collection_status <> 2";
            }
            ps = connection.prepareStatement(sql);
            ps.setString(1, moduleName);
            rs = ps.executeQuery();

            List<HubCollection> hubCollections = new ArrayList<HubCollection>();
            while(rs.next()) {
                HubCollection g = createHubCollectionFromResultSet(rs);
                hubCollections.add(g);
            }
            return hubCollections;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Same resolve, delete and batch-insert sequence as setCollectionsForDataServiceId, applied to
     * MODULE_COLL, with no data-service timestamp refreshed afterwards.
     */
    @Override
    public void setCollectionsForModuleId(int moduleId, Collection<String> collNames) throws HubStorageException {
        // first get the collection IDs
        // delete any module collection associations and add new ones
        try (Connection connection = connectionFactory.getConnection()) {
            // get collection Ids from their names
            int[] collectionIds = getCollectionIdsByName(connection, collNames);

            // delete all the existing module collection associations
            try (PreparedStatement ps = connection.prepareStatement("DELETE FROM MODULE_COLL"
                    + " where module_id = ?")) {
                ps.setInt(1, moduleId);
                ps.execute();
            }

            // add the collection associations to the module
            if (collectionIds.length > 0) {
                try (PreparedStatement ps = connection.prepareStatement("INSERT INTO MODULE_COLL"
                        + " (module_id, collection_id"
                        + ") VALUES (?, ?)")) {
                    for (int collId : collectionIds) {
                        ps.setInt(1, moduleId);
                        ps.setInt(2, collId);
                        ps.addBatch();
                    }
                    ps.executeBatch();
                }
            }

        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
    }

    /**
     * Returns each module id linked to a collection with this exact name once, with no status
     * condition.
     */
    @Override
    public List<Integer> getModuleIdsForCollection(String collName) throws HubStorageException {
        Connection connection = connectionFactory.getConnection();
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            String sql = "SELECT DISTINCT MC.module_id FROM " +
                    "MODULE_COLL MC JOIN COLLECTION C ON MC.collection_id"
                    + " = C.collection_id WHERE C.collection_name=?";
            ps = connection.prepareStatement(sql);
            ps.setString(1, collName);
            rs = ps.executeQuery();

            List<Integer> moduleIds = new ArrayList<>();
            while(rs.next()) {
                int moduleId = rs.getInt("module_id");
                moduleIds.add(moduleId);
            }
            return moduleIds;
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        } finally {
            DataSourceUtil.close(rs, ps, connection);
        }
    }

    /**
     * Builds one (collection id, collection name, user name, role name) entry per role assignment
     * in status-0 collections, ordered by user name and then role name. build runs after the
     * context has closed, which works because each row's values were already copied into the
     * builder as ints and strings.
     */
    @Override
    public WorkspaceUserRoles getWorkspaceUserRoles() {
        WorkspaceUserRoles.Builder builder = WorkspaceUserRoles.builder();
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select("select ARC.collection_id, C.collection_name, A.user_name, R.role_name" +
                    " from AUTH_ROLE_COLL ARC JOIN AUTHENTICATION A ON ARC.authentication_id=A.authentication_id" +
                    " JOIN ROLE R ON ARC.role_id=R.role_id JOIN COLLECTION C ON ARC.collection_id=C.collection_id " +
                    "WHERE C.collection_status = 0 ORDER BY A.user_name, R.role_name");
            while (rs.next()) {
                builder.add(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
        return builder.build();
    }

    /**
     * Same query as getWorkspaceUserRoles, limited to one authentication_id and ordered by role
     * name only, since every row has the same user.
     */
    @Override
    public WorkspaceUserRoles getWorkspaceUserRolesByUserId(int userId) {
        WorkspaceUserRoles.Builder builder = WorkspaceUserRoles.builder();
        try (SQLContext ctx = connectionFactory.getSQLContext()) {
            ResultSet rs = ctx.select("select ARC.collection_id, C.collection_name, A.user_name, R.role_name" +
                    " from AUTH_ROLE_COLL ARC JOIN AUTHENTICATION A ON ARC.authentication_id=A.authentication_id" +
                    " JOIN ROLE R ON ARC.role_id=R.role_id JOIN COLLECTION C ON ARC.collection_id=C.collection_id " +
                    "WHERE C.collection_status=0 AND A.authentication_id=? ORDER BY R.role_name", userId);
            while (rs.next()) {
                builder.add(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4));
            }
        } catch (SQLException ex) {
            throw new HubStorageException("SQL exception occurred: " + ex.getMessage(), ex);
        }
        return builder.build();
    }
}
