/*
 * Stores Operation records and their links to deployment versions in a relational database through
 * fixed SQL statements. Each public method opens its own SQLContext from the connection factory,
 * runs its statements, turns rows into Operation objects with buildOperation, and closes the
 * context before returning. Writes that span several statements call delayCommit first and commit
 * once at the end, so they land together. Query parameter names live in one comma-joined column
 * and are split back into a set on read, and the DBType given at construction picks which insert
 * statement creates new rows.
 */
package com.oracle.determinations.hub.storage.jdbc;

import com.oracle.determinations.hub.exception.HubStorageException;
import com.oracle.determinations.hub.model.Operation;
import com.oracle.determinations.hub.model.OperationState;
import com.oracle.determinations.hub.model.OperationType;
import com.oracle.determinations.hub.storage.OperationDAO;
import com.oracle.determinations.util.sql.SQLContext;
import com.oracle.determinations.util.text.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OperationDAOImpl implements OperationDAO {
    private static final Logger LOGGER = LogManager.getLogger(OperationDAOImpl.class);
    /**
     * Used both to join parameter names when writing and to split them when reading, so the two
     * must stay the same character.
     */
    private static final String PARAM_DELIMITER = ",";
    /**
     * Every operation query starts with these nine columns in this order, because buildOperation
     * reads them by position 1 to 9. Any extra column must come after them.
     */
    private static final String SELECT_OPERATIONS = "select o.operation_id, o.operation_name, o.operation_type, o.operation_state, o.operation_version, o.operation_model, o.invoke_url, o.status_url, o.query_param_names " +
                                                    "from OPERATION o";
    private static final String SELECT_OPERATIONS_BY_ID = SELECT_OPERATIONS +
                                                          " where o.operation_id=?";
    private static final String SELECT_OPERATIONS_BY_NAME = SELECT_OPERATIONS +
                                                          " where o.operation_name=?";
    /**
     * Each "in ?" receives a whole array from findOperations rather than a single value.
     */
    private static final String SELECT_OPERATIONS_BY_TYPE_AND_STATE = SELECT_OPERATIONS +
                                                          " where o.operation_type in ? and o.operation_state in ?";
    /**
     * Adds deployment_version_id as column 10 so the caller can group operations by version. The
     * where test on d.deployment_id discards rows whose left joins found no deployment, so only
     * operations linked through a real deployment are returned.
     */
    private static final String SELECT_OPERATIONS_BY_DEPLOYMENT = "select o.operation_id, o.operation_name, o.operation_type, o.operation_state, o.operation_version, o.operation_model, o.invoke_url, o.status_url, o.query_param_names, dv.deployment_version_id "+
                                                                  "from OPERATION o "+
                                                                  "join DEPLOYMENT_VERSION_OPERATION v on v.operation_id = o.operation_id "+
                                                                  "left join DEPLOYMENT_VERSION dv on v.deployment_version_id=dv.deployment_version_id "+
                                                                  "left join DEPLOYMENT d on dv.deployment_id=d.deployment_id "+
                                                                  "where d.deployment_id=?";
    /**
     * Keeps only links to the version that the deployment has activated, and adds deployment_id as
     * column 10.
     */
    private static final String SELECT_OPERATIONS_FOR_ACTIVE_DEPLOYMENT_VERSIONS = "select o.operation_id, o.operation_name, o.operation_type, o.operation_state, o.operation_version, o.operation_model, o.invoke_url, o.status_url, o.query_param_names, d.deployment_id "+
                                                                  "from OPERATION o "+
                                                                  "join DEPLOYMENT_VERSION_OPERATION v on v.operation_id = o.operation_id "+
                                                                  "left join DEPLOYMENT_VERSION dv on v.deployment_version_id=dv.deployment_version_id "+
                                                                  "left join DEPLOYMENT d on dv.deployment_id=d.deployment_id "+
                                                                  "where d.activated_version_id = dv.deployment_version_id";
    /**
     * The inner grouping finds, per deployment and operation type, the highest operation_version
     * across all of that deployment's versions. An operation is kept when its version equals that
     * maximum for its type. For example, with type 1 at versions 2 and 3, only the version 3
     * operation is returned. Two operations of the same type that share the maximum version are
     * both returned.
     */
    private static final String SELECT_OPERATIONS_BY_MAX_VERSION_FOR_DEPLOYMENT = "select o.operation_id, o.operation_name, o.operation_type, o.operation_state, o.operation_version, o.operation_model, o.invoke_url, o.status_url, o.query_param_names "+
                                                                  "from OPERATION o "+
                                                                  "WHERE o.operation_id IN ( "+
                                                                  "  SELECT DISTINCT o.operation_id "+
                                                                  "   FROM OPERATION o "+
                                                                  "   JOIN DEPLOYMENT_VERSION_OPERATION dvo ON o.operation_id = dvo.operation_id "+
                                                                  "   JOIN DEPLOYMENT_VERSION dv ON dvo.deployment_version_id = dv.deployment_version_id "+
                                                                  "   JOIN ( "+
                                                                  "      SELECT dv.deployment_id, o.operation_type, max(o.operation_version) AS max_operation_version "+
                                                                  "       FROM OPERATION o "+
                                                                  "       JOIN DEPLOYMENT_VERSION_OPERATION dvo ON o.operation_id = dvo.operation_id "+
                                                                  "       JOIN DEPLOYMENT_VERSION dv ON dvo.deployment_version_id = dv.deployment_version_id "+
                                                                  "       GROUP BY dv.deployment_id, o.operation_type "+
                                                                  "   ) m ON m.deployment_id = dv.deployment_id AND m.operation_type = o.operation_type AND m.max_operation_version = o.operation_version "+
                                                                  "  WHERE dv.deployment_id = ?"+
                                                                  " )";
    private static final String SELECT_DEPLOYMENT_VERSION_OPERATIONS = SELECT_OPERATIONS +
                                                          " join DEPLOYMENT_VERSION_OPERATION v on v.operation_id = o.operation_id" +
                                                          " where v.deployment_version_id=?";
    private static final String SELECT_DEPLOYMENT_VERSION_OPERATION = SELECT_OPERATIONS +
                                                          " join DEPLOYMENT_VERSION_OPERATION v on v.operation_id = o.operation_id" +
                                                          " where v.deployment_version_id=? and o.operation_type=?";
    /**
     * The id column is left out here, so the database must generate it. The eight bound values
     * match those of the Oracle statement.
     */
    private static final String INSERT_OPERATION_MYSQL = "INSERT INTO OPERATION (operation_name, operation_type, operation_state, operation_version, operation_model, invoke_url, status_url, query_param_names) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Takes the id from operation_seq and binds the same eight values, in the same order, as the
     * MySQL statement.
     */
    private static final String INSERT_OPERATION_ORACLE = "INSERT INTO OPERATION (operation_id, operation_name, operation_type, operation_state, operation_version, operation_model, invoke_url, status_url, query_param_names) VALUES (operation_seq.nextval, ?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String UPDATE_OPERATION = "UPDATE OPERATION SET operation_name=?, operation_type=?, operation_state=?, operation_version=?, operation_model=?, invoke_url=?, status_url=?, query_param_names=? WHERE operation_id=?";
    private static final String DELETE_DEPLOYMENT_VERSION_OPERATION = "DELETE FROM DEPLOYMENT_VERSION_OPERATION WHERE deployment_version_id=? and operation_id=?";
    private static final String DELETE_DEPLOYMENT_VERSION_OPERATIONS_FOR_VERSION = "DELETE FROM DEPLOYMENT_VERSION_OPERATION WHERE deployment_version_id=?";
    private static final String DELETE_DEPLOYMENT_VERSION_OPERATIONS_FOR_DEPLOYMENT = "DELETE FROM DEPLOYMENT_VERSION_OPERATION WHERE deployment_version_id IN (SELECT deployment_version_id FROM DEPLOYMENT_VERSION WHERE deployment_id=?)";
    /**
     * Deletes every operation that no deployment version links to, across the whole table, and not
     * only the ones just unlinked.
     */
    private static final String DELETE_UNLINKED_OPERATIONS = "DELETE FROM OPERATION WHERE NOT EXISTS (SELECT 1 FROM DEPLOYMENT_VERSION_OPERATION WHERE DEPLOYMENT_VERSION_OPERATION.operation_id = OPERATION.operation_id)";
    private static final String INSERT_DEPLOYMENT_VERSION_OPERATION = "INSERT INTO DEPLOYMENT_VERSION_OPERATION (deployment_version_id, operation_id) VALUES (?,?)";
    /**
     * Names the key columns of the link row for the insert call, since that table has no single
     * generated id.
     */
    private static final String[] INSERT_DEPLOYMENT_VERSION_OPERATION_KEYS = {"deployment_version_id", "operation_id"};

    private final ConnectionFactory connectionFactory;
    /**
     * Read only in createOperation to choose between the two insert statements.
     */
    private final DBType type;

    public OperationDAOImpl(final ConnectionFactory connectionFactory,
            final DBType type) {
        this.connectionFactory = connectionFactory;
        this.type = type;
    }

    /**
     * Duplicates collapse in the set: if the split yields "a", "b" and "a", the result is {"a",
     * "b"}. Callers pass only a non-null column value, because buildOperation checks wasNull
     * first.
     */
    private static final Set<String> splitParamNames(final String paramNames) {
        final Set<String> result = new HashSet<>();

        for (final String s : StringUtils.split(paramNames, PARAM_DELIMITER)){
            result.add(s);
        }

        return result;
    }

    /**
     * The stored order follows the iteration order of the set passed in, so the same names can
     * produce differently ordered strings.
     */
    private static final String concatenateParamNames(final Set<String> paramNames) {
        return StringUtils.join(paramNames, PARAM_DELIMITER);
    }

    /**
     * Reads the nine leading columns by position with a running counter, so the select lists must
     * keep their column order. Type and state are stored as numeric ids and mapped back through
     * findFromId. The cursor is not advanced; callers must have called next.
     */
    private static final Operation buildOperation(final ResultSet rs) throws SQLException, HubStorageException {
        int c = 0;
        final int id = rs.getInt(++c);
        final String name = rs.getString(++c);
        final OperationType type = OperationType.findFromId(rs.getInt(++c));
        final OperationState state = OperationState.findFromId(rs.getInt(++c));
        final int version = rs.getInt(++c);
        final String model = rs.getString(++c);
        final Operation result = new Operation(name, type, state, version, model);

        result.setId(id);

        final String invokeUrl = rs.getString(++c);
        // wasNull is checked right after each getString, since it reports only on the column read
        // last.
        result.setInvokeUrl(rs.wasNull() ? null : invokeUrl);

        final String statusUrl = rs.getString(++c);
        result.setStatusUrl(rs.wasNull() ? null : statusUrl);

        final String queryParamNames = rs.getString(++c);
        // A NULL column gives a null set instead of passing null to splitParamNames.
        result.setQueryParamNames(rs.wasNull() ? null : splitParamNames(queryParamNames));

        return result;
    }

    @Override
    public Operation getOperation(final int operationId) throws HubStorageException {
        LOGGER.debug("Finding operation with specific identity: " + operationId);

        // The context is closed in the finally block on every path, including the not-found
        // exception thrown inside the try.
        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());

        try{
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_BY_ID, operationId);

            // Only the first matching row is used. An empty result is an error here, unlike
            // findOperationForDeploymentVersionOperationType, which returns null.
            if (rs.next()) {
                return buildOperation(rs);
            } else {
                throw new HubStorageException("Could not find operation with id: " + operationId);
            }
        } catch(final SQLException ex){
            LOGGER.error("SQL exception occurred while retrieving operation: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving operation", ex);
        } finally {
            sqlContext.close();
        }
    }

    @Override
    public Operation getOperation(final String operationName) throws HubStorageException {
        LOGGER.debug("Finding operation with specific name: " + operationName);

        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());

        try{
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_BY_NAME, operationName);

            // Only the first row is read if several operations share the name.
            if (rs.next()) {
                return buildOperation(rs);
            } else {
                throw new HubStorageException("Could not find operation with id: " + operationName);
            }
        } catch(final SQLException ex){
            LOGGER.error("SQL exception occurred while retrieving operation: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving operation", ex);
        } finally {
            sqlContext.close();
        }
    }

    @Override
    public List<Operation> findOperations(final List<OperationType> types, final List<OperationState> states) throws HubStorageException {
        LOGGER.debug("Finding all operations");
        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());

        try{
            // Each enum is turned into its numeric id, because the columns hold ids and not names.
            // A null list fails at size() before any SQL runs.
            final Object[] typesParam = new Object[types.size()];

            for (int i = 0; i < typesParam.length; i++) {
                typesParam[i] = types.get(i).id();
            }

            final Object[] statesParam = new Object[states.size()];

            for (int i = 0; i < statesParam.length; i++) {
                statesParam[i] = states.get(i).id();
            }

            final List<Operation> result = new ArrayList<>();
            // The two arrays bind to the two "in ?" markers in order, types first, then states.
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_BY_TYPE_AND_STATE, typesParam, statesParam);

            while (rs.next()) {
                result.add(buildOperation(rs));
            }

            return result;
        } catch(final SQLException ex){
            LOGGER.error("SQL exception occurred while retrieving operations: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving operations", ex);
        } finally {
            sqlContext.close();
        }
    }

    @Override
    public List<Operation> findOperationsForDeploymentVersion(final int deploymentVersionId) throws HubStorageException {
        LOGGER.debug("Finding operations for deployment version. ID: " + deploymentVersionId);
        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());

        try{
            final List<Operation> result = new ArrayList<>();
            final ResultSet rs = sqlContext.select(SELECT_DEPLOYMENT_VERSION_OPERATIONS, deploymentVersionId);

            while (rs.next()) {
                result.add(buildOperation(rs));
            }

            return result;
        } catch(final SQLException ex){
            LOGGER.error("SQL exception occurred while retrieving deployment version operations: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving deployment version operations", ex);
        } finally {
            sqlContext.close();
        }
    }

    @Override
    public Map<Integer, List<Operation>> findAllOperationsForDeployment(final int deploymentId) {
        // Rows are grouped by version id. Rows (op 5, version 10), (op 6, version 10) and (op 7,
        // version 11) give {10: [5, 6], 11: [7]}. An operation linked to two versions appears in
        // both lists. A deployment with no links gives an empty map.
        final HashMap<Integer, List<Operation>> result = new HashMap<>();
        LOGGER.debug("Finding all operations for deployment. ID: " + deploymentId);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // find all operation records for the deployment, each operation will have its deployment_version_id attached to it
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_BY_DEPLOYMENT, deploymentId);
            while (rs.next()) {
                // Column 10 is read by name. buildOperation reads only columns 1 to 9, so the
                // order of these reads does not matter.
                final int deployment_version_id = rs.getInt("deployment_version_id");
                List<Operation> versionOperations = result.get(deployment_version_id);
                if (versionOperations == null) {
                    versionOperations = new ArrayList<>();
                    result.put(deployment_version_id, versionOperations);
                }
                versionOperations.add(buildOperation(rs));
            }

            // HubStorageException is unchecked, which is why this method can throw it without
            // declaring it.
            return result;
        } catch (final SQLException ex) {
            LOGGER.error("SQL exception occurred while retrieving latest operations for deployment: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving latest operations for deployment", ex);
        }
    }

    @Override
    public List<Operation> findLatestOperationsForDeployment(final int deploymentId) throws HubStorageException {
        LOGGER.debug("Finding latest operations for deployment. ID: " + deploymentId);
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            final List<Operation> result = new ArrayList<>();
            // The same deployment id is bound to the single marker inside the subquery, and the
            // result lists operations in database order with no grouping.
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_BY_MAX_VERSION_FOR_DEPLOYMENT, deploymentId);
            while (rs.next()) {
                result.add(buildOperation(rs));
            }
            return result;
        } catch (final SQLException ex) {
            LOGGER.error("SQL exception occurred while retrieving latest operations for deployment: " + ex.getMessage());
            throw new HubStorageException("SQL exception occurred while retrieving latest operations for deployment", ex);
        }
    }

    @Override
    public Operation findOperationForDeploymentVersionOperationType(final int deploymentVersionId, final OperationType operationType) throws HubStorageException {
        LOGGER.debug("Finding operation for deployment version operation type: ID=" + deploymentVersionId + ", type=" + operationType);
        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());
        // Stays null when no row matches, and callers must handle that.
        Operation result = null;
        try{
            // The type is bound by its numeric id, matching how operations are stored.
            final ResultSet rs = sqlContext.select(SELECT_DEPLOYMENT_VERSION_OPERATION, deploymentVersionId, operationType.id());

            if (rs.next()) {
                result = buildOperation(rs);
            }
        } catch(final SQLException ex){
            throw new HubStorageException("SQL exception occurred while retrieving deployment version operations", ex);
        } finally {
            sqlContext.close();
        }
        return result;
    }

    @Override
    public void createDeploymentVersionOperation(
            final int deploymentVersionId, final Operation operation) throws HubStorageException {
        LOGGER.debug("Creating new operation for a specific deployment version.");
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // Delaying the commit makes the operation insert and its link one unit, so neither is
            // committed without the other.
            sqlContext.delayCommit();
            // The generated id is written back into the caller's Operation before the link is
            // made, and the link uses that id.
            operation.setId(createOperation(sqlContext, operation));
            createDeploymentVersionOperationLink(sqlContext, deploymentVersionId, operation.getId());
            // A HubStorageException from either helper skips this commit and leaves the method
            // unwrapped, as it is not an SQLException.
            sqlContext.commit();
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred while creating new operation for deployment version", ex);
        }
    }

    @Override
    public void createDeploymentVersionOperationLink(final int deploymentVersionId, final int operationId)
            throws HubStorageException {
        LOGGER.debug("Linking an existing operation to a specific deployment version");
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // Runs the delete-then-insert of the shared helper as one committed unit.
            sqlContext.delayCommit();
            createDeploymentVersionOperationLink(sqlContext, deploymentVersionId, operationId);
            sqlContext.commit();
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred while linking existing operation to deployment version");
        }
    }

    /**
     * Removing any existing link before inserting means that linking the same pair twice leaves
     * one link row and not a duplicate. The caller owns the transaction, so this helper never
     * commits.
     */
    private void createDeploymentVersionOperationLink(final SQLContext sqlContext, final int deploymentVersionId, final int operationId)
            throws HubStorageException {
        try{
            sqlContext.update(DELETE_DEPLOYMENT_VERSION_OPERATION, deploymentVersionId, operationId);
            // The key names tell the insert which columns to report back, since the link table has
            // a composite key.
            sqlContext.insert(INSERT_DEPLOYMENT_VERSION_OPERATION, INSERT_DEPLOYMENT_VERSION_OPERATION_KEYS, deploymentVersionId, operationId);
        } catch(final SQLException ex){
            throw new HubStorageException("SQL exception occurred while creating deployment version operation link", ex);
        }
    }

    @Override
    public void updateOperation(final Operation operation) throws HubStorageException {
        // Delegates to the private overload and closes the context in finally whether the update
        // succeeds or throws.
        final SQLContext sqlContext = new SQLContext(connectionFactory.getConnection());

        try{
            updateOperation(sqlContext, operation);
        } finally {
            sqlContext.close();
        }
    }

    @Override
    public void deleteOperationsForDeploymentVersion(final int deploymentVersionId) throws HubStorageException {
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            // Both deletes must commit together, so that links and orphaned operations are removed
            // in one step.
            sqlContext.delayCommit();

            try{
                // The links must go first. Otherwise this version's operations would still count
                // as linked, and DELETE_UNLINKED_OPERATIONS would keep them.
                sqlContext.update(DELETE_DEPLOYMENT_VERSION_OPERATIONS_FOR_VERSION, deploymentVersionId);
                // Also removes operations left unlinked by earlier actions, since the statement is
                // not limited to this version.
                sqlContext.update(DELETE_UNLINKED_OPERATIONS);
                sqlContext.commit();
            } catch(SQLException ex){
                // Undoes a partly applied delete before rethrowing, and the outer catch then wraps
                // the exception.
                sqlContext.rollback();
                throw ex;
            }
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred while deleting deployment version operation links", ex);
        }
    }

    @Override
    public void deleteOperationsForDeployment(final int deploymentId) throws HubStorageException {
        try (SQLContext sqlContext = new SQLContext(connectionFactory.getConnection())) {
            sqlContext.delayCommit();

            try{
                // The subquery picks the links of every version of the deployment, so one
                // statement clears them all before the orphan sweep.
                sqlContext.update(DELETE_DEPLOYMENT_VERSION_OPERATIONS_FOR_DEPLOYMENT, deploymentId);
                sqlContext.update(DELETE_UNLINKED_OPERATIONS);
                sqlContext.commit();
            } catch(SQLException ex){
                sqlContext.rollback();
                throw ex;
            }
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred while deleting deployment operation links", ex);
        }
    }

    @Override
    public Set<Integer> findDeploymentsWithActiveUnregisteredOperations() {
        HashSet<Integer> result = new HashSet<>();
        // The context comes straight from the factory here, instead of wrapping a raw connection
        // as the other methods do.
        try (SQLContext sqlContext = connectionFactory.getSQLContext()) {
            final ResultSet rs = sqlContext.select(SELECT_OPERATIONS_FOR_ACTIVE_DEPLOYMENT_VERSIONS);
            while (rs.next()) {
                // Column 10 is read by name, and the set keeps each deployment once. Deployment 3
                // with two unregistered operations yields 3 a single time.
                final int deploymentId = rs.getInt("deployment_id");
                Operation operation = buildOperation(rs);
                // operation on an active deployment version that is not registered
                if (!operation.isRegistered()) {
                    result.add(deploymentId);
                }
            }
        } catch (final SQLException ex) {
            throw new HubStorageException("SQL exception occurred while deleting deployment operation links", ex);
        }
        return result;
    }

    private int createOperation(final SQLContext sqlContext,
            final Operation operation) throws HubStorageException {
        // An Oracle-compatible database takes the id from the sequence, and any other type relies
        // on the database to generate it.
        final String sql = this.type.isOracleCompatible() ? INSERT_OPERATION_ORACLE : INSERT_OPERATION_MYSQL;
        final String name = operation.getName();
        final int type = operation.getType().id();
        final int state = operation.getState().id();
        final int version = operation.getVersion();
        final String model = operation.getModel();
        final String invokeUrl = operation.getInvokeUrl();
        final String statusUrl = operation.getStatusUrl();
        // An operation with no parameter names stores NULL, which buildOperation reads back as a
        // null set rather than an empty one.
        final String queryParams = operation.hasQueryParamNames() ? concatenateParamNames(operation.getQueryParamNames()) : null;

        try{
            // "operation_id" names the generated key column, whose value is returned as the new
            // id.
            return sqlContext.insertRow(sql, "operation_id", name, type, state, version, model, invokeUrl, statusUrl, queryParams);
        } catch(final SQLException ex){
            throw new HubStorageException("SQL exception occurred while creating a new operation", ex);
        }
    }

    /**
     * Writes every column of the row, so fields left unset on the Operation overwrite the stored
     * values.
     */
    private void updateOperation(final SQLContext sqlContext, final Operation operation) throws HubStorageException {
        final int id = operation.getId();
        final String name = operation.getName();
        final int type = operation.getType().id();
        final int state = operation.getState().id();
        final int version = operation.getVersion();
        final String model = operation.getModel();
        final String invokeUrl = operation.getInvokeUrl();
        final String statusUrl = operation.getStatusUrl();
        final String queryParams = operation.hasQueryParamNames() ? concatenateParamNames(operation.getQueryParamNames()) : null;

        try{
            // The id is bound last, because the statement's WHERE marker comes after the eight SET
            // markers.
            final int result = sqlContext.update(UPDATE_OPERATION, name, type, state, version, model, invokeUrl, statusUrl, queryParams, id);

            // Exactly one row must change. An id that matches no row returns 0; for example,
            // updating id 42 when no row 42 exists throws here.
            if (result != 1) {
                throw new HubStorageException("Failed to update existing operation with ID: " + id);
            }
        } catch(final SQLException ex){
            throw new HubStorageException("SQL exception occurred while updating an existing operation", ex);
        }
    }
}
